package com.nordator.flowxpert.dto;

import android.database.Cursor;

/**
 * Representation of a <b>front-end</b> output variable. This is what you need to show UI representing
 * output values and data.
 * 
 * {@link FXFunctionData}
 * {@link FXFunctionOutput}
 */
public class FXFunctionOutputData {
	/**
	 * -1 until the object is loaded from a database row.
	 */
	private long mDbId;
    private int mIndex;
    private int mUnit;
    private int mDisplayUnit;
    private FXFunctionData mFunction;
    
    /**
     * Constructor
     */
    public FXFunctionOutputData() {
    	mDbId = -1;
    }
    
    /**
     * Creates output data from the current row of a cursor.
     *
     * @param cursor open cursor positioned on an output row
     */
    public FXFunctionOutputData(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("FXFunctionOutputData constructor called with null cursor");
        }
        if (cursor.isClosed()) {
            throw new IllegalArgumentException("FXFunctionOutputData constructor called with closed cursor");
        }
        // The cursor must sit on a row with _id, _index, unit and display_unit, or
        // getColumnIndexOrThrow throws IllegalArgumentException. Unlike inputs, no value or
        // composition is read, and mFunction stays null until setFunction.
        mDbId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("_index"));
        mUnit = cursor.getInt(cursor.getColumnIndexOrThrow("unit"));
        mDisplayUnit = cursor.getInt(cursor.getColumnIndexOrThrow("display_unit"));
    }

    /**
     * @return database id of object
     */
    public long getDbId() {
        return mDbId;
    }

    /**
     * @param index index of the object among the outputs of {@link #mFunction}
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
     * @param defaultUnit unit type this output has
     */
    public void setUnit(int defaultUnit) {
    	// The default unit and the display unit are stored separately, and changing one never
    	// converts or updates the other.
    	mUnit = defaultUnit;
    }
    
    /**
     * @return unit type to display this output as
     */
    public int getDisplayUnit() {
        return mDisplayUnit;
    }

    /**
     * @param unit unit type to display this output as
     */
    public void setDisplayUnit(int unit) {
        mDisplayUnit = unit;
    }
    
    /**
     * @return default unit type of this output
     */
    public int getUnit() {
        return mUnit;
    }

    /**
     * @param functionData function data set up as output
     */
    public void setFunction(FXFunctionData functionData) {
        mFunction = functionData;
    }

    /**
     * @return function data set up as output
     */
    public FXFunctionData getFunction() {
        return mFunction;
    }
}
