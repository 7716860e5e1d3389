package it.ralnelio.cm.bw;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import org.slf4j.LoggerFactory;

/**
 * Logger Configuration class.
 *
 */
final class LoggerConfigurator {
    
    /**
     * The console log appender name.
     */
    private static final String CONSOLE_APPENDER_NAME = "STDOUT"; // $NON-NLS-1$
    
    /**
     * The file log appender name.
     */
    private static final String FILE_APPENDER_NAME = "FILE"; // $NON-NLS-1$
    
    /**
     * The log encoder pattern.
     */
    private static final String ENCODER_PATTERN = "%d %p [%t] %C{5} %m%n%rEx{3}"; // $NON-NLS-1$
    
    /**
     * The log file extension.
     */
    private static final String FILE_NAME_EXT = ".log"; // $NON-NLS-1$
    
    /**
     * The rolling log file extension.
     */
    private static final String FILE_NAME_PATTERN_EXT = ".%i.log.zip"; // $NON-NLS-1$
    
    /**
     * The min window index.
     */
    private static final int MIN_WINDOW_INDEX = 1;
    
    /**
     * The max window index.
     */
    private static final int MAX_WINDOW_INDEX = 1;
    
    /**
     * The max log file size.
     */
    private static final String MAX_FILE_SIZE = "5mb"; // $NON-NLS-1$
    
    /**
     * Configures the given logger context with a rolling file appender and, in debug mode, a console appender.
     *
     * @param context  the logger context
     * @param loggable is debug logging enabled
     */
    static void configure(LoggerContext context, boolean loggable) {
        // Reset drops every appender and level already on the context, so calling this again does
        // not stack duplicate appenders.
        context.reset();
        // This depends on "bw_data_dir" being set, since Env.getLogFileName resolves it.
        final String fileNamePattern = Env.getLogFileName();

        // --- Begin: File appender setup ---
        // Appender.
        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setName(FILE_APPENDER_NAME);
        fileAppender.setContext(context);
        // Encoder.
        PatternLayoutEncoder layoutEncoder = new PatternLayoutEncoder();
        layoutEncoder.setContext(context);
        layoutEncoder.setPattern(ENCODER_PATTERN);
        fileAppender.setEncoder(layoutEncoder);
        // The encoder must be started before the appender starts, or the appender has no usable
        // layout.
        layoutEncoder.start();
        // Append to single file.
        fileAppender.setFile(fileNamePattern + FILE_NAME_EXT);
        fileAppender.setAppend(true);
        // Setup rolling policy.
        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(context);
        rollingPolicy.setFileNamePattern(fileNamePattern + FILE_NAME_PATTERN_EXT);
        // With min and max index both 1, only one archive is kept, and each roll replaces it. The
        // ".zip" suffix makes logback compress the archive.
        rollingPolicy.setMinIndex(MIN_WINDOW_INDEX);
        rollingPolicy.setMaxIndex(MAX_WINDOW_INDEX);
        // The policy takes the active file name from its parent, so it must be linked before it
        // starts.
        rollingPolicy.setParent(fileAppender);
        fileAppender.setRollingPolicy(rollingPolicy);
        rollingPolicy.start();
        // Setup triggering policy.
        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        triggeringPolicy.setContext(context);
        // "5mb" parses to 5 × 1024 × 1024 = 5,242,880 bytes before a roll is triggered.
        triggeringPolicy.setMaxFileSize(FileSize.valueOf(MAX_FILE_SIZE));
        fileAppender.setTriggeringPolicy(triggeringPolicy);
        triggeringPolicy.start();
        // The appender starts only after its encoder and both policies are set and started.
        fileAppender.start();
        // --- End: File appender setup ---

        // --- Begin: Console appender setup ---
        // Appender.
        ConsoleAppender<ILoggingEvent> consoleAppender = null;
        if (loggable) {
            consoleAppender = new ConsoleAppender<>();
            consoleAppender.setName(CONSOLE_APPENDER_NAME);
            consoleAppender.setContext(context);
            // Encoder.
            layoutEncoder = new PatternLayoutEncoder();
            layoutEncoder.setContext(context);
            layoutEncoder.setPattern(ENCODER_PATTERN);
            consoleAppender.setEncoder(layoutEncoder);
            layoutEncoder.start();
            consoleAppender.start();
        }
        // --- End: Console appender setup ---

        // --- Begin: Loggers configuration ---
        // Assemble the root logger.
        Logger rootLogger = context.getLogger(Logger.ROOT_LOGGER_NAME);
        // Root stays at WARN or ERROR, so third-party libraries stay quiet. The application
        // package below is raised to DEBUG or INFO and still writes through the root appenders.
        rootLogger.setLevel(loggable ? Level.WARN : Level.ERROR);
        rootLogger.addAppender(fileAppender);
        if (consoleAppender != null) {
            rootLogger.addAppender(consoleAppender);
        }

        // Assemble the application logger.
        Logger debugLogger = context.getLogger("it.ralnelio.cm"); // $NON-NLS-1$
        debugLogger.setLevel(loggable ? Level.DEBUG : Level.INFO);
        // The browser, bridge and print classes log under the shared application logger name.
        context.getLogger("CLUBMANAGER").setLevel(loggable ? Level.DEBUG : Level.INFO); // $NON-NLS-1$
        // --- End: Loggers configuration ---
    }
    
    /**
     * Configures the default logger context.
     *
     * @param loggable is debug logging enabled
     */
    static void configureDefaultContext(boolean loggable) {
        // The cast holds only when SLF4J is bound to logback; any other binding throws
        // ClassCastException.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        configure(context, loggable);
    }
    
    /**
     * Stops the logger context.
     */
    static void stop() {
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Stopping flushes and closes the appenders; nothing is logged after this until the
        // context is configured again.
        context.stop();
    }
}
