/*
 * Holds a title string, returned unchanged by getText.
 */
package com.nordator.flowxpert.ui.custom;

public final class Seperator {

    private String mTitle;

    public Seperator(String title) {
        mTitle = title;
    }

    public String getText() {
        return mTitle;
    }
}
