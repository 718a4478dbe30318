// Stand-in for the Facebook SDK class Response, written for this app because Facebook's
// sign-in and Graph servers can't be reached here.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error)
	{
		this.graphObject = graphObject;
		this.error = error;
	}

	/** The error, or null if the request succeeded. */
	public FacebookRequestError getError()
	{
		return error;
	}

	/** The answer, or null if the request failed. */
	public GraphObject getGraphObject()
	{
		return graphObject;
	}
}
