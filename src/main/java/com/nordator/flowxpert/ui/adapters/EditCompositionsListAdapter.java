package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXComponent;
import com.nordator.flowxpert.dto.FXComponentData;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.utils.FXNumberFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The EditCompositionsListAdapter implements a custom adapter for displaying
 * a list of Composition Values.
 */
public class EditCompositionsListAdapter extends ArrayAdapter<FXComponentData>
{
    // interface callback mechanism
    public interface IEditCompositionListener {
        /**
         * The tag carries the component's own index, not the row position.
         */
        public void onEditComponentValue(FXComponent component, String value, int tag);
    }

    // private fields
    private int               mResourceId = 0;
    private LayoutInflater    mInflater = null;
    private IEditCompositionListener  mCallbacks = null;
    private List<FXComponentData> mItems = null;
    private FXComposition     mComposition = null;

    /**
     * Recycling Holder Pattern: class that saves reference to all views from the model
     * that should be updated every time. This is much more efficient than having
     * to inflate the view every time and search for it's children
     */
    private static class ViewHolder
    {
        private TextView   name = null;
        private TextView   value = null;
        private TextView   footer = null;
        private TextView   header = null;
    }

    /**
     * constructor for EditCompositionsListAdapter with all necessary initialization items
     */
    public EditCompositionsListAdapter(IEditCompositionListener listener, Context context, int textViewResourceId, List<FXComponentData> objects, FXComposition composition)
    {
        // -1 is only a placeholder resource, because getView() always inflates mResourceId itself.
        super(context, -1, objects);

        // communicate with system to elevate the LayoutInflater object
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceId = textViewResourceId;

        // store the callback, the items and the composition
        mCallbacks = listener;
        // A null list is replaced by an empty one, so getCount() and getItem() never dereference
        // null.
        mItems = (objects == null) ? new ArrayList<FXComponentData>() : objects;
        mComposition = composition;
    }

    public int getCount() {
        return mItems.size();
    }

    public FXComponentData getItem(int position) {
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
            holder.header = (TextView) convertView.findViewById(R.id.composition_header);
            holder.footer = (TextView) convertView.findViewById(R.id.composition_footer);
            holder.name = (TextView) convertView.findViewById(R.id.composition_name);
            holder.value = (TextView) convertView.findViewById(R.id.composition_value);

            // tag the group so I can access the convertView later
            convertView.setTag(holder);
        } else {
            // reuse old holder
            holder = (ViewHolder) convertView.getTag();
        }

        // populate the view through holder items.
        final FXComponent c = mComposition.getComponent(position);
        // c is used without a null check, so the composition must return a component for every row
        // position. For example, name "N" and symbol "S" render as "N (S)".
        holder.name.setText(String.format("%s (%s)", c.getName(), c.getSymbol()));

        // find the string value
        double newVal = 0.0;
        // This scans every item, so the last entry whose index matches wins; no match leaves 0.0.
        for (FXComponentData componentData : mItems) {
            if (componentData.getIndex() == c.getIndex()) {
                newVal = componentData.getValue();
            }
        }
        String newStr = c.stringFromDouble(newVal);
        holder.value.setText(FXNumberFormatter.displayStringFromRawString(newStr));

        // Add an onclick listener
        convertView.setOnClickListener(new View.OnClickListener() {

            // The whole row is clickable, not just the value field.
            @Override
            public void onClick(View v) {
                // save the index to be used in the returning method
                int index = c.getIndex();
                // The value is looked up again at click time, so it reflects mItems when tapped
                // rather than when bound.
                double val = componentValueAtRowIndex(position);
                // A value of 0.0 is passed on as null, so a stored zero and a missing entry look
                // the same to the listener.
                String valueString = (val == 0.0) ? null : c.stringFromDouble(val, true);
                mCallbacks.onEditComponentValue(c, valueString, index);
            }
        });

        // render the header and footer
        holder.header.setVisibility(((position == 0) ? View.VISIBLE : View.GONE));
        // The footer follows mItems.size(), not the number of components in the composition.
        holder.footer.setVisibility(((position == (mItems.size() - 1)) ? View.VISIBLE : View.GONE));

        return convertView;
    }

    /**
     * look up the component value at the given row of the list
     *
     * @param index  index on list to search
     *
     * @return double value of component at the index
     */
    private double componentValueAtRowIndex(int index)
    {
        // This stops at the first matching index. A missing component or no match returns 0.0.
        FXComponent component = mComposition.getComponent(index);
        if (component != null) {
            for (FXComponentData value : mItems) {
                if (value.getIndex() == component.getIndex()) {
                    return value.getValue();
                }
            }
        }

        return 0.0;
    }
}
