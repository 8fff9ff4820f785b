/*
 * Defines the logging contract: a name, two abstract sinks (log and logFormatted) and a set of
 * level-specific helpers that AbstractLogger routes to those sinks. Level numbers follow Android's
 * log priority values, from VERBOSE 2 to ASSERT 7.
 */
package com.alnolia.logging;

/**
 * 处理日志信息的入口点
 */
public abstract class Logger {

	/**
	 * 日志等级，注意呼应android内部日志等级顺序
	 */
	public enum Level {
		VERBOSE(2),
		DEBUG(3),
		INFO(4),
		WARN(5),
		ERROR(6),
		ASSERT(7);
		
		private final int intValue;
		
		private Level(int newValue) {
			intValue = newValue;
		}
		
		public int getIntValue() {
			return intValue;
		}
		
		/**
		 * True when this level is at or below the given one. For example, DEBUG.isEnabledFor(WARN)
		 * is true (3 <= 5) and WARN.isEnabledFor(DEBUG) is false. A null argument gives false.
		 */
		public boolean isEnabledFor(Level level) {
			return ((level != null) && (getIntValue() <= level.getIntValue()));
		}
	}
	
	/**
	 * A null class passes a null name to LoggerFactory; otherwise the fully qualified class name
	 * is used.
	 */
	public static Logger getLogger(Class<?> clazz) {
		return LoggerFactory.getLogger(clazz == null ? null : clazz.getName());
	}
	
	public abstract String getName();
	
	/**
	 * Sink for plain text. The helpers pass null text for throwable-only entries and a null
	 * throwable otherwise.
	 */
	public abstract void log(Level level, String text, Throwable t);
	
	public abstract void logFormatted(Level level, Throwable t, String pattern, Object... parameters);
	
	public abstract void warnThrowable(Throwable t);

	public abstract void errorThrowable(Throwable t);

	public abstract void errorWithMessage(Throwable t, String pattern, Object... parameters);

	public abstract void trace(String pattern, Object... parameters);

	public abstract void debug(String pattern, Object... parameters);

	public abstract void info(String pattern, Object... parameters);

	public abstract void warn(String pattern, Object... parameters);

	public abstract void error(String pattern, Object... parameters);

	public abstract void debug(String text);

	public abstract void info(String text);

	public abstract void warn(String text, Object parameter);

	public abstract void debugPair(String text, Object parameter1, Object parameter2);
	
	public abstract void infoFormatted(String pattern, Object... parameters);

}
