package com.alnolia.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a log tag or message prefix from a pattern. Conversions: %c logger name, %C caller class,
 * %M caller method, %L caller line, %% a percent sign.
 * A width and limit may follow the '%' as in "%-20.30c" (see LogUtil.padOrTruncate), and %c and
 * %C take "{segments,maxLen}" (see LogUtil.abbreviatePackage), e.g. "%C{0,-23}".
 */
public final class PatternFormatter {
  private final List<Object> parts = new ArrayList<Object>();
  private boolean callerInfo = false;

  private static final class Conversion {
    char type;
    int width;
    int limit;
    int segments;
    int maxLen;
  }

  private PatternFormatter() {
  }

  /**
   * Returns null for a null pattern.
   */
  public static PatternFormatter compile(String pattern) {
    if (pattern == null) {
      return null;
    }
    PatternFormatter formatter = new PatternFormatter();
    StringBuilder literal = new StringBuilder();
    int i = 0;
    while (i < pattern.length()) {
      char ch = pattern.charAt(i++);
      if (ch != '%' || i >= pattern.length()) {
        literal.append(ch);
        continue;
      }
      if (pattern.charAt(i) == '%') {
        literal.append('%');
        i++;
        continue;
      }
      Conversion conv = new Conversion();
      int[] pos = {i};
      conv.width = readInt(pattern, pos);
      if (pos[0] < pattern.length() && pattern.charAt(pos[0]) == '.') {
        pos[0]++;
        conv.limit = readInt(pattern, pos);
      }
      if (pos[0] >= pattern.length()) {
        literal.append(pattern.substring(i - 1));
        break;
      }
      conv.type = pattern.charAt(pos[0]++);
      if (pos[0] < pattern.length() && pattern.charAt(pos[0]) == '{') {
        int end = pattern.indexOf('}', pos[0]);
        if (end > 0) {
          String[] args = pattern.substring(pos[0] + 1, end).split(",");
          conv.segments = Integer.parseInt(args[0].trim());
          if (args.length > 1) {
            conv.maxLen = Integer.parseInt(args[1].trim());
          }
          pos[0] = end + 1;
        }
      }
      i = pos[0];
      if (literal.length() > 0) {
        formatter.parts.add(literal.toString());
        literal.setLength(0);
      }
      formatter.parts.add(conv);
      if ("CML".indexOf(conv.type) >= 0) {
        formatter.callerInfo = true;
      }
    }
    if (literal.length() > 0) {
      formatter.parts.add(literal.toString());
    }
    return formatter;
  }

  // Reads an optionally negative decimal number at pos[0]; 0 when there is none.
  private static int readInt(String pattern, int[] pos) {
    int start = pos[0];
    int end = start;
    if (end < pattern.length() && pattern.charAt(end) == '-') {
      end++;
    }
    while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) {
      end++;
    }
    pos[0] = end;
    String number = pattern.substring(start, end);
    return number.length() == 0 || number.equals("-") ? 0 : Integer.parseInt(number);
  }

  /**
   * True when the pattern uses %C, %M or %L, which need the caller's stack frame.
   */
  public boolean needsCallerInfo() {
    return callerInfo;
  }

  public String format(StackTraceElement caller, String tag, Logger.Level level) {
    StringBuilder sb = new StringBuilder();
    for (Object part : parts) {
      if (part instanceof String) {
        sb.append((String) part);
        continue;
      }
      Conversion conv = (Conversion) part;
      String value;
      switch (conv.type) {
        case 'c':
          value = LogUtil.abbreviatePackage(tag, conv.segments, conv.maxLen);
          break;
        case 'C':
          value = caller == null ? null
              : LogUtil.abbreviatePackage(caller.getClassName(), conv.segments, conv.maxLen);
          break;
        case 'M':
          value = caller == null ? null : caller.getMethodName();
          break;
        case 'L':
          value = caller == null ? null : String.valueOf(caller.getLineNumber());
          break;
        default:
          value = "%" + conv.type;
          break;
      }
      sb.append(LogUtil.padOrTruncate(value == null ? "" : value, conv.width, conv.limit));
    }
    return sb.toString();
  }
}
