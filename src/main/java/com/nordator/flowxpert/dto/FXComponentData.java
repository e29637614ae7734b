/*
 * Carries one component value of a composition: its database row id, its component index and its
 * numeric value. It can be built in memory, from the current row of a database cursor or from a
 * Parcel, and FXCompositionData holds a list of them. equals and hashCode include the row id,
 * while equalsExceptDbId compares only index and value.
 */
package com.nordator.flowxpert.dto;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class FXComponentData implements Parcelable {

  private static final String TAG = FXComponentData.class.getSimpleName();

  private long    mDbId;
  private int     mIndex;
  private double  mValue;
  
  /**
   * Leaves every field at zero, so mDbId is 0 here rather than the -1 set by the index and value
   * constructor.
   */
  public FXComponentData() {
  }

  public FXComponentData(int index, double value) {
    Log.d(TAG, "constructor called index:" + index + " value:" + value);
    // -1 is the id given to objects built in memory; a cursor-built object takes the stored _id
    // instead.
    mDbId = -1;
    mIndex = index;
    mValue = value;
  }
  
  
  /**
   * Reads the cursor's current row, so the caller must position it first. A missing _id, _index or
   * value column makes getColumnIndexOrThrow throw IllegalArgumentException.
   */
  public FXComponentData(Cursor cursor) {
    
    if ( cursor == null ) {
      throw new IllegalArgumentException("FXFunctionInputData constructor called with null cursor");
    }
    if ( cursor.isClosed() ) {
      throw new IllegalArgumentException("FXFunctionInputData constructor called with closed cursor");
    }
    
    mDbId         = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    mIndex        = cursor.getInt(cursor.getColumnIndexOrThrow("_index"));
    mValue        = cursor.getDouble(cursor.getColumnIndexOrThrow("value"));
  }
  
  /**
   * Reads in the same order writeToParcel writes: a long id, an int index, then a double value.
   */
  public FXComponentData(Parcel in) {
    mDbId          =                in.readLong();
    mIndex         =                in.readInt();
    mValue         =                in.readDouble();
  }
  
  public long getDbId() {
    return mDbId;
  }
  
  public int getIndex() {
    return mIndex;
  }
  

  public void setValue(double dValue) {
    mValue = dValue;
  }
  
  public double getValue() {
    return mValue;
  }
  
  /**
   * Uses plain String.valueOf rather than the number formatter, so 0.5 gives "0.5".
   */
  public String getStringValue() {
    return String.valueOf(mValue);
  }
  
  public void setIndex(int _index) {
      mIndex = _index;
  }

  @Override
  public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (int) (mDbId ^ (mDbId >>> 32));
      result = prime * result + mIndex;
      long temp;
      // Hashing the raw bits keeps hashCode consistent with equals, which compares the same bits.
      temp = Double.doubleToLongBits(mValue);
      result = prime * result + (int) (temp ^ (temp >>> 32));
      return result;
  }

  @Override
  public boolean equals(Object obj) {
      if (this == obj)
          return true;
      if (obj == null)
          return false;
      if (!getClass().equals(obj.getClass()))
          return false;
      
      FXComponentData other = (FXComponentData) obj;
      if (mDbId != other.mDbId)
          return false;
      if (mIndex != other.mIndex)
          return false;
      // Comparing bits treats two NaN values as equal and 0.0 and -0.0 as different, unlike ==.
      if (Double.doubleToLongBits(mValue) != Double
              .doubleToLongBits(other.mValue))
          return false;
      return true;
  }

  public boolean equalsExceptDbId(Object obj) {
    if (this == obj)
        return true;
    if (obj == null)
        return false;
    if (!getClass().equals(obj.getClass()))
        return false;
    
    FXComponentData other = (FXComponentData) obj;
    if (mIndex != other.mIndex)
        return false;
    if (Double.doubleToLongBits(mValue) != Double
            .doubleToLongBits(other.mValue))
        return false;
    return true;
  }

  @Override
  public String toString() {
    return "Class: " + getClass().getName() + "DbId: " + String.valueOf(mDbId) + ", Index: "
            + String.valueOf(mIndex) + ", Value: " + String.valueOf(mValue);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(mDbId);
    dest.writeInt(mIndex);
    dest.writeDouble(mValue);
  }
  
  public static final Parcelable.Creator<FXComponentData> CREATOR = new Parcelable.Creator<FXComponentData>() {
    @Override
    public FXComponentData createFromParcel(Parcel in) {
      return new FXComponentData(in);
    }
    @Override
    public FXComponentData[] newArray(int size) {
      return new FXComponentData[size];
    }
  };
  
  
} // class
