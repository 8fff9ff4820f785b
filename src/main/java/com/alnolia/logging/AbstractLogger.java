/*
 * Gives Logger subclasses a stored name and routes every convenience method to two abstract sinks.
 * log takes plain text or a throwable, and logFormatted takes a pattern with parameters. Each
 * method here only picks a level and decides whether to pass a throwable. Subclasses implement
 * just those two sinks.
 */
package com.alnolia.logging;

public abstract class AbstractLogger extends Logger {
	
	private final String name;
	
	public AbstractLogger(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Passes null as the text, so only the throwable goes to the sink.
	 */
	@Override
	public void warnThrowable(Throwable t) {
		log(Level.WARN, null, t);
	}

	@Override
	public void errorThrowable(Throwable t) {
		log(Level.ERROR, null, t);
	}

	/**
	 * The only formatted helper that passes a throwable; the others pass null.
	 */
	@Override
	public void errorWithMessage(Throwable t, String pattern, Object... parameters) {
		logFormatted(Level.ERROR, t, pattern, parameters);
	}

	/**
	 * Trace maps to the VERBOSE level.
	 */
	@Override
	public void trace(String pattern, Object... parameters) {
		logFormatted(Level.VERBOSE, null, pattern, parameters);
	}

	@Override
	public void debug(String pattern, Object... parameters) {
		logFormatted(Level.DEBUG, null, pattern, parameters);
	}

	@Override
	public void info(String pattern, Object... parameters) {
		logFormatted(Level.INFO, null, pattern, parameters);
	}

	@Override
	public void warn(String pattern, Object... parameters) {
		logFormatted(Level.WARN, null, pattern, parameters);
	}

	@Override
	public void error(String pattern, Object... parameters) {
		logFormatted(Level.ERROR, null, pattern, parameters);
	}

	@Override
	public void debug(String text) {
		log(Level.DEBUG, text, null);
	}

	@Override
	public void info(String text) {
		log(Level.INFO, text, null);
	}

	/**
	 * The single parameter reaches the varargs logFormatted as a one-element array.
	 */
	@Override
	public void warn(String pattern, Object parameter) {
		logFormatted(Level.WARN, null, pattern, parameter);
	}

	@Override
	public void debugPair(String pattern, Object parameter1, Object parameter2) {
		logFormatted(Level.DEBUG, null, pattern, parameter1, parameter2);
	}

	@Override
	public void infoFormatted(String pattern, Object... parameters) {
		logFormatted(Level.INFO, null, pattern, parameters);
	}
}
