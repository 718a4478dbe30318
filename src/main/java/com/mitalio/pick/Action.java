/*
 * Holds the intent action string for picking several items.
 */
package com.mitalio.pick;

public class Action {

	public static final String ACTION_MULTIPLE_PICK = "com.garvevik.fbalbum.ACTION_MULTIPLE_PICK";

}
