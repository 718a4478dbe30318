// Stand-in for the Facebook SDK class GraphObject, written for this app because Facebook's
// sign-in and Graph servers can't be reached here.
package com.facebook.model;

public interface GraphObject
{
	/**
	 * The SDK interface has more methods.
	 */
	Object getProperty(String propertyName);
}
