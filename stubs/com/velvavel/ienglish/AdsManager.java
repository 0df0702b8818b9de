package com.velvavel.ienglish;

import android.app.Activity;

/**
 * Stand-in for the ads manager: no ad is loaded or shown. Each listener is called at once, so
 * the screen goes on as after an ad.
 */
public class AdsManager {

	public interface AdFinishedListener {
		void onFinished();
	}

	public static void preloadInterstitial(Activity activity) {
	}

	public static void showBanner(Activity activity) {
	}

	public static void requestInterstitial(String place, Activity activity, AdFinishedListener listener) {
		listener.onFinished();
	}

	public static void showInterstitialOrSkip(String place, Activity activity, AdFinishedListener listener) {
		listener.onFinished();
	}
}
