/*
 * A single-method contract for cancelling work, with a flag for interrupting work already running.
 */
package com.mivorio.dev137436.app216071;

public interface Cancellable 
{
	public boolean cancel(boolean mayInterruptIfRunning);
}
