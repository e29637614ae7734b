/*
 * Describes one calculation function: names, category, description and meta tags are fixed at
 * construction, while inputs, outputs and the status output index are fetched from FXLibrary by
 * spec name when needed. Callers read getInputs() to build input values, run
 * calculateResultWithInputs() and check the returned list with isCalculatedResultGood(). Functions
 * sort by short name, can be filtered with matchQuery(), and travel as Parcelables without their
 * input and output lists, which are fetched again after unparcelling.
 */
package com.nordator.flowxpert.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.nordator.flowxpert.jni.FXLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FXFunction implements Comparable<FXFunction>, Parcelable {

	private static final String	TAG	= FXFunction.class.getSimpleName();

	private String				mSpecName;
	private String				mRawName; // prefix + spec name
	private String				mShortName;
	private String				mFullName;
	private String				mCategory;
	private String				mDescription;

	private List<FXFunctionInput>	mInputs;
	private List<FXFunctionOutput>	mOutputs;

	public static final Parcelable.Creator<FXFunction>	CREATOR	= new Parcelable.Creator<FXFunction>()
																{

																	@Override
																	public FXFunction createFromParcel(Parcel in)
																	{
																		return new FXFunction(in);
																	}

																	@Override
																	public FXFunction[] newArray(int size)
																	{
																		return new FXFunction[size];
																	}
																};

	public FXFunction(String _prefix, String _name, String _short, String _cat, String _desc, String _meta)
	{
		mSpecName = _name;
		// The spec name, without the prefix, is the key for every FXLibrary call; the prefixed raw
		// name is only stored, parcelled and searched here.
		mRawName = _prefix.concat(_name);

		mShortName = _short;
		mCategory = _cat;
		mDescription = _desc;

		// split meta in array and loop through it to check if it contains "customary", set hasCustomary and add to list
		mMetaTags = new ArrayList<String>();
		// Tags are trimmed, so "metric, customary" gives the tags "metric" and "customary".
		String[] strArr = _meta.split(",");
		boolean hasCustomary = false;
		for (String str : strArr) {
			str = str.trim();
			mMetaTags.add(str);
			// Any tag equal to "customary" ignoring case selects the customary suffix; anything
			// else, including an empty meta string, gives " (metric)". A null meta string throws
			// NullPointerException at the split.
			if ("customary".equalsIgnoreCase(str)) {
				hasCustomary = true;
			}
		}

		// full name is the short name with " (customary)" or " (metric)" appended
		mFullName = hasCustomary ? _short.concat(" (customary)") : _short.concat(" (metric)");

		Log.d(TAG, "FXFunction constructor raw:" + mRawName + "\n\tshort:" + mShortName + "\n\tfull:" + mFullName + "\n\tcat:" + mCategory + "\n\tdesc:" + mDescription + "\n\tmeta:" + mMetaTags);
	}

	// Parcelable constructor
	public FXFunction(Parcel in)
	{
		mSpecName = in.readString();
		mRawName = in.readString();
		mShortName = in.readString();
		mFullName = in.readString();
		mCategory = in.readString();
		mDescription = in.readString();
		mMetaTags = new ArrayList<String>();
		in.readStringList(mMetaTags);
	}

	public String getSpecName()
	{
		return mSpecName;
	}

	public String getRawName()
	{
		return mRawName;
	}

	public String getShortName()
	{
		return mShortName;
	}

	public String getFullName()
	{
		return mFullName;
	}

	public String getCategory()
	{
		return mCategory;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public List<FXFunctionInput> getInputs()
	{
		// Loaded once and cached; inputs are not parcelled, so an unparcelled copy loads them
		// again on first use.
		if (mInputs == null) {
			mInputs = FXLibrary.get().getFunctionInputs(mSpecName);
		}
		return mInputs;
	}

	public List<FXFunctionOutput> getOutputs()
	{
		if (mOutputs == null) {
			mOutputs = FXLibrary.get().getFunctionOutputs(mSpecName);
		}
		return mOutputs;
	}

	private int statusOutputIndex()
	{
		return FXLibrary.get().getStatusOutputIndex(mSpecName);
	}

	/**
	 * Is this function is chartable?
	 * 
	 * @return true if there is at least one Chartable Input and at least one Chartable Output
	 */
	public boolean isChartable()
	{
		boolean result = false;

		// The outer loop stops at the first chartable input and the inner one at the first
		// chartable output, so the result is true exactly when both kinds exist.
		for (FXFunctionInput input : getInputs()) {
			if (input.isChartable()) {
				for (FXFunctionOutput output : getOutputs()) {
					if (output.isChartable()) {
						result = true;
						break;
					}
				}
				break;
			}
		}

		return result;
	}

	public boolean isCalculatedResultGood(List<FXResult> functionResult)
	{
		boolean result = false;
		if (functionResult != null) {
			// A negative index means the function has no status output, so any non-null result
			// list counts as good; otherwise the status value must be exactly 0.0. With index 2,
			// results [a, b, 0.0] are good, while a list of two entries, a null entry or a status
			// of 1.0 is not; a null list is never good.
			int index = statusOutputIndex();
			if (index < 0) {
				result = true;
			} else if (functionResult.size() > index && functionResult.get(index) instanceof FXResult) {
				FXResult re = functionResult.get(index);
				result = re.getDoubleValue() == 0.0;
			}
		}
		return result;
	}

	private List<String>	mMetaTags;

	/**
	 * Exact, case-sensitive match against the trimmed tags.
	 */
	public boolean hasMetaTag(String _tag)
	{
		return mMetaTags == null ? false : mMetaTags.contains(_tag);
	}

	public String formatInputOutputDisplayName(String aName)
	{
		// Underscores become spaces and letters become upper case in the device locale, so
		// "flow_rate" gives "FLOW RATE".
		return aName.replace("_", " ").toUpperCase(Locale.getDefault());
	}

	// execute function
	public List<FXResult> calculateResultWithInputs(List<Object> inputArray)
	{
		return FXLibrary.get().executeFunctionWithSpec(mSpecName, inputArray);
	}

	public boolean evaluateInputCondition(int index, List<Object> inputArray)
	{
		// Passes the cached mInputs field as it stands, which is null until getInputs() has been
		// called on this object.
		return FXLibrary.get().evaluateInputCondition(mSpecName, index, inputArray, mInputs);
	}

	@Override
	public String toString()
	{
		return mShortName + " " + mDescription;
	}

	@Override
	public int compareTo(FXFunction another)
	{
		// Case-sensitive comparison, so short names starting with an upper-case letter sort before
		// lower-case ones.
		return mShortName.compareTo(another.getShortName());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Order must match the Parcel constructor; mInputs and mOutputs are not written.
		dest.writeString(mSpecName);
		dest.writeString(mRawName);
		dest.writeString(mShortName);
		dest.writeString(mFullName);
		dest.writeString(mCategory);
		dest.writeString(mDescription);
		dest.writeStringList(mMetaTags);
	}

	/**
	 * The fields and the query are lower-cased, so the match ignores case. A null or empty query
	 * gives false.
	 */
	public boolean matchQuery(String string)
	{
		if (string != null && !"".equals(string)) {
			string = string.toLowerCase(Locale.ENGLISH);
			// Fields are tried in the order raw name, short name, full name, category,
			// description, and the first substring hit returns true.
			if (mRawName != null && mRawName.toLowerCase(Locale.ENGLISH).contains(string)) {
				return true;
			} else if (mShortName != null && mShortName.toLowerCase(Locale.ENGLISH).contains(string)) {
				return true;
			} else if (mFullName != null && mFullName.toLowerCase(Locale.ENGLISH).contains(string)) {
				return true;
			} else if (mCategory != null && mCategory.toLowerCase(Locale.ENGLISH).contains(string)) {
				return true;
			} else if (mDescription != null && mDescription.toLowerCase(Locale.ENGLISH).contains(string)) {
				return true;
			}
		}
		return false;
	}
}
