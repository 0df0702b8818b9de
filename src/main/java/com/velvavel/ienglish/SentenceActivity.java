package com.velvavel.ienglish;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows a long-pressed sentence of a book and its translation from the sentence translations
 * database.
 */
public class SentenceActivity extends android.support.v7.app.AppCompatActivity {
	// sentence translations: table sentences (key500, translation)
	static final String SENTENCES_DB_NAME = "sentences.db";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sentence_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((TextView) findViewById(R.id.tvSentence)).setText(getIntent().getStringExtra("sentence"));

		// "" for no translation, null for an empty one, "-1" when the database fails
		String translation = SentenceDatabase.getSentenceTranslation(this, SENTENCES_DB_NAME, getIntent().getStringExtra("key500"));
		TextView translationView = (TextView) findViewById(R.id.tvSentenceTranslation);
		if (translation == null || translation.equals("") || translation.equals("-1")) {
			translationView.setText(R.string.books_sentence_not_found);
		} else {
			translationView.setText(translation);
		}
		DebugLog.log(this, "Sentence", "Sentence translation shown");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
