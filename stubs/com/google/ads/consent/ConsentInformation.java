package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ad-consent SDK's consent information. It keeps the chosen status in the
 * app's shared preferences file "consent" and answers status requests from there. With no
 * location service the request location is unknown, which counts as in the EEA.
 */
public class ConsentInformation {
	private SharedPreferences preferences;

	private ConsentInformation(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE);
	}

	/** The status lives in the preferences file, so each instance sees the same choice. */
	public static ConsentInformation getInstance(Context context) {
		return new ConsentInformation(context);
	}

	public ConsentStatus getConsentStatus() {
		return ConsentStatus.valueOf(preferences.getString("consentStatus", ConsentStatus.UNKNOWN.name()));
	}

	public void setConsentStatus(ConsentStatus status) {
		preferences.edit().putString("consentStatus", status.name()).commit();
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		// Always true here, whatever the device's location; the SDK answers from the location its
		// last consent info update found.
		return true;
	}

	/** Answers at once with the kept status; publisher ids are not checked here. */
	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
		listener.onConsentInfoUpdated(getConsentStatus());
	}
}
