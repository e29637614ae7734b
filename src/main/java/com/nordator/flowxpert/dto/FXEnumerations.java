/*
 * Collects enumerations keyed by id from a flat stream of enumeration/item rows, with one add call
 * per item.
 */
package com.nordator.flowxpert.dto;

import android.util.SparseArray;

public class FXEnumerations {

	private static final String					TAG				= FXEnumerations.class.getSimpleName();

	private SparseArray<FXEnumeration>	mEnumerations	= new SparseArray<FXEnumeration>();

	public FXEnumerations()
	{
	}

	public void add(int _enumid, String _enumName, String _enumText, int _enumItemId, double _enumItemValue, String _enumItemName, String _enumItemText)
	{
		// The first row for an id creates the enumeration with its name and text; later rows with
		// that id only append an item, and their name and text are ignored.
		FXEnumeration fxEnumeration = mEnumerations.get(_enumid);
		if (fxEnumeration == null) {
			fxEnumeration = new FXEnumeration(_enumid, _enumName, _enumText);
		}
		FXEnumerationItem enumerationItem = new FXEnumerationItem(_enumItemId, _enumItemValue, _enumItemName, _enumItemText);
		fxEnumeration.addEnumerationItem(enumerationItem);
		mEnumerations.put(_enumid, fxEnumeration);
	}

	public FXEnumeration getEnumeration(int key)
	{
		return mEnumerations.get(key);
	}

	@Override
	public String toString()
	{
		return TAG + " containing " + mEnumerations.size() + " items";
	}
}
