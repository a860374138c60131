/*
 * Drives the rate dialog, save, share, ringtone, thumb-up and about features through taps, as a
 * user would, on an app that Host.startApp starts afresh for each test. Most tests first record a
 * voice, may render an effect, then inspect what the feature left: shared preferences, media-store
 * rows, started intents and dialog state. Several tests repeat an action after
 * checkActivities(true). With that set, Robolectric throws when no activity resolves an intent, so
 * passing shows the app copes when no store app is there.
 */
package com.lorvivia.svoicechange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ringdroid.RingdroidEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Jobs 2 and 7 to 11: rate dialog, save, share, ringtone, thumb up, about. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
	/**
	 * The page that both five-star rating and thumb up open.
	 */
	private static final Uri STORE_PAGE = Uri.parse("market://details?id=com.lorvivia.svoicechange");
	private Main2Activity main;

	@Before
	public void setUp() throws Exception {
		// Host.startApp resets the activity's listed static fields and the rate dialog's NEED_SHOW
		// first.
		main = Host.startApp();
	}

	private boolean doHide() {
		// Reads the flag the rate dialog writes to stay hidden; it is false until something sets
		// it.
		return main.getSharedPreferences("Please5StarsActivity.prefs", 0).getBoolean("doHide", false);
	}

	private Please5StarsActivity rateDialog() {
		// setup runs create, start and resume, so a dialog that finishes itself in onCreate is
		// already finishing here.
		return Robolectric.buildActivity(Please5StarsActivity.class).setup().get();
	}

	@Test
	public void rateWithFiveStars() {
		Please5StarsActivity dialog = rateDialog();
		Host.tap(dialog, "5 stars");
		assertTrue(dialog.isFinishing());
		assertTrue(doHide());
		assertEquals(STORE_PAGE, shadowOf(dialog).getNextStartedActivity().getData());

		// With no store app to open the page, rating only closes the dialog.
		main.getSharedPreferences("Please5StarsActivity.prefs", 0).edit().clear().commit();
		shadowOf(main.getApplication()).checkActivities(true);
		dialog = rateDialog();
		Host.tap(dialog, "5 stars");
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void rateDialogRemindNoAndHidden() {
		Please5StarsActivity dialog = rateDialog();
		// Remind closes the dialog without hiding it for later.
		Host.tap(dialog, "Remind");
		assertTrue(dialog.isFinishing());
		assertFalse(doHide());

		dialog = rateDialog();
		// Cancel closes the dialog and sets doHide.
		dialog.findViewById(R.id.cancel_btn).performClick();
		assertTrue(dialog.isFinishing());
		assertTrue(doHide());

		// With doHide now true, a new dialog finishes as soon as it is set up.
		assertTrue(rateDialog().isFinishing());
	}

	private Cursor savedRows() {
		// Lists _data and title of every external audio row.
		return main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{"_data", "title"}, null, null, null);
	}

	@Test
	public void save() throws Exception {
		Host.recordVoice(main);
		Host.changeVoice(main, 5);
		File saved = Host.save(main, "take1");

		File changed = new File(Main2Activity.recordsFolder, "output1.wav");
		// The saved file is a byte-for-byte copy of the rendered output1.wav.
		assertArrayEquals(Files.readAllBytes(changed.toPath()), Files.readAllBytes(saved.toPath()));
		SharedPreferences prefs = main.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// The empty list before the first save leaves an empty name first.
		assertEquals(":take1.wav:", prefs.getString("dst_filenames", null));
		// Pitches use the same colon-joined shape, one per saved name; here it holds the value for
		// spinner position 5.
		assertEquals(":5.0:", prefs.getString("dst_pitches", null));
		// One save adds one row, with the file's path and the name without .wav as its title.
		try (Cursor rows = savedRows()) {
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			assertEquals(saved.getPath(), rows.getString(0));
			assertEquals("take1", rows.getString(1));
		}
	}

	@Test
	public void saveRules() throws Exception {
		Host.recordVoice(main);
		Host.tap(main, "Save");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = dialog.findViewById(R.id.editTextDialogUserInput);
		TextView error = dialog.findViewById(R.id.error_text);
		View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		// An empty name saves nothing.
		ok.performClick();
		assertTrue(dialog.isShowing());
		// The folder still holds only the converted recording and its render, so nothing was
		// written.
		assertEquals(2, new File(Main2Activity.recordsFolder).list().length);

		// Names are stored in colon-joined lists. Typing a colon shows the error at once and
		// disables OK, and a legal name clears both.
		name.setText("a:b");
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(main.getString(R.string.entered_illegal_characters), error.getText().toString());
		assertFalse(ok.isEnabled());
		name.setText("ab");
		assertEquals(View.GONE, error.getVisibility());
		assertTrue(ok.isEnabled());
		dialog.dismiss();

		// A name whose file is gone is pruned when the next is saved.
		Host.save(main, "first").delete();
		// first.wav was deleted, so this save leaves only second.wav in the list.
		Host.save(main, "second");
		SharedPreferences prefs = main.getSharedPreferences("pref", Context.MODE_PRIVATE);
		assertEquals(":second.wav:", prefs.getString("dst_filenames", null));

		// Saving under an existing name asks first, then overwrites and updates the same row.
		Host.changeVoice(main, 8);
		// OK on an existing name raises a question instead of writing, and that question is the
		// latest alert dialog.
		File again = Host.save(main, "second");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.file_already_exists_rewrite), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the main-looper work queued by the confirmation, which does the copy.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(Files.readAllBytes(new File(Main2Activity.recordsFolder, "output1.wav").toPath()),
				Files.readAllBytes(again.toPath()));
		assertEquals(":second.wav:", prefs.getString("dst_filenames", null));
		try (Cursor rows = savedRows()) {
			// There are still two rows, for first and second: overwriting added none.
			assertEquals(2, rows.getCount());
		}

		// A copy that fails keeps the file it was to replace, and the dialog stays open to say so.
		byte[] kept = Files.readAllBytes(again.toPath());
		// With the render deleted, the next copy has no source and fails.
		new File(Main2Activity.recordsFolder, "output1.wav").delete();
		Host.save(main, "second");
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The save dialog is second to last, under the overwrite question shown after it.
		Dialog failed = shown.get(shown.size() - 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(kept, Files.readAllBytes(again.toPath()));
		assertTrue(failed.isShowing());
		assertEquals(main.getString(R.string.write_error), ((TextView) failed.findViewById(R.id.error_text)).getText().toString());
	}

	@Test
	public void share() throws Exception {
		// The host has one app installed that takes text/plain, labelled like a known service.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.chirp";
		mail.activityInfo.name = "org.example.chirp.Send";
		mail.activityInfo.nonLocalizedLabel = "Twitter";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = mail.activityInfo.packageName;
		PackageInfo app = new PackageInfo();
		app.packageName = mail.activityInfo.packageName;
		app.applicationInfo = mail.activityInfo.applicationInfo;
		shadowOf(main.getPackageManager()).installPackage(app);
		// The app's resolve entry is registered for ACTION_SEND with type text/plain.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);

		Host.recordVoice(main);
		Host.tap(main, "Share");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.snListView);
		// The installed app, then the six services that match no installed app's label.
		assertEquals(7, list.getCount());
		// Row 0 is the installed app under its label, and row 1 is the first service with no
		// installed app.
		assertEquals("Twitter", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText());
		assertEquals("Facebook", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).getText());

		// Picking the installed app sends the rendered output1.wav to that exact activity as
		// EXTRA_STREAM.
		list.performItemClick(null, 0, 0);
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("org.example.chirp.Send", send.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(Main2Activity.recordsFolder, "output1.wav")),
				send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Picking a service with no installed app asks first, and yes opens that app's store page.
		list.performItemClick(null, 1, 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.facebook.katana"), shadowOf(main).getNextStartedActivity().getData());

		// With no store app to open the page, saying yes does nothing.
		shadowOf(main.getApplication()).checkActivities(true);
		list.performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the ringtone button, runs the editor it starts, and gives the default ringtone's file. */
	private String ringtoneFile() {
		Host.tap(main, "Ringtone");
		// The editor is started for a result, and its intent's data is the path of the sound to
		// use.
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		// The editor is run by hand with the same intent, and its onCreate does all its work and
		// finishes.
		Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup();
		assertEquals(main.getString(R.string.default_ringtone_success_message), ShadowToast.getTextOfLatestToast());
		// The default ringtone Uri leads to the row the editor inserted; is_ringtone there must be
		// 1.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
		try (Cursor row = main.getContentResolver().query(ringtone, new String[]{"_data", "is_ringtone"}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(1));
			return row.getString(0);
		}
	}

	@Test
	public void ringtone() throws Exception {
		Host.recordVoice(main);
		File changed = Host.changeVoice(main, 5);
		Host.play(main, changed);
		SeekBar bar = main.findViewById(R.id.play_seek_bar);
		assertTrue(bar.isEnabled());

		// Setting the ringtone also ends the playback started above, so after 400 ms the seek bar
		// is disabled.
		assertEquals(changed.getPath(), ringtoneFile());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(bar.isEnabled());
	}

	@Test
	public void ringtoneOfAnUnchangedSavedVoiceIsTheVoiceItself() throws Exception {
		Host.recordVoice(main);
		// The recording itself is gone once converted: the rendered file is used.
		assertEquals(new File(Main2Activity.recordsFolder, "output1.wav").getPath(), ringtoneFile());

		// After take1 is saved and reopened, the ringtone must be the saved file and not a new
		// render.
		File saved = Host.save(main, "take1");
		Host.tap(main, "Folder");
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		// The picker's result is handed straight back, with the path under the filename extra.
		shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("filename", saved.getPath()));
		// Waits for the dialog shown while the opened file is processed to close.
		Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(saved.getPath(), ringtoneFile());
	}

	@Test
	public void thumbUp() {
		Host.tap(main, "Thumb up");
		assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getData());

		// With no store app to open the page, the tap does nothing.
		shadowOf(main.getApplication()).checkActivities(true);
		Host.tap(main, "Thumb up");
	}

	@Test
	public void about() {
		Host.tap(main, "Info");
		// The about dialog shows the app's name.
		assertEquals("Voice Changer", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.AppNameText)).getText());
	}
}
