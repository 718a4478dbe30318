/*
 * Stand-in for Google Play in-app billing, which can't be had here.
 * It answers every purchase as unpaid.
 */
package com.android.vending.billing;

/** A completed purchase: the item bought and the payload the app passed in. */
public class Purchase {
	private final String sku;
	private final String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
