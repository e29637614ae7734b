/*
 * Defines the SQLite table that stores function rows: its name, its column names, the create
 * statement and a projection of every column. Callers pass an open database to onCreate to build
 * the table, onUpgrade rebuilds it from scratch, and getProjection supplies the column list for
 * queries.
 */
package com.nordator.flowxpert.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbFunction {

	public static final String TABLE_NAME = "fxfunction";

	private static final String TAG = DbFunction.class.getSimpleName();
    
    public static final String COLUMN_ID = "_id";
	public static final String COLUMN_RAWNAME = "rawname";
	public static final String COLUMN_GRAPH_INPUT = "graph_input";
	public static final String COLUMN_GRAPH_OUTPUT = "graph_output";
	public static final String COLUMN_INPUTS_ID = "input_ids";
	public static final String COLUMN_OUTPUTS_ID = "output_ids";

    // SQL for table creation
	private static final String DATABASE_CREATE = "create table " 
            + TABLE_NAME
            + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_RAWNAME + " text not null, "
            + COLUMN_GRAPH_INPUT + " integer, "
            + COLUMN_GRAPH_OUTPUT + " integer, "
            + COLUMN_INPUTS_ID + " text, "
            + COLUMN_OUTPUTS_ID + " text"
            + ");";

	/**
	 * Runs the create statement as is; it has no IF NOT EXISTS, so execSQL throws SQLException if
	 * the table already exists.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The version numbers only feed the log line: every upgrade drops the table, losing all stored
	 * functions, then recreates it empty.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	        int newVersion) {
		Log.w(TAG, "Upgrading database from version "
		        + oldVersion + " to " + newVersion
		        + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
	
	/**
	 * Returns a new array on each call, in the same order as the create statement.
	 */
	public static String[] getProjection() {
		return new String[] {
		        COLUMN_ID,
		        COLUMN_RAWNAME,
		        COLUMN_GRAPH_INPUT,
		        COLUMN_GRAPH_OUTPUT,
		        COLUMN_INPUTS_ID,
		        COLUMN_OUTPUTS_ID
		};
	}

} // class
