/*
 * Describes one back-end function output, built either from native-style arguments, where each
 * flag is an int and only 1 means true, or from a Parcel. writeToParcel and the private Parcel
 * constructor must keep the same field order, and CREATOR ties them together when Android rebuilds
 * the object. Its chartable rule differs from the base class.
 */
package com.nordator.flowxpert.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.nordator.flowxpert.jni.FXLibrary;

/**
 * Representation of a <b>back-end</b> output variable. This data is NOT what you are looking for if
 * you need to show UI to the user about the output.
 * 
 * {@link FXFunctionData}
 * {@link FXFunctionOutputData}
 */
public class FXFunctionOutput extends FXFunctionObject implements Parcelable {
	private static final String TAG = FXFunctionOutput.class.getSimpleName();
    
    private boolean mIsStatusOutput;
    private boolean mIsRangeStatusOutput;
	
	public FXFunctionOutput(int index,
                            String rawName,
                            String displayName,
                            String description,
                            int unit,
                            FXEnumeration _enum,
                            int isHidden,
                            int isStatus,
                            int isRangeStatus) {
		
        Log.d(TAG, "FXFunctionOutput constructor (loads of inputs)... index:" + index + " raw:" + rawName + " unitId:" + unit);
        
		// An enumeration whose id is -1 is treated as absent and stored as null, so getEnumeration
		// returns null both when none was passed and when a -1 enumeration was passed.
		FXEnumeration e = null;
        if (_enum != null) {
            e = _enum.getEnumId() != -1 ? _enum : null;
        }
        
        mIndex = index;
        mRawName = rawName;
        mDisplayName = displayName;
        mDescription = description;
        mUnitId = unit;
        mEnumeration = e;
        // Only exactly 1 gives true; 0, 2 or -1 all give false.
        mIsHidden = (isHidden == 1);
        mIsStatusOutput = (isStatus == 1);
        mIsRangeStatusOutput = (isRangeStatus == 1);
	}
    
    @Override
    public boolean isChartable() {
        // Unlike the base class, hidden outputs are not excluded here, and unit id 0 counts as
        // chartable without asking FXLibrary. For example, unit 0 with no enumeration gives true,
        // while any enumeration gives false.
        return mEnumeration == null && (mUnitId == 0 || FXLibrary.get().isChartableUnitType(mUnitId));
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them, and the three flags come
     * back as ints where 1 means true.
     */
    private FXFunctionOutput(Parcel in) {
		mIndex = in.readInt();
		mRawName = in.readString();
		mDisplayName = in.readString();
		mDescription = in.readString();
		mUnitId = in.readInt();
        mEnumeration = in.readParcelable(FXEnumeration.class.getClassLoader());
		mIsHidden = (in.readInt() == 1);
        mIsStatusOutput = (in.readInt() == 1);
        mIsRangeStatusOutput = (in.readInt() == 1);
	}
    
    public boolean isStatusOutput() {
        return mIsStatusOutput;
    }
    
    public boolean isRangeStatusOutput() {
        return mIsRangeStatusOutput;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mIndex);
		dest.writeString(mRawName);
		dest.writeString(mDisplayName);
		dest.writeString(mDescription);
		dest.writeInt(mUnitId);
		// A null enumeration is written too, so outputs without an enumeration keep it null after
		// unparceling.
		dest.writeParcelable(mEnumeration, flags);
		dest.writeInt(mIsHidden ? 1 : 0);
        dest.writeInt(mIsStatusOutput ? 1 : 0);
        dest.writeInt(mIsRangeStatusOutput ? 1 : 0);
	}
	
	/**
	 * Android finds this static field by name to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<FXFunctionOutput> CREATOR = new Parcelable.Creator<FXFunctionOutput>() {
		@Override
		public FXFunctionOutput createFromParcel(Parcel source) {
			return new FXFunctionOutput(source);
		}

		@Override
		public FXFunctionOutput[] newArray(int size) {
			return new FXFunctionOutput[size];
		}

	};
}
