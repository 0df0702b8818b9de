/*
 * Shows one of two help layouts, chosen by the "mode" extra. "TEXT" shows text help, with the
 * change-translation row set to the visibility the caller passed. Anything else, including no
 * extra at all, shows task help. Two further sections are hidden outside the Russian locale, and
 * both the OK button and Up close the screen.
 */
package com.velvavel.ienglish;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener{

	@Override
	public void onClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		setTitle(R.string.i_help);

		String mode = getIntent().getStringExtra("mode");
		// The caller passes a View visibility constant here; without one the row stays hidden.
		int changeTranslationVisibility = getIntent().getIntExtra("change_translation_visibility", View.GONE);

		// mode is null when no extra was sent, hence the check before equals.
		if (mode != null && mode.equals("TEXT")) {
			findViewById(R.id.textHelpLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.taskHelpLayout).setVisibility(View.GONE);
			findViewById(R.id.changeTranslationLayout).setVisibility(changeTranslationVisibility);
		} else {
			findViewById(R.id.taskHelpLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.textHelpLayout).setVisibility(View.GONE);
			findViewById(R.id.wordsModeLinearLayout).setVisibility(View.VISIBLE);
		}

		// switchViewLayout and helpScrollInfoLayout are kept only when MainActivity reports a
		// Russian locale.
		if (!MainActivity.isRussianLocale(getApplicationContext())) {
			findViewById(R.id.switchViewLayout).setVisibility(View.GONE);
			findViewById(R.id.helpScrollInfoLayout).setVisibility(View.GONE);
		}

		((Button)findViewById(R.id.okButton)).setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DebugLog.flush(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
