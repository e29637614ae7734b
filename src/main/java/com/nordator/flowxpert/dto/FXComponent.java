/*
 * Holds the fixed description of one composition component, namely its index, name, symbol and
 * formula, and converts that component's values between the stored number and a percentage string.
 * Instances travel between Android components as Parcelables. The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.nordator.flowxpert.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.nordator.flowxpert.utils.FXNumberFormatter;

public class FXComponent implements Parcelable {

    private int mIndex;

    private String mName;

    private String mSymbol;

    private String mFormula;

    public FXComponent(int _componentIndex, String _componentName,
            String _componentSymbol, String _componentFormula) {

        mIndex = _componentIndex;
        mName = _componentName;
        mSymbol = _componentSymbol;
        mFormula = _componentFormula;
    }

    private FXComponent(Parcel in) {
        mIndex = in.readInt();
        mName = in.readString();
        mSymbol = in.readString();
        mFormula = in.readString();
    }

    public int getIndex() {
        return mIndex;
    }

    public String getName() {
        return mName;
    }

    public String getSymbol() {
        return mSymbol;
    }

    public String getFormula() {
        return mFormula;
    }

    public String stringFromDouble(double value) {
        return stringFromDouble(value, false);
    }

    /**
     * Scales by 100 before formatting, so a stored 0.125 is formatted as 12.5; trimTrailingZeros
     * is passed through to the formatter unchanged.
     */
    public String stringFromDouble(double value, boolean trimTrailingZeros) {
        return FXNumberFormatter.raw().stringFromDouble((value * 100.0), 4, trimTrailingZeros);
    }

    /**
     * Undoes the scaling of stringFromDouble: if the formatter parses "12.5" as 12.5, the result
     * is 0.125.
     */
    public double doubleFromString(String string) {
        return (FXNumberFormatter.raw().doubleFromString(string)) / 100.0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIndex);
        dest.writeString(mName);
        dest.writeString(mSymbol);
        dest.writeString(mFormula);
    }

    public static final Parcelable.Creator<FXComponent> CREATOR = new Parcelable.Creator<FXComponent>() {
        public FXComponent createFromParcel(Parcel in) {
            return new FXComponent(in);
        }

        public FXComponent[] newArray(int size) {
            return new FXComponent[size];
        }
    };

}
