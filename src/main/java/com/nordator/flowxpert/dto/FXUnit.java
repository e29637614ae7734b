/*
 * Holds a unit's id, display text and description, plus the FXUnitType it belongs to, which is set
 * after construction.
 */
package com.nordator.flowxpert.dto;

import android.util.Log;

/**
 * Unit of Flow-Xpert
 */
public class FXUnit {

  private static String TAG = FXUnit.class.getSimpleName();

  private int mUnitId;
  private String mText;
  private String mDescription;
  private FXUnitType mUnitType;


  /**
   * Logs every argument but keeps only id, text and description; name, factor, offset and type id
   * are dropped.
   */
  public FXUnit(int _unitid, String _name, String _text, String _description, double _factor, double _offset, int _unittypeid)
  {
    Log.d(TAG, "FXUnit constructor:"+_unitid+" n:"+_name+" t:"+_text+" d:"+_description+" off:"+ _offset+" fac:"+_factor+" unittype:"+_unittypeid);

    mUnitId = _unitid;
    mText = _text;
    mDescription = _description;
  }

  public int getUnitId()
  {
    return mUnitId;
  }

  public void setUnitType(FXUnitType unitType)
  {
    mUnitType = unitType;
  }

  /**
   * Null until setUnitType is called.
   */
  public FXUnitType getUnitType()
  {
    return mUnitType;
  }

  public String getText()
  {
    return mText;
  }

    public String getDescription()
    {
        return mDescription;
    }

  //just use the text
  @Override
  public String toString()
  {
    return mText;
  }


}
