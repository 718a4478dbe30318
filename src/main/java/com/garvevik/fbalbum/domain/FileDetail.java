/*
 * ORMLite row holding a file's raw bytes under a filename, attached to a required SecureFile
 * parent.
 */
package com.garvevik.fbalbum.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class FileDetail {
	public FileDetail() {

	}
	@DatabaseField(generatedId = true)
	public int			id;
	@DatabaseField
	public String		filename;
	/**
	 * Auto-refresh loads the parent SecureFile whenever this row is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
	public SecureFile	secureFile;
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	public byte[]		file;
}
