package com.nineoldandroids.a;

/**
 * Listener with empty callbacks, so subclasses override only the ones they need.
 */
public abstract class b implements a_2.a_3 {

	/**
	 * All four bodies are empty, so any callback not overridden does nothing.
	 */
	@Override
	public void b(a_2 animator) {}

	@Override
	public void c(a_2 animator) {}

	@Override
	public void d(a_2 animator) {}

	@Override
	public void a(a_2 animator) {}

}
