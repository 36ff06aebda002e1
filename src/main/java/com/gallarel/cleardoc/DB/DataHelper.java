/*
 * Wraps one shared SQLite database, opened through a nested SQLiteOpenHelper that builds the
 * schema on first creation by running each line of an asset script as one statement. Callers get
 * the single instance from getDataHelper, then call thin insert, delete, update, count, query and
 * raw SQL methods that all use the same db handle. Several methods keep their cursor in the shared
 * cursor field. selectCursor, query and rawQuery hand back open cursors. close() shuts the handle
 * and clears the instance, so the next getDataHelper opens a new one.
 */
package com.gallarel.cleardoc.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressWarnings({ "deprecation", "finally" })
public class DataHelper {
	private static final String DATABASE_NAME = "OVRA.db";
	private static final int DATABASE_VERSION = 1;
	// The one shared instance; replaced when it is null or when its db failed to open.
	private static DataHelper dataHelperObj;

	public OpenHelper openHelper;

	private Context context;
	private SQLiteDatabase db;
	Cursor cursor;

	private DataHelper(Context context) {
		this.context = context.getApplicationContext();
		openHelper = new OpenHelper(this.context);

		try {
			this.db = openHelper.getWritableDatabase();
		} catch (Exception e) {
			// If opening fails, db stays null and every method of this instance that uses db
			// throws NullPointerException; the next getDataHelper opens the database again.
			Log.d(null,"error: "+e);
		}
	}

	// The first caller's application context is kept for every later call until close() resets
	// the instance.
	public static synchronized DataHelper getDataHelper(Context context) {
		// Checking db as well means an instance whose open failed is rebuilt rather than handed
		// out again.
		if (dataHelperObj == null || dataHelperObj.db == null) {
			dataHelperObj = new DataHelper(context);
		}
		return dataHelperObj;
	}

	public long insert(String tableName, ContentValues values) {
		System.out.println("inseting................");
		return db.insert(tableName, null, values);
	}

	public void deleteAll(String tableName) {
		db.delete(tableName, null, null);
	}

	public int deleteData(String tableName, String whereClause,
			String[] whereArgs) {
		return db.delete(tableName, whereClause, whereArgs);
	}

	public void myRawQuery(String myNewRawQuery, String[] whereValue) {
		db.execSQL(myNewRawQuery, whereValue);
	}

	public void myRawQuery(String myNewRawQuery) {
		db.execSQL(myNewRawQuery);
	}

	// Uses openHelper.getWritableDatabase() rather than the db field, and returns true whatever
	// number of rows was deleted.
	public boolean delete(String DATABASE_TABLE, String KEY_ID, String rowId) {
		openHelper.getWritableDatabase().delete(DATABASE_TABLE,
				KEY_ID + " = ?", new String[] { rowId });
		return true;
	}

	// Returns one inner array per matching row, with one string per requested column read by
	// index; for example 3 matching rows and columns {"a","b"} give a 3x2 array. Any exception,
	// including a null columns array, yields {{"Operation Failed"}} instead of throwing.
	public String[][] selectAll(final String tableName,
			final String[] columns, final String whereClause,
			final String orderBy) {
		String result[][] = null;
		int resCount, colCount;
		try {
			cursor = this.db.query(tableName, columns, whereClause, null, null,
					null, orderBy);
			resCount = cursor.getCount();
			colCount = columns.length;
			result = new String[resCount][colCount];
			Log.d(null,"resCount: " + resCount + ", colCount: "+ colCount);
			// With no matching rows the result is a zero-length array, not null.
			if (resCount != 0) {
				int rows = 0, cols = 0;
				if (cursor.moveToFirst()) {
					do {
						for (cols = 0; cols < colCount; cols++) {
							result[rows][cols] = cursor.getString(cols);
						}
						rows++;
					} while (cursor.moveToNext());
				}
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			result = new String[][] { { "Operation Failed" } };
		}
		return result;
	}

	// The caller owns the returned cursor and must close it; null means the query threw.
	public Cursor selectCursor(final String tableName, final String[] columns,
			final String whereClause, final String orderBy) {
		try {
			cursor = this.db.query(tableName, columns, whereClause, null, null,
					null, orderBy);
			return cursor;
		} catch (Exception e) {
			Log.d(null,"Operation Failed" + e);
			return null;
		}
	}

	// Counts by querying only the _id column, so the table must have one.
	public int countData(String tableName, String whereClause, String[] whereArgs) {
		cursor = this.db.query(tableName, new String[] { "_id" },
				whereClause, whereArgs, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	// Loads every row of the table just to take the cursor's count.
	public int getDataCount(String tableName) {
		String countQuery = "SELECT * FROM " + tableName;

		cursor = this.db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	// True whenever update ran without SQLiteException; zero matched rows still counts as success,
	// because the affected-row count is ignored.
	public boolean updateAll(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		boolean success = false;
		try {

			this.db.update(tableName, values, whereClause, whereArgs);

			System.out.println("Updated..............................................");

			success = true;
		} catch (SQLiteException e) {
			Log.d(null,"Update SQLiteException: " + e);
			System.out.println("Update SQLiteException..............................................");

		}
		return success;
	}

	// Any caller still holding this object has a closed db afterwards; only a fresh getDataHelper
	// gives a usable one.
	public void close() {
		this.db.close();
		DataHelper.dataHelperObj = null;
	}

	// Creates the schema from the OvraDB asset when the database file is first made.
	private class OpenHelper extends SQLiteOpenHelper {

		Context myNewContext;

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			myNewContext = context;

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			try (InputStream paramsInputStream = myNewContext.getAssets().open("OvraDB");
                BufferedReader reader = new BufferedReader(new InputStreamReader(paramsInputStream))) {
				String line = null;
				while (null != (line = reader.readLine())) {
					// Each asset line must hold one whole statement ending in ';'. Text after the
					// last ';' is dropped, and a line with no ';' makes substring throw
					// StringIndexOutOfBoundsException.
					line = line.substring(0, line.lastIndexOf(";")); // replacing
																		// ";"
																		// at
																		// the
																		// end
					db.execSQL(line);
				}
			} catch (IOException e) {
				// On IOException creation still completes, keeping whatever statements already
				// ran.
				e.printStackTrace();
			}
		}

		/**
		 * DATABASE_VERSION is 1 and no migration steps exist.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
	}

	// Selects every column of every row in sortOrder; the caller must close the cursor.
	public Cursor query(String tableName, String[] selectionArgs,
			String sortOrder) {
		return db.query(tableName, new String[] { "*" }, null, selectionArgs,
				null, null, sortOrder);

	}

	// The caller must close the returned cursor.
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}
}
