/*
 * Lists the dictionaries from MainDatabase in a cursor-backed list and lets the user pick one.
 * Picking a dictionary stores its language code under "dictionaryLangCode", asks the application
 * for a refreshed locale TTS, returns result code 1 and closes the screen. The screen orientation
 * is locked while it is open and released in onDestroy.
 */
package com.velvavel.ienglish;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class WebDictionariesActivity extends AppCompatActivity    
							implements AdapterView.OnItemClickListener {

	ListView dictionaryList;
	WebDictionariesActivity activity;
	SimpleCursorAdapter dictionaryAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		VelvaVelApplication.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_dictionaries);
		
		// SCREEN_ORIENTATION_LOCKED exists only from API 18 (JELLY_BEAN_MR2), so older devices use
		// NOSENSOR instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				
		activity = this;
		setTitle(R.string.i_dictionaries);

		Cursor c = MainDatabase.getInstance(activity).getDictionaries();
		// Lets the activity manage the cursor's lifecycle along with its own.
		startManagingCursor(c);
		
		//create an array to specify the fields we want to display in the list
		String[] from = new String[]{"dictionary_name"};
		//create an array of the display fields that we want to bind the data to 
		int[] to = new int[]{R.id.dictionaryNameTextView};
		//create simple cursor adapter
		dictionaryAdapter = new SimpleCursorAdapter(this, R.layout.item_dictionary, c, from, to, 0);
		
		dictionaryList = (ListView)findViewById(R.id.dictionariesListView);
		dictionaryList.setAdapter(dictionaryAdapter);
		dictionaryList.setOnItemClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);		
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// id is the clicked row's "_id", used to look up "lang_code" in "web_dictionaries3".
		String dictLangCode = MainDatabase.getInstance(this).getValueById("web_dictionaries3", "lang_code", id);
		
		SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		settingsEditor.putString("dictionaryLangCode", dictLangCode);
		// commit writes synchronously, so the new code is stored before getLocaleTts runs.
		settingsEditor.commit();
		VelvaVelApplication appContext = (VelvaVelApplication)getApplicationContext();
		appContext.getLocaleTts(true);
		
		// Result code 1 marks a selection. Leaving through Back or Up keeps the default result.
		setResult(1, new Intent());
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// After handling Up, the return value still comes from super.onOptionsItemSelected.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
