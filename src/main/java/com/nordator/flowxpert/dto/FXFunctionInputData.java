package com.nordator.flowxpert.dto;

import android.database.Cursor;

import com.nordator.flowxpert.db.Db;

/**
 * Front-end input value, either read from a database row or built in code and filled through
 * setters.
 */
public class FXFunctionInputData {
    private static final String TAG = FXFunctionInputData.class.getSimpleName();

    private long mDbId;
    private int mIndex;
    private int mUnit;
    private int mDisplayUnit;
    private String mValue;
    private FXFunctionData mFunction;
    private FXCompositionData mComposition;

    /**
     * Default constructor.
     */
    public FXFunctionInputData() {
        // -1 marks an object that was not loaded from the database. Rows read through the cursor
        // constructor carry their _id instead.
        mDbId = -1;
    }

    /**
     * Creates input data from the current row of a cursor.
     *
     * @param cursor open cursor positioned on an input row
     */
    public FXFunctionInputData(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("FXFunctionInputData constructor called with null cursor");
        }
        if (cursor.isClosed()) {
            throw new IllegalArgumentException("FXFunctionInputData constructor called with closed cursor");
        }
        // Each getColumnIndexOrThrow throws IllegalArgumentException when its column is missing,
        // so the query must select _id, _index, unit, value, display_unit and composition_id. The
        // cursor must already sit on a row, since it is never moved here.
        mDbId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("_index"));
        mUnit = cursor.getInt(cursor.getColumnIndexOrThrow("unit"));
        mValue = cursor.getString(cursor.getColumnIndexOrThrow("value"));
        mDisplayUnit = cursor.getInt(cursor.getColumnIndexOrThrow("display_unit"));
        // The composition is looked up through Db while constructing, so every cursor-built input
        // costs an extra lookup. mFunction is not stored in the row and stays null until
        // setFunction.
        long compId = cursor.getLong(cursor.getColumnIndexOrThrow("composition_id"));
        mComposition = Db.getCompositionData(compId);
    }

    /**
     * @return database id of object
     */
    public long getDbId() {
        return mDbId;
    }

    /**
     * @param index index of the object among the inputs of {@link #mFunction}
     */
    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * @return index of the object
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * @param unit unit type this input accepts
     */
    public void setUnit(int unit) {
        try {
            mUnit = unit;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * @return unit type this input accepts
     */
    public int getUnit() {
        return mUnit;
    }

    /**
     * @param unit unit type to display this input as
     */
    public void setDisplayUnit(int unit) {
        mDisplayUnit = unit;
    }

    /**
     * @return unit type to display this input as
     */
    public int getDisplayUnit() {
        return mDisplayUnit;
    }

    /**
     * @param value value of this input
     */
    public void setValue(String value) {
        mValue = value;
    }

    /**
     * @return value of this input
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @param function function data set up as input
     */
    public void setFunction(FXFunctionData function) {
        mFunction = function;
    }

    /**
     * @return function data set up as input
     */
    public FXFunctionData getFunction() {
        return mFunction;
    }

    /**
     * @return composition data this input is part of
     */
    public FXCompositionData getComposition() {
        return mComposition;
    }
    
    /**
     * @param composition composition data this input is part of
     */
    public void setCompositionData(FXCompositionData composition) {
        mComposition = composition;
    }
    
    @Override
    public String toString() {
        return TAG + " index:" + mIndex + " unit:" + mUnit + " value:" + mValue + " func:" + mFunction + " comp:" + mComposition;
    }
}
