package it.ralnelio.cm.launcher;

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

import it.ralnelio.cm.platform.PlatformUtil;

import org.slf4j.LoggerFactory;

/**
 * Logger configuration of the launcher: a rolling file in the logs folder and, in debug mode, the
 * console. It runs before Env.setUp, so it finds its folder through PlatformUtil alone.
 */
final class LoggerConfigurator {

    private static final String CONSOLE_APPENDER_NAME = "STDOUT";
    private static final String FILE_APPENDER_NAME = "FILE";
    private static final String ENCODER_PATTERN = "%d %p [%t] %C{5} %m%n%rEx{3}";
    /** Base name of the log file, in the logs folder. */
    private static final String LOG_FILE_NAME = "launcher";
    private static final String FILE_NAME_EXT = ".log";
    private static final String FILE_NAME_PATTERN_EXT = ".%i.log.zip";
    private static final int MIN_WINDOW_INDEX = 1;
    private static final int MAX_WINDOW_INDEX = 1;
    private static final String MAX_FILE_SIZE = "5mb";
    /** Loggers of the application: its package and the shared "CLUBMANAGER" logger. */
    private static final String[] APP_LOGGERS = { "it.ralnelio.cm", "CLUBMANAGER" };

    private LoggerConfigurator() {
    }

    /**
     * File logging: the application at INFO, libraries at ERROR.
     */
    static void configureDefaultContext() {
        configure((LoggerContext) LoggerFactory.getILoggerFactory(), false);
    }

    /**
     * Debug logging: the application at DEBUG, libraries at WARN, also on the console.
     */
    static void configureDebug() {
        configure((LoggerContext) LoggerFactory.getILoggerFactory(), true);
    }

    static void stop() {
        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
    }

    private static void configure(LoggerContext context, boolean debug) {
        // Reset drops the appenders already there, so calling again does not stack them.
        context.reset();
        final String fileNamePattern = PlatformUtil.getLogsDirPath().resolve(LOG_FILE_NAME).toAbsolutePath().toString();

        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setName(FILE_APPENDER_NAME);
        fileAppender.setContext(context);
        fileAppender.setEncoder(startedEncoder(context));
        fileAppender.setFile(fileNamePattern + FILE_NAME_EXT);
        fileAppender.setAppend(true);
        // One zipped archive is kept; each roll replaces it.
        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(context);
        rollingPolicy.setFileNamePattern(fileNamePattern + FILE_NAME_PATTERN_EXT);
        rollingPolicy.setMinIndex(MIN_WINDOW_INDEX);
        rollingPolicy.setMaxIndex(MAX_WINDOW_INDEX);
        rollingPolicy.setParent(fileAppender);
        fileAppender.setRollingPolicy(rollingPolicy);
        rollingPolicy.start();
        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        triggeringPolicy.setContext(context);
        triggeringPolicy.setMaxFileSize(FileSize.valueOf(MAX_FILE_SIZE));
        fileAppender.setTriggeringPolicy(triggeringPolicy);
        triggeringPolicy.start();
        fileAppender.start();

        Logger rootLogger = context.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(debug ? Level.WARN : Level.ERROR);
        rootLogger.addAppender(fileAppender);
        if (debug) {
            ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
            consoleAppender.setName(CONSOLE_APPENDER_NAME);
            consoleAppender.setContext(context);
            consoleAppender.setEncoder(startedEncoder(context));
            consoleAppender.start();
            rootLogger.addAppender(consoleAppender);
        }
        for (String name : APP_LOGGERS)
            context.getLogger(name).setLevel(debug ? Level.DEBUG : Level.INFO);
    }

    private static PatternLayoutEncoder startedEncoder(LoggerContext context) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(ENCODER_PATTERN);
        encoder.start();
        return encoder;
    }
}
