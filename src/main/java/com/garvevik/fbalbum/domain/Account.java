/*
 * ORMLite-mapped account row with a database-generated id plus username and password columns.
 */
package com.garvevik.fbalbum.domain;

import com.j256.ormlite.field.DatabaseField;

public class Account {
	@DatabaseField(generatedId = true)
	public int							id;
	@DatabaseField
	public String					username;
	@DatabaseField
	public String					password;
}
