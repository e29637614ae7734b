package com.nordator.flowxpert.dto;

import com.nordator.flowxpert.jni.FXLibrary;

/**
 * Shared state of back-end function variables, filled in by subclasses. The getters are final, so
 * isChartable is the only behaviour a subclass can change.
 */
public abstract class FXFunctionObject {
	protected int mIndex;
	protected String mRawName;
	protected String mDisplayName;
	protected String mDescription;
	protected int mUnitId;
	protected FXEnumeration mEnumeration;
	protected boolean mIsHidden;
	
	/**
	 * @return index this object has in its function
	 */
	final public int getIndex() {
		return mIndex;
	}
	
	/**
	 * @return raw variable name of this object
	 */
	final public String getRawName() {
		return mRawName;
	}
	
	/**
	 * @return name of this object as it should be displayed on a UI
	 */
	final public String getDisplayName() {
		return mDisplayName;
	}
	
	/**
	 * @return description of this object
	 */
	final public String getDescription() {
		return mDescription;
	}
	
	/**
	 * @return unit type this object uses and understands. This could represent many different units
	 */
	final public int getUnit() {
		return mUnitId;
	}
	
	/**
	 * @return enumeration object this object uses. Null means it does NOT use an enumeration
	 * 
	 * {@link FXEnumeration}
	 */
	final public FXEnumeration getEnumeration() {
		return mEnumeration;
	}
	
	/**
	 * @return true if this object is hidden on a UI
	 */
	final public boolean isHidden() {
		return mIsHidden;
	}
	
	/**
     * @return True if this object can be charted
     */
    public boolean isChartable() {
        // Chartable only when not hidden, without an enumeration, and with a unit type the native
        // library accepts. The library is asked only after both cheaper checks pass.
        return mIsHidden ? false : (mEnumeration != null ? false : FXLibrary.get().isChartableUnitType(mUnitId));
    }
}
