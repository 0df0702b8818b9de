/*
 * Shows and saves the settings for hands-free practice, then starts TaskActivity in that mode.
 * onCreate loads each number field from the "APP_PREF" preferences, falling back to a built-in
 * default for each. It shows the sample options only outside phrases mode and only when the
 * default database has sample rows. Pressing start parses each field back into the same keys and
 * commits the edits. It then starts TaskActivity with the caller's database name and mode flags
 * forwarded. Which sample values get saved depends on the view visibility that onCreate and
 * updateSampleOptions set up.
 */
package com.velvavel.ienglish;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

public class HandsfreeActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Assigned in onCreate; onClick writes into the same store through it.
	 */
	SharedPreferences preferences;

	/**
	 * Ties the sample options block to the checkbox. onClick reads that block's visibility to
	 * decide whether the sample numbers are saved, so the two must stay in step.
	 */
	void updateSampleOptions() {
		boolean enabled = ((CheckBox) findViewById(R.id.samplesCheckBox)).isChecked();
		findViewById(R.id.sampleOptionsLinearLayout).setVisibility(enabled ? LinearLayout.VISIBLE : LinearLayout.GONE);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.startHandsfreeButton:
				SharedPreferences.Editor editor = preferences.edit();
				try {
					// Any parse failure lands in the catch and stores the default instead: an
					// empty field, non-digits, or a number past the int range. For example, an
					// empty tasks field stores 50. Negative input such as "-3" parses and is
					// stored as is.
					editor.putInt("hands_free_tasks", Integer.parseInt(((EditText) findViewById(R.id.handsfreeTasksEditText)).getText().toString()));
				} catch (Exception e) {editor.putInt("hands_free_tasks", 50);}
				try {
					editor.putInt("hands_free_answer_pause", Integer.parseInt(((EditText) findViewById(R.id.handsfreeAnswerPauseEditText)).getText().toString()));
				} catch (Exception e) {editor.putInt("hands_free_answer_pause", 1);}
				try {
					editor.putInt("hands_free_next_pause", Integer.parseInt(((EditText) findViewById(R.id.handsfreeNextPauseEditText)).getText().toString()));
				} catch (Exception e) {editor.putInt("hands_free_next_pause", 1);}
				try {
					editor.putInt("hands_free_repeat", Integer.parseInt(((EditText) findViewById(R.id.handsfreeRepeatEditText)).getText().toString()));
				} catch (Exception e) {editor.putInt("hands_free_repeat", 2);}
				try {
					editor.putInt("hands_free_repeat_translation", Integer.parseInt(((EditText) findViewById(R.id.handsfreeRepeatTranslationEditText)).getText().toString()));
				} catch (Exception e) {editor.putInt("hands_free_repeat_translation", 1);}

				// ---- save sample options
				if (findViewById(R.id.samplesCheckBoxLayout).getVisibility() == LinearLayout.VISIBLE) {
					// The checkbox is saved only if onCreate showed its row. In phrases mode, or
					// when there are no samples, the stored choice is left unchanged.
					editor.putBoolean("hands_free_speak_sample", ((CheckBox) findViewById(R.id.samplesCheckBox)).isChecked());
				}
				// This block is visible only while the checkbox is checked. Unchecking it
				// therefore keeps the previously stored sample numbers rather than overwriting
				// them.
				if (findViewById(R.id.sampleOptionsLinearLayout).getVisibility() == LinearLayout.VISIBLE) {
					try {
						editor.putInt("hands_free_sample_pause", Integer.parseInt(((EditText) findViewById(R.id.handsfreeSamplePauseEditText)).getText().toString()));
					} catch (Exception e) {editor.putInt("hands_free_sample_pause", 1);}
					try {
						editor.putInt("hands_free_sample_repeat", Integer.parseInt(((EditText) findViewById(R.id.handsfreeSampleRepeatEditText)).getText().toString()));
					} catch (Exception e) {editor.putInt("hands_free_sample_repeat", 2);}
					try {
						editor.putInt("hands_free_sample_translation_repeat", Integer.parseInt(((EditText) findViewById(R.id.handsfreeSampleTranslationRepeatEditText)).getText().toString()));
					} catch (Exception e) {editor.putInt("hands_free_sample_translation_repeat", 1);}
				}
				// commit writes synchronously, so TaskActivity, started just below, reads the new
				// values.
				editor.commit();

				Intent intent = new Intent(this, TaskActivity.class);
				// Each flag this screen received is passed on, with false when the caller sent
				// none. dbName is forwarded as given and may be null.
				intent.putExtra("dbName", getIntent().getStringExtra("dbName"));
				intent.putExtra("mode", 4);
				intent.putExtra("selected_mode", getIntent().getBooleanExtra("selected_mode", false));
				intent.putExtra("mistakes_mode", getIntent().getBooleanExtra("mistakes_mode", false));
				intent.putExtra("done_mode", getIntent().getBooleanExtra("done_mode", false));
				intent.putExtra("interval_mode", getIntent().getBooleanExtra("interval_mode", false));
				intent.putExtra("answers_first", true);
				intent.putExtra("hands_free", true);
				intent.putExtra("phrasesMode", getIntent().getBooleanExtra("phrasesMode", false));
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handsfree);
		setTitle(R.string.i_handsfree_title);

		preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
		((EditText) findViewById(R.id.handsfreeTasksEditText)).setText(String.valueOf(preferences.getInt("hands_free_tasks", 50)));
		((EditText) findViewById(R.id.handsfreeRepeatEditText)).setText(String.valueOf(preferences.getInt("hands_free_repeat", 2)));
		((EditText) findViewById(R.id.handsfreeAnswerPauseEditText)).setText(String.valueOf(preferences.getInt("hands_free_answer_pause", 1)));
		((EditText) findViewById(R.id.handsfreeRepeatTranslationEditText)).setText(String.valueOf(preferences.getInt("hands_free_repeat_translation", 1)));
		((EditText) findViewById(R.id.handsfreeNextPauseEditText)).setText(String.valueOf(preferences.getInt("hands_free_next_pause", 1)));
		CheckBox speakSamplesCheckbox = (CheckBox) findViewById(R.id.samplesCheckBox);
		// The empty second argument to countRows goes with the "samples" table name. Samples are
		// offered only if that count is above zero.
		if (!getIntent().getBooleanExtra("phrasesMode", false) && PhraseDatabase.openDefault(this).countRows("samples","") > 0) {
			findViewById(R.id.samplesCheckBoxLayout).setVisibility(LinearLayout.VISIBLE);
			speakSamplesCheckbox.setChecked(preferences.getBoolean("hands_free_speak_sample", true));
			// Runs after setChecked so the first layout matches the stored checkbox state. Later
			// toggles go through the listener below.
			updateSampleOptions();
			speakSamplesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					updateSampleOptions();
				}
			});

			((EditText) findViewById(R.id.handsfreeSamplePauseEditText)).setText(String.valueOf(preferences.getInt("hands_free_sample_pause", 1)));
			((EditText) findViewById(R.id.handsfreeSampleRepeatEditText)).setText(String.valueOf(preferences.getInt("hands_free_sample_repeat", 2)));
			((EditText) findViewById(R.id.handsfreeSampleTranslationRepeatEditText)).setText(String.valueOf(preferences.getInt("hands_free_sample_translation_repeat", 1)));

			String pkgName = getApplicationContext().getPackageName();
			// These two rows are hidden when idiomsMode is set or the package name matches. The
			// enclosing options block stays visible, so onClick still saves the values these
			// hidden fields were loaded with.
			if (getIntent().getBooleanExtra("idiomsMode", false) || pkgName.equals("com.velvavel.ienglish")) {
				findViewById(R.id.handsfreeSamplePauseLinearLayout).setVisibility(LinearLayout.GONE);
				findViewById(R.id.handsfreeSampleTranslationRepeatLinearLayout).setVisibility(LinearLayout.GONE);
			}
		} else {
			((LinearLayout) findViewById(R.id.samplesCheckBoxLayout)).setVisibility(LinearLayout.GONE);
			findViewById(R.id.sampleOptionsLinearLayout).setVisibility(LinearLayout.GONE);
		}

		SharedPreferences defPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// When the key is unset, the mode is "DAY". Any other value gives the checkbox the
		// platform's holo dark check drawable, which is looked up by name at runtime.
		String colorMode = defPreferences.getString("interfaceMode", "DAY");

		if (!colorMode.equals("DAY")) {
			speakSamplesCheckbox.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android"));
		}

		((Button) findViewById(R.id.startHandsfreeButton)).setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DebugLog.flush(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The Up arrow just closes this screen, returning to whatever started it.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
