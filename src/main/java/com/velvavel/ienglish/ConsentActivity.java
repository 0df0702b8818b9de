/*
 * Asks the user to choose between personalized and non-personalized ads, stores that choice in the
 * consent SDK and then closes. Back is ignored, so the screen closes only through one of the two
 * buttons. The underlined policy text opens a web page.
 */
package com.velvavel.ienglish;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class ConsentActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VelvaVelApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);

        TextView textView = (TextView) findViewById(R.id.policyTextView);
        // Wraps the link text in underline markup so the TextView shows it like a link.
        textView.setText(Html.fromHtml("<u>" + getString(R.string.i_privacy_policy_link)+"</u>"));

        ((TextView) findViewById(R.id.policyTextView)).setOnClickListener(this);
        ((Button) findViewById(R.id.relevantAdsButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.notRelevantAdsButton)).setOnClickListener(this);

        DebugLog.flush(this);
    }

    @Override
    public void onBackPressed() {
        // do not exit app till get answer
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.policyTextView:
                // Opens the policy in whichever app handles viewing web links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/")));
                break;
            case R.id.relevantAdsButton:
                // Only the personalized choice also calls applyAdConsent with true before
                // closing.
                ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
                ((VelvaVelApplication) getApplicationContext()).applyAdConsent(this, true);
                DebugLog.log(this, "Consent", "PERSONALIZED");
                finish();
                break;
            case R.id.notRelevantAdsButton:
                // Records the status in the consent SDK's storage, then closes.
                ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                DebugLog.log(this, "Consent", "NON_PERSONALIZED");
                finish();
                break;
        }
    }
}
