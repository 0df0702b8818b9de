package com.velvavel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;

/**
 * Stand-in for the in-app billing helper (the store's billing service is not available here).
 * Every purchase answers unpaid: a purchase flow finishes with "item unavailable" and every
 * purchase query says not purchased. Only a test's own call of setPurchased may set a purchase.
 */
public class BillingHelper {
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	static final int REQUEST_CODE = 10001;

	private HashSet<String> purchased = new HashSet<String>();
	private PurchaseListener pendingListener;

	public interface PurchaseListener {
		void onPurchaseFinished(Purchase info, Inventory2 inv);
	}

	public BillingHelper(Context context) {
	}

	/** The stand-in answers at once, so it is ready as soon as it exists. */
	public boolean isReady() {
		return true;
	}

	public boolean isPurchased(String productId) {
		return purchased.contains(productId);
	}

	/** For tests only: marks a product as bought. */
	public void setPurchased(String productId) {
		purchased.add(productId);
	}

	/** Starts a purchase; the stand-in has no store, so the listener hears "item unavailable". */
	public void launchPurchaseFlow(Activity activity, String productId, PurchaseListener listener) {
		pendingListener = listener;
		handleActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
	}

	/** @return true when the result belonged to a purchase flow and was handled here */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || pendingListener == null) return false;
		PurchaseListener listener = pendingListener;
		pendingListener = null;
		listener.onPurchaseFinished(new Purchase(RESPONSE_ITEM_UNAVAILABLE), new Inventory2(purchased));
		return true;
	}
}
