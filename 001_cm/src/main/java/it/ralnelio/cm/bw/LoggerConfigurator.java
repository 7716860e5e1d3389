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
 * Configures basic logging.
 *
 */
final class LoggerConfigurator {
	/**
	 * The extension of the file name for the rolling policy. Must be in the format {@code .%i.zip}
	 * (or {@code .%i.gz}).
	 */
	private static final String FILE_NAME_PATTERN_EXT = ".%i.log.zip";

	/** The minimum window index for logs. Must be equal to 1. */
	private static final int MIN_WINDOW_INDEX = 1;
	/**
	 * The maximum window index for logs. Must be a positive integer greater than or equal to
	 * {@link #MIN_WINDOW_INDEX}.
	 */
	private static final int MAX_WINDOW_INDEX = 1;

	/** The maximum size the log file can grow to. */
	private static final String MAX_FILE_SIZE = "5mb";

	/**
	 * Configures the logging context passed as input modifying settings related to appenders and
	 * loggers.
	 * <p>
	 * The context is reset and erasing any previous configuration.
	 *
	 * @param enableDebug {@code true} to enable debug mode
	 */
	static void configure(LoggerContext loggerContext, boolean enableDebug) {
		// The context will be fully configured so reset existing configuration
		loggerContext.reset();
		// Build file appender
		RollingFileAppender<ILoggingEvent> fileAppender = startRollingFileAppender(loggerContext);
		// After reset the root logger has no appenders, and none are added to it. So only events
		// reaching the CLUBMANAGER logger, or its children, are written.
		ConsoleAppender<ILoggingEvent> consoleAppender = null;
		if (enableDebug) {
			// Build console appender only in debug mode
			consoleAppender = startConsoleAppender(loggerContext);
		}
		// Obtain the ROOT logger and set its level
		Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
		// Warnings in debug mode, errors otherwise
		rootLogger.setLevel(enableDebug ? Level.WARN : Level.ERROR);
		// Obtain the application logger
		Logger clubmanLogger = loggerContext.getLogger("CLUBMANAGER");
		// Enables "debug" level in debug mode
		clubmanLogger.setLevel(enableDebug ? Level.DEBUG : Level.INFO);
		// Add the file logger
		clubmanLogger.addAppender(fileAppender);
		if (consoleAppender != null) {
			// Enables console output only in debug mode
			clubmanLogger.addAppender(consoleAppender);
		}
	}

	/**
	 * Configures the default logging context.
	 * <p>
	 * {@link #configure(LoggerContext, boolean)} is called.
	 *
	 * @param enableDebug {@code true} to enable debug mode
	 *
	 * @see #configure(LoggerContext, boolean)
	 */
	static void configureDefaultContext(boolean enableDebug) {
		// The cast assumes logback is the SLF4J binding. Any other binding throws
		// ClassCastException here.
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		configure(loggerContext, enableDebug);
	}

	/**
	 * Stops the logging context associated with current factory.
	 */
	static void stop() {
		// Same cast as above. Call this last: once stopped, the appenders are closed and later
		// events are not written.
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Stop the context, it will stop all started appenders and loggers
		loggerContext.stop();
	}

	/**
	 * Starts a rolling file appender for logging.
	 *
	 * @param loggerContext the logging context where the appender will be added
	 * @return the started appender
	 */
	private static RollingFileAppender<ILoggingEvent> startRollingFileAppender(LoggerContext loggerContext) {
		// The prefix has no extension. With a prefix of "logs/cm", the active file is logs/cm.log
		// and the archive is logs/cm.1.log.zip.
		String fileNamePrefix = Env.getLogFileName();
		// The destination will be a file
		RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
		fileAppender.setName("FILE");
		fileAppender.setContext(loggerContext);
		// Set the formatting expression
		PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
		fileEncoder.setContext(loggerContext);
		// %class{0} prints the class name without its package. %rootException{3} prints at most 3
		// stack lines per exception, root cause first.
		fileEncoder.setPattern("%date %level [%thread] %class{0} %message%n%rootException{3}");
		fileAppender.setEncoder(fileEncoder);
		// Encoder and policies are each started before fileAppender.start(), which expects them to
		// be ready.
		fileEncoder.start();
		// Set the log filename
		fileAppender.setFile(fileNamePrefix + ".log");
		// Append to the file without deleting current logs
		fileAppender.setAppend(true);

		// Automatically roll over files when they become too large
		FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		rollingPolicy.setContext(loggerContext);
		// The .zip ending makes logback compress each archive. With min and max index both 1, only
		// one archive exists, and each rollover replaces the previous one.
		rollingPolicy.setFileNamePattern(fileNamePrefix + FILE_NAME_PATTERN_EXT);
		rollingPolicy.setMinIndex(MIN_WINDOW_INDEX);
		rollingPolicy.setMaxIndex(MAX_WINDOW_INDEX);
		// The appender must be set as the parent since we are using know file names for logging
		rollingPolicy.setParent(fileAppender);
		fileAppender.setRollingPolicy(rollingPolicy);
		// The policy is started only after it knows its parent appender, whose file it rolls.
		rollingPolicy.start();
		// Based on the size of the log file
		SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
		triggeringPolicy.setContext(loggerContext);
		// FileSize uses 1024 multipliers, so "5mb" is 5 × 1024 × 1024 = 5,242,880 bytes.
		triggeringPolicy.setMaxFileSize(FileSize.valueOf(MAX_FILE_SIZE));
		fileAppender.setTriggeringPolicy(triggeringPolicy);
		triggeringPolicy.start();
		// Start the appender
		fileAppender.start();
		return fileAppender;
	}

	/**
	 * Starts a console appender for logging.
	 *
	 * @param loggerContext the logging context where the appender will be added
	 * @return the started appender
	 */
	private static ConsoleAppender<ILoggingEvent> startConsoleAppender(LoggerContext loggerContext) {
		// The destination is the standard output (i.e. the console)
        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
        consoleAppender.setName("STDOUT");
        consoleAppender.setContext(loggerContext);
        // Set the formatting expression
        PatternLayoutEncoder consoleEncoder = new PatternLayoutEncoder();
        consoleEncoder.setContext(loggerContext);
        consoleEncoder.setPattern("%date %level [%thread] %class{0} %message%n%rootException{3}");
        consoleAppender.setEncoder(consoleEncoder);
        consoleEncoder.start();
        // Start the appender
        consoleAppender.start();
        return consoleAppender;
	}
}
