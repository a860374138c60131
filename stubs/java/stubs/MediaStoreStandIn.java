package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the media store as the app's target SDK had it, where an insert may set DATA:
 * the audio rows in an in-memory SQLite table. The app never registers it; a test or a run
 * registers it in place of the host's for MediaStore.AUTHORITY.
 */
public class MediaStoreStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
				+ " artist TEXT, album TEXT, mime_type TEXT, is_music INTEGER, is_ringtone INTEGER)");
		return true;
	}

	/** A Uri that ends in a row id stands for that row alone. */
	private static boolean isRow(Uri uri) {
		return TextUtils.isDigitsOnly(uri.getLastPathSegment());
	}

	private static String selection(Uri uri, String selection) {
		if (!isRow(uri)) return selection;
		return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
		if (!isRow(uri)) return selectionArgs;
		return DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()},
				selectionArgs == null ? new String[0] : selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("audio", projection, selection(uri, selection), selectionArgs(uri, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
			// A Uri without a row id gives null here, unlike the media store, which gives the
			// audio table's type, vnd.android.cursor.dir/audio.
			return isRow(uri) && cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("audio", selection(uri, selection), selectionArgs(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("audio", values, selection(uri, selection), selectionArgs(uri, selectionArgs));
	}
}
