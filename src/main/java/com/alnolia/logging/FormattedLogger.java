/*
 * Builds Android log lines from a level threshold and two compiled patterns, then hands them to
 * LogInitializer, which writes both logcat and a file. The arguments and any stack trace are first
 * merged into one string. The pattern then adds a prefix that may depend on the caller, and the
 * tag pattern yields the final tag.
 */
package com.alnolia.logging;

import android.util.Log;

public class FormattedLogger implements LogBackend {
  private final Logger.Level level;
  private final String tag;
  private final PatternFormatter tagFormatter;
  private final String pattern;
  private final PatternFormatter patternFormatter;
 
  
  public FormattedLogger(Logger.Level level, String tag, String pattern) {
    this.level = level;
    this.tag = tag;
    this.tagFormatter = PatternFormatter.compile(tag);
    this.pattern = pattern;
    this.patternFormatter = PatternFormatter.compile(pattern);
  }
  
  public boolean isLoggable(Logger.Level msgLevel) {
    return level != null && msgLevel != null && level.isEnabledFor(msgLevel);
  }
  
  @Override
  public void log(String tag, Logger.Level level, Throwable throwable, String fmt, Object... args) {
    // Messages below the threshold, or with either level null, are discarded.
    if (isLoggable(level)) {
      if (fmt == null) {
        if (args != null && args.length > 0) {
          throw new IllegalArgumentException("message format is not set but arguments are presented");
        } else {
          if (throwable == null) {
            fmt = "";
          } else {
            fmt = Log.getStackTraceString(throwable);
          }
        }
      } else {
        if (throwable == null) {
          // Without arguments the text is used as it is, so a literal % needs no escaping.
          if (args.length != 0) {
            fmt = String.format(fmt, args);
          }
        } else {
          if (args.length != 0) {
            fmt = String.format(fmt, args) + "\n" + Log.getStackTraceString(throwable);
          } else {
            fmt = fmt + "\n" + Log.getStackTraceString(throwable);
          }
        }
      }
      
      StackTraceElement caller = null;
      // The stack is walked only when one of the patterns asks for caller data.
      if ((tagFormatter != null && tagFormatter.needsCallerInfo())
          || (patternFormatter != null && patternFormatter.needsCallerInfo())) {
        caller = LogUtil.getCallerElement();
      }
      String intactTag = tagFormatter == null ? tag : tagFormatter.format(caller, tag, level);
      String ext = patternFormatter == null ? "" : patternFormatter.format(caller, tag, level);
      // A separator space is added unless the prefix is empty or starts with whitespace: prefix
      // "[Main]" and text "hi" give "[Main] hi".
      if (ext.length() > 0 && !Character.isWhitespace(ext.charAt(0))) {
        ext += ' ';
      }
      fmt = ext + fmt;
     
      LogInitializer.log(intactTag, fmt,level.getIntValue());
    }
  }
}
