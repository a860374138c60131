/*
 * Tests recording a voice, changing it, playing it and reopening a saved one, each on a freshly
 * started app. Results are checked on the WAV files left in the records folder: output.wav holds
 * the converted input and output1.wav the render of the chosen effect. changeTheVoice measures
 * each render's pitch with frequency and compares it with the semitone shift set for that spinner
 * position.
 */
package com.lorvivia.svoicechange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.lorvivia.soundrecorder.SoundRecorder;
import com.ringdroid.RingdroidSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 3 to 6: record a voice, open a saved one, change it, listen to it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {
	private Main2Activity main;

	@Before
	public void setUp() throws Exception {
		main = Host.startApp();
	}

	private int audioRows() {
		// Counts every row of the external audio table.
		try (Cursor rows = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return rows.getCount();
		}
	}

	@Test
	public void recordAVoice() throws Exception {
		Host.recordVoice(main);

		assertTrue(new File(Main2Activity.recordsFolder, "output.wav").length() > 1000);
		// Both the 3gpp recording and the row SoundRecorder inserted for it are gone after
		// conversion, leaving zero audio rows.
		assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "recording.3gpp").exists());
		assertEquals(0, audioRows());
		assertEquals("Process complete", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledRecorderKeepsTheLoadedVoice() throws Exception {
		Host.recordVoice(main);
		Host.tap(main, "Microphone");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class, request).setup().get();
		// Back finishes without setResult, so the code stays RESULT_CANCELED with no intent, and
		// the earlier voice stays loaded.
		recorder.onBackPressed();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
		assertNull(shadowOf(recorder).getResultIntent());
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_panel).getVisibility());
		assertTrue(new File(Main2Activity.recordsFolder, "output.wav").exists());
	}

	/** The tone's frequency, from the zero crossings of a 16-bit mono WAV that ours writes. */
	private static double frequency(File wav) throws Exception {
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// In the standard 44-byte WAV header, byte 24 holds the sample rate; samples counts the
		// 16-bit values after the header.
		int rate = data.getInt(24), crossings = 0, samples = (data.limit() - 44) / 2;
		for (int i = 1; i < samples; i++) {
			// A crossing is a change of sign between neighbouring samples, and zero counts as
			// non-negative.
			if ((data.getShort(44 + 2 * i - 2) < 0) != (data.getShort(44 + 2 * i) < 0)) crossings++;
		}
		// Each period has two crossings. For example, 1760 crossings over 16000 samples at 8000 Hz
		// give 1760 / 2 / 2 = 440 Hz.
		return crossings / 2.0 / ((double) samples / rate);
	}

	@Test
	public void changeTheVoice() throws Exception {
		Host.recordVoice(main);
		// Spinner position and the semitones it shifts the 440 Hz tone by.
		int[][] effects = {{1, -20}, {4, -5}, {5, 5}, {8, 20}};
		for (int[] effect : effects) {
			// For example, +5 semitones gives 440 × 2^(5/12) ≈ 587 Hz and −20 gives about 139 Hz;
			// the tolerance is 5% of the expected value.
			double expected = 440 * Math.pow(2, effect[1] / 12.0);
			assertEquals(expected, frequency(Host.changeVoice(main, effect[0])), expected * 0.05);
		}

		// The same effect again renders nothing new.
		File changed = new File(Main2Activity.recordsFolder, "output1.wav");
		changed.delete();
		Spinner spinner = main.findViewById(R.id.sound_effects_spinner);
		// Position 8 is the effect rendered last in the loop, so selecting it again must leave
		// output1.wav deleted.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 8, 8);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(changed.exists());
	}

	@Test
	public void listen() throws Exception {
		Host.recordVoice(main);
		SeekBar bar = main.findViewById(R.id.play_seek_bar);
		// With no rendered voice the player can't open it, and play does nothing.
		new File(Main2Activity.recordsFolder, "output1.wav").delete();
		main.findViewById(R.id.play_rec).performClick();
		assertFalse(bar.isEnabled());

		File changed = Host.changeVoice(main, 5);

		Host.play(main, changed);
		assertTrue(bar.isEnabled());
		// Host.play gave the media a 20 s length, so the bar's maximum is 20000.
		assertEquals(20000, bar.getMax());
		int start = bar.getProgress();
		Host.tap(main, "Forward");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Each position check allows 400 ms either way for the time idled.
		assertEquals(start + 5400, bar.getProgress(), 400);
		Host.tap(main, "Rewind");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(start + 800, bar.getProgress(), 400);

		// Setting the bar and ending the touch seeks the player, and 400 ms of play later it reads
		// about 12400.
		bar.setProgress(12000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(12400, bar.getProgress(), 400);

		// Stop disables the bar and resets it to 0.
		Host.tap(main, "Stop");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(bar.isEnabled());
		assertEquals(0, bar.getProgress());
	}

	@Test
	public void openASavedVoice() throws Exception {
		Host.recordVoice(main);
		Host.changeVoice(main, 5);
		File saved = Host.save(main, "take1");

		Host.tap(main, "Folder");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		RingdroidSelectActivity picker = Robolectric.buildActivity(RingdroidSelectActivity.class, request).setup().get();
		// The picker lists one entry, the saved take1.
		assertEquals(1, picker.getListView().getCount());
		picker.getListView().performItemClick(null, 0, 0);
		assertEquals(saved.getPath(), shadowOf(picker).getResultIntent().getStringExtra("filename"));

		// Converted to output.wav, then rendered with the first effect.
		new File(Main2Activity.recordsFolder, "output.wav").delete();
		File changed = new File(Main2Activity.recordsFolder, "output1.wav");
		changed.delete();
		// Only output.wav and output1.wav were deleted, so their reappearance shows the saved file
		// was converted and rendered again, and the saved file itself is kept.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		Host.idleUntil(() -> changed.exists() && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(new File(Main2Activity.recordsFolder, "output.wav").exists());
		assertTrue(saved.exists());
	}
}
