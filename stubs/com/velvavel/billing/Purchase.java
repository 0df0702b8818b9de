package com.velvavel.billing;

/** Stand-in for the billing result of one purchase flow (see BillingHelper). */
public class Purchase {
	private int response;

	public Purchase(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == BillingHelper.RESPONSE_OK;
	}

	public int getResponse() {
		return response;
	}
}
