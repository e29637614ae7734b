/*
 * Backs the section spinner in the action bar. Both the closed view and the drop-down rows inflate
 * the same layout, which must contain ab_text1 and ab_text2. The closed view prefers the screen
 * title set through setTitle; the drop-down rows show section names without a subtitle.
 */
package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordator.flowxpert.R;

import java.util.List;

/**
 * Adapter of the action bar's section spinner: closed, it shows the screen's title and subtitle
 * (the action bar's own title is hidden); open, it lists the sections.
 */
public class ActionBarAdapter extends ArrayAdapter<String> {

    private final int mResource;
    private String mTitle;
    private String mSubtitle;

    public ActionBarAdapter(Context context, int resource, List<String> sections) {
        super(context, resource, sections);
        mResource = resource;
    }

    /**
     * Only stores the texts; the spinner shows them the next time it asks for its view.
     */
    public void setTitle(String title, String sub) {
        mTitle = title;
        mSubtitle = sub;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the title is null or empty, the closed spinner falls back to the section at
        // position.
        return bind(convertView, parent, TextUtils.isEmpty(mTitle) ? getItem(position) : mTitle, mSubtitle);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(convertView, parent, getItem(position), null);
    }

    private View bind(View convertView, ViewGroup parent, String title, String sub) {
        // A recycled view is reused as is, so its layout must be the same resource.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        ((TextView) view.findViewById(R.id.ab_text1)).setText(title);
        TextView subtitle = (TextView) view.findViewById(R.id.ab_text2);
        subtitle.setText(sub);
        // A null or empty subtitle is hidden with GONE, so it takes no space in the row.
        subtitle.setVisibility(TextUtils.isEmpty(sub) ? View.GONE : View.VISIBLE);
        return view;
    }
}
