package com.velvavel.ienglish;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Event log of the app: log keeps an event in memory (and in logcat), flush appends the kept
 * events to the file "events.log" in the app's files folder.
 */
public class DebugLog {
	static final String FILE_NAME = "events.log";
	private static ArrayList<String> events = new ArrayList<String>();
	// Used under the events lock only: callers log from several threads.
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void log(Context context, String category, String message) {
		Log.d("VelvaVel", category + ": " + message);
		synchronized (events) {
			events.add(timeFormat.format(new Date()) + "\t" + category + "\t" + message);
		}
	}

	/** Write errors are ignored: the events stay kept for the next flush. */
	public static void flush(Context context) {
		synchronized (events) {
			if (events.isEmpty()) return;
			try {
				FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_APPEND);
				for (String event : events) out.write((event + "\n").getBytes("UTF-8"));
				out.close();
				events.clear();
			} catch (Exception e) {
			}
		}
	}
}
