/*
 * ORMLite row for a stored file: its owning Account, an optional Tag, an indexed pid and a scaled
 * byte array, plus a creation date.
 */
package com.garvevik.fbalbum.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class SecureFile {

	@DatabaseField(generatedId = true)
	public int				id;
	@DatabaseField
	public String			filename;
	/**
	 * Every SecureFile must belong to an Account, which is loaded automatically on read.
	 */
	@DatabaseField (foreign = true, foreignAutoRefresh = true, canBeNull = false)
	public Account		account;
	/**
	 * Nullable, so a file can exist without a tag.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
	public Tag				tag;
	/**
	 * Indexed so lookups by pid avoid a full table scan.
	 */
	@DatabaseField (indexName="pid")
	public String			pid;
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	public byte[]			scaled;

	@DatabaseField
	public int				reserveField1;
	@DatabaseField
	public String			reserveField2;
	@DatabaseField
	public Date				createdDate;

	public SecureFile() {

	}
}
