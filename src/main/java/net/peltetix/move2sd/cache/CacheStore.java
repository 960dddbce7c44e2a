package net.peltetix.move2sd.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.util.AppInfos;

/**
 * The {@link SQLiteDatabase} store of the apps and of the cache parameters.
 * Singleton object.
 */
public final class CacheStore {

	// Singleton
	private static CacheStore instance;

	// The Underlying database
	private SQLiteDatabase database;
	
	/**
	 * Builds a new {@link CacheStore}
	 */
	private CacheStore(Context context) {
		// Open the database
		database =
			new CacheOpenHelper(this, context, "move2sd").getWritableDatabase();
	}

	/**
	 * Singleton.
	 * 
	 * The underlying database will be closed only when this 
	 * object is destroyed by the garbage collector. But this will 
	 * help each action inside the Move2SD application having only 
	 * one shared instance of the database.
	 * 
	 * @param context the context
	 * @return the static object.
	 */
	public static final CacheStore getInstance(Context context) {
		// Created on the first call. Later calls ignore their context and share the same database.
		if (instance == null) {
			instance = new CacheStore(context);
		}
		return instance;
	}

	/**
	 * Set the parameter of the given name
	 * 
	 * @param db
	 *            the database
	 * @param name
	 *            the name of the parameter
	 * @param value
	 *            the value to set
	 */
	private static void setParameter(SQLiteDatabase db, String name,
			long value) {
		// Count-then-update-or-insert keeps one row per name, which the primary key requires. The
		// value is bound as text and stored in the integer column.
		Cursor cursor = 
			db.rawQuery("select count(*) from parameter where name = ?", new String[] {name});
		cursor.moveToNext();
		if (cursor.getInt(0) > 0) {
			db.execSQL("update parameter set value = ? where name = ?", new String[] {
					String.valueOf(value), name });
		}
		else {
			db.execSQL("insert into parameter (value, name) values (?, ?)", new String[] { String.valueOf(value), name});
		}
		cursor.close();
	}

	/**
	 * Insert a task in the database. This task will be saved with its
	 * movable and system flags
	 * 
	 * @param app
	 *            the app to save
	 */
	private void saveTask(AppInfo app) {
		// Same upsert for tasks. The flags are inlined as 0/1 literals and only the package name
		// is bound.
		Cursor cursor = database.rawQuery(
				"select count(*) from task where pkg_name = ?",
				new String[] { app.getPackageName() });
		cursor.moveToNext();
		if (cursor.getInt(0) > 0) {
			// If the task is already present in the database : update
			database.execSQL(
							"update task set movable_sd = "
									+ (app.isMovableSd() ? 1 : 0) + ", "
									+ "system_fs = " + (app.isSystem() ? 1 : 0)
									+ " " + "where pkg_name = ?",
							new String[] { app.getPackageName() });
		}
		else {
			// Else insert in the database
			database.execSQL(
							"insert into task (movable_sd, system_fs, pkg_name) "
									+ "values ("
									+ (app.isMovableSd() ? 1 : 0)
									+ ", "
									+ (app.isSystem() ? 1 : 0)
									+ ", ?)",
							new String[] { app.getPackageName() });
		}
		cursor.close();
	}

	/**
	 * Get the value of the parameter of the given name.
	 * 
	 * @param name
	 *            the name of the parameter
	 * @return the value of the parameter
	 */
	public final long getParameter(String name) {
		// Returns 0 when the parameter is absent or the query fails.
		long value = 0;
		try {
			Cursor c = database.rawQuery(
					"select value from parameter where name = ?",
					new String[] { name });
			if (c.moveToNext()) {
				value = c.getLong(c.getColumnIndex("value"));
			}
			c.close();
		}
		catch (Exception e) {
			Log.e("Move2SD", e.getMessage(), e);
		}

		return value;
	}

	/**
	 * Loads the apps stored in the database which are still installed.
	 * 
	 * @param context
	 *            the context
	 * @param includeSystem
	 *            whether the system apps are loaded too
	 * @return the stored apps
	 */
	@SuppressWarnings("unchecked")
	public final Set loadTasks(Context context, boolean includeSystem) {
		Set retour = new HashSet();
		PackageManager pm = context.getPackageManager();
		Cursor cursor = null;
		try {
			// The system_fs filter is only a first cut. The flag is rechecked on the live app
			// below, because resetCache zeroes the stored flag.
			cursor = database .rawQuery(
					includeSystem ?
							"select pkg_name from task" :
							"select pkg_name from task where system_fs = 0", 
					new String[] {} );
			// Declared outside the loop's try so the catch can delete the row of an uninstalled
			// package.
			String pkgName = null;
			while (cursor.moveToNext()) {
				try {
					pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
					// Apps that AppInfos.create returns as null are skipped.
					AppInfo app =
						AppInfos.create(
								pm.getPackageInfo(pkgName, 0), 
								true, 
								pm);
					if (app != null && (includeSystem || !app.isSystem())) {
						retour.add(app);
					}
				}
				catch (PackageManager.NameNotFoundException e) {
					// Delete the entry if the app does not exist anymore
					database.execSQL("delete from task where pkg_name = ? ", new String[] { pkgName });
				}
			}
		} 
		catch (Exception e) {
			Log.e("Move2SD", e.getMessage(), e);
		}
		finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return retour;
	}

	/**
	 * Set the movableSd attribute of all applications of the set passed in
	 * parameter with the user preferences stored in the database.
	 * 
	 * @param appsSet
	 *            the apps whose user preferences must be loaded.
	 * 
	 * @see AppInfo#isMovableSd()
	 */
	@SuppressWarnings("unchecked")
	public final Set loadMovableStatus(Set appsSet) {
		// Only movable_sd is copied. Apps with no stored row keep their current flag. An error
		// stops the loop, and the set is returned as updated so far.
		try {
			Iterator iterator = appsSet.iterator();
			AppInfo app = null;
			// Parse all installed apps and set their movableSd status
			// according
			// to whatever has been saved by the user in the database
			Cursor cursor = null;
			while (iterator.hasNext()) {
				app = (AppInfo)iterator.next();
				cursor =
					database.rawQuery("select * from task where pkg_name = ?", new String[] { app.getPackageName() });
				// If the user has already given a preference for this
				// app
				if (cursor.moveToNext()) {
					app.setMovableSd(cursor.getInt(cursor
							.getColumnIndex("movable_sd")) == 1);
				}
				cursor.close();
			}
		}
		catch (Exception e) {
			Log.e("Move2SD", e.getMessage(), e);
		}
		return appsSet;
	}

	/**
	 * Clear the whole cache of task and preference parameters.
	 */
	public final void clearAll() {
		// Both tables are cleared in one transaction. If either delete throws, neither is
		// committed.
		database.beginTransaction();
		try {
			database.execSQL("delete from task", new String[] {});
			database.execSQL("delete from parameter", new String[] {});
			database.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("Move2SD", e.getMessage(), e);
		}
		finally {
			database.endTransaction();
		}
	}

	/**
	 * Save all tasks to the SQLite database in a transactional way. Also set the 
	 * parameters for cache being initialized and saved time.
	 * 
	 * @param tasks
	 *            the tasks to save
	 */
	public final void saveTasks(Collection tasks) {
		// All task rows and both cache parameters commit together. Any exception skips
		// setTransactionSuccessful, so endTransaction rolls everything back. The error is only
		// logged.
		database.beginTransaction();
		try {
			Iterator iterator = tasks.iterator();
			while (iterator.hasNext()) {
				// Save the task in the database
				saveTask((AppInfo) iterator.next());
			}
			
			// Set that the cache is initialized
			setParameter(database, "cache_initialized", 1);
			// Set the time of cache initialization
			setParameter(database, "cache_initialization_time", Calendar.getInstance().getTime().getTime());

			// Reached only if every task and both parameters were written.
			// cache_initialization_time is the current time in epoch milliseconds.
			database.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("Move2SD", e.getMessage(), e);
		}
		finally {
			database.endTransaction();
		}
	}

	/**
	 * Remove the given task from the database.
	 * 
	 * @param task
	 *            the task to remove.
	 */
	public final void removeTask(AppInfo task) {
		database.beginTransaction();
		try {
			database.execSQL("delete from task where pkg_name = ? ", new String[] { task.getPackageName() });
			database.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("Move2SD", e.getMessage(), e);
		}
		finally {
			database.endTransaction();
		}
	}

	/**
	 * Save the given task into the database of user preferences
	 * 
	 * @param task
	 *            the task to save
	 */
	public final void updateTask(AppInfo task) {
		database.beginTransaction();
		try {
			saveTask(task);
			database.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("Move2SD", e.getMessage(), e);
		}
		finally {
			database.endTransaction();
		}
	}

	/**
	 * Reset the needed caches to allow re-initialization of content.
	 */
	public final boolean resetCache() {
		// Returns true only when the commit was marked. Package rows are kept, but both flags are
		// zeroed, so loadMovableStatus then sets every stored app to not movable.
		boolean done = false;
		database.beginTransaction();
		try {
			database.execSQL("update task set " + "system_fs = 0, "
							+ "movable_sd = 0", new String[] {});

			setParameter(database, "cache_initialized", 0);
			setParameter(database, "cache_initialization_time", 0);

			database.setTransactionSuccessful();
			done = true;
		}
		catch (Exception e) {
			Log.e("Move2SD", e.getMessage(), e);
		}
		finally {
			database.endTransaction();
		}
		return done;
	}

	@Override
	protected final void finalize() {
		// Close the database
		if (null != database) {
			// Clearing the singleton makes the next getInstance open a fresh database.
			database.close();
			database = null;
			instance = null;
		}
	}
}
