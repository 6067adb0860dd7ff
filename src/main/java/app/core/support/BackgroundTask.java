/*
 * Moves work off the main thread onto one shared cached thread pool and posts the result back
 * through a Handler bound to the main looper. status goes from PENDING to RUNNING when execute is
 * called and to FINISHED after the main-thread step runs, whether or not the task was cancelled.
 */
package app.core.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread between onPreExecute and onPostExecute, which run on the
 * main thread. A task cancelled before its work starts skips the work and onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result>
{
	public enum TaskStatus { PENDING, RUNNING, FINISHED }

	/**
	 * A cached pool starts a new thread when none is idle and reuses idle ones, so tasks run in
	 * parallel.
	 */
	private static final ExecutorService EXECUTOR =Executors.newCachedThreadPool();
	private static final Handler MAIN =new Handler(Looper.getMainLooper());

	private volatile TaskStatus status =TaskStatus.PENDING;
	private volatile boolean cancelled;

	public final TaskStatus getStatus()
	{
		return status;
	}

	/**
	 * Only sets the flag and always returns true; running work is not interrupted, whatever the
	 * argument says.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		cancelled =true;
		return true;
	}

	public final boolean isCancelled()
	{
		return cancelled;
	}

	@SafeVarargs
	public final BackgroundTask<Params, Progress, Result> execute(final Params... params)
	{
		status =TaskStatus.RUNNING;
		onPreExecute();
		EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The flag is checked once before the work; a cancel after this point lets
				// doInBackground run to its end.
				final Result result =cancelled ? null : doInBackground(params);
				MAIN.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Checked again on the main thread, so a cancel that arrives during the
						// work still skips onPostExecute.
						if (!cancelled)
						{
							onPostExecute(result);
						}
						status =TaskStatus.FINISHED;
					}
				});
			}
		});
		return this;
	}

	public void onPreExecute()
	{
	}

	public abstract Result doInBackground(Params... params);

	public void onPostExecute(Result result)
	{
	}

	public void onProgressUpdate(Progress... values)
	{
	}
}
