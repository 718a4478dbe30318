// Stand-in for the Facebook SDK class FacebookRequestError, written for this app because
// Facebook's sign-in and Graph servers can't be reached here.
package com.facebook;

public class FacebookRequestError
{
	private final String errorMessage;

	FacebookRequestError(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
