/*
 * Wraps Commons IO to load a file's full contents as a byte array, and throws IOException when the
 * read fails.
 */
package com.garvevik.fbalbum.utilities;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class ByteFile {

	/**
	 * Reads the whole file into memory.
	 */
	public static byte[] fileToByte(File file) throws IOException {
		return FileUtils.readFileToByteArray(file);
	}
}
