/*
 * Shows a feedback screen whose OK button opens an email chooser with a prefilled recipient and a
 * subject made of the app name and version name, then closes the screen. The up arrow only closes
 * it.
 */
package com.velvavel.ienglish;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class FeedbackActivity extends android.support.v7.app.AppCompatActivity
        implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply theme
        VelvaVelApplication.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        Button btOk = (Button)findViewById(R.id.btOk);
        btOk.setOnClickListener(FeedbackActivity.this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void sendFeedbackEmail() {
        // ACTION_SENDTO with a "mailto:" URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        // If the package lookup fails, version stays "" and the subject is just the app name
        // followed by a space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + version);
        startActivity(Intent.createChooser(intent,
                getString(R.string.i_email)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                sendFeedbackEmail();
                // The chooser is started before finish, so it opens on top while this screen is
                // removed from the back stack.
                FeedbackActivity.this.finish();
                break;
            default:
                break;
        }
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
