/*
 * ORMLite-mapped table with a generated id and a single string column, di.
 */
package com.garvevik.fbalbum.domain;

import com.j256.ormlite.field.DatabaseField;

public class AccountFile {
	@DatabaseField(generatedId = true)
	public int	id;
	@DatabaseField
	public String		di;
}
