/*
 * Base application holding one error manager, created with the app, and one tracker. The
 * subclass's buildTracker builds the tracker on the first getTracker call. The shared lock makes
 * that first build happen once even when threads race, and subclasses can use it for their own
 * lazy setup.
 */
package com.rennozo.android.ui;

import android.app.Application;

import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.tracker.RennozoTracker;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Application base that owns the tracker, the error manager and the lock that guards lazy
 * initialisation.
 */
public abstract class RennozoBaseApplication extends Application {

	private final Lock initLock = new ReentrantLock();
	private final RennozoErrorManager errorManager = new RennozoErrorManager();
	private RennozoTracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Protected so subclasses can guard their own lazy fields with the same lock.
	 */
	protected Lock getInitLock() {
		return initLock;
	}

	public RennozoErrorManager getErrorManager() {
		return errorManager;
	}

	public RennozoTracker getTracker() {
		// Without the lock, two threads could both see null and build two trackers.
		getInitLock().lock();
		try {
			if (tracker == null) {
				tracker = buildTracker();
			}
			return tracker;
		} finally {
			getInitLock().unlock();
		}
	}

	/**
	 * Called under the init lock whenever tracker is still null; a non-null result is reused from
	 * then on.
	 */
	protected abstract RennozoTracker buildTracker();
}
