/*
 * Shows a text-to-speech warning that contains a book count and closes when the OK button or the
 * Up arrow is pressed. The count comes from the default preferences under "webBooksQnt", or from a
 * string resource when that key is not set.
 */
package com.velvavel.ienglish;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TtsWarningActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated
		// layout uses it.
		VelvaVelApplication.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tts_warning);
		
		String yandexBooksAmount = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("webBooksQnt", getString(R.string.i_tts_warning_books_amount));
		// String.replace substitutes every "###" in the text, not only the first one.
		String warningText = getString(R.string.i_tts_warning).replace("###", yandexBooksAmount);
		((TextView)findViewById(R.id.warningTextView)).setText(warningText);
		((Button)findViewById(R.id.btOk)).setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btOk:
				finish();
				break;
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
