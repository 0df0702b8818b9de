package com.velvavel.billing;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the billing inventory: the products bought (see BillingHelper). */
public class Inventory2 {
	private Set<String> purchased;

	public Inventory2(Set<String> purchased) {
		this.purchased = new HashSet<String>(purchased);
	}

	public boolean hasPurchase(String productId) {
		return purchased.contains(productId);
	}
}
