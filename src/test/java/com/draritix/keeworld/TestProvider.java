package com.draritix.keeworld;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A content provider for tests, standing where a system provider (media, contacts, call log,
 * SMS, a live folder) would be: each table is an in-memory SQLite table named by a URI path.
 * A numeric segment of a URI picks the row with that _id, so "contacts/7/photo" reads the row
 * whose _id is 7 from the table "contacts/photo". A row's file, such as a thumbnail or an album's
 * art, is the file that its _data column names, whatever type is asked for.
 */
public class TestProvider extends ContentProvider {
	/**
	 * Each provider instance has its own in-memory database, so rows never outlive the instance.
	 */
	private final SQLiteDatabase db = SQLiteDatabase.create(null);
	
	public static TestProvider install(String authority) {
		return Robolectric.setupContentProvider(TestProvider.class, authority);
	}
	
	/** An 8x8 PNG in the cache directory, for a row's _data column. */
	public static String image(String name) throws IOException {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png.getPath();
	}
	
	/** Makes the table for a path, e.g. "external/audio/media", with an _id and these columns. */
	public TestProvider table(String path, String... columns) {
		// Only _id is given a type, so values are stored as they are inserted; a number stored as
		// text is still text.
		db.execSQL("CREATE TABLE " + name(path) + " (_id INTEGER PRIMARY KEY, "
				+ TextUtils.join(", ", columns) + ")");
		return this;
	}
	
	private static String name(String path) {
		// For example, "external/audio/media" becomes "t_external_audio_media". Every character
		// that is not a letter or digit becomes "_", so "a-b" and "a/b" name the same table.
		return "t_" + path.replaceAll("[^A-Za-z0-9]", "_");
	}
	
	/** The table of a URI, and in ids[0] the _id that a numeric segment names, or null. */
	private static String table(Uri uri, String[] ids) {
		List<String> path = new ArrayList<String>();
		for (String segment : uri.getPathSegments()) {
			// If the path has several numeric segments, the last one is used.
			if (TextUtils.isDigitsOnly(segment)) ids[0] = segment;
			else path.add(segment);
		}
		return name(TextUtils.join("/", path));
	}
	
	private static String where(String selection, String[] ids) {
		if (ids[0] == null) return selection;
		// Parsing the segment as a long puts only digits into the SQL. A digit string too long for
		// a long throws NumberFormatException.
		String byId = "_id = " + Long.parseLong(ids[0]);
		// The caller's selection is wrapped in parentheses so that an OR inside it cannot bypass
		// the _id condition.
		return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
	}
	
	@Override
	public boolean onCreate() {
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] ids = new String[1];
		String table = table(uri, ids);
		Cursor c = db.query(table, projection, where(selection, ids), selectionArgs, null, null, sortOrder);
		// This lets cursors hear the notifyChange of later inserts, updates and deletes on the
		// same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A numeric segment is ignored on insert: the row gets a new _id. An unknown column throws
		// instead of returning -1.
		long id = db.insertOrThrow(table(uri, new String[1]), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] ids = new String[1];
		int n = db.update(table(uri, ids), values, where(selection, ids), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] ids = new String[1];
		int n = db.delete(table(uri, ids), where(selection, ids), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// openFileHelper opens the file named by the _data column of the single row that the URI
		// selects. No row, or more than one, gives FileNotFoundException.
		return openFileHelper(uri, mode);
	}
	
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		// The MIME filter is ignored; every type is served from the same _data file.
		return openAssetFile(uri, "r");
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
