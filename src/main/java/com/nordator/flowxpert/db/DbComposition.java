package com.nordator.flowxpert.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Each "compositon" has a unique id and contains a list of "components" This
 * table saves the list of components as a comma-separated list of their Ids.
 */
public class DbComposition
{
    private static final String TAG                          = DbComposition.class.getSimpleName();
    public static final String  TABLE_NAME                   = "fxcomposition";

    /**
     * an integer id for the composition
     */
    public static final String  COLUMN_ID                    = "_id";
    /**
     * a text name for the composition
     */
    public static final String  COLUMN_NAME                  = "name";

    /**
     * a text type for the composition
     */
    public static final String  COLUMN_TYPE                  = "type";

    /**
     * an integer to denote whether a database entry is an unnamed composition
     */
    public static final String  COLUMN_UNNAMED               = "unnamed";

    /**
     * a text cell containing a comma-separated list of DBComponent ids
     */
    public static final String  COLUMN_COMPONENTS            = "components";

    /**
     * an integer to denote whether the current composition is the default composition
     */
    public static final String  COLUMN_IS_DEFAULT            = "is_default";
    
    /**
     * an integer to denote whether the current composition is a sample gas composition
     */
    public static final String  COLUMN_SAMPLE                = "is_sample";
    
    /**
     * No column is declared not null, so name, type and the flags may be NULL. components holds
     * ids joined by Db.SEPERATOR.
     */
    private static final String DATABASE_CREATE              = "create table fxcomposition" + "(" + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_NAME + " text" + ", " + COLUMN_TYPE
            + " text" + ", " + COLUMN_UNNAMED + " integer"
            + ", " + COLUMN_COMPONENTS + " text" + ", "
            + COLUMN_IS_DEFAULT + " integer" + ", "
            + COLUMN_SAMPLE + " integer" + ");";


    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }


    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Any version change drops every composition, including sample and default ones, and
        // recreates the table empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
    
    
    public static String[] getProjection()
    {
        // Lists all seven columns so that a FXCompositionData built from the cursor can read every
        // field.
        return new String[] { COLUMN_ID, COLUMN_NAME, COLUMN_TYPE, COLUMN_UNNAMED, COLUMN_COMPONENTS, COLUMN_IS_DEFAULT, COLUMN_SAMPLE};
    }
}
