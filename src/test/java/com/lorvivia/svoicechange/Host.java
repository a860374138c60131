package com.lorvivia.svoicechange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvivia.soundrecorder.SoundRecorder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.MediaStoreStandIn;

/** The host's part in the tests: the microphone, waiting for background work, a user's tap. */
final class Host {

	/** The app's state as a new process has it: each test starts the app afresh. */
	private static void newProcess() throws Exception {
		// Static fields outlive an activity, so each one is reset to its start value here. The
		// names must match Main2Activity's fields, or getDeclaredField throws.
		Object[][] statics = {{"needSoundStretch", true}, {"inputFileSelected", false}, {"lastEffectIndex", -1},
				{"inputFilename", null}, {"mediaPlayer", null}};
		for (Object[] field : statics) {
			Field f = Main2Activity.class.getDeclaredField((String) field[0]);
			f.setAccessible(true);
			f.set(null, field[1]);
		}
		// Without this, a dialog hidden by an earlier test would stay hidden.
		Please5StarsActivity.NEED_SHOW = true;
	}

	/** Opens the app afresh, with the media-store stand-in in the host's place. */
	static Main2Activity startApp() throws Exception {
		newProcess();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		return Robolectric.buildActivity(Main2Activity.class).setup().get();
	}

	/** Tells the player of the changed voice, 20 s long, taps play_rec and lets it play a second. */
	static void play(Main2Activity main, File changed) {
		// ShadowMediaPlayer can only open a source it has media info for: 20000 ms long, prepared
		// with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.fromFile(changed)),
				new ShadowMediaPlayer.MediaInfo(20000, 0));
		main.findViewById(R.id.play_rec).performClick();
		// A second of playback moves the bar to about 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** Runs the main looper until done holds, while background work goes on. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 600 rounds of 50 ms, about 30 s. Sleeping lets the background threads run, and
		// idle runs what they posted.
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
		// Exactly one view must show the text; the text is the failure message.
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
		// Work posted by the click runs before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records a voice as a user does: the microphone button, the recorder, its Stop. */
	static void recordVoice(Main2Activity main) throws Exception {
		tap(main, "Microphone");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// The main screen asks the recorder to start at once.
		assertTrue(request.getBooleanExtra("startRecord", false));
		SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class, request).setup().get();
		// The tone is written where the recorder's output goes, while the recorder is running.
		speak(new File(Environment.getExternalStorageDirectory(), "recording.3gpp"));
		tap(recorder, "Stop");
		// The recorder's own result code and intent are passed back, as the system would do.
		shadowOf(main).receiveResult(request, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		// Converted, the bottom panel shows, and its spinner's first effect is rendered.
		File changed = new File(Main2Activity.recordsFolder, "output1.wav");
		// Conversion and the first render end when output1.wav exists and the progress dialog is
		// closed.
		idleUntil(() -> changed.exists() && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_panel).getVisibility());
	}

	/** Picks an effect in the spinner and waits for output1.wav to be rendered. */
	static File changeVoice(Main2Activity main, int position) throws Exception {
		File changed = new File(Main2Activity.recordsFolder, "output1.wav");
		// The old file is deleted first, so its return shows a fresh render.
		changed.delete();
		((Spinner) main.findViewById(R.id.sound_effects_spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(changed.exists());
		return changed;
	}

	/** Saves the changed voice under name through the save dialog. */
	static File save(Main2Activity main, String name) {
		tap(main, "Save");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return new File(Main2Activity.recordsFolder, name + ".wav");
	}

	/** Stands in for the microphone: two seconds of a 440 Hz tone as a WAV. */
	static void speak(File into) throws Exception {
		// This uses the host's ffmpeg: 2 s at 8000 Hz, so 16000 samples.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
				"-ar", "8000", "-f", "wav", into.getPath()).redirectErrorStream(true).start();
		// The output is drained before waitFor, so a full pipe can't stall ffmpeg.
		ffmpeg.getInputStream().readAllBytes();
		assertEquals(0, ffmpeg.waitFor());
	}
}
