/*
 * Stand-in for the Google Mobile Ads SDK, which can't be had here.
 * It serves no ad.
 */
package com.google.android.gms.ads;

/** Listener for ad events; the stand-in never calls it. */
public abstract class AdListener {
	/**
	 * The SDK listener also has onAdFailedToLoad and onAdOpened.
	 */
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
