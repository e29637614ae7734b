package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionOutput;
import com.nordator.flowxpert.dto.FXFunctionViewData;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.interfaces.IInputOutputCallback;
import com.nordator.flowxpert.utils.FXNumberFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The FunctionInputOutputListAdapter implements a custom adapter for displaying
 * a list of Function Inputs and Outputs.
 */
public class FunctionInputOutputListAdapter extends AFunctionInputOutputAdapter<Object>
{
    // private types
    private static final int TYPE_INPUT_BOOL = 0;
    /**
     * View type ids must stay distinct and within 0..getViewTypeCount()-1.
     */
    private static final int TYPE_INPUT_ENUM = 1;
    private static final int TYPE_INPUT_COMP = 2;
    private static final int TYPE_INPUT_DEF = 3;
    private static final int TYPE_OUTPUT_STATUS = 4;
    private static final int TYPE_OUTPUT_ENUM = 5;
    private static final int TYPE_OUTPUT_DEF = 6;
    private static final int TYPE_SEPERATOR = 7;

    /**
     * constructor for FunctionInputOutputListAdapter with all necessary initialization items
     *
     * @param context           calling context
     * @param objects           list of objects to display
     * @param switchListener    listener to monitor changes in the switch
     * @param viewData          the FXFunctionViewData that backs this adapter
     * @param callback          the IInputOutputCallback interface to respond to clicks
     * @param isRegistered      whether the user has registered
     * @param seperatorTxt      the text to be displayed between the inputs and outputs
     */
    public FunctionInputOutputListAdapter(Context context, List<Object> objects, CompoundButton.OnCheckedChangeListener switchListener, FXFunctionViewData viewData, IInputOutputCallback callback, boolean isRegistered, String seperatorTxt)
    {
        // -1 is only a placeholder resource, because the rows are inflated by the adapter itself.
        super(context, -1, objects);

        // communicate with system to elevate the LayoutInflater object and save ivars
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSwitchChangedListener = switchListener;
        mViewData = viewData;
        mCallback = callback;
        mIsRegistered = isRegistered;
        mSeperatorTxt = seperatorTxt;
        // A null list is replaced by an empty one, so getItem() never dereferences null.
        mItems = (objects == null) ? new ArrayList<>() : objects;

        // init colors for outputs
        mColorEnabled = context.getResources().getColor(R.color.color_output_enabled);
        mColorDisabled = context.getResources().getColor(R.color.color_output_disabled);
        mColorGood = context.getResources().getColor(R.color.color_output_good_value);
        mColorWrong = context.getResources().getColor(R.color.color_output_error_value);

        // create the length filters
        mLengthFilter = new InputFilter[1];
        // The length limit is 8 characters for registered users and 15 otherwise. The mNormal
        // filter below caps input at 50.
        mLengthFilter[0] = new InputFilter.LengthFilter(mIsRegistered ? NUM_DIGITS_SHORT : NUM_DIGITS_LONG);
        mNormal = new InputFilter[1];
        mNormal[0] = new InputFilter.LengthFilter(50);
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the eight TYPE_ constants, ids 0..7.
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        // An item is an input, an output, or anything else, including null, which counts as the
        // separator.
        Object abstractInputOutput = getItem(position);
        if (abstractInputOutput instanceof  FXFunctionInput) {
            FXFunctionInput input = (FXFunctionInput) abstractInputOutput;
            // This must match the input branch of getView, or a recycled view of the wrong layout
            // is handed in.
            boolean isSwitch = input.getUnit() == FXLibrary.FXUnitIdType.FXBoolUnitId.getVal() || ((input.getEnumeration() != null) && input.getEnumeration().showAsBoolean());
            if (isSwitch) {
                return TYPE_INPUT_BOOL;
            } else if (input.getEnumeration() != null) {
                return TYPE_INPUT_ENUM;
            } else if (input.getComposition() != null) {
                return TYPE_INPUT_COMP;
            } else {
                return TYPE_INPUT_DEF;
            }
        } else if (abstractInputOutput instanceof FXFunctionOutput) {
            FXFunctionOutput output = (FXFunctionOutput) abstractInputOutput;
            // The type depends on the current result state, so the same output can change view
            // type after a recalculation.
            boolean functionResultGood = mViewData.isCalculatedResultGood();
            // The status layout is used only while the result is good; otherwise the output falls
            // through to enum or default.
            if (output.isStatusOutput() && functionResultGood) {
                return TYPE_OUTPUT_STATUS;
            } else if (output.getEnumeration() != null) {
                return TYPE_OUTPUT_ENUM;
            } else {
                return TYPE_OUTPUT_DEF;
            }
        } else { // must be seperator
            return TYPE_SEPERATOR;
        }
    }

    @Override
    public Object getItem(int position) {
        return ((position >= 0) && (position < mItems.size())) ? mItems.get(position) : null;
    }

    /**
     * This is the heart of the adapter, called to render the view for each row
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Object abstractInputOutput = getItem(position);
        View view = null;
        if (abstractInputOutput instanceof  FXFunctionInput) {
            final FXFunctionInput input = (FXFunctionInput) abstractInputOutput;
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
            if ((input.getEnumeration() == null) || !input.getEnumeration().showAsBoolean()) {
                // add a listener to the cell
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.onInputClicked(input);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mCallback.onInputLongClicked(input);
                        return true;
                    }
                });
            }
        } else { // handle an FXFunctionOutput
            // Any item that is not an FXFunctionInput is rendered as an output, so items reaching
            // getView must be inputs or outputs.
            final FXFunctionOutput output = (FXFunctionOutput) abstractInputOutput;
            // This must be the same flag getItemViewType read, so the layout chosen matches the
            // recycled view type.
            boolean functionResultGood = mViewData.isCalculatedResultGood();

            // get the string value for the displayed unit of output
            String displayValue = mViewData.outputDisplayValueForOutput(output);
            if (output.isStatusOutput() && functionResultGood) {
                view = getStatusView(output, position, convertView, parent);
            } else if (output.getEnumeration() != null) {
                view = getEnumView(output, functionResultGood, position, convertView, parent);
            } else {
                view = getRegularView(output, functionResultGood, position, convertView, parent);
            }

            // set the text of the name value
            TextView name = (TextView) view.findViewById(R.id.function_output_type);
            // Some output layouts may lack a name view; the value view below is used unchecked, so
            // every output layout must contain it.
            if (name != null) {
                name.setText(output.getDisplayName());

                // set the color based on the registered status or if the item is a status output
                if (output.isStatusOutput() || output.isRangeStatusOutput()) {
                    name.setTextColor(mColorEnabled);
                } else if (!functionResultGood && (mIsRegistered == true)) {
                    name.setTextColor(mColorDisabled);
                } else {
                    name.setTextColor(mColorEnabled);
                }
            }

            // set the color of the value output
            TextView value = (TextView) view.findViewById(R.id.function_output_value);
            value.setTextColor(functionResultGood ? mColorGood : mColorWrong);
            if (output.isStatusOutput() || output.isRangeStatusOutput()) {
                // get the value of the string and update it's color if the value is not zero
                Number number = FXNumberFormatter.raw().numberFromString(displayValue);
                if ((number != null) && (number.doubleValue() != 0.0)) {
                    value.setTextColor(mColorWrong);
                }
            } else {
                // Only outputs that are not status outputs respond to clicks.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.onOutputClicked(output);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mCallback.onOutputLongClicked(output);
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
            }
        }

        return view;
    }

    /**
     * Override in subclass to configure header and footer of view
     */
    @Override
    protected void configureFooterHeader(AFunctionInputOutputAdapter.ViewHolder holder, int position)
    {
        if (holder.header != null) {
            // if it's the seperator, make sure it's visible
            boolean isSeperator = seperatorIsBefore(position);
            // The header appears on the first row and on the row right after the separator. That
            // row shows the separator text at 14sp.
            holder.header.setVisibility(((position == 0) || isSeperator) ? View.VISIBLE : View.GONE);
            if (isSeperator) {
                holder.header.setText(mSeperatorTxt);
                holder.header.setTextSize(14.0f);
            }
        }
        if (holder.footer != null) {
            // if it's the seperator, make sure it's visible
            boolean isSeperator = seperatorIsAfter(position);
            // The footer appears on the last row and on the row right before the separator.
            holder.footer.setVisibility(((position == (mItems.size() - 1)) || isSeperator) ? View.VISIBLE : View.GONE);
        }
    }
}
