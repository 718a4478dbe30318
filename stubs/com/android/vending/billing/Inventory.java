/*
 * Stand-in for Google Play in-app billing, which can't be had here.
 * It answers every purchase as unpaid.
 */
package com.android.vending.billing;

import java.util.LinkedHashMap;
import java.util.Map;

/** The purchases owned, by sku. */
public class Inventory {
	private final Map<String, Purchase> purchases = new LinkedHashMap<>();

	Inventory() {
	}

	Inventory(Inventory other) {
		purchases.putAll(other.purchases);
	}

	/** Returns the purchase of the given sku, or null if it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	boolean removePurchase(Purchase purchase) {
		return purchases.remove(purchase.getSku(), purchase);
	}
}
