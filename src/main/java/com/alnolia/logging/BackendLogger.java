/*
 * Adapts the logger API to a LogBackend, forwarding each call with the logger's name; when no
 * backend was given, every call is dropped.
 */
package com.alnolia.logging;

public class BackendLogger extends AbstractLogger {
  private final LogBackend backend;
  
  
  public BackendLogger(String name, LogBackend backend) {
    super(name);
    
    this.backend = backend;
  }

  @Override
  public void log(Logger.Level level, String msg, Throwable throwable) {
    if (backend != null) {
      backend.log(getName(), level, throwable, msg);
    }
  }

  @Override
  public void logFormatted(Logger.Level level, Throwable throwable, String fmt, Object... args) {
    if (backend != null) {
      // Each {} becomes %s, e.g. "id={}" turns into "id=%s".
      fmt = fmt.replaceAll("\\{\\}", "%s");
      backend.log(getName(), level, throwable, fmt, args);
    }
  }
}
