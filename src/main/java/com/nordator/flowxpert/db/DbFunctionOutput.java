/*
 * Defines the SQLite table of function output rows, each linked to a function by function_id, with
 * its create statement, a drop-and-recreate upgrade and a projection of all five columns in table
 * order. Unlike the input table it has no value column and no composition column.
 */
package com.nordator.flowxpert.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbFunctionOutput {
  
  public static final String TABLE_NAME = "fxfunction_output";

  private static final String TAG = DbFunctionOutput.class.getSimpleName();

  public static final String COLUMN_ID            = "_id";
  public static final String COLUMN_INDEX         = "_index";
  public static final String COLUMN_UNIT          = "unit";
  public static final String COLUMN_DISPLAY_UNIT  = "display_unit";
  public static final String COLUMN_FUNCTION_ID   = "function_id";
  
  // SQL for table creation
  private static final String DATABASE_CREATE = "create table " 
          + TABLE_NAME
          + "("
          + COLUMN_ID + " integer primary key autoincrement, "
          + COLUMN_INDEX + " integer not null, "
          + COLUMN_UNIT + " integer not null, "
          + COLUMN_DISPLAY_UNIT + " integer,"
          + COLUMN_FUNCTION_ID + " integer not null"
          + ");";

  /**
   * Only display_unit may be null, so index, unit and function_id must be given on every insert.
   */
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  /**
   * Destroys all output rows on any version change, then recreates the empty table.
   */
  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
          int newVersion) {
    Log.w(TAG, "Upgrading database from version "
            + oldVersion + " to " + newVersion
            + ", which will destroy all old data");
    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(database);
  }
  
  public static String[] getProjection() {
    return new String[] {
            COLUMN_ID,
            COLUMN_INDEX,
            COLUMN_UNIT,
            COLUMN_DISPLAY_UNIT,
            COLUMN_FUNCTION_ID
    };
  }
    

} // class
