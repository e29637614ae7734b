/*
 * Holds one section's title and its list of FXFunctions. The list starts empty, and setFunctions
 * turns a null argument into a new empty list, so getFunctions never returns null.
 */
package com.nordator.flowxpert.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of function lists, as the category list shows them.
 */
public class FXSection {

    private String mTitle;
    private List<FXFunctions> mFunctions = new ArrayList<FXFunctions>();

    public FXSection() {
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public List<FXFunctions> getFunctions() {
        return mFunctions;
    }

    public void setFunctions(List<FXFunctions> functions) {
        mFunctions = functions != null ? functions : new ArrayList<FXFunctions>();
    }
}
