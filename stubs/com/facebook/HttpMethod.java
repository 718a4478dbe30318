// Stand-in for the Facebook SDK class HttpMethod, written for this app because Facebook's
// sign-in and Graph servers can't be reached here.
package com.facebook;

public enum HttpMethod
{
	GET,
	POST,
	DELETE
}
