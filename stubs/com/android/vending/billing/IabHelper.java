/*
 * Stand-in for Google Play in-app billing, which can't be had here.
 * It answers every purchase as unpaid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Billing helper that talks to no service. Setup succeeds at once; every purchase
 * is answered as unpaid (a failed result and a null purchase), unless a test has
 * called {@link #allowNextPurchase()} just before. Listeners are called at once,
 * on the calling thread.
 */
public class IabHelper {
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	static final int RESPONSE_ERROR = 6;

	private static final AtomicBoolean nextPurchaseAllowed = new AtomicBoolean(false);

	private final Inventory inventory = new Inventory();
	private final Set<Integer> startedRequestCodes = new HashSet<>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: makes the next {@link #launchPurchaseFlow} call (on any helper)
	 * succeed once, reporting a purchase of the sku and developer payload passed to it.
	 * After that one call, purchases are answered as unpaid again.
	 */
	public static void allowNextPurchase() {
		nextPurchaseAllowed.set(true);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		startedRequestCodes.add(requestCode);
		IabResult result;
		Purchase purchase = null;
		if (nextPurchaseAllowed.getAndSet(false)) {
			purchase = new Purchase(sku, developerPayload);
			inventory.addPurchase(purchase);
			result = new IabResult(RESPONSE_OK, "Purchase successful.");
		} else {
			result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Purchase not paid: billing is not available.");
		}
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."),
				new Inventory(inventory));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		IabResult result;
		if (purchase == null || !inventory.removePurchase(purchase)) {
			result = new IabResult(RESPONSE_ERROR, "Nothing to consume: item not owned.");
		} else {
			result = new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku());
		}
		if (listener != null) {
			listener.onConsumeFinished(purchase, result);
		}
	}

	/** Returns true for a request code this helper started a purchase flow with; no activity is ever launched. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return startedRequestCodes.remove(requestCode);
	}

	/** Nothing is bound to a service, so there is nothing to release. */
	public void dispose() {
	}
}
