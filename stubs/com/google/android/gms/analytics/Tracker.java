package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/** Stand-in for the analytics tracker: events go to logcat only, nothing is sent. */
public class Tracker {
	public Tracker(Context context) {
	}

	public void send(String event) {
		Log.i("Tracker", event);
	}
}
