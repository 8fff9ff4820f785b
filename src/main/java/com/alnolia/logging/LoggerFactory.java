package com.alnolia.logging;

/**
 * Hands out loggers that all write through one FormattedLogger backend (logcat and the log file).
 */
public final class LoggerFactory {
  private static final String DEFAULT_NAME = "kankan";

  /**
   * Tag: the caller's class, shortened to its trailing package segments (23 characters at most).
   * Prefix of each message: caller method and line.
   */
  private static final LogBackend backend =
      new FormattedLogger(Logger.Level.DEBUG, "%C{0,-23}", "%M:%L");

  private static final Logger defaultLogger = new BackendLogger(DEFAULT_NAME, backend);

  private LoggerFactory() {
  }

  public static Logger getLogger() {
    return defaultLogger;
  }

  /**
   * A null name gives the default logger.
   */
  public static Logger getLogger(String name) {
    return name == null ? defaultLogger : new BackendLogger(name, backend);
  }
}
