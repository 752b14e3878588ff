/*
 * Base for managers that need background work: each instance owns a fixed thread pool for
 * executeAsync, while executeOnMain and failOnMain post work to the main looper so listener
 * callbacks can touch the UI.
 */
package com.cyvofen.android.sdk.managers;

import android.os.Handler;
import android.os.Looper;

import com.rennozo.android.error.RennozoException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RBSBaseManager {
	/**
	 * Callback pair for a manager operation; failOnMain delivers onFailure on the main thread.
	 */
	public interface Listener<T> {
		public void onFailure(RennozoException exception);

		public void onSuccess(T response);
	}

	private final static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	private final static int KEEP_ALIVE_TIME = 1;
	private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	private ThreadPoolExecutor executor;

	public RBSBaseManager() {
		// Core and maximum sizes are equal, so the pool never grows past NUMBER_OF_CORES threads;
		// extra tasks wait in the unbounded workQueue.
		executor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
				workQueue);
	}

	public void executeAsync(Runnable runnable) {
		executor.execute(runnable);
	}

	public void executeOnMain(Runnable runnable) {
		// A new Handler is made on each call; posting to the main looper runs the task later on
		// the UI thread, never inline.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(runnable);
	}

	protected <T> void failOnMain(final Listener<T> listener, final RennozoException ex) {
		executeOnMain(new Runnable() {
			@Override
			public void run() {
				listener.onFailure(ex);
			}
		});
	}
}
