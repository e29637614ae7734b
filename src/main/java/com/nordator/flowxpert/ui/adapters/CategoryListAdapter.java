/*
 * Lists function categories in sections grouped by tag. A row shows the section title when its tag
 * differs from the previous row's, and the section footer when it differs from the next row's.
 * getItem returns null outside the list, which showSection and showFooter treat as a boundary.
 * Example: tags A, A, B give row 0 a title, row 1 a footer, and row 2 both.
 */
package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple Adapter, holding the list of function categories.
 */
public class CategoryListAdapter extends ArrayAdapter<FXFunctions> {

    private List<FXFunctions> mItems;
    private LayoutInflater mInflater;
    private ColorStateList mColorStateList;
    private int mResourceId;

    public CategoryListAdapter(Context context, int resource, List<FXFunctions> objects) {
        // The superclass gets -1 as its layout, and getView inflates mResourceId itself. A null
        // list becomes an empty one, so getCount returns 0.
        super(context, -1, objects);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceId = resource;
        mColorStateList = context.getResources().getColorStateList(R.color.list_color_category);
        mItems = (objects == null) ? new ArrayList<FXFunctions>() : objects;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public FXFunctions getItem(int position) {
        return ((position >= 0) && (position < mItems.size())) ? mItems.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;

        if (convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(mResourceId, parent, false);
            vh.section_title = (TextView) convertView.findViewById(R.id.section_title);
            vh.category_name = (TextView) convertView.findViewById(R.id.category_name);
            // The color state list is set only when a row is inflated; recycled rows keep it.
            vh.category_name.setTextColor(mColorStateList);
            vh.category_desc = (TextView) convertView.findViewById(R.id.category_description);
            vh.category_desc.setTextColor(mColorStateList);
            vh.section_footer = (TextView) convertView.findViewById(R.id.section_footer);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final FXFunctions function = getItem(position);

        vh.section_title.setText(function.getTag());
        vh.category_name.setText(function.getName());
        vh.category_desc.setText(function.getDescription());
        // A description equal to "" hides the line and gives the name 8 px of top and bottom
        // padding. Any other value, including null, keeps the line visible with no vertical
        // padding.
        vh.category_desc.setVisibility("".equals(function.getDescription()) ? View.GONE : View.VISIBLE);
        int pl = vh.category_name.getPaddingLeft();
        int pr = vh.category_name.getPaddingRight();
        if ("".equals(function.getDescription())) {
            vh.category_name.setPadding(pl, 8, pr, 8);
        } else {
            vh.category_name.setPadding(pl, 0, pr, 0);
        }
        vh.category_name.setSelected(true);
        vh.section_title.setVisibility(showSection(position, function.getTag()) ? View.VISIBLE : View.GONE);
        vh.section_footer.setVisibility(showFooter(position, function.getTag()) ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Determine whether a section delimiter should be shown
     */
    private boolean showSection(int position, String displayName) {
        // At position 0, getItem(-1) is null, so the first row always shows its title.
        FXFunctions prev = getItem(position - 1);

        return ((prev == null) || (!prev.getTag().equals(displayName)));
    }

    /**
     * Determine whether a section footer should be shown
     */
    private boolean showFooter(int position, String displayName) {
        // At the last position getItem returns null, so the last row always shows its footer.
        FXFunctions next = getItem(position + 1);

        return ((next == null) || (!next.getTag().equals(displayName)));
    }

    /**
     * Custom list item holder.
     */
    private static class ViewHolder {

        private TextView section_title;
        private TextView section_footer;
        private TextView category_name;
        private TextView category_desc;
    }
}
