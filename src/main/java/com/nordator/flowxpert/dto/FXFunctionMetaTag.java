package com.nordator.flowxpert.dto;

/**
 * Holds a tag's name, text, description and category. Fields are set only in the constructor and
 * have no setters, and null arguments are kept as given.
 */
public class FXFunctionMetaTag {
    private String mName;
    private String mText;
    private String mDescription;
    private String mCategory;

    /**
     * Creates {@link FXFunctionMetaTag}
     */
    public FXFunctionMetaTag(String name, String text, String description, String category) {
        mName = name;
        mText = text;
        mDescription = description;
        mCategory = category;
    }
    
    /**
     * @return Name of the tag
     */
    public String getName() {
        return mName;
    }
    
    /**
     * @return Text of the tag
     */
    public String getText() {
        return mText;
    }
    
    /**
     * @return Description of the tag
     */
    public String getDescription() {
        return mDescription;
    }
    
    /**
     * @return category of the tag
     */
    public String getCategory() {
        return mCategory;
    }
    
    @Override
    public String toString() {
        return "FXFunctionMetaTag()" +
        		"\n\tname:" + mName +
                "\n\ttext:" + mText +
                "\n\tdescription:" + mDescription +
                "\n\tcat:" + mCategory;
    }
}
