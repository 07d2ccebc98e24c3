package com.mivorio.dev137436.app216071;

import android.os.Handler;

/**
 * Class to handle repeating tasks at a fixed interval.
 * Each subsequent task is scheduled after the previous one has finished.
 */
public final class RepeatingTask
{
	Runnable task;
	int intervalMs;
	Handler handler;
	Runnable tick;
	private boolean running;

	public RepeatingTask(Runnable task)
	{
		intervalMs = 500;
		this.task = task;
		tick = new Runnable()
		{
			public void run()
			{
				if (RepeatingTask.this.task != null)
				{
					RepeatingTask.this.task.run();
					// The next run is scheduled only after the task finishes, so runs never
					// overlap. A null task stops the chain.
					handler.postDelayed(RepeatingTask.this.tick, intervalMs);
				}
			}
		};
		handler = new Handler();
	}

	public final void start()
	{
		if (!running)
		{
			// The first run waits for one interval and does not happen immediately.
			handler.postDelayed(tick, intervalMs);
			running = true;
		}
	}

	public final void stop()
	{
		// This is safe to call when the task is not running. It removes any pending tick.
		handler.removeCallbacks(tick);
		running = false;
	}
}
