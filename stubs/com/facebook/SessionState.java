// Stand-in for the Facebook SDK class SessionState, written for this app because Facebook's
// sign-in and Graph servers can't be reached here.
package com.facebook;

public enum SessionState
{
	/**
	 * The SDK has more states than these.
	 */
	CREATED,
	OPENED,
	CLOSED;

	public boolean isOpened()
	{
		return this == OPENED;
	}

	public boolean isClosed()
	{
		return this == CLOSED;
	}
}
