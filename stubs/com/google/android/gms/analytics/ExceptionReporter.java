package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics crash reporter: it notes the crash on the tracker and hands it on
 * to the previous handler.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private Tracker tracker;
	private Thread.UncaughtExceptionHandler previousHandler;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previousHandler, Context context) {
		this.tracker = tracker;
		this.previousHandler = previousHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The analytics library reports a crash as an exception hit, not as a text event.
		if (tracker != null) tracker.send("Crash: " + throwable);
		if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
	}
}
