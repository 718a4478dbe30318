/*
 * ORMLite row for a named tag with a count, owned by an Account.
 */
package com.garvevik.fbalbum.domain;

import com.j256.ormlite.field.DatabaseField;

public class Tag {

	@DatabaseField(generatedId=true)
	public int															id;
	@DatabaseField
	public String													tagName;
	@DatabaseField
	public int														count;
	/**
	 * Not annotated, so this flag is never stored and starts false on each loaded Tag.
	 */
	public boolean isSeleted;
	
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
	public Account												account;
}
