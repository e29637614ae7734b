/*
 * Fills the graph's axis spinner. Each row asks the FXFunctionViewData for the item's display unit
 * id, using the input or the output lookup depending on the item's type. It then resolves that id
 * through FXLibrary and appends the unit's text in brackets. The closed view and the drop-down
 * rows share the same binding.
 */
package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionObject;
import com.nordator.flowxpert.dto.FXFunctionOutput;
import com.nordator.flowxpert.dto.FXFunctionViewData;
import com.nordator.flowxpert.dto.FXUnit;
import com.nordator.flowxpert.jni.FXLibrary;

import java.util.List;

/**
 * Spinner adapter of the graph's axes: a row per input or output with its display name and the
 * unit it is shown in.
 */
public class GraphUnitAdapter<T extends FXFunctionObject> extends ArrayAdapter<T> {

    private final int mResource;
    private final FXFunctionViewData mViewData;

    public GraphUnitAdapter(Context context, int resource, List<T> items, FXFunctionViewData viewData) {
        super(context, resource, items);
        mResource = resource;
        mViewData = viewData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    private View bind(int position, View convertView, ViewGroup parent) {
        // The cast requires the layout resource to have a TextView at its root.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false));
        T item = getItem(position);
        // Any item that isn't an FXFunctionInput is cast to FXFunctionOutput, so the list may only
        // hold inputs and outputs.
        int unitId = item instanceof FXFunctionInput ? mViewData.inputDisplayUnitForInput((FXFunctionInput) item)
                : mViewData.outputDisplayUnitForOutput((FXFunctionOutput) item);
        FXUnit unit = FXLibrary.get().unitForId(unitId);
        // For example, a display name "Pressure" with unit text "bar" gives "Pressure [bar]"; when
        // the id resolves to no unit, only the name is shown.
        view.setText(unit == null ? item.getDisplayName() : item.getDisplayName() + " [" + unit.getText() + "]");
        return view;
    }
}
