/*
 * Stand-in for Google Play in-app billing, which can't be had here.
 * It answers every purchase as unpaid.
 */
package com.android.vending.billing;

/** Outcome of a billing call: a response code (0 means success) and a message. */
public class IabResult {
	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
