/*
 * Copies a raw resource into a file 8 KB at a time, truncating what the file held; an IOException
 * is rethrown unchecked.
 */
package com.lorvivia.svoicechange.ffmpeg;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * Copies the raw resource rawId into file, replacing what it held.
	 */
	public static void installBinaryFromRaw(Context context, int rawId, File file) {
		try (InputStream in = context.getResources().openRawResource(rawId);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
