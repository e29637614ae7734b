package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.ui.fragments.CompositionsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The CompositionsListAdapter implements a custom adapter for displaying
 * a list of Compositions with buttons.
 */
public class CompositionsListAdapter extends ArrayAdapter<FXCompositionData>
{
    // private fields
    private int                mResourceId = 0;
    private LayoutInflater     mInflater = null;
    private List<FXCompositionData> mItems = null;
    private CompositionsFragment.ListDeleteClicker  mClicker = null;
    private boolean            mSelectMode = false;

    /**
     * Recycling Holder Pattern: class that saves reference to all views from the model
     * that should be updated every time. This is much more efficient than having
     * to inflate the view every time and search for it's children
     */
    private static class ViewHolder
    {
        private TextView name = null;
        private TextView footer = null;
        private TextView header = null;
        private ImageButton delete = null;
    }

    /**
     * constructor for CompositionsListAdapter with all necessary initialization items
     */
    public CompositionsListAdapter(Context context, int textViewResourceId, List<FXCompositionData> objects, CompositionsFragment.ListDeleteClicker clicker)
    {
        // -1 is only a placeholder resource, because getView() always inflates mResourceId itself.
        super(context, -1, objects);

        // communicate with system to elevate the LayoutInflater object
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceId = textViewResourceId;

        // set clicker to have fragment and mList stored
        mClicker = clicker;
        // A null list is replaced by an empty one, so getCount() and getItem() never dereference
        // null.
        mItems = (objects == null) ? new ArrayList<FXCompositionData>() : objects;
        // The adapter starts in select mode, so delete buttons stay hidden until setMode(false) is
        // called.
        mSelectMode = true;
    }

    public int getCount() {
        return mItems.size();
    }

    public FXCompositionData getItem(int position) {
        // Out-of-range positions return null instead of throwing.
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
            holder.header = (TextView) convertView.findViewById(R.id.single_composition_header);
            holder.footer = (TextView) convertView.findViewById(R.id.single_composition_footer);
            holder.name = (TextView) convertView.findViewById(R.id.single_composition_text);
            holder.delete = (ImageButton) convertView.findViewById(R.id.single_composition_delete);

            // tag the group so I can access the convertView later
            convertView.setTag(holder);
        } else {
            // reuse old holder
            holder = (ViewHolder) convertView.getTag();
        }

        // populate the view through holder items.
        FXCompositionData cdata = getItem(position);
        // A null item leaves the name as it is, so a recycled row keeps its earlier text.
        if (cdata != null) {
            holder.name.setText(cdata.getName());
        }

        // setup the delete button
        if (!mSelectMode) {
            holder.delete.setVisibility(View.VISIBLE);
            // The listener is rebuilt on every bind because a recycled row may now stand for a
            // different position.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mClicker.onDeleteItem(position);
                }
            });
        } else {
            // INVISIBLE keeps the button's space so the row layout does not shift between modes.
            holder.delete.setVisibility(View.INVISIBLE);
            // This clears a listener left over from an earlier delete-mode bind of this recycled
            // row.
            holder.delete.setOnClickListener(null);
        }

        // render the header and footer
        holder.header.setVisibility(((position == 0) ? View.VISIBLE : View.GONE));
        // A single-item list shows both the header and the footer on its only row.
        holder.footer.setVisibility(((position == (mItems.size() - 1)) ? View.VISIBLE : View.GONE));

        return convertView;
    }

    /**
     * Sets the current mode of the adapter
     * @param select     whether the adapter is in select mode (true) or delete mode (false)
     */
    public void setMode(boolean select)
    {
        // This does not refresh the list; rows change only after the caller triggers a redraw.
        mSelectMode = select;
    }

    // allows deletion of an item. Needed since the adapter maintains mItems.
    public void remove(int position) {
        // List.remove(int) removes by index and throws when the position is outside 0..size-1.
        mItems.remove(position);
        notifyDataSetChanged();
    }

    // allows insertion of an item. Needed since the adapter maintains mItems.
    public void insert(FXCompositionData object, int position) {
        // The position may range over 0..size inclusive; size appends at the end.
        mItems.add(position, object);
        notifyDataSetChanged();
    }
}
