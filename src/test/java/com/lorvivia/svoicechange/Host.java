package com.lorvivia.svoicechange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: the microphone, waiting for background work, a user's tap. */
final class Host {

	/** Runs the main looper until done holds, while background work goes on. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Taps the one view of the activity that shows text. */
	static void tap(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stands in for the microphone: two seconds of a 440 Hz tone as a WAV. */
	static void speak(File into) throws Exception {
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
				"-ar", "8000", "-f", "wav", into.getPath()).redirectErrorStream(true).start();
		ffmpeg.getInputStream().readAllBytes();
		assertEquals(0, ffmpeg.waitFor());
	}
}
