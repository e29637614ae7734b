package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * The FunctionListAdapter implements a custom adapter for displaying
 * a Function List with header and footer rows.
 */
public class FunctionListAdapter extends ArrayAdapter<FXFunction>
{
    // private fields
    private int                mResourceId = 0;
    private LayoutInflater     mInflater = null;
    private List<FXFunction>   mItems = null;
    private ColorStateList     mColorStateList = null;

    /**
     * Recycling Holder Pattern: class that saves reference to all views from the model
     * that should be updated every time. This is much more efficient than having
     * to inflate the view every time and search for it's children
     */
    private static class ViewHolder
    {
        private TextView category_name = null;
        private TextView category_desc = null;
        private TextView section_footer = null;
        private TextView section_title = null;
    }

    /**
     * constructor for FunctionListAdapter with all necessary initialization items
     */
    public FunctionListAdapter(Context context, int textViewResourceId, List<FXFunction> objects)
    {
        // -1 is only a placeholder resource, because getView() always inflates mResourceId itself.
        super(context, -1, objects);

        // communicate with system to elevate the LayoutInflater object
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceId = textViewResourceId;
        // This is a state list, so the category name color follows the row's state; it is loaded
        // once and shared by all rows.
        mColorStateList = context.getResources().getColorStateList(R.color.list_color_category);

        // store the list of items
        mItems = (objects == null) ? new ArrayList<FXFunction>() : objects;
    }

    public int getCount() {
        return mItems.size();
    }

    public FXFunction getItem(int position) {
        return ((position >= 0) && (position < mItems.size())) ? mItems.get(position) : null;
    }

    /**
     * This is the heart of the adapter, called to render the view for each row
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;

        // initialize convert view if it does not exist
        if (convertView == null) {
            // create the holder object to cache view references and re-use the holder.
            holder = new ViewHolder();

            // inflate a new row view
            convertView = mInflater.inflate(mResourceId, parent, false);

            // store the subviews for use later
            holder.section_title = (TextView) convertView.findViewById(R.id.section_title);
            holder.category_name = (TextView) convertView.findViewById(R.id.category_name);
            // The color and the hidden description are the same for every row, so they are set
            // only when a row is first inflated.
            holder.category_name.setTextColor(mColorStateList);
            holder.category_desc = (TextView) convertView.findViewById(R.id.category_description);
            // No bind path shows the description again.
            holder.category_desc.setVisibility(View.GONE);
            holder.section_footer = (TextView) convertView.findViewById(R.id.section_footer);

            // tag the group so I can access the convertView later
            convertView.setTag(holder);
        } else {
            // reuse old holder
            holder = (ViewHolder) convertView.getTag();
        }

        // populate the view through holder items.
        FXFunction function = getItem(position);
        // The item and its short name are used unchecked, so the position must be valid and the
        // short name non-null.
        boolean isMetricIndicatorVisible = isCustomaryMetricIndicatorVisibleForFunction(function.getShortName());
        // An ambiguous short name switches to the full name. For example, two functions both named
        // "A" each show their full names.
        holder.category_name.setText(isMetricIndicatorVisible ? function.getFullName() : function.getShortName());

        // update the section headers
        holder.section_title.setVisibility(((position == 0) ? View.VISIBLE : View.GONE));
        // With one item, that row shows both the section title and the footer.
        holder.section_footer.setVisibility(((position == (mItems.size() - 1)) ? View.VISIBLE : View.GONE));

        return convertView;
    }

    /*
     * Helper method that checks whether more than one function in the list
     * shares the given short name, in which case the full name is shown.
     *
     * @param short name of function to check for
     *
     * @return boolean determining whether the function name should be customized for this use
     */
    private boolean isCustomaryMetricIndicatorVisibleForFunction(String functionName)
    {
        // The count includes the function itself, so reaching 2 means at least one other entry
        // shares the name. The comparison ignores case, so "ab" and "AB" match. The scan runs per
        // bound row, so a full list pass costs O(n²).
        int metricFunctionCount = 0;
        for (FXFunction function : mItems) {
            if (functionName.equalsIgnoreCase(function.getShortName())) {
                metricFunctionCount++;
            }
            // This returns as soon as a second match is found, without scanning the rest.
            if (metricFunctionCount >= 2){
                return true;
            }
        }
        return false;
    }
}
