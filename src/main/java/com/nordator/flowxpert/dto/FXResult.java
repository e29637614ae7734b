/*
 * Holds one value that is a string, a double or an int; each setter clears the other two, so at
 * most one is set.
 */
package com.nordator.flowxpert.dto;

public class FXResult
{
    private String mStringValue;
    private Double mDoubleValue;
    private Integer mIntValue;


    public FXResult() {
        mStringValue = null;
        mDoubleValue = null;
        mIntValue = null;
    }

    public void setValue(String _input) {
        mStringValue = _input;
        mDoubleValue = null;
        mIntValue = null;
    }

    public void setValue(double _input) {
        mDoubleValue = _input;
        mStringValue = null;
        mIntValue = null;
    }

    public void setValue(int _input) {
        mIntValue = _input;
        mStringValue = null;
        mDoubleValue = null;
    }

    // 0 : string
    // 1 : double
    // 2 : int
    public int getType() {
        // An empty result also reports 2.
        return mStringValue != null ? 0 : mDoubleValue != null ? 1 : 2;
    }

    /**
     * Converts whichever value is set; a string that does not parse, such as "abc", prints the
     * stack trace and yields 0.0, as does an empty result, while "2.5" gives 2.5.
     */
    public double getDoubleValue() {
        Double retVal = 0.0;

        try {
            if(mStringValue != null) {
                retVal = Double.parseDouble(mStringValue);
            } else if(mDoubleValue != null) {
                retVal = mDoubleValue;
            } else if(mIntValue != null) {
                retVal = Double.valueOf(mIntValue);
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public Object getValue() {
        // Returns null when nothing is set, so toString then prints null type:2.
        return mStringValue != null ? mStringValue : mDoubleValue != null ? (Object) mDoubleValue : mIntValue;
    }

    @Override
    public String toString() {
        return getValue() + " type:" + getType();
    }
}
