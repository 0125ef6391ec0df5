/*
 * Opens a SQLite database by name with create and upgrade hooks that do nothing, so a version bump
 * never changes stored data. CorrectManager creates its own table after opening.
 */
package cc.dallano.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database by name. Its users create their own tables with IF NOT EXISTS.
 */
class DatabaseHelper extends SQLiteOpenHelper {

	DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
