/*
 * Immutable value/text pair of an enumeration, with an item id and a name that are kept and
 * parcelled but have no getters.
 */
package com.nordator.flowxpert.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.nordator.flowxpert.utils.FXNumberFormatter;

public class FXEnumerationItem implements Parcelable {

	private int								mEnumItemId;
	private double							mValue;
	private String							mName;
	private String							mText;

	public static final Parcelable.Creator<FXEnumerationItem>	CREATOR	= new Parcelable.Creator<FXEnumerationItem>()
																		{

																			@Override
																			public FXEnumerationItem createFromParcel(Parcel in)
																			{
																				return new FXEnumerationItem(in);
																			}

																			@Override
																			public FXEnumerationItem[] newArray(int size)
																			{
																				return new FXEnumerationItem[size];
																			}
																		};

	/**
	 * Nothing is checked; a null name or text is stored as given, and getText() then returns null.
	 */
	public FXEnumerationItem(int _enumItemId, double _enumItemValue, String _enumItemName, String _enumItemText)
	{
		mEnumItemId = _enumItemId;
		mValue = _enumItemValue;
		mName = _enumItemName;
		mText = _enumItemText;
	}

	/**
	 * Field order must match writeToParcel: id, value, name, text.
	 */
	private FXEnumerationItem(Parcel in)
	{
		mEnumItemId = in.readInt();
		mValue = in.readDouble();
		mName = in.readString();
		mText = in.readString();
	}

	public String getText()
	{
		return mText;
	}

	/**
	 * The value as the raw formatter writes it, so 1.0 yields "1".
	 */
	public String getStringValue()
	{
		return FXNumberFormatter.raw().stringFromDouble(mValue);
	}

	public double getValue()
	{
		return mValue;
	}

	@Override
	public String toString()
	{
		// Returns only the display text, so the item's string form is what a user would see for
		// it.
		return mText;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mEnumItemId);
		dest.writeDouble(mValue);
		dest.writeString(mName);
		dest.writeString(mText);
	}
}
