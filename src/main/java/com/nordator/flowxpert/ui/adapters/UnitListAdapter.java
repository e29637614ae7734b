/*
 * Lists units with a name line and a description line each, using a caller-given row layout and
 * reusing recycled rows through a view holder stored in each row's tag.
 */
package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXUnit;

import java.util.ArrayList;
import java.util.List;

public class UnitListAdapter extends ArrayAdapter<FXUnit> {

    private LayoutInflater mInflater;
    private int mResourceId;

    private List<FXUnit> mItems;

    public UnitListAdapter(Context context, int resourceId, List<FXUnit> units) {
        // -1 is passed up as the layout because getView is overridden and inflates mResourceId
        // itself.
        super(context, -1, units);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceId = resourceId;
        mItems = units == null ? new ArrayList<FXUnit>() : units;
    }

    @Override
    public int getCount() {
        // Counts the local list, which is an empty list when null was passed in.
        return mItems.size();
    }

    @Override
    public FXUnit getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(mResourceId, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.unit_name);
            holder.sub = (TextView) convertView.findViewById(R.id.unit_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FXUnit unit = getItem(position);
        // A null unit leaves the row untouched, so a recycled row would keep the previous unit's
        // text.
        if (unit != null) {
            holder.name.setText(unit.getText());
            holder.sub.setText(unit.getDescription());
        }
        return convertView;
    }

    /**
     * Caches the two text views found once on inflation, so later calls skip findViewById.
     */
    private static class ViewHolder {

        private TextView name;
        private TextView sub;
    }
}
