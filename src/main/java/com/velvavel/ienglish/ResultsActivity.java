/*
 * Shows the outcome of a lesson from Intent extras and returns the user's next choice to the
 * caller. The counts of correct answers and errors fill two labels, the errors review button shows
 * only when there are errors, and the "isLearning" flag sets the wording of the repeat buttons. A
 * repeat or review tap finishes with RESULT_OK and flags derived from the "mode" extra. Finishing
 * or going back takes the interstitial path instead and sets no result here.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ResultsActivity extends AppCompatActivity implements View.OnClickListener  {


 	// Called when the activity is first created. 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);	
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.activity_results);
	    
	    setTitle(R.string.i_results);
	    Intent intent = getIntent();

	    // Missing extras count as 0, and when both counts are 0 the whole counts block is hidden.
	    int correctQnt = intent.getIntExtra("correctQnt", 0);
	    ((TextView)findViewById(R.id.tvCorrectQnt)).setText(getString(R.string.i_correct_answers) + correctQnt);
	    
	    int errorsQnt = intent.getIntExtra("errorsQnt", 0);   
	    ((TextView)findViewById(R.id.tvErrorsQnt)).setText(getString(R.string.i_errors) + errorsQnt);

	    if (correctQnt + errorsQnt == 0)
			findViewById(R.id.qntLayout).setVisibility(View.GONE);
	    	    
	    
	    int totalAnswers = intent.getIntExtra("totalAnswers", 0);
	    // totalAnswers goes to MainActivity.updateRateFlags with 1 as the last argument.
	    MainActivity.updateRateFlags(this, totalAnswers, 1);  
	    
	    Button btFinish = (Button)findViewById(R.id.btFinishLesson);
	    btFinish.setOnClickListener(this);
	    
	    Button btErrorsReview = (Button)findViewById(R.id.btErrorsReview);
	    
	    if (errorsQnt == 0) {
	    	btErrorsReview.setVisibility(View.GONE);
	    } else {
	    	btErrorsReview.setVisibility(View.VISIBLE);
	    }

	    // The listener is attached either way; while the button is gone it receives no taps.
	    btErrorsReview.setOnClickListener(this);
	    
	    Button repeatLessonButton = (Button)findViewById(R.id.repeatLessonButton);
	    Button repeatLessonInOtherModeButton = (Button)findViewById(R.id.repeatLessonInOtherModeButton);
	    
	    // In learning mode the same-mode button names learning and the other names testing;
	    // otherwise the wording is reversed.
	    if (intent.getBooleanExtra("isLearning", false)) {
	    	repeatLessonButton.setText(getString(R.string.i_repeat_lesson_same_mode_learning));
	    	repeatLessonInOtherModeButton.setText(getString(R.string.i_repeat_lesson_other_mode_testing));
	    	
	    } else {
	    	repeatLessonButton.setText(getString(R.string.i_repeat_lesson_same_mode_testing));
	    	repeatLessonInOtherModeButton.setText(getString(R.string.i_repeat_lesson_other_mode_learning));
	    }
	    
	    repeatLessonInOtherModeButton.setOnClickListener(this);
	    repeatLessonButton.setOnClickListener(this);
	    
	    // The bonus layout is hidden before BonusActivity.checkBonus runs.
	    findViewById(R.id.bonusReceivedLayout).setVisibility(View.GONE);
	    BonusActivity.checkBonus(this);
	    ((TextView)findViewById(R.id.tvNotify)).setVisibility(View.GONE);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    // Logs the thousand-wide bucket that totalAnswers falls in, e.g. 2345 gives
	    // "TotalAnswers2000-3000" and 0 gives "TotalAnswers0-1000".
	    DebugLog.log(this, "TotalAnswers", "TotalAnswers" + Integer.toString((totalAnswers / 1000) * 1000) + "-" + Integer.toString(((totalAnswers / 1000) + 1) * 1000));	    
	}
	
	@Override
	public void onBackPressed() {
		AdsManager.requestInterstitial("ResultsActivity.onBackPressed", this, new AdsManager.AdFinishedListener() {

			@Override
			public void onFinished() {
				finish();		
			}
			
		});
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		
		// A missing "mode" extra defaults to 0, which adds neither review flag.
		int recurringMode = getIntent().getIntExtra("mode", 0);

		switch(v.getId()) {
			case R.id.btFinishLesson:
				onBackPressed();
				break;
			case R.id.tvNotify:
				startActivity(new Intent(this, FeedbackActivity.class));
				break;
			case R.id.repeatLessonButton:
			case R.id.repeatLessonInOtherModeButton:
			case R.id.btErrorsReview:
				Intent intent = new Intent();
				
				// Modes 1 and 2 add "errors_review" and modes 4 and 5 add "words_errors_review";
				// the errors review button adds nothing else, so its result carries only these
				// flags.
				if (recurringMode == 1 || recurringMode == 2) {
					intent.putExtra("errors_review", true);
				}				
				if (recurringMode == 4 || recurringMode == 5) {
					intent.putExtra("words_errors_review", true);
				}	
				if (v.getId() == R.id.repeatLessonButton)
					intent.putExtra("repeat_lesson", true);
				if (v.getId() == R.id.repeatLessonInOtherModeButton)
					intent.putExtra("repeat_in_other_mode", true);
				
				// The caller reads the chosen action from this result; finish here skips the
				// interstitial used by onBackPressed.
				setResult(Activity.RESULT_OK, intent);
				
				finish();
				break;
		}
	}
}
