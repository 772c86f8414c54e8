/*
 * Reads a stream fully into a byte array in 4 KB chunks, and closes the stream even when a read
 * fails.
 */
package com.prinolix.life.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

	/**
	 * Reads the whole stream, and closes it.
	 */
	public static byte[] readFile(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Only the bytes this read filled are copied.
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
