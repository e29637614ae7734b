/*
 * Defines the SQLite table of function input rows, each tied to a composition and a function by
 * integer id columns, with its create statement, a drop-and-recreate upgrade and a projection of
 * all seven columns in table order. The _id, _index and value names are the same ones
 * FXComponentData's cursor constructor looks up.
 */
package com.nordator.flowxpert.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbFunctionInput {
  
  public static final String TABLE_NAME = "fxfunction_input";

  private static final String TAG = DbFunctionInput.class.getSimpleName();

  public static final String COLUMN_ID          = "_id";
  public static final String COLUMN_INDEX       = "_index";
  public static final String COLUMN_UNIT        = "unit";
  public static final String COLUMN_VALUE       = "value";
  public static final String COLUMN_DISPLAY_UNIT  = "display_unit";
  
  public static final String COLUMN_COMPOSITION_ID    = "composition_id";
  public static final String COLUMN_FUNCTION_ID       = "function_id";
  
  // SQL for table creation
  private static final String DATABASE_CREATE = "create table " 
          + TABLE_NAME
          + "("
          + COLUMN_ID + " integer primary key autoincrement, "
          + COLUMN_INDEX + " integer not null, "
          + COLUMN_UNIT + " integer not null, "
          + COLUMN_VALUE + " text not null, "
          + COLUMN_DISPLAY_UNIT + " integer,"
          + COLUMN_COMPOSITION_ID + " integer not null, "
          + COLUMN_FUNCTION_ID + " integer not null"
          + ");";

  /**
   * display_unit is the only nullable column besides the generated id, so an insert that leaves
   * out index, unit, value, composition_id or function_id fails on its not-null constraint.
   */
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  /**
   * Discards all input rows on any upgrade, whatever the two version numbers are, then recreates
   * the empty table.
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
            COLUMN_VALUE,
            COLUMN_DISPLAY_UNIT,
            COLUMN_COMPOSITION_ID,
            COLUMN_FUNCTION_ID
    };
  }
    

} // class
