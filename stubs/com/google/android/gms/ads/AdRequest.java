/*
 * Stand-in for the Google Mobile Ads SDK, which can't be had here.
 * It serves no ad.
 */
package com.google.android.gms.ads;

/** An ad request; carries nothing. */
public class AdRequest {
	private AdRequest() {
	}

	/**
	 * This Builder offers no options, unlike the SDK's.
	 */
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
