/*
 * Describes one value to edit, which may be a function input, a function output or a composition
 * component. It holds the label, description, enumeration, optional range, default text, unit,
 * input flag and index. Each constructor fills the fields from its own source, and only the input
 * constructor sets the composition flag, composition and composition data. The writer and the
 * private Parcel constructor must keep the same field order, including the presence flag written
 * before each optional bound.
 */
package com.nordator.flowxpert.dto.context;

import android.os.Parcel;
import android.os.Parcelable;

import com.nordator.flowxpert.dto.FXComponent;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.FXEnumeration;
import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionOutput;
import com.nordator.flowxpert.jni.FXLibrary;

public class FXEditValueViewContext implements Parcelable {

    private String                  mDisplayName;
    private String                  mDescription;
    private FXEnumeration           mEnumeration;
    private Number                  mMinValue;
    private Number                  mMaxValue;
    private String                  mRangeDesciption;
    private String                  mDefaultValue;
    private int                     mBaseUnitId;
    private int                     mKeyboardType;
    private boolean                 mIsInput;
    private boolean                 mIsComposition;
    private int                     mIndex;
    private FXComposition           mComposition;
    private FXCompositionData       mData;

    /**
     * A null default becomes an empty string, and min and max stay null unless the input declares
     * them. CompositionEditor.onCompositionUpdated uses _indexInput as the row to update.
     */
    public FXEditValueViewContext(FXFunctionInput aInput, String aDefaultValue, int _indexInput, boolean isComposition, FXCompositionData aComposition) {

        mDisplayName = aInput.getDisplayName();
        mDescription = aInput.getDescription();
        mEnumeration = aInput.getEnumeration();
        mMinValue = aInput.hasMin() ? aInput.getMinValue() : null;
        mMaxValue = aInput.hasMax() ? aInput.getMaxValue() : null;
        mRangeDesciption = aInput.getRangeDescription();
        mDefaultValue = aDefaultValue == null ? "" : aDefaultValue;
        mBaseUnitId = aInput.getUnit();
        mKeyboardType = 0;
        mIsInput = true;
        mIsComposition = isComposition;
        mComposition = aInput.getComposition();
        mData = aComposition;

        mIndex = _indexInput;
    }

    /**
     * Outputs get no range, an empty range text and a null default; the composition flag stays
     * false and both composition fields stay null, and writeToParcel still writes them.
     */
    public FXEditValueViewContext(FXFunctionOutput aOutput, int _indexOutput) {

        mDisplayName = aOutput.getDisplayName();
        mDescription = aOutput.getDescription();
        mEnumeration = aOutput.getEnumeration();
        mMinValue = null;
        mMaxValue = null;
        mRangeDesciption = "";
        mDefaultValue = null;
        mBaseUnitId = aOutput.getUnit();
        mKeyboardType = 0;
        mIsInput = false;
        mIndex = _indexOutput;
    }

    /**
     * A component is edited as a plain number from 0 to 100, with its formula as the description
     * and 0, formatted by the component, as the default. The unit id is the ordinal of
     * FXNumUnitId, so it follows that enum's declaration order.
     */
    public FXEditValueViewContext(FXComponent component, int aComponentIndex) {

        mDisplayName = component.getName();
        mDescription = component.getFormula();
        mEnumeration = null;
        mMinValue = 0;
        mMaxValue = 100;
        mRangeDesciption = "Together, all components should add up to 100%";
        mDefaultValue = component.stringFromDouble(0.0);
        mBaseUnitId = FXLibrary.FXUnitIdType.FXNumUnitId.ordinal();
        mKeyboardType = 0;
        mIsInput = true;
        mIndex = aComponentIndex;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mDisplayName);
        dest.writeString(mDescription);
        dest.writeParcelable(mEnumeration, flags);
        dest.writeInt(mIsInput ? 1 : 0);
        // A bound is written as a 1 flag followed by its double, or as a lone 0, and outputs
        // always write 0. A min of 0 with no max writes 1, 0.0, 0.
        if (mIsInput && mMinValue != null) {
            dest.writeInt(1);
            dest.writeDouble(mMinValue.doubleValue());
        }
        else {
            dest.writeInt(0);
        }
        if (mIsInput && mMaxValue != null) {
            dest.writeInt(1);
            dest.writeDouble(mMaxValue.doubleValue());
        }
        else {
            dest.writeInt(0);
        }
        dest.writeInt(mIsComposition ? 1 : 0);
        dest.writeString(mRangeDesciption);
        dest.writeString(mDefaultValue);
        dest.writeInt(mBaseUnitId);
        dest.writeInt(mKeyboardType);
        dest.writeParcelable(mComposition, flags);
        dest.writeParcelable(mData, flags);
        dest.writeInt(mIndex);
    }

    public static final Parcelable.Creator<FXEditValueViewContext> CREATOR = new Parcelable.Creator<FXEditValueViewContext>() {

        @Override
        public FXEditValueViewContext createFromParcel(Parcel in) {

            return new FXEditValueViewContext(in);
        }

        @Override
        public FXEditValueViewContext[] newArray(int size) {

            return new FXEditValueViewContext[size];
        }
    };

    /**
     * Must mirror writeToParcel. Bounds come back as Double whatever Number type they had, so the
     * component constructor's Integer 0 returns as 0.0, and an absent bound stays null.
     */
    private FXEditValueViewContext(Parcel in) {

        mDisplayName = in.readString();
        mDescription = in.readString();
        mEnumeration = in.readParcelable(FXEnumeration.class.getClassLoader());
        mIsInput = in.readInt() == 1;
        boolean hasMin = in.readInt() == 1;
        if (hasMin) {
            mMinValue = in.readDouble();
        }
        boolean hasMax = in.readInt() == 1;
        if (hasMax) {
            mMaxValue = in.readDouble();
        }
        mIsComposition = in.readInt() == 1;
        mRangeDesciption = in.readString();
        mDefaultValue = in.readString();
        mBaseUnitId = in.readInt();
        mKeyboardType = in.readInt();
        mComposition = in.readParcelable(FXComposition.class.getClassLoader());
        mData = in.readParcelable(FXCompositionData.class.getClassLoader());
        mIndex = in.readInt();
    }

    public String getDisplayName() {

        return mDisplayName;
    }

    public String getDescription() {

        return mDescription;
    }

    public FXEnumeration getEnumeration() {

        return mEnumeration;
    }

    public Number getMinValue() {

        return mMinValue;
    }

    public Number getMaxValue() {

        return mMaxValue;
    }

    public String getRangeDesciption() {

        return mRangeDesciption;
    }

    public String getDefaultValue() {

        return mDefaultValue;
    }

    public int getBaseUnitId() {

        return mBaseUnitId;
    }

    public int getKeyboardType() {

        return mKeyboardType;
    }

    public boolean isInput() {
        return mIsInput;
    }

    public boolean isComposition() { return mIsComposition; }

    public int getIndex() { return mIndex; }
    public FXComposition getComposition() { return mComposition; }
    /**
     * The data passed to the input constructor; null for outputs and components.
     */
    public FXCompositionData getCompositionData() { return mData; }
}
