/*
 * Holds a named composition as stored data: its database id, name, type, an unnamed flag and a
 * list of FXComponentData values. Objects come from a default constructor that seeds 22 zero
 * entries, a name-only constructor with an empty list, a cursor whose components column lists
 * component row ids, a Parcel, or another instance whose list is then shared. addComponentsObject
 * appends until the list has 22 entries and replaces by index after that. equals compares
 * everything including row ids at both levels, while equalsExceptDbId ignores them at both levels.
 */
package com.nordator.flowxpert.dto;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.nordator.flowxpert.db.Db;

import java.util.ArrayList;
import java.util.List;

public class FXCompositionData implements Parcelable {

  private static final String TAG = FXCompositionData.class.getSimpleName();

  /**
   * A name equal to this text, or a null name, sets the unnamed flag in both the name constructor
   * and setName.
   */
  public static final String UNNAMED = "Unnamed Composition";
  
  private long    mDbId;
  private String  mName;
  private String  mType;
  private boolean mUnnamed;

  private List<FXComponentData> mComponents;

  /**
   * Copies field references from another FXCompositionData, so both objects share one component
   * list and edits through either show in the other. Any other argument, including null, leaves
   * every field at its Java default, with a null component list.
   */
  public FXCompositionData(Object object) {
    if (object instanceof FXCompositionData) {
      mDbId         = ((FXCompositionData) object).getDbId();
      mName         = ((FXCompositionData) object).getName();
      mType         = ((FXCompositionData) object).getType();
      mUnnamed      = ((FXCompositionData) object).isUnnamed();
      mComponents   = ((FXCompositionData) object).getComponents();
    }
  }

  public FXCompositionData(String _name) {
    Log.d(TAG, "FXCompositionData constructor -> using name:" + _name);
    mDbId       = -1;
    mName       = _name;
    mType       = "GAS";
    mUnnamed    = ((_name == null) || (UNNAMED.equals(_name)));
    mComponents = new ArrayList<FXComponentData>();
  }

  public FXCompositionData() {
    Log.d(TAG, "FXCompositionData constructor -> using defaults");
    mDbId       = -1;
    mName       = "DEFAULT";
    mType       = "GAS";
    mUnnamed    = false;
    
    mComponents = new ArrayList<FXComponentData>();
    
    // Seeds one zero entry for each index from 0 to 21, so the list already sits at the 22-entry
    // limit of addComponentsObject, and later calls there replace entries instead of appending.
    for (int i = 0; i < 22; i++) {
      mComponents.add(new FXComponentData(i, 0));
    }
  }
  
  /**
   * Reads the current row, which the caller must position first; only an unnamed column value of
   * exactly 1 sets the flag.
   */
  public FXCompositionData(Cursor cursor) {
    if ( cursor == null ) {
      throw new IllegalArgumentException("FXFunctionInputData constructor called with null cursor");
    }
    if ( cursor.isClosed() ) {
      throw new IllegalArgumentException("FXFunctionInputData constructor called with closed cursor");
    }
    
    mDbId     = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    mName     = cursor.getString(cursor.getColumnIndexOrThrow("name"));
    mType     = cursor.getString(cursor.getColumnIndexOrThrow("type"));
    mUnnamed  = cursor.getInt(cursor.getColumnIndexOrThrow("unnamed")) == 1;

    mComponents = new ArrayList<FXComponentData>();
    // comma-separated ids of the component data rows
    String components = cursor.getString(cursor.getColumnIndexOrThrow("components"));
    if (components != null) {
      // Empty pieces are skipped, so "3,,7" yields ids 3 and 7 in that order; a non-numeric piece
      // makes Long.parseLong throw NumberFormatException.
      String[] componentIdsStr = components.split(",");
      long _id;
      FXComponentData compdata;
      
      for (String id : componentIdsStr) {
        if (id.length() > 0) {
          _id = Long.parseLong(id);
          // Each id gets its own Db.getComponentData call, and whatever that call returns is
          // appended, keeping the column's order.
          compdata = Db.getComponentData(_id);
          mComponents.add(compdata);
        }
      }
    }
  }
  
  /**
   * Fields are read in the order writeToParcel writes them, with the unnamed flag carried as the
   * int 1 or 0.
   */
  public FXCompositionData(Parcel in) {
    mDbId        =                 in.readLong();
    mName        =                 in.readString();
    mType        =                 in.readString();
    mUnnamed     =                 (in.readInt() == 1 ? true : false);
    mComponents = new ArrayList<FXComponentData>();
    in.readTypedList(mComponents, FXComponentData.CREATOR);
  }
  
  public void addComponentsObject(int index, double value) {
    FXComponentData data = new FXComponentData(index, value);
    mComponents.add(data);
  }

  public void addComponentsObject(FXComponentData _obj) {
    int count = mComponents.size();

    // Appends while fewer than 22 entries exist. At 22 or more, it overwrites the entry whose list
    // position equals the object's index, so that index must be below the list size.
    if (count < 22) {
      mComponents.add(_obj);
    } else {
      // Replace the component stored at the object's own index.
      updateComponentsObjectAtIndex(_obj, _obj.getIndex());
    }
  }

  /**
   * Uses List.set, so index must lie between 0 and size minus 1 or IndexOutOfBoundsException is
   * thrown; the list length never changes here.
   */
  public final void updateComponentsObjectAtIndex(FXComponentData _obj, int index) {
    mComponents.set(index, _obj);
  }

  public final long getDbId() {
    return mDbId;
  }
  
  public final void setDbId( long savedId ) {
    mDbId = savedId;
  }

  /**
   * A null list, which only the copy constructor can leave when given a non-FXCompositionData
   * argument, counts as zero.
   */
  public final int getComponentsCount() {
    int count = 0;
    if (mComponents != null) {
      count = mComponents.size();
    }
    return count;
  }
  
  public final boolean isUnnamed() {
    return mUnnamed;
  }

  /**
   * Returns the live list, not a copy, so callers that change it change this object.
   */
  public final List<FXComponentData> getComponents() {
    return mComponents;
  }

  /**
   * Looks up by list position, not by component index; a position out of range returns null
   * instead of throwing.
   */
  public FXComponentData getComponent(int index) {
    return (index >= 0 && index < mComponents.size() ? mComponents.get(index) : null);
  }

  public final String getName() {
    return mName;
  }
  
  public final String getType() {
    return mType;
  }

  public void setType(String _type) {
    mType = _type;
  }
  
  /**
   * Recomputes the unnamed flag from the new name by the same rule as the name constructor.
   */
  public void setName(String _name) {
    mName = _name;
    if ((_name == null) || (UNNAMED.equals(_name))) {
      mUnnamed = true;
    } else {
      mUnnamed = false;
    }
  }
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The list hash combines each FXComponentData hash, which includes its row id, so objects that
    // are equal also hash alike.
    result = prime * result + ((mComponents == null) ? 0 : mComponents.hashCode());
    result = prime * result + (int) (mDbId ^ (mDbId >>> 32));
    result = prime * result + ((mName == null) ? 0 : mName.hashCode());
    result = prime * result + ((mType == null) ? 0 : mType.hashCode());
    result = prime * result + (mUnnamed ? 1231 : 1237);
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FXCompositionData other = (FXCompositionData) obj;
    // List equality calls FXComponentData.equals on each pair of elements in order, so the
    // component row ids must match too.
    if ((mComponents == null) != (other.mComponents == null))
      return false;
    if (mComponents != null && !mComponents.equals(other.mComponents))
      return false;
    if (mDbId != other.mDbId)
      return false;
    if ((mName == null) != (other.mName == null))
      return false;
    if (mName != null && !mName.equals(other.mName))
      return false;
    if ((mType == null) != (other.mType == null))
      return false;
    if (mType != null && !mType.equals(other.mType))
      return false;
    if (mUnnamed != other.mUnnamed)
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
    FXCompositionData other = (FXCompositionData) obj;
    if ((mComponents == null) != (other.mComponents == null))
      return false;
    if (mComponents != null) {
      // Components are compared position by position without their row ids, and this composition's
      // own mDbId is never compared.
      if (mComponents.size() != other.mComponents.size()) 
        return false;
      for (int i = 0; i < mComponents.size(); i++) {
        if (!mComponents.get(i).equalsExceptDbId(other.mComponents.get(i)))
          return false;
      }
    }
    if ((mName == null) != (other.mName == null))
      return false;
    if (mName != null && !mName.equals(other.mName))
      return false;
    if ((mType == null) != (other.mType == null))
      return false;
    if (mType != null && !mType.equals(other.mType))
      return false;
    if (mUnnamed != other.mUnnamed)
      return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    
    builder.append("DbId: ");
    builder.append(String.valueOf(mDbId));

    builder.append(", Name: ");
    builder.append(mName);

    builder.append(", Type: ");
    builder.append(mType);

    builder.append(", Unnamed: ");
    builder.append(mUnnamed ? "true" : "false");
    
    builder.append(", mComponents: ");
    for (FXComponentData item : mComponents) {
      builder.append(" ");
      builder.append(item.toString());
    }
    
    return builder.toString();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(mDbId);
    dest.writeString(mName);
    dest.writeString(mType);
    dest.writeInt(mUnnamed ? 1 : 0);
    dest.writeTypedList(mComponents);
  }
  
  public static final Parcelable.Creator<FXCompositionData> CREATOR = new Parcelable.Creator<FXCompositionData>() {
    @Override
    public FXCompositionData createFromParcel(Parcel in) {
      return new FXCompositionData(in);
    }
    @Override
    public FXCompositionData[] newArray(int size) {
      return new FXCompositionData[size];
    }
  };
  
}
