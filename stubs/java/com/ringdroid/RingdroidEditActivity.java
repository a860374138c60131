package com.ringdroid;

import android.app.Activity;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lorvivia.svoicechange.R;

import java.io.File;

/**
 * Stand-in for the ringtone editor of another app that this one bundles: registers the sound
 * file given as the intent's data in the media store as a ringtone, makes it the default
 * ringtone and closes.
 */
public class RingdroidEditActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unlike Ringdroid's editor, this stub sets the ringtone at once, with no editing step.
		super.onCreate(savedInstanceState);
		File sound = new File(getIntent().getData().toString());

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, sound.getPath());
		values.put(MediaStore.Audio.Media.TITLE, sound.getName());
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
		Toast.makeText(this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}
}
