/*
 * Shows a fixed layout under the app theme with an Up arrow; pressing Up finishes the activity,
 * and other menu items get the default handling.
 */
package com.velvavel.ienglish;

import android.os.Bundle;
import android.view.MenuItem;

public class PaymentSecurityActivity extends android.support.v7.app.AppCompatActivity  {

 	// Called when the activity is first created. 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_security);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for Up so the event counts as handled.
		boolean result = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}	
}
