/*
 * Describes one input of a calculation function: range limits, step, default value, an optional
 * enumeration or composition, and flags for hidden, name, optional and conditional inputs. The
 * constructor turns the library's integer flags into booleans and normalises the enumeration and
 * composition, and the object passes between components as a Parcelable.
 */
package com.nordator.flowxpert.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class FXFunctionInput extends FXFunctionObject implements Parcelable {

	private static final String TAG = FXFunctionInput.class.getSimpleName();

	private boolean			mHasMin;
	private double			mMinValue;

	private boolean			mHasMax;
	private double			mMaxValue;

	private double			mStepValue;
	private String			mRangeDescription;

	private boolean			mHasDefault;
	private String			mDefaultValue;

	private FXComposition	mComposition;

	private boolean			mIsNameInput;
	private boolean			mIsOptional;

	private boolean			mHasCondition;

	public static final Parcelable.Creator<FXFunctionInput>	CREATOR	= new Parcelable.Creator<FXFunctionInput>() {

		@Override
		public FXFunctionInput createFromParcel(Parcel in)
		{
			return new FXFunctionInput(in);
		}

		@Override
		public FXFunctionInput[] newArray(int size)
		{
			return new FXFunctionInput[size];
		}
	};

	public FXFunctionInput(int _index,
							String _rawName,
							String _displayName,
							String _description,
							int _unitId,
							int _hasmin,
							double _minval,
							int _hasmax,
							double _maxval,
							double _stepval,
							String _rangeDescription,
							int _hasDefault,
							String _defValue,
							int _isHidden,
							String _fxprefix,
							String _fxname,
							FXEnumeration _enumeration,
							int _isarray,
							FXComposition _composition,
							int _isname,
							int _isoptional,
							int _hascondition)
	{
		Log.d(TAG, "FXFunctionInput constructor (loads of inputs)... index:"+_index+" raw:"+_rawName+" unitId:"+_unitId
				+" minval:"+_minval+" maxval:"+_maxval);
		
		// An enumeration with id -1, as FXEnumeration(int) builds when its lookup fails, counts as
		// none: it is replaced by null and the given description is kept. A real enumeration's
		// text replaces the description.
		if (_enumeration != null && _enumeration.getEnumId() != -1) {
			// overrides description with enum text
			mDescription = _enumeration.getText();
		} else {
			mDescription = _description;
			_enumeration = null;
		}

		mIndex = _index;
		mRawName = _rawName;
		mDisplayName = _displayName;
		mUnitId = _unitId;
		// Only exactly 1 means true; 0, 2 or -1 all give false.
		mHasMin = _hasmin == 1 ? true : false;
		mMinValue = _minval;
		mHasMax = _hasmax == 1 ? true : false;
		mMaxValue = _maxval;
		mStepValue = _stepval;
		mRangeDescription = _rangeDescription;
		mHasDefault = _hasDefault == 1 ? true : false;
		mDefaultValue = _defValue;
		mIsHidden = _isHidden == 1 ? true : false;

		mEnumeration = _enumeration;

		// A composition is kept only for array inputs; otherwise mComposition stays null even if
		// one was passed.
		if (_isarray == 1) {
			mComposition = _composition;
		}

		if (mIndex == 5 &&
				"fxAGA10ex_M".equals(mRawName)) {
			// exception for fxAGA10ex_M input with index 5: hidden with default "2"
			mIsHidden = true;
			mDefaultValue = "2";
			mHasDefault = true;
		}

		mIsNameInput = _isname == 1 ? true : false;

		mIsOptional = _isoptional == 1 ? true : false;

		mHasCondition = _hascondition == 1 ? true : false;
	}

	// Parcelable constructor
	private FXFunctionInput(Parcel in)
	{
		// Reads in writeToParcel's order, in which the default value comes before its has-default
		// flag, unlike the constructor's parameters; a change to one side must be made on both.
		mIndex = in.readInt();
		mRawName = in.readString();
		mDisplayName = in.readString();
		mDescription = in.readString();
		mUnitId = in.readInt();
		mHasMin = in.readInt() == 1;
		mMinValue = in.readDouble();
		mHasMax = in.readInt() == 1;
		mMaxValue = in.readDouble();
		mStepValue = in.readDouble();
		mRangeDescription = in.readString();
		mDefaultValue = in.readString();
		mHasDefault = in.readInt() == 1;
		mIsNameInput = in.readInt() == 1;

		mIsOptional = in.readInt() == 1;
		mIsHidden = in.readInt() == 1;
		mHasCondition = in.readInt() == 1;

		// Composition and enumeration are read last, each with its own class loader; a null
		// written by writeParcelable comes back as null.
		mComposition = in.readParcelable(FXComposition.class.getClassLoader());
		mEnumeration = in.readParcelable(FXEnumeration.class.getClassLoader());
	}

	public boolean hasMin()
	{
		return mHasMin;
	}
	/**
	 * The stored double is boxed to a Double, so a value is returned even when hasMin() is false.
	 */
	public Number getMinValue()
	{
		return mMinValue;
	}
	public boolean hasMax()
	{
		return mHasMax;
	}
	public Number getMaxValue()
	{
		return mMaxValue;
	}
	public String getRangeDescription()
	{
		return mRangeDescription;
	}
	public FXComposition getComposition()
	{
		return mComposition;
	}
	public boolean hasDefault()
	{
		return mHasDefault;
	}
	public String getDefaultValue()
	{
		return mDefaultValue;
	}
	public boolean isNameInput()
	{
		return mIsNameInput;
	}
	public boolean hasCondition()
	{
		return mHasCondition;
	}

	@Override
	public String toString()
	{
		return TAG + " " + mRawName + " desc:" + mDescription + " comp:" + mComposition + " enum:" + mEnumeration;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mIndex);
		dest.writeString(mRawName);
		dest.writeString(mDisplayName);
		dest.writeString(mDescription);
		dest.writeInt(mUnitId);
		dest.writeInt(mHasMin ? 1 : 0);
		dest.writeDouble(mMinValue);
		dest.writeInt(mHasMax ? 1 : 0);
		dest.writeDouble(mMaxValue);
		dest.writeDouble(mStepValue);
		dest.writeString(mRangeDescription);
		dest.writeString(mDefaultValue);
		dest.writeInt(mHasDefault ? 1 : 0);
		dest.writeInt(mIsNameInput ? 1 : 0);

		dest.writeInt(mIsOptional ? 1 : 0);
		dest.writeInt(mIsHidden ? 1 : 0);
		dest.writeInt(mHasCondition ? 1 : 0);

		// A null composition or enumeration is written as null and read back as null by the Parcel
		// constructor.
		dest.writeParcelable(mComposition, flags);
		dest.writeParcelable(mEnumeration, flags);
	}

}
