package com.alnolia.logging;

/**
 * Destination of the messages a BackendLogger receives.
 */
public interface LogBackend {

  /**
   * fmt is a String.format pattern applied to args; fmt may be null when only throwable is given.
   */
  void log(String tag, Logger.Level level, Throwable throwable, String fmt, Object... args);
}
