/*
 * Holds an enumeration: an id, a name, a display text and an ordered list of FXEnumerationItem
 * value/text pairs. It is built from the native library by id, as the fixed No/Yes boolean set,
 * from an embedded "name;value: text;..." string, or empty for FXEnumerations to fill item by
 * item. Lookups map a number, a numeric string or a display text to an item or its list position,
 * and the object travels between components as a Parcelable.
 */
package com.nordator.flowxpert.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.utils.FXNumberFormatter;

import java.util.ArrayList;
import java.util.List;

public class FXEnumeration implements Parcelable {

	private static final String		TAG	= FXEnumeration.class.getSimpleName();

	private int						mEnumId;
	private String					mName;
	private String					mText;
	private List<FXEnumerationItem>	mItems;

	private boolean					mShowAsBoolean;

	public static final Parcelable.Creator<FXEnumeration>	CREATOR	= new Parcelable.Creator<FXEnumeration>()
																	{

																		@Override
																		public FXEnumeration createFromParcel(Parcel in)
																		{
																			return new FXEnumeration(in);
																		}

																		@Override
																		public FXEnumeration[] newArray(int size)
																		{
																			return new FXEnumeration[size];
																		}
																	};

	public FXEnumeration(int id)
	{
		Log.d(TAG, "constructor from id:" + id);

		// On success the item list is the same list object that dbEnum returns from getItems(),
		// not a copy, so items added later through either object appear in both.
		FXEnumeration dbEnum = FXLibrary.get().getEnumeration(id);
		if (dbEnum != null) {
			mEnumId = dbEnum.getEnumId();
			mName = dbEnum.getName();
			mText = dbEnum.getText();
			mItems = dbEnum.getItems();
			mShowAsBoolean = dbEnum.showAsBoolean();
		} else {
			Log.d(TAG, "unable to retrieve Enumeration with id:" + id + " from FXLibrary()");
			// Id -1 marks a failed lookup; FXFunctionInput treats an enumeration with this id as
			// no enumeration at all.
			mEnumId = -1;
			mName = "";
			mText = "";
			mItems = new ArrayList<FXEnumerationItem>();
			mShowAsBoolean = false;
		}
	}

	public FXEnumeration()
	{
		Log.d(TAG, "constructor from boolean");

		mEnumId = FXLibrary.FXUnitIdType.FXBoolUnitId.getVal();
		mName = "Bool";
		mText = "Boolean";
		mItems = new ArrayList<FXEnumerationItem>();

		// Values 0.0 then 1.0, in this order, are what make showAsBoolean() return true for this
		// set; the mShowAsBoolean field is not set here and stays false.
		mItems.add(new FXEnumerationItem(0, 0.0, "FALSE", "No"));
		mItems.add(new FXEnumerationItem(1, 1.0, "TRUE", "Yes"));
	}

	public FXEnumeration(String _embeddedString)
	{
		Log.d(TAG, "constructor from embeddedString:" + _embeddedString);
		// eg
		// "TightBore;0: Large bore;1: Tight bore"

		String[] subStrings = _embeddedString.split(";");
		mItems = new ArrayList<FXEnumerationItem>();
		// Starting at 1 skips the name part and makes each item's id its part position:
		// "TightBore;0: Large bore;1: Tight bore" gives items (id 1, 0.0, "Large bore") and (id 2,
		// 1.0, "Tight bore"). A value part that is not a number makes Double.parseDouble throw
		// NumberFormatException.
		for (int iIndex = 1; iIndex < subStrings.length; iIndex++) {
			String[] enumSubStrings = subStrings[iIndex].split(":", 2);
			if (enumSubStrings != null) {
				// A part with no colon is skipped and still uses up an id. A colon inside the
				// text stays part of the text.
				if (enumSubStrings.length == 2) {
					String enumValue = enumSubStrings[0].trim();
					String enumText = enumSubStrings[1].trim();
					FXEnumerationItem enumItem = new FXEnumerationItem(iIndex, Double.parseDouble(enumValue), enumText, enumText);

					mItems.add(enumItem);
				}
			}
		}

		mEnumId = FXLibrary.FXUnitIdType.FXIntUnitId.getVal();

		// first part is used as both name and text
		mName = subStrings[0];
		mText = subStrings[0];
	}
	
	public FXEnumeration(int _enumId, String _enumName, String _enumText)
	{
		Log.d(TAG, "Default constructor enumId:" + _enumId + " name:" + _enumName + " text:" + _enumText);

		mEnumId = _enumId;
		mName = _enumName;
		mText = _enumText;
		mItems = new ArrayList<FXEnumerationItem>();
	}

	private FXEnumeration(Parcel in)
	{
		// Reads in the exact order writeToParcel writes: id, name, text, item list, then the
		// boolean flag as 1 or 0.
		mEnumId = in.readInt();
		mName = in.readString();
		mText = in.readString();
		mItems = new ArrayList<FXEnumerationItem>();
		in.readTypedList(mItems, FXEnumerationItem.CREATOR);
		mShowAsBoolean = in.readInt() == 1;
	}

	public void addEnumerationItem(FXEnumerationItem _enumItems)
	{
		mItems.add(_enumItems);
	}
	
	public FXEnumerationItem getItem(int index) {
		return mItems.get(index);
	}
	
	public List<FXEnumerationItem> getItems()
	{
		return mItems;
	}

	public int getEnumId()
	{
		return mEnumId;
	}

	public boolean showAsBoolean()
	{
		// Computed from the items on each call rather than read from mShowAsBoolean; values are
		// compared exactly, so items 0.0 and 1.0 give true, while 0.0 and 2.0, or three items,
		// give false.
		return mItems != null && mItems.size() == 2 && mItems.get(0).getValue() == 0. && mItems.get(1).getValue() == 1.;
	}
	public String getName()
	{
		return mName;
	}

	public String getText()
	{
		return mText;
	}

	/** 
	 * @param rawValue text of enumeration item
	 * @return index of enumeration item for text
	 */
	public int itemPositionForText(String rawValue)
	{
		// The match ignores case and stops at the first item whose text matches; indexOf then
		// gives that item's position, and -1 comes back for a null argument or no match.
		if (rawValue != null) {
			for (FXEnumerationItem item : mItems)
			{
				if (rawValue.equalsIgnoreCase(item.getText())) {
					return mItems.indexOf(item);
				}
			}
		}
		return -1;
	}

	/** 
	 * @param value of enumeration item
	 * @return enumeration item for value
	 */
	public FXEnumerationItem itemForValue(double value)
	{
		for (FXEnumerationItem item : mItems)
		{
			// Exact double equality, and the first match wins; null when no item has the value.
			if (item.getValue() == value) {
				return item;
			}
		}
		return null;
	}

	/** 
	 * @param string value of enumeration item
	 * @return text of enumeration item for value
	 */
	public String itemTextForStringValue(String string)
	{
		// A decimal comma becomes a dot first, so "1,0" is parsed as "1.0" and, with the TightBore
		// items, yields "Tight bore" if the formatter reads it as 1.0; when parsing fails or no
		// item matches, the dot-converted string is returned, not the argument.
		String s = string.replace(",", ".");
		Number n = FXNumberFormatter.raw().numberFromString(s);
		if (n != null) {
			FXEnumerationItem item = itemForValue(n.doubleValue());
			if (item != null) {
				return item.getText();
			}
		}
		return s;
	}

	/** 
	 * @param string value of enumeration item
	 * @return index of enumeration item for value
	 */
	public int itemPositionForStringValue(String string)
	{
		String s = string.replace(",", ".");
		Number n = FXNumberFormatter.raw().numberFromString(s);
		if (n != null) {
			FXEnumerationItem item = itemForValue(n.doubleValue());
			if (item != null) {
				return mItems.indexOf(item);
			}
		}
		return -1;
	}

	@Override
	public String toString()
	{
		return "FXEnumeration(" + mEnumId + "):" + mName + " - " + mText;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mEnumId);
		dest.writeString(mName);
		dest.writeString(mText);
		dest.writeTypedList(mItems);
		// The stored field is written, not the result of showAsBoolean(), so a parcel carries
		// whatever the constructor set.
		dest.writeInt(mShowAsBoolean ? 1 : 0 );
	}

}
