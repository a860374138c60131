package com.ringdroid;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Stand-in for the sound picker of another app that this one bundles: lists the titles of the
 * media store's audio that the extra "externalSelectionAddition" selects, and returns the chosen
 * one's path as extra "filename". Back returns no data.
 */
public class RingdroidSelectActivity extends ListActivity {
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
				getIntent().getStringExtra("externalSelectionAddition"), null, MediaStore.Audio.Media.TITLE);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[]{MediaStore.Audio.Media.TITLE}, new int[]{android.R.id.text1}, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		cursor.moveToPosition(position);
		setResult(RESULT_OK, new Intent().putExtra("filename",
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
	}
}
