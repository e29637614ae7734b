package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXEnumerationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The EnumerationListAdapter implements a custom adapter for displaying
 * a list of enumeration options.
 */
public class EnumerationListAdapter extends ArrayAdapter<FXEnumerationItem>
{
    // private fields
    private int                mResourceId = 0;
    private LayoutInflater     mInflater = null;
    private List<FXEnumerationItem> mItems = null;

    /**
     * Recycling Holder Pattern: class that saves reference to all views from the model
     * that should be updated every time. This is much more efficient than having
     * to inflate the view every time and search for it's children
     */
    private static class ViewHolder
    {
        private TextView name = null;
    }

    /**
     * constructor for EnumerationListAdapter with all necessary initialization items
     */
    public EnumerationListAdapter(Context context, int textViewResourceId, List<FXEnumerationItem> objects)
    {
        // -1 is only a placeholder resource, because getView() always inflates mResourceId itself.
        super(context, -1, objects);

        // communicate with system to elevate the LayoutInflater object
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceId = textViewResourceId;

        // store the list of items
        mItems = (objects == null) ? new ArrayList<FXEnumerationItem>() : objects;
    }

    /**
     * The count comes from mItems, which is never null after construction.
     */
    public int getCount() {
        return mItems.size();
    }

    /**
     * Out-of-range positions return null instead of throwing.
     */
    public FXEnumerationItem getItem(int position) {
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
            holder.name = (TextView) convertView.findViewById(R.id.enum_name);

            // tag the group so I can access the convertView later
            convertView.setTag(holder);
        } else {
            // reuse old holder
            holder = (ViewHolder) convertView.getTag();
        }

        // populate the view through holder items.
        FXEnumerationItem item = getItem(position);
        // A null item leaves the name untouched, so a recycled row keeps whatever text it showed
        // before.
        if (item != null) {
            holder.name.setText(item.getText());
        }

        // The same view is returned whether it was inflated or recycled; its holder travels with
        // it as the tag.
        return convertView;
    }
}
