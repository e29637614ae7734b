/*
 * Search view that recolors the hint and typed text of its built-in query field as soon as it is
 * constructed.
 */
package com.nordator.flowxpert.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;
import android.widget.TextView;

import com.nordator.flowxpert.R;

public class FlowXSearchView extends SearchView {

    public FlowXSearchView(Context context) {
        super(context);
        initialize();
    }

    public FlowXSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public FlowXSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // The query field is resolved by its resource name at runtime, so every constructor runs
        // this after the superclass has built its layout.
        TextView searchTextView = (TextView) findViewById(getContext().getResources().getIdentifier(
                "android:id/search_src_text", null, null));
        searchTextView.setHintTextColor(getResources().getColor(R.color.abb_secondary_text));
        searchTextView.setTextColor(getResources().getColor(R.color.abb_primary_text));
    }
}
