/*
 * Opens the cache database at schema version 1, creating a task table keyed by package name and a
 * parameter table keyed by name.
 */
package net.peltetix.move2sd.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class CacheOpenHelper extends SQLiteOpenHelper {

	private CacheStore owner;
	
	CacheOpenHelper(CacheStore owner, Context context, String name) {
		super(context, name, null, 1);
		this.owner = owner;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		try {
			// The "if not exists" clauses let onUpgrade rerun this without failing on tables that
			// are already there.
			db.execSQL("create table if not exists task"
					+ "(pkg_name text primary key not null, "
					+ "system_fs integer not null default 0, "
					+ "movable_sd integer not null default 0)");
			db.execSQL("create table if not exists parameter"
					+ "(name text primary key not null, value integer not null default 0)");
		}
		catch (Exception e) {
			// Errors are logged, not rethrown, so opening the database goes on.
			Log.e("Move2SD", e.getMessage(), e);
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reruns table creation, which only adds missing tables and leaves existing tables and
		// rows unchanged.
		this.onCreate(db);
	}

}
