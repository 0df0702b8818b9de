package com.velvavel.ienglish;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

/**
 * Receiver of the daily alarm (MainActivity.scheduleBonusNotification): a new day's bonus is
 * set (isBonus) and a notification opening MainActivity is posted. Nothing happens when the
 * user turned bonus notifications off or has the extended version.
 */
public class BonusNotification extends BroadcastReceiver {
	static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		VelvaVelApplication app = (VelvaVelApplication) context.getApplicationContext();
		if (!preferences.getBoolean("bonusNotificationCheckBox", true) || app.isPremium) return;

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isBonus", true);
		editor.putLong("prevNotificationMillis", new Date().getTime());
		editor.commit();

		Intent mainIntent = new Intent(context, MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent,
			PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.notificationChannelId)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(context.getString(R.string.i_bonus_title))
			.setContentText(context.getString(R.string.i_bonus_notification))
			.setContentIntent(contentIntent)
			.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
