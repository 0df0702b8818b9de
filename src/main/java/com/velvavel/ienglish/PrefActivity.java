/*
 * Shows the preference screen from R.xml.pref, themed by the stored "interfaceMode", and removes
 * some entries depending on the package name and the locale. When the screen is destroyed it calls
 * dataChanged on BackupManager so the settings are queued for backup.
 */
package com.velvavel.ienglish;

import android.app.backup.BackupManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class PrefActivity extends PreferenceActivity {

	
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		// A missing "interfaceMode" counts as "DAY", and any other value picks the night theme;
		// setTheme has to run before super.onCreate to take effect.
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("interfaceMode", "DAY").equals("DAY"))
			setTheme(R.style.PreferencesTheme);
		else
			setTheme(R.style.PreferencesThemeNight);
			
		super.onCreate(savedInstanceState);
		setTitle(R.string.i_options);
		addPreferencesFromResource(R.xml.pref);
		


		// Each removal sits in its own try block, so a failure in one does not stop the others;
		// "bookTtsMode" and "textsSwapCheckBox" can be tried once under each condition.
		if (!getApplicationContext().getPackageName().equals("com.velvavel.ienglish")) {
			try {
				getPreferenceScreen().removePreference(findPreference("bookTtsMode"));
			} catch(Exception e) { }


			try {
				getPreferenceScreen().removePreference(findPreference("bookTextSize"));
			} catch(Exception e) { }			

			
			try {
				getPreferenceScreen().removePreference(findPreference("textsSwapCheckBox"));
			} catch(Exception e) { }						
		}
		
		if (!MainActivity.isRussianLocale(getApplicationContext())) {

			try {
				getPreferenceScreen().removePreference(findPreference("bookTtsMode"));
			} catch(Exception e) { }		

			
			try {
				getPreferenceScreen().removePreference(findPreference("textsSwapCheckBox"));
			} catch(Exception e) { }						

		}

					
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BackupManager backupManager = new BackupManager(getApplicationContext());			
		backupManager.dataChanged();		
	}
}
