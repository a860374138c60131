/*
 * Lets the user record or pick an audio clip, converts it with a bundled ffmpeg binary into
 * output.wav, pitch-shifts that file through a native soundstretch call into output1.wav, and then
 * plays, shares, saves or opens the result for ringtone editing. The record and folder buttons
 * start other activities, whose results arrive in onActivityResult; a ConvertCallback then runs
 * ffmpeg off the UI thread, and its afterAction shows the bottom panel and starts the pitch
 * render, either directly or by resetting the effect spinner. Static flags carry the
 * input-selected and needs-render state between these steps, and a static MediaPlayer is shared by
 * the playback buttons. A Handler loop polls the player every 400 ms to drive the seek bar until
 * onDestroy removes it.
 */
package com.lorvivia.svoicechange;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvivia.soundrecorder.SoundRecorder;
import com.lorvivia.svoicechange.ffmpeg.FfmpegJob;
import com.lorvivia.svoicechange.ffmpeg.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class Main2Activity extends Activity {
	/**
	 * Public and static, and assigned only in onCreate, so it is null until the first onCreate has
	 * run.
	 */
	public static String recordsFolder;
	/**
	 * Static, so it outlives any single activity instance; playOutput releases the old player and
	 * replaces it on each call.
	 */
	private static MediaPlayer mediaPlayer;
	private View bottomPanel;
	/**
	 * Request codes that onActivityResult matches on; no branch there handles RQS_RINGTONE, so the
	 * ringtone editor's result is ignored.
	 */
	private final int 
		RQS_RECORDING = 1, 
		RQS_SELECT = 2,
		RQS_RINGTONE = 3
			;
	
	/**
	 * recordsPath receives the ffmpeg conversion and is the soundstretch input;
	 * recordsChangedWAVPath is the soundstretch output that is played, shared and saved.
	 */
	private String
		mFfmpegInstallPath, 
		recordsPath, 
		recordsChangedWAVPath, 
		recordsChangedMP3Path
			;
	private SharedPreferences sPref;
	/**
	 * Static, so the values survive the activity being recreated within the same process.
	 * needSoundStretch is set on new input or a changed effect and cleared after a render;
	 * inputFileSelected gates the spinner, the share button and the panel.
	 */
	private static boolean 
		needSoundStretch = true, 
		inputFileSelected = false,
		showBottomPanel = false
			;
	/**
	 * Starting at -1 makes the first real selection always count as an effect change.
	 */
	private static int lastEffectIndex = -1;
	private static String inputFilename;
	/**
	 * doSoundstretch does nothing while pitch is exactly 0, so no render can happen until a
	 * spinner selection assigns a pitch.
	 */
	private float pitch = 0.0f;
	private ProgressDialog progressDialog;
	private SeekBar playSeekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);

		// Both native libraries must be loaded before AndroidJNI.soundStretch.process is first
		// called.
		System.loadLibrary("soundtouch");
		System.loadLibrary("soundstretch");

		// Must run before any FfmpegJob is built, because it sets mFfmpegInstallPath.
		installFfmpeg();

		bottomPanel = findViewById(R.id.bottom_panel);

		// Builds a folder on external storage named after this package, with dots replaced by
		// underscores, for example com_lorvivia_svoicechange.
		recordsFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ getClass().getPackage().getName().replaceAll("\\.", "_");
		// The return value is ignored; mkdir creates only the last path component.
		new File(recordsFolder).mkdir();
		sPref = getSharedPreferences("pref", Main2Activity.MODE_PRIVATE);

		recordsPath = recordsFolder + "/output.wav";
		recordsChangedWAVPath = recordsFolder + "/output1.wav";
		recordsChangedMP3Path = recordsFolder + "/output2.wav";

		soundEffectsSpinner = findViewById(R.id.sound_effects_spinner);

		playSeekBar = findViewById(R.id.play_seek_bar);
		playSeekBar.setOnSeekBarChangeListener(new PlaySeekBarClickListener());
		// Starts a 400 ms polling loop that keeps reposting itself until the activity is
		// destroyed.
		seekUpdation();

		updateUI();

		soundEffectsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
									   View view, int position, long id) {

				// Selections made before any input exists are ignored entirely, and
				// lastEffectIndex is not updated by them.
				if (inputFileSelected) {
					if (lastEffectIndex != position) {
						needSoundStretch = true;
					}

					lastEffectIndex = position;

					// Position 0 maps to 0.1 rather than 0 so that doSoundstretch still renders
					// output1.wav; ringtoneButtonClick treats any pitch between -1 and 1 as the
					// original voice. Example: position 3 sets pitch to -10 and renders at that
					// value.
					if (position == 0) {
						pitch = 0.1f;
					} else {
						if (position == 1) {
							pitch = -20.0f;
						}
						if (position == 2) {
							pitch = -15.0f;
						}
						if (position == 3) {
							pitch = -10.0f;
						}
						if (position == 4) {
							pitch = -5.0f;
						}
						if (position == 5) {
							pitch = 5.0f;
						}
						if (position == 6) {
							pitch = 10.0f;
						}
						if (position == 7) {
							pitch = 15.0f;
						}
						if (position == 8) {
							pitch = 20.0f;
						}
						if (position == 9) {
							pitch = 25.0f;
						}
						if (position == 10) {
							pitch = 35.0f;
						}
						if (position == 11) {
							pitch = 40.0f;
						}
						if (position == 12) {
							pitch = 50.0f;
						}
					}
					// Reselecting the effect that was already rendered does nothing here, because
					// needSoundStretch is still false.
					doSoundstretch();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		playRecButton = findViewById(R.id.play_rec);
		playRecButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playOutput();
			}
		});

		// Opens the rating activity on top of this one whenever its static flag is set.
		if (Please5StarsActivity.NEED_SHOW) {
			Intent intent = new Intent(this, Please5StarsActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Renders recordsPath into recordsChangedWAVPath at the current pitch on a new thread, and
	 * only when the source exists, a render is pending and pitch is nonzero.
	 */
	private void doSoundstretch() {
		if (new File(recordsPath).exists() && needSoundStretch 
				&& pitch != 0.0f) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.changing_voice);
			progressDialog.setMessage(getString(R.string.wait_please));
			// Locking the orientation keeps a rotation from recreating the activity during the
			// render; the worker thread restores sensor orientation when it finishes.
			lockScreenOrientation();
			progressDialog.show();

			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {			
					// Blocks this worker thread until the native call returns; pitch is passed as
					// the second float and the other two are 0.
					AndroidJNI.soundStretch.process(
							recordsPath,
							recordsChangedWAVPath, 0.0f, pitch, 0.0f); 
					progressDialog.dismiss();
					// Cleared only after the render has finished, so a failed or interrupted call
					// leaves later selections free to try again.
					needSoundStretch = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				}
			});
			thread.start();

			// Cancelling the dialog sets the worker thread's interrupt flag; any effect on the
			// native call is left to that call.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {					
				@Override
				public void onCancel(DialogInterface dialog) {
					thread.interrupt();
				}
			});
		}
	}

	public void playOutput() {
		// Builds the same path as recordsChangedWAVPath, so this plays the last soundstretch
		// output.
		Uri localUri = Uri.fromFile(new File(recordsFolder + "/output1.wav"));

		// The previous player is released before it is replaced, so the stop, seek and poll code
		// always acts on the newest player.
		if(mediaPlayer != null) mediaPlayer.release();

		// MediaPlayer.create returns null when the file cannot be opened, for example before any
		// effect has been rendered; nothing is played then.
		mediaPlayer = MediaPlayer.create(this, localUri);
		if (mediaPlayer != null) mediaPlayer.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main2, menu);
		return true;
	}

	/**
	 * Copies the ffmpeg binary out of the raw resources into the cache directory once; a file left
	 * there by an earlier run is reused as is.
	 */
	private void installFfmpeg()  {
		File ffmpeg = new File(getCacheDir(), "ffmpeg");
		mFfmpegInstallPath = ffmpeg.toString();
		if (!ffmpeg.exists()) {
			try {
				ffmpeg.createNewFile();
			} catch (IOException e) {
				// A failure to create the file is rethrown unchecked and ends onCreate.
				throw new RuntimeException(e);
			}

			Utils.installBinaryFromRaw(this, R.raw.ffmpeg, ffmpeg);
		}
		// Runs on every call, so the execute permission is set even when the file already existed.
		ffmpeg.setExecutable(true);
	}

	/**
	 * Every input, whether recorded or picked, is converted into the same recordsPath, which
	 * overwrites the previous conversion.
	 */
	private void loadJob(FfmpegJob job, String inputPath) {
		job.inputPath = inputPath;
		job.outputPath = recordsPath;
	}

	/**
	 * Converts the rendered WAV into recordsChangedMP3Path; Convert2MP3Callback is the only user.
	 */
	private void loadMP3Job(FfmpegJob job) {
		job.inputPath = recordsChangedWAVPath;
		job.outputPath = recordsChangedMP3Path;
	}

	/**
	 * Reads the _data column from the first row of the query; the Images column constant names the
	 * same column used by the other media tables. The finally block closes the cursor on both the
	 * return and an exception.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try { 
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
			int column_index = 
				cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Locks the current orientation; any non-portrait configuration is locked as landscape.
	 */
	private void lockScreenOrientation() {
		int currentOrientation = getResources().getConfiguration().orientation; 
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) { 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		} else { 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no data Intent, such as a cancelled request, is ignored.
		if (data != null) {
			final ContentResolver contentResolver = getContentResolver();

			if (requestCode == RQS_RECORDING) {
				// Forces a new render even if the spinner keeps the same effect, because the
				// source audio has changed.
				needSoundStretch = true;
				final Uri savedUri = data.getData();
				inputFilename = getRealPathFromURI(this, savedUri);

				// The constructor starts the ffmpeg conversion at once; afterAction runs on the UI
				// thread once it completes.
				new ConvertCallback(inputFilename) {
					public void afterAction() {
						// The recorder's file and its media store row are removed, since
						// output.wav now holds the converted copy.
						new File(inputFilename).delete();
						contentResolver.delete(savedUri, null, null);

						inputFileSelected = true;
						updateUI();

						// setSelection(0) would not fire onItemSelected when 0 is already
						// selected, so in that case the render is started directly; otherwise the
						// listener sets pitch 0.1 and renders.
						if (soundEffectsSpinner.getSelectedItemPosition() == 0) {
							doSoundstretch();
						} else {
							soundEffectsSpinner.setSelection(0);
						}
					}
				};
			} else if (requestCode == RQS_SELECT) {
				needSoundStretch = true;
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The picker returns the chosen file's path in its "filename" extra.
					inputFilename = (String) extras.get("filename");
					if (inputFilename != null) {
						new ConvertCallback(inputFilename) {
							public void afterAction() {
								inputFileSelected = true;
								updateUI();
								if (soundEffectsSpinner.getSelectedItemPosition() == 0) {
									doSoundstretch();
								} else {
									soundEffectsSpinner.setSelection(0);
								}
							}
						};
					}
				}
			}
		}
	}

	private void updateUI() {
		bottomPanel.setVisibility(inputFileSelected ? View.VISIBLE : View.GONE);
	}

	public void microphoneButtonClick(View v) {
		Intent intent = new Intent(this, SoundRecorder.class);
		intent.putExtra("startRecord", true);
		startActivityForResult(intent, RQS_RECORDING);
	}

	/**
	 * Opens the picker restricted by an SQL clause to files in recordsFolder whose names were
	 * stored in the dst_filenames preference.
	 */
	public void folderButtonClick(View v) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setClassName("com.lorvivia.svoicechange", "com.ringdroid.RingdroidSelectActivity");

		List<String> dstFilenames = new ArrayList<String>();
		// Names are stored separated by colons; an empty preference splits into one empty name,
		// which matches only recordsFolder + "/".
		dstFilenames.addAll(Arrays.asList(sPref.getString("dst_filenames", "").split(":")));

		// Starting with 1 = 0 keeps the OR chain valid for any number of names, and single quotes
		// are doubled to escape them. Example: names a.wav and b'c.wav give ...(1 = 0 OR _DATA =
		// '<folder>/a.wav' OR _DATA = '<folder>/b''c.wav')).
		String externalSelectionAddition = "(_DATA LIKE '"+ recordsFolder + "%' AND (1 = 0 ";
		for (Iterator<String> dstFilenamesIter = dstFilenames.iterator(); dstFilenamesIter.hasNext();) {
			externalSelectionAddition += " OR _DATA = '"+recordsFolder+"/"+dstFilenamesIter.next().replaceAll("'", "''")+"'";
		}
		externalSelectionAddition += "))";

		intent.putExtra("externalSelectionAddition", externalSelectionAddition);
		startActivityForResult(intent, RQS_SELECT);
	}


	public void stopButtonClick(View v) {
		if(mediaPlayer != null) mediaPlayer.stop();
	}

	public void forwardButtonClick(View v) {
		// Skips 5000 ms forward from the current position; rewindButtonClick skips back by the
		// same amount.
		if(mediaPlayer != null) mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5000);
	}

	public void rewindButtonClick(View v) {
		if(mediaPlayer != null) mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5000);
	}

	public void ringtoneButtonClick(View v) {
		if(mediaPlayer != null) mediaPlayer.stop();

		Intent intent = new Intent(Intent.ACTION_EDIT, 
				Uri.parse(pitch < 1 && pitch > -1 && new File(inputFilename).exists() ? 
						inputFilename : recordsChangedWAVPath));

		intent.setClassName("com.lorvivia.svoicechange", "com.ringdroid.RingdroidEditActivity");
		intent.putExtra("input_filename", inputFilename);
		startActivityForResult(intent, RQS_RINGTONE);
	}

	private Dialog shareDialog;
	private Spinner soundEffectsSpinner;
	private MImageView playRecButton;

	/**
	 * Works like ConvertCallback but uses loadMP3Job, does not lock the orientation and shows no
	 * completion toast.
	 */
	private abstract class Convert2MP3Callback {

		public Convert2MP3Callback() {
			final FfmpegJob job = new FfmpegJob(mFfmpegInstallPath);
			loadMP3Job(job);

			final ProgressDialog progressDialog = ProgressDialog.show(
					Main2Activity.this,
					getString(R.string.loading),
					getString(R.string.wait_please),
					true, 
					false);

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Runs ffmpeg synchronously on the AsyncTask's background thread;
					// onPostExecute then runs on the UI thread.
					job.create().run();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					progressDialog.dismiss();
					afterAction();
				}
			}.execute();
		}

		public abstract void afterAction();
	}

	private abstract class ConvertCallback {

		public ConvertCallback(String path) {
			final FfmpegJob job = new FfmpegJob(mFfmpegInstallPath);
			loadJob(job, path);

			final ProgressDialog progressDialog = ProgressDialog.show(
					Main2Activity.this,
					getString(R.string.loading),
					getString(R.string.wait_please),
					true, 
					false);
			// The lock is not released here; a later doSoundstretch restores sensor orientation
			// when its render finishes.
			lockScreenOrientation();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					job.create().run();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					progressDialog.dismiss();
					Toast.makeText(Main2Activity.this, getString(R.string.process_complete), Toast.LENGTH_SHORT).show();
					afterAction();
				}
			}.execute();
		}

		public abstract void afterAction();
	}

	/**
	 * Builds a share dialog listing the installed apps that accept the send Intent, followed by
	 * services from the sninstall XML that match none of them, which offer a store page instead.
	 */
	public void shareButtonClick(View v) {
		if (inputFileSelected) {
			final String doYouLike = "\n\n\n\n\n\n" + getString(R.string.do_you_like);
			Intent intent = new Intent(Intent.ACTION_SEND);
			
			intent.setType("text/plain");

			final Uri uri = Uri.fromFile(new File(recordsChangedWAVPath));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.putExtra(Intent.EXTRA_TEXT, doYouLike);
			PackageManager pm = getPackageManager();
			List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

			final ArrayList<HashMap<String, Object>> serviceRows = new ArrayList<HashMap<String, Object>>();

			for (ResolveInfo resolveInfo : resInfo) {
				HashMap<String, Object> listData = new HashMap<String, Object>();

				listData.put("text", getServiceLabel(resolveInfo));
				listData.put("drawable", resolveInfo.activityInfo.loadIcon(getPackageManager()));
				listData.put("resolveInfo", resolveInfo);

				serviceRows.add(listData);
			}

			shareDialog = new Dialog(this);
			shareDialog.setTitle(getBaseContext().getString(R.string.share_image));
			shareDialog.setContentView(R.layout.snselectdialog);

			// Starting at -1 lets the loop run once without handling a tag; the first next() then
			// moves on from the document start.
			int eventType = -1;
			XmlResourceParser snInstallXml = getResources().getXml(R.xml.sninstall);
			pm.getInstalledApplications(0);

			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG) {
					String strNode = snInstallXml.getName();

					if (strNode.equals("sn")) {

						String packageId = snInstallXml.getAttributeValue(null, "packageid");
						String title = snInstallXml.getAttributeValue(null, "title");

						// An XML service is listed only when no installed sharing app's label
						// matches its title.
						if (!serviceByLabelExists(title, resInfo)) {
							HashMap<String, Object> listData = new HashMap<String, Object>();

							listData.put("text", title);
							listData.put("drawable", 
									getResources().getDrawable(
											getResources().getIdentifier(
													snInstallXml.getAttributeValue(null, "icon"),
													"drawable", 
													getApplicationContext().getPackageName()
													)
											)
									);									
							listData.put("installPackageId", packageId);

							serviceRows.add(listData);
						}
					}
				}
				try {
					eventType = snInstallXml.next();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			SNInstallAdapter listAdapter = new SNInstallAdapter(this, R.id.snListView, serviceRows);

			ListView snListView = shareDialog.findViewById(R.id.snListView);
			snListView.setAdapter(listAdapter);
			snListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
										long id) {
					// Only rows built from the XML carry installPackageId, so null marks an
					// installed app that can be shared to directly.
					final String packageId = (String) serviceRows.get(position).get("installPackageId");

					if (packageId == null) {
						if (uri != null) {
							final ResolveInfo resolveInfo = (ResolveInfo) serviceRows.get(position).get("resolveInfo");

							Intent intent = new Intent(Intent.ACTION_SEND);
							// The explicit component sends the Intent to the chosen app rather
							// than showing a system chooser.
							intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_STREAM, uri);
							intent.putExtra(Intent.EXTRA_TEXT, doYouLike);

							startActivity(intent);
						}
					} else {
						serviceInstallDialog = new AlertDialog.Builder(Main2Activity.this)
						.setMessage(getBaseContext().getString(R.string.ask_add_service_support))
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { }
						})
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									startActivity(
											new Intent(Intent.ACTION_VIEW, 
													Uri.parse("market://details?id=" + packageId) )
											);
								} catch (ActivityNotFoundException e) {
									// No store app is installed to open the page.
								}
							}

						})
						.setCancelable(false).create();
						// The window feature has to be requested before the dialog is shown.
						serviceInstallDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						serviceInstallDialog.show();
					}
				}
			});
			shareDialog.show();
		}
	}

	private Dialog serviceInstallDialog;

	/**
	 * Compares labels without case, true when either label contains the other; for example "Chat"
	 * matches an app labelled "Chat Plus". An empty label from getServiceLabel is contained in
	 * every title, so it makes every XML entry count as present.
	 */
	private boolean serviceByLabelExists(String label, List<ResolveInfo> resInfo) {
		label = label.toUpperCase();

		for (ResolveInfo resolveInfo : resInfo) {
			String resolveLabel = getServiceLabel(resolveInfo).toUpperCase();

			if (label.contains(resolveLabel)||resolveLabel.contains(label)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries the activity's label resource, then the resolve label resource, then loadLabel, and
	 * returns an empty string when the app's resources cannot be loaded.
	 */
	private String getServiceLabel(ResolveInfo resolveInfo) {
		Resources res;
		try {
			res = getPackageManager().getResourcesForApplication(resolveInfo.activityInfo.applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("getServiceLabel", e.getMessage(), e);
			return "";
		}

		if(resolveInfo.activityInfo.labelRes!=0)
			return res.getString(resolveInfo.activityInfo.labelRes);
		else if(resolveInfo.labelRes!=0)
			return res.getString(resolveInfo.labelRes);
		else
			return resolveInfo.activityInfo.loadLabel(getPackageManager()).toString(); 
	}

	public void saveButtonClick(View v) {
		// The save dialog receives the rendered WAV and the pitch it was rendered with.
		new SaveAlertDialogBuilder(Main2Activity.this, new File(recordsChangedWAVPath), pitch).getAlertDialog().show();
	}

	public void thumbupButtonClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse( "market://details?id=com.lorvivia.svoicechange"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No store app is installed to open the page.
		}
	}

	public void infoButtonClick(View v) {
		Dialog aboutDialog = new Dialog(this);
		aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aboutDialog.setContentView(R.layout.infodialog);
		aboutDialog.setCancelable(true);
		try {
			((TextView)aboutDialog.findViewById(R.id.AppNameText)).setText(
					String.format(
							getBaseContext().getString(R.string.app_name),
							getPackageManager().getPackageInfo(getPackageName(), 0).versionName
							)
					);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("LOG_TAG", e.getMessage(), e);
		}
		aboutDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending callback ends the 400 ms polling loop, which otherwise reposts
		// itself forever.
		seekHandler.removeCallbacks(run);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (shareDialog != null){
			// Dismissing the dialog when the activity stops keeps its window from outliving the
			// activity.
			shareDialog.dismiss();
			shareDialog = null;
		}        
	}

	class PlaySeekBarClickListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks only when the thumb is released and only while playing; progress is in
			// milliseconds because seekUpdation sets the maximum to the duration.
			if(mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.seekTo(playSeekBar.getProgress());
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so its callbacks run on the UI
	 * thread.
	 */
	Handler seekHandler = new Handler();

	Runnable run = new Runnable() {

		@Override
		public void run() {
			seekUpdation();
		}
	};

	/**
	 * Mirrors the player's position and duration on the seek bar and keeps the screen on while
	 * audio plays; otherwise it resets and disables the bar. It reschedules itself every 400 ms in
	 * both cases.
	 */
	public void seekUpdation() {
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			playSeekBar.setProgress(mediaPlayer.getCurrentPosition());
			playSeekBar.setMax(mediaPlayer.getDuration());
			playSeekBar.setEnabled(true);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			playSeekBar.setProgress(0);
			playSeekBar.setEnabled(false);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		seekHandler.postDelayed(run, 400);
	}
}
