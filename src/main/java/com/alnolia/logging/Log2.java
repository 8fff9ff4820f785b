/*
 * Static shortcuts that fetch LoggerFactory.getLogger() on every call. Each one forwards to the
 * matching Logger method with the same arguments. The class holds no state of its own.
 */
package com.alnolia.logging;

/**
 * 静态日志入口，转发给默认的Logger
 */
public final class Log2
{
	public static void warnThrowable(Throwable exception)
	{
		LoggerFactory.getLogger().warnThrowable(exception);
	}

	public static void errorThrowable(Throwable exception)
	{
		LoggerFactory.getLogger().errorThrowable(exception);
	}

	/**
	 * The varargs array is forwarded as is, so parameters are not wrapped a second time.
	 */
	public static void trace(String pattern, Object... parameters)
	{
		LoggerFactory.getLogger().trace(pattern, parameters);
	}

	public static void debug(String pattern, Object... parameters)
	{
		LoggerFactory.getLogger().debug(pattern, parameters);
	}

	public static void info(String pattern, Object... parameters)
	{
		LoggerFactory.getLogger().info(pattern, parameters);
	}

	public static void warn(String pattern, Object... parameters)
	{
		LoggerFactory.getLogger().warn(pattern, parameters);
	}

	public static void error(String pattern, Object... parameters)
	{
		LoggerFactory.getLogger().error(pattern, parameters);
	}
}
