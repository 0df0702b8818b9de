package com.google.ads.consent;

/** Stand-in for the ad-consent SDK's listener of a consent status request. */
public interface ConsentInfoUpdateListener {
	void onConsentInfoUpdated(ConsentStatus consentStatus);

	void onFailedToUpdateConsentInfo(String reason);
}
