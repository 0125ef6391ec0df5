/*
 * Registers a content provider under the media store authority whose call() answers every method
 * with a Bundle holding a file uri for the path given as arg, under Intent.EXTRA_STREAM. install()
 * must run before the code under test asks that authority for anything, and every other operation
 * returns null or zero.
 */
package cc.dallano;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * The device's media provider, as far as a camera intent needs it: Android turns the file:// output
 * of an app targeting an old SDK into a scanned uri before the camera starts.
 */
public class MediaScanner extends ContentProvider {

	static void install() {
		// Robolectric builds the provider and makes MediaStore.AUTHORITY resolve to it through the
		// application's content resolver.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public boolean onCreate() {
		// Returning true reports the provider as loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
