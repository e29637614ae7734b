/*
 * Defines the schema of the component table, whose rows hold one indexed value each and point to
 * their composition by id. Db calls onCreate and onUpgrade when the database is created or its
 * version changes, and uses the column names and projection for its queries and inserts. An
 * upgrade drops the table and creates it anew, so every stored component is lost.
 */
package com.nordator.flowxpert.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbComponent
{
    private static final String TAG                    = DbComponent.class.getSimpleName();

    public static final String TABLE_NAME              = "fxcomponent";

    public static final String COLUMN_ID               = "_id";

    /**
     * An integer column (used to maintain ordering within a list of components)
     */
    public static final String COLUMN_INDEX            = "_index";

    /**
     * A text column
     */
    public static final String COLUMN_VALUE            = "value";

    /**
     * An integer column which indicates which FXCompositionData object this FXComponentData is part of
     */
    public static final String COLUMN_COMPOSITION_ID   = "composition_id";
    
    private static final String DATABASE_CREATE        = "create table fxcomponent" + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_INDEX
            + " integer not null, " + COLUMN_VALUE
            + " text not null, " + COLUMN_COMPOSITION_ID
            + " integer not null" + ");";


    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }


    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Recreating right after the drop leaves an empty table with the current schema.
        onCreate(database);
    }

    public static String[] getProjection()
    {
        // A new array each call; cursors from queries with it have the columns at positions 0 to 3
        // in this order.
        return new String[] { COLUMN_ID, COLUMN_INDEX, COLUMN_VALUE, COLUMN_COMPOSITION_ID };
    }
}
