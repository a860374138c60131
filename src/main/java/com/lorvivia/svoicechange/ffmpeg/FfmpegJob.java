package com.lorvivia.svoicechange.ffmpeg;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * One ffmpeg conversion of inputPath into outputPath, the format following the output's name.
 */
public class FfmpegJob {
	public String inputPath;
	public String outputPath;
	private final String ffmpegPath;

	public FfmpegJob(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}

	/**
	 * The returned Runnable runs ffmpeg -y -i inputPath outputPath and returns when it has ended.
	 */
	public Runnable create() {
		// The paths are read now, so set inputPath and outputPath before create; later changes
		// don't reach the Runnable. -y overwrites an existing output without asking.
		final ProcessBuilder builder = new ProcessBuilder(ffmpegPath, "-y", "-i", inputPath, outputPath)
				.redirectErrorStream(true);

		return new Runnable() {
			@Override
			public void run() {
				try {
					Process process = builder.start();
					// ffmpeg's output is read to its end, so a full pipe never blocks it.
					InputStream out = process.getInputStream();
					byte[] buf = new byte[4096];
					while (out.read(buf) != -1) {
					}
					process.waitFor();
				} catch (IOException | InterruptedException e) {
					// run returns normally whether or not ffmpeg succeeded; its exit status is not
					// passed on.
					Log.e("FfmpegJob", e.getMessage(), e);
				}
			}
		};
	}
}
