/*
 * Records from the microphone, driven by two buttons or, when the launching intent sets the
 * startRecord extra, right away from onCreate. The recorder field is the shared state: it is
 * non-null only while a recording runs, so a repeated start or a stop with nothing running returns
 * early. The file path is fixed in onCreate before any recording can begin.
 */
package com.lorvivia.soundrecorder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.lorvivia.svoicechange.R;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into recording.3gpp on external storage. Stop registers the file in the
 * media store and returns its Uri as the result's data; Back returns no data.
 */
public class SoundRecorder extends Activity {
	private MediaRecorder recorder;
	private File recording;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		recording = new File(Environment.getExternalStorageDirectory(), "recording.3gpp");

		findViewById(R.id.recordButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startRecording();
			}
		});
		findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRecording();
			}
		});

		if (getIntent().getBooleanExtra("startRecord", false)) {
			startRecording();
		}
	}

	/**
	 * Starts a recording with the steps in the order MediaRecorder requires: audio source, then
	 * output format, then encoder and output file, and all of these before prepare and start.
	 */
	private void startRecording() {
		if (recorder != null) return;

		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(recording.getPath());
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			// On failure the recorder is released and the field cleared, so a later tap can try
			// again and stop stays a no-op.
			Log.e("SoundRecorder", e.getMessage(), e);
			recorder.release();
			recorder = null;
		}
	}

	private void stopRecording() {
		if (recorder == null) return;

		// Stop must come before release; clearing the field makes a second tap on stop return
		// early.
		recorder.stop();
		recorder.release();
		recorder = null;

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, recording.getPath());
		values.put(MediaStore.Audio.Media.TITLE, recording.getName());
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/3gpp");
		// The row points at the file by path. The Uri that insert gives back becomes the result's
		// data.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

		setResult(RESULT_OK, new Intent().setData(uri));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recorder left running by Back is stopped without keeping what it recorded.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
