package com.velvavel.ienglish;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The daily bonus window. isBonus (set on the first run, then each day by BonusNotification) marks
 * a bonus still to be announced: MainActivity sets operationsForBonus to 20 and opens this window,
 * which clears isBonus, so a restart the same day keeps the count. The user's operations count
 * operationsForBonus down; at zero the bonus is received and counted in bonusCount. The bonus
 * never touches the trial limit.
 */
public class BonusActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(VelvaVelApplication.isDayMode(this) ? R.style.WindowThemeDay : R.style.WindowThemeNight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bonus);
		setTitle(R.string.i_bonus_title);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		((TextView) findViewById(R.id.tvBonusTask)).setText(
			getString(R.string.i_bonus_task, preferences.getInt("operationsForBonus", 0)));
		((TextView) findViewById(R.id.tvBonusCount)).setText(
			getString(R.string.i_bonus_count, preferences.getInt("bonusCount", 0)));
		findViewById(R.id.btBonusOk).setOnClickListener(this);
		preferences.edit().putBoolean("isBonus", false).commit();
	}

	@Override
	public void onClick(View view) {
		finish();
	}

	/** ResultsActivity: the lesson's correct answers count; the note shows when the bonus is received. */
	static void checkBonus(Activity activity) {
		if (countOperations(activity, activity.getIntent().getIntExtra("correctQnt", 0)))
			activity.findViewById(R.id.bonusReceivedLayout).setVisibility(View.VISIBLE);
	}

	/** ReadActivity: opening a chapter counts one operation. */
	static void onActivityCreated(Activity activity) {
		if (countOperations(activity, 1))
			Toast.makeText(activity, R.string.i_bonus_received, Toast.LENGTH_LONG).show();
	}

	/** @return true when these operations complete the day's bonus */
	static boolean countOperations(Context context, int operations) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		VelvaVelApplication app = (VelvaVelApplication) context.getApplicationContext();
		int count = preferences.getInt("operationsForBonus", 0);
		if (app.isPremium || operations <= 0 || count <= 0) return false;
		int left = count - operations;
		SharedPreferences.Editor editor = preferences.edit();
		if (left > 0) {
			editor.putInt("operationsForBonus", left);
			editor.commit();
			return false;
		}
		editor.putInt("operationsForBonus", 0);
		editor.putBoolean("isBonus", false);
		editor.putInt("bonusCount", preferences.getInt("bonusCount", 0) + 1);
		editor.commit();
		DebugLog.log(context, "Bonus", "Bonus received");
		return true;
	}
}
