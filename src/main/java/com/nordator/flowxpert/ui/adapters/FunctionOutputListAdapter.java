/*
 * Renders a list of function outputs, picking one of three row layouts per item and then coloring
 * the label and value and wiring click handlers. getItemViewType and getView apply the same checks
 * in the same order, so a recycled row comes back for the layout it was built with. Both read the
 * shared view data's overall calculation result. That result decides whether status outputs are
 * shown as status rows and how labels and values are colored. Clicks on non-status rows go to the
 * callback given at construction.
 */
package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXFunctionOutput;
import com.nordator.flowxpert.dto.FXFunctionViewData;
import com.nordator.flowxpert.ui.interfaces.IInputOutputCallback;
import com.nordator.flowxpert.utils.FXNumberFormatter;

import java.util.ArrayList;
import java.util.List;

public class FunctionOutputListAdapter extends AFunctionInputOutputAdapter<FXFunctionOutput> {

    /**
     * Row types returned by getItemViewType; their count must match the value returned by
     * getViewTypeCount.
     */
    private static final int TYPE_STATUS = 0;
    private static final int TYPE_ENUM = 1;
    private static final int TYPE_DEF = 2;

    public FunctionOutputListAdapter(Context context, List<FXFunctionOutput> items, FXFunctionViewData viewData,
            IInputOutputCallback cb, boolean isRegistered) {
        super(context, -1, items);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallback = cb;
        mViewData = viewData;
        mIsRegistered = isRegistered;
        mColorEnabled = context.getResources().getColor(R.color.color_output_enabled);
        mColorDisabled = context.getResources().getColor(R.color.color_output_disabled);
        mColorGood = context.getResources().getColor(R.color.color_output_good_value);
        mColorWrong = context.getResources().getColor(R.color.color_output_error_value);
        // A null list becomes an empty one, so the size checks in getItem and
        // configureFooterHeader never see null.
        mItems = items == null ? new ArrayList<FXFunctionOutput>() : items;
        // Registered use gets the NUM_DIGITS_SHORT length limit, otherwise NUM_DIGITS_LONG;
        // mNormal caps input at 50 characters.
        mLengthFilter = new InputFilter[] { new InputFilter.LengthFilter(mIsRegistered ? NUM_DIGITS_SHORT : NUM_DIGITS_LONG) };
        mNormal = new InputFilter[] { new InputFilter.LengthFilter(50) };
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        final FXFunctionOutput item = getItem(position);
        boolean functionResultGood = mViewData.isCalculatedResultGood();
        // A status output only counts as a status row while the result is good; a status output
        // without an enumeration during a bad result yields TYPE_DEF.
        return item.isStatusOutput() && functionResultGood ? TYPE_STATUS
                : item.getEnumeration() != null ? TYPE_ENUM : TYPE_DEF;
    }

    @Override
    public FXFunctionOutput getItem(int position) {
        // Out-of-range positions, such as -1 or the list size, give null instead of throwing.
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FXFunctionOutput output = getItem(position);
        boolean functionResultGood = mViewData.isCalculatedResultGood();
        final String value = mViewData.outputDisplayValueForOutput(output);
        final View itemView;
        // Check if it is StatusOutput
        if (output.isStatusOutput() && functionResultGood) {
            itemView = getStatusView(output, position, convertView, parent);
        } else
        // Check if it is Enum
        if (output.getEnumeration() != null) {
            itemView = getEnumView(output, functionResultGood, position, convertView, parent);
        } else
        // Is a regular output
        {
            itemView = getRegularView(output, functionResultGood, position, convertView, parent);
        }
        final TextView label = (TextView) itemView.findViewById(R.id.function_output_type);
        if (label != null) {
            label.setText(output.getDisplayName());
            // Status and range-status labels stay in the enabled color; other labels turn to the
            // disabled color only when the result is bad and the app is registered.
            if (output.isStatusOutput() || output.isRangeStatusOutput()) {
                label.setTextColor(mColorEnabled);
            } else {
                if (functionResultGood || !mIsRegistered) {
                    label.setTextColor(mColorEnabled);
                } else {
                    label.setTextColor(mColorDisabled);
                }
            }
        }

        final TextView valueLabel = (TextView) itemView.findViewById(R.id.function_output_value);
        // Color the value by the overall calculation result
        valueLabel.setTextColor(functionResultGood ? mColorGood : mColorWrong);
        if (output.isStatusOutput() || output.isRangeStatusOutput()) {
            // A non-zero status value marks an error
            Number number = FXNumberFormatter.raw().numberFromString(value);
            if (number != null && number.doubleValue() != 0) {
                valueLabel.setTextColor(mColorWrong);
            }
            // A recycled row may still carry the listeners of another output.
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
        } else {
            // Add a listener (click & long click) to the item view only if it's not a status output
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCallback.onOutputClicked(output);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    mCallback.onOutputLongClicked(output);
                    return true;
                }
            });
        }
        return itemView;
    }

    @Override
    protected void configureFooterHeader(ViewHolder holder, int position) {
        if (holder.header != null) {
            holder.header.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.footer != null) {
            // With five items the header shows only at position 0 and the footer only at position
            // 4; a single item shows both.
            holder.footer.setVisibility(position == mItems.size() - 1 ? View.VISIBLE : View.GONE);
        }
    }

}
