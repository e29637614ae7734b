/*
 * Carries what the composition editor needs about its subject: table and row names, a description,
 * the composition definition, an input flag, an index and the view mode. It travels as a
 * Parcelable, so the Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them. It can also create component data entries inside a composition.
 */
package com.nordator.flowxpert.dto.context;

import android.os.Parcel;
import android.os.Parcelable;

import com.nordator.flowxpert.dto.FXComponentData;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.dto.FXCompositionData;

public class FXCompositionViewContext implements Parcelable {

    public static final int SAVED_MODE = 0;
    public static final int FUNCTION_MODE = 1;

    private String mName;
    private String mText;
    private String mDesc;
    private FXComposition mComposition;
    private int mViewMode; // SAVED_MODE or FUNCTION_MODE
    private boolean mIsInput;
    private int mIndex;

    /**
     * aTableName is kept as the name and aRowName as the text, which the editor shows as its
     * title.
     */
    public FXCompositionViewContext(String aTableName, String aRowName, String aDescription, FXComposition aComposition, boolean _isinput, int _index, int viewMode) {
        mName = aTableName;
        mText = aRowName;
        mDesc = aDescription;
        mComposition = aComposition;
        mIsInput = _isinput;
        mIndex = _index;
        mViewMode = viewMode;
    }

    public FXCompositionViewContext(Parcel in)
    {
        mName = in.readString();
        mText = in.readString();
        mDesc = in.readString();
        mComposition = in.readParcelable(FXComposition.class.getClassLoader());
        // Booleans travel as ints, 1 for true and 0 for false; any other value reads as false.
        mIsInput = in.readInt() == 1;
        mIndex = in.readInt();
        mViewMode = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mName);
        dest.writeString(mText);
        dest.writeString(mDesc);
        dest.writeParcelable(mComposition, flags);
        dest.writeInt(mIsInput ? 1 : 0);
        dest.writeInt(mIndex);
        dest.writeInt(mViewMode);
    }

    public static final Parcelable.Creator<FXCompositionViewContext> CREATOR
            = new Parcelable.Creator<FXCompositionViewContext>() {

        @Override
        public FXCompositionViewContext createFromParcel(Parcel in) {
            return new FXCompositionViewContext(in);
        }

        @Override
        public FXCompositionViewContext[] newArray(int size) {
            return new FXCompositionViewContext[size];
        }
    };

    public String getName() {
        return mName;
    }

    public String getText() {
        return mText;
    }

    public FXComposition getComposition() {
        return mComposition;
    }

    public int getViewMode() {
        return mViewMode;
    }

    public boolean isInput() {
        return mIsInput;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Builds an entry with the given component index and value, appends it to aComposition, and
     * returns it so the caller can change it further.
     */
    public FXComponentData addComponentToComposition(FXCompositionData aComposition, int aComponentIndex, double aComponentValue)
    {
        FXComponentData componentData = new FXComponentData();
        componentData.setIndex(aComponentIndex);
        componentData.setValue(aComponentValue);
        aComposition.addComponentsObject(componentData);

        return componentData;
    }
}
