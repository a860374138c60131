/*
 * Starts Main2Activity once under Robolectric and checks what start-up leaves behind. The checks
 * are: the static SoundStretch exists, the ffmpeg copied into the cache folder is executable and
 * exits 0 on -version, the records folder exists, the bottom panel is hidden, the options menu has
 * one item, and Please5StarsActivity was started. It also checks that seek-bar polling ends when
 * the activity is destroyed.
 */
package com.lorvivia.svoicechange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void openTheApp() throws Exception {
		ActivityController<Main2Activity> app = Robolectric.buildActivity(Main2Activity.class).setup();
		Main2Activity activity = app.get();

		// Both native libraries are loaded: a native SoundStretch can be made.
		assertNotNull(AndroidJNI.soundStretch);

		File ffmpeg = new File(activity.getCacheDir(), "ffmpeg");
		assertTrue(ffmpeg.canExecute());
		Process version = new ProcessBuilder(ffmpeg.getPath(), "-version").start();
		// The output is read to its end so a full pipe cannot stall the process before waitFor.
		version.getInputStream().readAllBytes();
		assertEquals(0, version.waitFor());

		assertTrue(new File(Main2Activity.recordsFolder).isDirectory());
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_panel).getVisibility());
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals(Please5StarsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The seek bar's polling ends with the activity.
		assertTrue(activity.seekHandler.hasCallbacks(activity.run));
		app.destroy();
		assertFalse(activity.seekHandler.hasCallbacks(activity.run));
	}
}
