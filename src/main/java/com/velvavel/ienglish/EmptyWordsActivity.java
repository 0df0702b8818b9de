/*
 * Shows a static notice screen that closes on any tap: both the whole layout and the OK button go
 * to onClick, which finishes it, and the up arrow also just finishes it.
 */
package com.velvavel.ienglish;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class EmptyWordsActivity extends android.support.v7.app.AppCompatActivity
        implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply theme
        VelvaVelApplication.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emptywords);

        setTitle(R.string.i_emptywords_title);

        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.emptywordsLayout);
        // Making the whole layout clickable lets a tap anywhere dismiss the notice, not only a tap
        // on the OK button.
        mainLayout.setOnClickListener(EmptyWordsActivity.this);

        Button btOk = (Button)findViewById(R.id.okButton);
        btOk.setOnClickListener(EmptyWordsActivity.this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DebugLog.flush(this);
    }

    @Override
    public void onClick(View v) {
        EmptyWordsActivity.this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                EmptyWordsActivity.this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
