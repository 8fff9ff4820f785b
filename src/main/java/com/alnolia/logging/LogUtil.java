package com.alnolia.logging;

public final class LogUtil {
  /**
   * This is a prefix match, so classes in subpackages of the logging package also count as logging
   * code.
   */
  private static final String loggingPackage = Logger.class.getPackage().getName();
  private static final CallerResolver callerResolver = new CallerResolver();
  
  
  // First frame outside the logging package that follows a frame inside it.
  private static StackTraceElement findCallerElement() {
    StackTraceElement caller = null;
    
    boolean findFirstCaller = false;
    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
    if (elements != null && elements.length > 0) {
      for (StackTraceElement element : elements) {
        if (!findFirstCaller) {
          if (element.getClassName().startsWith(loggingPackage)) {
            findFirstCaller = true;
          }
        } else {
          if (!element.getClassName().startsWith(loggingPackage)) {
            caller = element;
            break;
          }
        }
      }
      
      // When no frame follows the logging frames, the outermost frame is used instead.
      if (caller == null) {
        caller = elements[elements.length - 1];
      }
    }
    
    return caller;
  }
  
  public static String getCallerClassName() {
    // The class context from SecurityManager is tried first; the stack-trace walk is used only
    // when it yields no class.
    Class<?> caller = callerResolver.findCallerClass();
    if (caller == null) {
      StackTraceElement element = findCallerElement();
      return element == null ? null : element.getClassName();
    }
    return caller.getName();
  }
  
  public static StackTraceElement getCallerElement() {
    return findCallerElement();
  }
  
  /**
   * maxLen > 0 keeps the first maxLen chars, maxLen < 0 keeps the last -maxLen, and 0 means no
   * limit. expectedLen then pads: positive right-aligns, negative left-aligns. Example: ("abcdef",
   * 0, -3) gives "def", and ("ab", 4, 0) gives "  ab".
   */
  public static String padOrTruncate(String value, int expectedLen, int maxLen) {
    if (value != null) {
      if (Math.abs(maxLen) < value.length()) {
        String trunc = value;
        if (maxLen > 0) {
          trunc = value.substring(0, maxLen);
        }
        
        if (maxLen < 0) {
          trunc = value.substring(value.length() + maxLen, value.length());
        }
        value = trunc;
      }
      
      if (Math.abs(expectedLen) > value.length()) {
        value = String.format("%" + expectedLen + "s", value);
      }
    }
    
    return value;
  }
  
  // Shortens a dotted name towards maxLen characters, marking dropped segments with '*'.
  public static String abbreviatePackage(String packageName, int maxSegments, int maxLen) {
    String trimmed = trimPackageSegments(packageName, maxSegments);
    if (trimmed == null) {
      return null;
    }
    
    // Zero means no limit. A name exactly maxLen long still goes through abbreviation.
    if (maxLen == 0 || maxLen > trimmed.length()) {
      return trimmed;
    }
    
    // Negative limit: whole trailing segments are kept while they fit in -maxLen, and the first
    // dropped part becomes a leading '*'. Example: "com.alnolia.logging" with -10 gives
    // "*.logging".
    if (maxLen < 0) {
      int limit = -maxLen;
      StringBuilder sb = new StringBuilder();
      for (int i = trimmed.length() - 1; i > 0; ) {
        int dotIdx = trimmed.lastIndexOf('.', i);
        if (dotIdx == -1) {
          if (sb.length() > 0 && sb.length() + i + 1 > limit) {
            sb.insert(0, '*');
            break;
          }
          
          sb.insert(0, trimmed.substring(0, i + 1));
        } else {
          if (sb.length() > 0 && sb.length() + (i + 1 - dotIdx) + 1 > limit) {
            sb.insert(0, '*');
            break;
          }
          
          sb.insert(0, trimmed.substring(dotIdx, i + 1));
        }
        
        i = dotIdx - 1;
      }
      
      return sb.toString();
    } else {
      // Positive limit: leading segments are kept while their end lies within maxLen. The last
      // segment is kept only when it is the sole one. Example: with 10, "com.alnolia.logging" gives
      // "com.*"; with 15 it gives "com.alnolia.*".
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < trimmed.length(); ++i) {
        int dotIdx = trimmed.indexOf('.', i);
        if (dotIdx == -1) {
          if (sb.length() > 0) {
            sb.insert(sb.length(), '*');
            break;
          }
          
          sb.insert(sb.length(), trimmed.substring(i, trimmed.length()));
          break;
        } else {
          if (sb.length() > 0 && dotIdx + 1 > maxLen) {
            sb.insert(sb.length(), '*');
            break;
          }
          
          sb.insert(sb.length(), trimmed.substring(i, dotIdx + 1));
        }
        
        i = dotIdx;
      }
      
      return sb.toString();
    }
  }
  
  /**
   * Positive n keeps the first n segments, e.g. ("com.alnolia.logging", 2) gives "com.alnolia".
   * Negative n drops the first n segments, giving "logging" for -2. If there are not more than n
   * segments, only the last is kept. Zero returns the name unchanged.
   */
  private static String trimPackageSegments(String packageName, int maxSegments) {
    String trimmed = packageName;
    if (trimmed == null) {
      return null;
    }
    
    if (maxSegments == 0) {
      return packageName;
    }
    
    StringBuilder sb = new StringBuilder();
    if (maxSegments > 0) {
      int curSegments = 1;
      for (int i = 0; i < trimmed.length(); ++curSegments) {
        int dotIdx = trimmed.indexOf('.', i);
        if (dotIdx == -1) {
          sb.insert(sb.length(), trimmed.substring(i, trimmed.length()));
          break;
        } else {
          if (curSegments == maxSegments) {
            sb.insert(sb.length(), trimmed.substring(i, dotIdx));
            break;
          } else {
            sb.insert(sb.length(), trimmed.substring(i, dotIdx + 1));
            i = dotIdx + 1;
          } 
        }
      }
    } else if (maxSegments < 0){
      String subPackage = trimPackageSegments(trimmed, -maxSegments);
      if (!trimmed.equals(subPackage)) {
        // strip the leading segments
        return trimmed.replaceFirst(subPackage + ".", "");
      } else {
        int start = trimmed.lastIndexOf('.') + 1;
        int end = trimmed.length();
        sb.insert(sb.length(), trimmed.substring(start, end));
      }
    }
    
    trimmed = sb.toString();
    
    return trimmed;
  }

  
  /**
   * getClassContext returns the classes on the current call stack. This repeats the frame search
   * of findCallerElement, but yields a Class.
   */
  private final static class CallerResolver extends SecurityManager {
    public Class<?> findCallerClass() {
      Class<?> caller = null;
      
      boolean findFirstCaller = false;
      Class<?>[] classStack = getClassContext();
      if (classStack != null && classStack.length > 0) {
        for (Class<?> cl : classStack) {
          if (!findFirstCaller) {
            if (cl.getPackage().getName().startsWith(loggingPackage)) {
              findFirstCaller = true;
            }
          } else {
            if (!cl.getPackage().getName().startsWith(loggingPackage)) {
              caller = cl;
              break;
            }
          }
        }
        
        if (caller == null) {
          caller = classStack[classStack.length - 1];
        }
      }
      
      return caller;
    }
  }
}
