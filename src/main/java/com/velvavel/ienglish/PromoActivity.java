/*
 * Lists promoted apps and picks one of them for a promo button. Each of seven slots takes its
 * package, title and subtitle from preference keys such as "promoTitle1", falling back to the
 * built-in arrays. updatePromoPrefs drops slots for this app or any installed app, picks one of
 * the rest at random and stores it under the promoButton keys. onCreate instead fills the numbered
 * layouts with every slot except this app's own, and tapping one opens its market link through
 * MainActivity.getMarketLink.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class PromoActivity  extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

	/**
	 * Parallel arrays: index i in each describes the same app and matches slot i + 1 in the
	 * preference keys.
	 */
	static String promoTitles[] = new String[] {
		"Основы английской грамматики",
		"Учим английские слова и фразы",
		"Параллельные книги"
		};	
	
	static String promoSubtitles[] = new String[] {
		"Скачайте в Google Play Market",
		"Несколько тысяч самых употребимых английских слов и фраз. Скачайте в Google Play Market",
		"Эффективный метод совершенствования английского языка. Скачайте в Google Play Market"
		};

	static String promoPackages[] = new String[] {
		"com.effectivestudyengine.catalyst2free",
		"com.velvavel.words3500",
		"com.velvavel.ienglish"
		};
	
	/**
	 * Filled in slot order by onCreate; entry i goes to the views numbered i + 1.
	 */
	ArrayList<String> titleList = new ArrayList<String>();
	ArrayList<String> subtitleList = new ArrayList<String>();
	ArrayList<String> packageList = new ArrayList<String>();
	
	
	/**
	 * Reads the key prefCode plus the 1-based slot, e.g. "promoPackage1" for index 0; an empty
	 * stored value falls back to values[index], or to "" when the array is null or too short.
	 */
	static String getPromoValue(Activity activity, String prefCode, String[] values, int index) {
		String result = "";
		String key;
		
		key = prefCode + String.valueOf(index + 1);
		result = PreferenceManager.getDefaultSharedPreferences(activity).getString(key, "");
		
		if (result.equals("")) {
			if (values == null || index >= values.length)
				result = "";
			else
			{
				result = "";
				try {
					result = values[index];
				} catch (Exception e) { }
			}
		}
		
		return result;
	}
	
	public static void updatePromoPrefs(Activity activity) {
		// Seven slots, while the arrays fill only the first three; later slots need preference
		// values.
		int count = 7;
		String packageName = activity.getApplicationContext().getPackageName();
		ArrayList<String> titleList = new ArrayList<String>();
		ArrayList<String> subtitleList = new ArrayList<String>();
		ArrayList<String> packageList = new ArrayList<String>();

		for(int i = 0; i < count; ++i) {
			String packageNameCurrent = getPromoValue(activity, "promoPackage", promoPackages, i);
			// Skips a slot whose package contains this app's package name, or that returns a
			// launch intent, meaning it is installed with a launcher entry.
			if (packageNameCurrent.contains(packageName) || activity.getPackageManager().getLaunchIntentForPackage(packageNameCurrent) != null)
				continue;
				
			String titleCurrent = getPromoValue(activity, "promoTitle", promoTitles, i);
			String subtitleCurrent = getPromoValue(activity, "promoSubtitle", promoSubtitles, i);
			// Slots without a title are dropped, and the three lists are added together so they
			// stay aligned by index.
			if (!titleCurrent.equals("")) {
				titleList.add(titleCurrent);
				subtitleList.add(subtitleCurrent);
				packageList.add(packageNameCurrent);		
			}		
		}
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

		// With no candidate left, the three keys are set to empty strings, overwriting the
		// previous choice.
		if (titleList.size() > 0) {
			Random rand = new Random();
			int ri = rand.nextInt(titleList.size());
			
			editor.putString("promoButtonTitle", titleList.get(ri));
			editor.putString("promoButtonSubtitle", subtitleList.get(ri));
			editor.putString("promoButtonPackageName", packageList.get(ri));
		} else {
			editor.putString("promoButtonTitle", "");
			editor.putString("promoButtonSubtitle", "");
			editor.putString("promoButtonPackageName", "");
		}
			
		
		// commit writes the preferences synchronously before returning.
		editor.commit();
	}
	
	public static void openPromoUrl(Activity activity, String packageName, String prefCode) {
		DebugLog.log(activity, "Promo", "PromoClicked");			

		Intent i = new Intent(Intent.ACTION_VIEW);
		// MainActivity.getMarketLink builds the link from the package name and prefCode.
		i.setData(Uri.parse(MainActivity.getMarketLink(activity, packageName, prefCode)));
		
		activity.startActivity(i);
	}	

	@Override
	public void onClick(View v) {
		// Each promo layout carries its package name as its tag, set in onCreate.
		openPromoUrl(this, v.getTag().toString(), "promo");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo);	
		
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
				
		int count = 7;
		
		String packageName = this.getApplicationContext().getPackageName();
		
		for(int i = 0; i < count; ++i) {
			String packageNameCurrent = getPromoValue(this, "promoPackage", promoPackages, i);
			// Unlike updatePromoPrefs, only this app's exact package is skipped, so installed apps
			// are still listed.
			if (packageName.equals(packageNameCurrent))
				continue;
				
			String titleCurrent = getPromoValue(this, "promoTitle", promoTitles, i);
			String subtitleCurrent = getPromoValue(this, "promoSubtitle", promoSubtitles, i);
			
			if (!titleCurrent.equals("")) {
				titleList.add(titleCurrent);
				subtitleList.add(subtitleCurrent);
				packageList.add(packageNameCurrent);		
			}
		}
		
		for(int i = 0; i < titleList.size(); ++i) {
			// Views are found by name: promoLayout1, promoTitle1, promoSubtitle1 and so on, so the
			// layout needs one numbered set for each entry shown, up to seven.
			int id = getResources().getIdentifier("promoLayout" + String.valueOf(i + 1), "id", packageName);
			LinearLayout layout = (LinearLayout)findViewById(id);
			layout.setVisibility(View.VISIBLE);
			layout.setOnClickListener(this);
			layout.setTag(packageList.get(i));
			
			id = getResources().getIdentifier("promoTitle" + String.valueOf(i + 1), "id", packageName);
			TextView tv = (TextView)findViewById(id);
			tv.setText(titleList.get(i));
			
			id = getResources().getIdentifier("promoSubtitle" + String.valueOf(i + 1), "id", packageName);
			tv = (TextView)findViewById(id);
			tv.setText(subtitleList.get(i));
		}	

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DebugLog.flush(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}		
}
