package com.velvavel.ienglish;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Rule screen started by TaskActivity for a result: mode 101 after a hint, 102 after a wrong
 * answer. Shows the right answer, the sample and the rule, and answers 101 (try the task again),
 * 102 (next task) or 103 (finish; TaskActivity closes on it in mode 3).
 */
public class RuleActivity extends AppCompatActivity implements View.OnClickListener {

	int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rule);

		Intent intent = getIntent();
		mode = intent.getIntExtra("mode", 101);
		setTitle(intent.getStringExtra("title"));

		// Back answers as the screen's main button would: next after a wrong answer, finish else
		setResult(mode == 102 ? 102 : 103);

		String answer = intent.getStringExtra("answer");
		String transcription = intent.getStringExtra("transcription");
		// "0" and null mean there is no transcription
		if (transcription != null && !transcription.equals("0") && !transcription.equals(""))
			answer = answer + "<br>" + transcription;
		((TextView) findViewById(R.id.ruleAnswerTextView)).setText(Html.fromHtml(answer));

		showText(R.id.ruleErrorTextView, intent.getStringExtra("error"), false);
		showText(R.id.ruleSampleTextView, intent.getStringExtra("sampleText"), false);
		showText(R.id.ruleSampleTranslationTextView, intent.getStringExtra("sampleTranslation"), false);
		showText(R.id.ruleTextTextView, intent.getStringExtra("rulText"), true);

		((Button) findViewById(R.id.ruleTryAgainButton)).setOnClickListener(this);
		Button nextButton = (Button) findViewById(R.id.ruleNextButton);
		nextButton.setOnClickListener(this);
		nextButton.setVisibility(mode == 102 ? View.VISIBLE : View.GONE);
		Button finishButton = (Button) findViewById(R.id.ruleFinishButton);
		finishButton.setOnClickListener(this);
		finishButton.setVisibility(mode == 102 ? View.GONE : View.VISIBLE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Hides the view when the text is null or empty; rule texts are HTML.
	 */
	void showText(int viewId, String text, boolean html) {
		TextView view = (TextView) findViewById(viewId);
		if (text == null || text.isEmpty()) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(html ? Html.fromHtml(text) : text);
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ruleTryAgainButton:
				setResult(101);
				break;
			case R.id.ruleNextButton:
				setResult(102);
				break;
			case R.id.ruleFinishButton:
				setResult(103);
				break;
		}
		finish();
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
