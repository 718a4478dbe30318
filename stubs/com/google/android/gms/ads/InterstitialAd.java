/*
 * Stand-in for the Google Mobile Ads SDK, which can't be had here.
 * It serves no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** An interstitial ad that never loads: loadAd does nothing, isLoaded stays false, show does nothing. */
public class InterstitialAd {
	private AdListener adListener;
	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void setAdUnitId(String adUnitId) {
		// Stores the ID without the SDK's check that it is set only once.
		this.adUnitId = adUnitId;
	}

	/** Serves no ad and calls no listener. */
	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
