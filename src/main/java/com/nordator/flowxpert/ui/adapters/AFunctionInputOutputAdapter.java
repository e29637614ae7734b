/*
 * Abstract base for list adapters whose rows mix function inputs and outputs. It supplies row
 * builders for input switches, enumerations, compositions and plain values, and for output status,
 * enumeration and plain values. Each builder inflates its layout only when no view is recycled,
 * caches the child views in a ViewHolder stored as the view's tag, and fills them from mViewData
 * and FXLibrary. Each builder then calls configureFooterHeader so the subclass can handle
 * dividers. The constructor sets none of the protected fields, so a subclass must assign mItems
 * before getCount is used, and mInflater, mViewData and the filters before any row is built.
 */
package com.nordator.flowxpert.ui.adapters;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.FXEnumeration;
import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionOutput;
import com.nordator.flowxpert.dto.FXFunctionViewData;
import com.nordator.flowxpert.dto.FXUnit;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.interfaces.IInputOutputCallback;
import com.nordator.flowxpert.utils.FXNumberFormatter;

import java.util.List;

public abstract class AFunctionInputOutputAdapter<T> extends ArrayAdapter<Object> {

    protected static final int NUM_DIGITS_SHORT = 8;
    protected static final int NUM_DIGITS_LONG = 15;
    /**
     * Backs getCount only; the separator checks go through getItem instead.
     */
    protected List<T> mItems;
    protected FXFunctionViewData mViewData;
    protected LayoutInflater mInflater;
    /**
     * When false, the output enumeration and plain value builders show "not registered" in place
     * of values.
     */
    protected boolean mIsRegistered;
    protected IInputOutputCallback mCallback;
    protected CompoundButton.OnCheckedChangeListener mSwitchChangedListener;
    protected InputFilter[] mLengthFilter, mNormal;
    protected int mColorDisabled, mColorEnabled, mColorGood, mColorWrong;
    protected String mSeperatorTxt;

    //region Initialisation
    public AFunctionInputOutputAdapter(Context context, int resource, List<T> objects) {
        super(context, resource);
    }
    //endregion

    //region Access
    @Override
    public int getCount() {
        return mItems.size();
    }
    //endregion

    //region Functionality
    public View getStatusView(FXFunctionOutput output, int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_function_output_status, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.function_input_header);
            holder.footer = (TextView) convertView.findViewById(R.id.function_input_footer);
            holder.type = (TextView) convertView.findViewById(R.id.function_output_type);
            holder.value = (TextView) convertView.findViewById(R.id.function_output_value);
            holder.unit = (TextView) convertView.findViewById(R.id.function_output_unit);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.type.setText(output.getDisplayName());
        holder.value.setFilters(mNormal);

        String outputValue = mViewData.outputDisplayValueForOutput(output);
        FXEnumeration enumeration = FXLibrary.get().enumerationForId(output.getUnit());

        if (enumeration != null) {
            holder.value.setText(enumeration.itemTextForStringValue(outputValue));
        }
        else {
            holder.value.setText(outputValue);
        }

        // Divider handling
        configureFooterHeader(holder, position);

        return convertView;
    }

    public View getSwitchView(FXFunctionInput input, int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_function_input_boolean, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.function_input_header);
            holder.footer = (TextView) convertView.findViewById(R.id.function_input_footer);
            holder.type = (TextView) convertView.findViewById(R.id.function_input_type);
            holder.vswitch = (Switch) convertView.findViewById(R.id.function_input_boolean);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.type.setText(input.getDisplayName());

        String inputValue = mViewData.inputDisplayValueForInput(input);

        // Any value other than exactly "0" checks the switch. The listener of an earlier input is
        // removed first, so binding changes no input.
        holder.vswitch.setOnCheckedChangeListener(null);
        holder.vswitch.setChecked(!inputValue.equals("0"));
        // The tag lets the single mSwitchChangedListener tell which input a toggle belongs to.
        holder.vswitch.setTag(input);
        holder.vswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // mSwitchChangedListener is read at toggle time, so it must be set before the user
                // first taps a switch.
                mSwitchChangedListener.onCheckedChanged(buttonView, isChecked);
            }
        });

        // Divider handling
        configureFooterHeader(holder, position);

        return convertView;
    }

    /**
     * Shows the enumeration item text for the input's current raw value, so input.getEnumeration()
     * must be non-null for inputs built here.
     */
    public View getEnumView(FXFunctionInput input, int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_function_input_enum, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.function_input_header);
            holder.footer = (TextView) convertView.findViewById(R.id.function_input_footer);
            holder.type = (TextView) convertView.findViewById(R.id.function_input_type);
            holder.value = (TextView) convertView.findViewById(R.id.function_input_value);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        String inputValue = mViewData.inputDisplayValueForInput(input);

        holder.type.setText(input.getDisplayName());

        holder.value.setText(input.getEnumeration().itemTextForStringValue(inputValue));

        // Divider handling
        configureFooterHeader(holder, position);

        return convertView;
    }

    /**
     * The first line shows the composition's name, and the second shows the text that
     * input.getComposition() builds from the same composition data.
     */
    public View getCompositionView(FXFunctionInput input, int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_function_input_comp, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.function_input_header);
            holder.footer = (TextView) convertView.findViewById(R.id.function_input_footer);
            holder.type = (TextView) convertView.findViewById(R.id.function_input_type);
            holder.value = (TextView) convertView.findViewById(R.id.function_input_component_name);
            holder.comp_cont = (TextView) convertView.findViewById(R.id.function_input_component_content);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.type.setText(input.getDisplayName());

        FXCompositionData compositionData = mViewData.inputCompositionForInput(input);
        holder.value.setText(compositionData.getName());
        holder.comp_cont.setText(input.getComposition().displayStringFromData(compositionData));

        // Divider handling
        configureFooterHeader(holder, position);

        return convertView;
    }

    /**
     * The value is formatted for the input's display unit, so the number and its unit label come
     * from the same unit id. An id that FXLibrary does not know leaves the label blank.
     */
    public View getRegularView(FXFunctionInput input, int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_function_input_value, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.function_input_header);
            holder.footer = (TextView) convertView.findViewById(R.id.function_input_footer);
            holder.type = (TextView) convertView.findViewById(R.id.function_input_type);
            holder.value = (TextView) convertView.findViewById(R.id.function_input_value);
            holder.unit = (TextView) convertView.findViewById(R.id.function_input_unit);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        String inputValue = mViewData.inputDisplayValueForInput(input);
        int unitId = mViewData.inputDisplayUnitForInput(input);
        FXUnit unit = FXLibrary.get().unitForId(unitId);

        holder.type.setText(input.getDisplayName());
        holder.value.setText(FXNumberFormatter.displayStringFromRawString(inputValue, unitId));

        if (unit == null) {
            // Cleared rather than skipped, so a recycled row does not keep the previous row's
            // unit.
            holder.unit.setText("");
        }
        else {
            holder.unit.setText(unit.getText());
        }

        // Divider handling
        configureFooterHeader(holder, position);

        return convertView;
    }

    /**
     * Rules for the value text when registered: with a good result, or for a range status output,
     * the enumeration text of the current value is shown. With a bad result, a status output still
     * shows its text and any other output shows blank. Example: result bad, isStatusOutput true,
     * isRangeStatusOutput false; the outer test is true and the inner test false, so the text is
     * shown.
     */
    public View getEnumView(FXFunctionOutput output, boolean functionResultGood, int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_function_output_enum, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.function_input_header);
            holder.footer = (TextView) convertView.findViewById(R.id.function_input_footer);
            holder.type = (TextView) convertView.findViewById(R.id.function_output_type);
            holder.value = (TextView) convertView.findViewById(R.id.function_output_value);
            holder.unit = (TextView) convertView.findViewById(R.id.function_output_unit);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.type.setText(output.getDisplayName());
        holder.value.setFilters(mNormal);

        if (mIsRegistered == false) {
            holder.value.setText("not registered");
        }
        else {
            if (functionResultGood == false && output.isRangeStatusOutput() == false) {
                // Inside this branch functionResultGood is always false, so only isStatusOutput()
                // decides.
                if (functionResultGood == true || output.isStatusOutput() == false) {
                    holder.value.setText("");
                }
                else {
                    String outputValue = mViewData.outputDisplayValueForOutput(output);

                    holder.value.setText(output.getEnumeration().itemTextForStringValue(outputValue));
                }
            }
            else {
                String outputValue = mViewData.outputDisplayValueForOutput(output);

                holder.value.setText(output.getEnumeration().itemTextForStringValue(outputValue));
            }
        }

        // The unit text is cleared only for a bad result; a good result does not write the unit
        // view here.
        if (functionResultGood == false) {
            holder.unit.setText("");
        }

        // Divider handling
        configureFooterHeader(holder, position);

        return convertView;
    }

    /**
     * Shows the raw display value only for a good result and a blank otherwise. The unit label is
     * still looked up in both cases, so an empty field keeps its unit.
     */
    public View getRegularView(FXFunctionOutput output, boolean functionResultGood, int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_function_output_value, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.function_input_header);
            holder.footer = (TextView) convertView.findViewById(R.id.function_input_footer);
            holder.type = (TextView) convertView.findViewById(R.id.function_output_type);
            holder.value = (TextView) convertView.findViewById(R.id.function_output_value);
            holder.unit = (TextView) convertView.findViewById(R.id.function_output_unit);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.type.setText(output.getDisplayName());
        // Plain output values take mLengthFilter, while the status and enumeration builders take
        // mNormal.
        holder.value.setFilters(mLengthFilter);

        if (mIsRegistered == false) {
            holder.value.setText("not registered");
        }
        else {
            if (functionResultGood) {
                String outputValue = mViewData.outputDisplayValueForOutput(output);

                holder.value.setText(outputValue);
            }
            else {
                holder.value.setText("");
            }
        }

        int unitId = mViewData.outputDisplayUnitForOutput(output);
        FXUnit unit = FXLibrary.get().unitForId(unitId);

        if (unit == null) {
            holder.unit.setText("");
        }
        else {
            holder.unit.setText(unit.getText());
        }

        // Divider handling
        configureFooterHeader(holder, position);

        return convertView;
    }
    //endregion

    //region Tools
    protected boolean seperatorIsAfter(int position) {
        Object current = getItem(position);
        Object next = getItem(position + 1);

        return (current instanceof FXFunctionInput && next instanceof FXFunctionOutput);
    }

    /**
     * The mirror of seperatorIsAfter: with [in, in, out] it is true only at position 2. At
     * position 0 it reads index -1.
     */
    protected boolean seperatorIsBefore(int position) {
        Object current = getItem(position);
        Object prev = getItem(position - 1);

        return (current instanceof FXFunctionOutput && prev instanceof FXFunctionInput);
    }
    //endregion

    //region View holder
    protected static class ViewHolder {

        protected TextView header;
        protected TextView footer;
        private TextView type;
        private TextView value;
        private TextView unit;
        private TextView comp_cont;
        private Switch vswitch;
    }

    /**
     * Called last by every row builder with the holder's header and footer, so divider visibility
     * is decided after the content is bound.
     */
    protected abstract void configureFooterHeader(ViewHolder holder, int position);
    //endregion
}
