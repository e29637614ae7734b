package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionViewData;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.interfaces.IInputOutputCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The FunctionInputListAdapter implements a custom adapter for displaying
 * a list of Function Input options.
 */
public class FunctionInputListAdapter extends AFunctionInputOutputAdapter<FXFunctionInput>
{
    // private types
    private static final int TYPE_BOOL = 0;
    /**
     * View type ids must stay distinct and within 0..getViewTypeCount()-1.
     */
    private static final int TYPE_ENUM = 1;
    private static final int TYPE_COMP = 2;
    private static final int TYPE_DEF = 3;

    /**
     * constructor for FunctionInputListAdapter with all necessary initialization items
     *
     * @param context           calling context
     * @param objects           list of objects to display
     * @param switchListener    listener to monitor changes in the switch
     * @param viewData          the FXFunctionViewData that backs this adapter
     * @param callback          the IInputOutputCallback interface to respond to clicks
     */
    public FunctionInputListAdapter(Context context, List<FXFunctionInput> objects, CompoundButton.OnCheckedChangeListener switchListener, FXFunctionViewData viewData, IInputOutputCallback callback)
    {
        super(context, -1, objects);

        // communicate with system to elevate the LayoutInflater object
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSwitchChangedListener = switchListener;
        mCallback = callback;
        mViewData = viewData;
        mItems = (objects == null) ? new ArrayList<FXFunctionInput>() : objects;
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the number of TYPE_ constants, and every id returned by getItemViewType
        // must be below it.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // input is dereferenced without a null check, so the position must be in range.
        FXFunctionInput input = getItem(position);
        // The boolean test comes first, so an enumeration shown as boolean gets the switch type,
        // not the enum type.
        boolean isSwitch = input.getUnit() == FXLibrary.FXUnitIdType.FXBoolUnitId.getVal() || ((input.getEnumeration() != null) && input.getEnumeration().showAsBoolean());
        if (isSwitch) {
            return TYPE_BOOL;
        } else if (input.getEnumeration() != null) {
            return TYPE_ENUM;
        } else if (input.getComposition() != null) {
            return TYPE_COMP;
        } else {
            return TYPE_DEF;
        }
    }

    @Override
    public FXFunctionInput getItem(int position) {
        return ((position >= 0) && (position < mItems.size())) ? mItems.get(position) : null;
    }

    /**
     * This is the heart of the adapter, called to render the view for each row
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final FXFunctionInput input = getItem(position);
        View view = null;
        // This must classify exactly like getItemViewType, or a recycled view of the wrong layout
        // is handed in.
        boolean isSwitch = input.getUnit() == FXLibrary.FXUnitIdType.FXBoolUnitId.getVal() || ((input.getEnumeration() != null) && input.getEnumeration().showAsBoolean());
        if (isSwitch) {
            view = getSwitchView(input, position, convertView, parent);
        } else if (input.getEnumeration() != null) {
            view = getEnumView(input, position, convertView, parent);
        } else if (input.getComposition() != null) {
            view = getCompositionView(input, position, convertView, parent);
        } else {
            view = getRegularView(input, position, convertView, parent);
        }

        // don't add the click listeners if it has a switch button, other listeners will be added
        if ((input.getEnumeration() == null) || !input.getEnumeration().showAsBoolean()){
            // add a listener to the cell
            view.setOnClickListener(new View.OnClickListener() {
                // Only enumerations shown as booleans are skipped. A bool-unit input without an
                // enumeration still gets these listeners.
                @Override
                public void onClick(View v) {
                    mCallback.onInputClicked(input);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mCallback.onInputLongClicked(input);
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }

        return view;
    }

    /**
     * Override in subclass to configure header and footer of view
     */
    @Override
    protected void configureFooterHeader(AFunctionInputOutputAdapter.ViewHolder holder, int position)
    {
        // A row layout may lack a header or a footer view; only the views present are toggled.
        if (holder.header != null) {
            holder.header.setVisibility(((position == 0) ? View.VISIBLE : View.GONE));
        }
        if (holder.footer != null) {
            holder.footer.setVisibility(((position == (mItems.size() - 1)) ? View.VISIBLE : View.GONE));
        }
    }
}
