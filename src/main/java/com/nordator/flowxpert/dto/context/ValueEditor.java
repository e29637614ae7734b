/*
 * Binds one edit-value context to an inflated form: a text field or an enumeration spinner, a unit
 * spinner, range rows, a details line, and prev/next buttons taken from a separate action bar
 * view. The constructor only stores state; initView must then run with both views so that
 * reloadView can configure the widgets for a composition, an enumeration or a plain value. Text
 * edits, spinner picks and unit changes rewrite the shared mRawValue and its unit id, and most of
 * them re-run validation, which recolours the label and toggles the up, prev and next buttons.
 * Results go out through Callbacks, which the Context must implement.
 */
package com.nordator.flowxpert.dto.context;

import android.app.DialogFragment;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.FXEnumerationItem;
import com.nordator.flowxpert.dto.FXUnit;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.adapters.EnumerationListAdapter;
import com.nordator.flowxpert.ui.adapters.UnitListAdapter;
import com.nordator.flowxpert.utils.FXNumberFormatter;

import java.util.List;

/**
 * Also acts as the value field's focus listener, so focus changes on the field are forwarded to
 * onShowKeyboard.
 */
public class ValueEditor implements View.OnFocusChangeListener {

	public static final String ARG_FXEDIT_VALUE = "arg_fxedit_value";
	public static final String ARG_FXEDIT_UNIT = "arg_fxedit_unit";
	public static final String ARG_FXEDIT_DISPLAY_UNIT = "arg_fxedit_display_unit";
	public static final String ARG_FXEDIT_CONTEXT = "arg_fxedit_context";


    private static final String TAG = ValueEditor.class.getSimpleName();

    /**
     * Implemented by the Context given to the constructor; init casts the context to this type and
     * rejects any other.
     */
    public interface Callbacks {
        public void onValueChanged(String rawValue,
                                   int unitId,
                                   int displayUnitId,
                                   FXEditValueViewContext ctx,
                                   boolean allowUpDown,
                                   DialogFragment dialog);
        public void onError(String err);
        public void onSetUpEnabled(boolean enableUpButton);
        public void onLoadNextValue(String rawValue, int unitId, int displayUnitId, FXEditValueViewContext ctx, DialogFragment dialog);
        public void onLoadPrevValue(String rawValue, int unitId, int displayUnitId, FXEditValueViewContext ctx, DialogFragment dialog);
        public void onShowKeyboard(View v, boolean show);
        public void onEditComposition(int compositionIdx, FXComposition composition, FXCompositionData compositionData);
    }

    /**
     * No-op implementation that mCallbacks holds until init replaces it with the cast context.
     */
    private Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onValueChanged(String rawValue, int unitId, int displayUnitId, FXEditValueViewContext ctx, boolean allowUpDown, DialogFragment dialog) {}
        @Override
        public void onError(String err) {}
        @Override
        public void onSetUpEnabled(boolean enableUpButton) {}
        @Override
        public void onLoadNextValue(String rawValue, int unitId, int displayUnitId, FXEditValueViewContext ctx, DialogFragment dialog) {}
        @Override
        public void onLoadPrevValue(String rawValue, int unitId, int displayUnitId, FXEditValueViewContext ctx, DialogFragment dialog) {}
        @Override
        public void onShowKeyboard(View v, boolean show) {}
        @Override
        public void onEditComposition(int compositionIdx, FXComposition composition, FXCompositionData compositionData) {}
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * When null, initView skips every widget lookup, so the widget fields stay null and the
     * widget-touching methods must not be called.
     */
    private FXEditValueViewContext mEditValueContext;
    /**
     * Message from the last validation run, or null when the value is valid; the prev/next
     * listeners read it instead of validating again.
     */
    private String mError;
    private Context mContext;
    /**
     * Passed unchanged to the value and browse callbacks; null when the shorter constructor was
     * used.
     */
    private DialogFragment mDialog = null;

    /**
     * Value in raw (not display) formatting, expressed in mRawValueUnitId, which can differ from
     * the display unit until the user edits or changes unit.
     */
    private String mRawValue;
    private int mRawValueUnitId;
    private int mDisplayUnitId;

    /**
     * Can be switched on later by a failed validateAndAcceptValue when the context has bounds.
     */
    private boolean mShowRange;
    private int mLabelColor;
    private int mLabelErrorColor;

    /* Lists currently shown in spinners */
    private List<FXUnit> mCurrentUnits;
    /**
     * Spinner positions index straight into these lists, so each must be the same list given to
     * the matching adapter.
     */
    private List<FXEnumerationItem> mCurrentEnums;

    /**
     * Construct a new value editor.
     *
     * @param editContext edit value view context. May be null for empty edit value
     *                    view.
     * @param rawUnitId current unit id of raw value.
     * @param displayUnitId initial display unit id. May be different from
     *                      rawUnitId, e.g. when displaying a value in different
     *                      dimensions.You may pass displayUnitId and rawUnitId
     *                      equal to use the unit from raw value.
     * @param showRange set this flag to describe the possible range of input values
     *                  in a separate row.
     */
    public ValueEditor(Context context, FXEditValueViewContext editContext, String rawValue, int rawUnitId, int displayUnitId,
                            boolean showRange, int labelColor, int labelErrorColor) {
        init(context, editContext, rawValue, rawUnitId, displayUnitId, showRange, labelColor, labelErrorColor);
    }

    /**
     * Same as the first constructor but keeps the dialog for the callbacks; init does not touch
     * mDialog, so setting it first is harmless.
     */
    public ValueEditor(Context context, FXEditValueViewContext editContext, String rawValue, int rawUnitId, int displayUnitId,
                       boolean showRange, int labelColor, int labelErrorColor, DialogFragment dialog) {
        mDialog = dialog;
        init(context, editContext, rawValue, rawUnitId, displayUnitId, showRange, labelColor, labelErrorColor);
    }


    private void init(Context context, FXEditValueViewContext editContext, String rawValue, int rawUnitId, int displayUnitId,
                      boolean showRange, int labelColor, int labelErrorColor) {
        mContext = context;
        try {
            // A context without Callbacks fails here with IllegalArgumentException rather than
            // later at the first callback.
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Context must implement ValueEditor.Callbacks");
        }
        mEditValueContext = editContext;
        // The raw value is kept as passed in; reloadView formats it for display.
        mRawValue = rawValue;
        mRawValueUnitId = rawUnitId;
        mDisplayUnitId = displayUnitId;
        mShowRange = showRange;

        mLabelColor = labelColor;
        mLabelErrorColor = labelErrorColor;
    }

    /**
     * The view must contain every id looked up below and actionBarView must contain browse_prev
     * and browse_next; the same view is returned.
     */
    public View initView(View view, View actionBarView) {
        if (mEditValueContext != null) {

            mValueDescription = (TextView)view.findViewById(R.id.value_description);
            mValueField = (EditText)view.findViewById(R.id.value_field);
            mValueField.setOnEditorActionListener(mEditorActionListener);

            mValueSpinner = (Spinner)view.findViewById(R.id.value_spinner);
            mValueClear = (ImageButton)view.findViewById(R.id.value_clear);

            mValueEditComposition = (Button) view.findViewById(R.id.value_edit_composition);

            mRangeField = (TextView)view.findViewById(R.id.range_field);
            mRangeField2 = (TextView)view.findViewById(R.id.range2_field);
            mRangeDescription2 = (TextView)view.findViewById(R.id.range2_description);
            mUnitField = (Spinner)view.findViewById(R.id.unit_field);
            mDetailsField = (TextView)view.findViewById(R.id.details_field);

            mRangeCell = view.findViewById(R.id.range_wrapper);
            mRangeCell2 = view.findViewById(R.id.range2_wrapper);
            mUnitCell = view.findViewById(R.id.unit_wrapper);

            // The watcher is attached before reloadView, so the setText calls there fire
            // afterTextChanged, which re-parses the shown text into mRawValue in the display unit.
            mValueField.addTextChangedListener(mValueWatcher);

            // The browse buttons must exist before reloadView, because updateValueCell enables or
            // disables them.
            mPrev = (ImageButton)actionBarView.findViewById(R.id.browse_prev);
            mNext = (ImageButton)actionBarView.findViewById(R.id.browse_next);
            mPrev.setOnClickListener(mPrevClickedListener);
            mNext.setOnClickListener(mNextClickedListener);
            reloadView();
        }
        return view;
    }


    public String getError() {return mError;}

    /**
     * unitForId may return null for ids that are not real units; the unit row is then hidden and
     * validation picks another type.
     */
    private void reloadView() {
        FXUnit unit = FXLibrary.get().unitForId(mDisplayUnitId);

        // keyboard setup
        if (mEditValueContext.isInput()) {
            mValueField.setOnFocusChangeListener(this);
            mCallbacks.onShowKeyboard(mValueField, true);
            // Plain values select all their text on focus so typing replaces it; compositions do
            // not.
            mValueField.setSelectAllOnFocus(!mEditValueContext.isComposition());
        }

        // hide composition edit button
        mValueEditComposition.setVisibility(View.GONE);
        mValueEditComposition.setOnClickListener(null);
        // composition value
        if (mEditValueContext.isComposition()) {
            mValueField.setVisibility(View.VISIBLE);
            mValueClear.setVisibility(View.GONE);
            mValueClear.setOnClickListener(null);
            mValueSpinner.setVisibility(View.GONE);
            mValueSpinner.setOnItemSelectedListener(null);
            mValueEditComposition.setVisibility(View.VISIBLE);
            mValueEditComposition.setOnClickListener(mEditCompositionClickListener);
            mValueField.setEnabled(false);
            mValueField.setText(mEditValueContext.getCompositionData().getName());
            mRangeCell.setVisibility(View.GONE);
            mRangeCell2.setVisibility(View.GONE);
            mValueDescription.setText("Comp.");
            mUnitCell.setVisibility(View.GONE);
            // Repeating the display name as details adds nothing, so the details line is blanked
            // when the two match ignoring case.
            if (mEditValueContext.getDescription().equalsIgnoreCase(mEditValueContext.getDisplayName())) {
                mDetailsField.setText("");
            } else {
                mDetailsField.setText(mEditValueContext.getDescription());
            }
        }
        else {
            if (mEditValueContext.getEnumeration() != null) {
                mValueField.setVisibility(View.GONE);
                mValueClear.setVisibility(View.GONE);
                mValueClear.setOnClickListener(null);
                mValueSpinner.setVisibility(View.VISIBLE);
                mCurrentEnums = mEditValueContext.getEnumeration().getItems();
                EnumerationListAdapter enumAdapter =
                        new EnumerationListAdapter(mContext, R.layout.list_item_enumeration, mCurrentEnums);
                enumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mValueSpinner.setAdapter(enumAdapter);
                // The spinner starts on the item whose text matches the current raw value.
                int i = mEditValueContext.getEnumeration().itemPositionForText(mRawValue);
                mValueSpinner.setSelection(i);
                // Read-only enumerations get a disabled spinner and no listener, so mRawValue
                // cannot change through it.
                if (mEditValueContext.isInput()) {
                    mValueSpinner.setOnItemSelectedListener(mEnumerationSelectedListener);
                    mValueSpinner.setEnabled(true);
                } else {
                    mValueSpinner.setOnItemSelectedListener(null);
                    mValueSpinner.setEnabled(false);
                }
            } else {
                mValueField.setVisibility(View.VISIBLE);
                // The clear button appears, and gets a listener, only for input contexts.
                mValueClear.setVisibility(mEditValueContext.isInput() ? View.VISIBLE : View.GONE);
                mValueClear.setOnClickListener(mEditValueContext.isInput() ? mClearValueClickListener : null);
                mValueSpinner.setVisibility(View.GONE);
                mValueSpinner.setOnItemSelectedListener(null);
                // This setText runs the watcher, so mRawValue is rewritten from the display string
                // and mRawValueUnitId becomes mDisplayUnitId.
                mValueField.setText(FXNumberFormatter.displayStringFromRawString(mRawValue, mDisplayUnitId));
            }
            updateValueCell();
            // Applied even when the field is hidden for enumerations.
            mValueField.setEnabled(mEditValueContext.isInput());

            updateRangeCell();
            if (unit != null) {
                // The unit spinner lists every unit of the display unit's type, and the current
                // unit's index there picks the initial selection.
                mCurrentUnits = unit.getUnitType().getUnitItems();
                UnitListAdapter unitAdapter =
                        new UnitListAdapter(mContext, R.layout.list_item_unit, mCurrentUnits);
                unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mUnitField.setAdapter(unitAdapter);
                mUnitCell.setVisibility(View.VISIBLE);
                // The listener is set before the selection; it ignores a unit equal to
                // mDisplayUnitId, so selecting the current unit does not convert the value.
                mUnitField.setOnItemSelectedListener(mUnitSelectedListener);
                int i = mCurrentUnits.indexOf(unit);
                mUnitField.setSelection(i);
            } else {
                mUnitCell.setVisibility(View.GONE);
            }
            if (mEditValueContext.getDescription().equalsIgnoreCase(mEditValueContext.getDisplayName())) {
                mDetailsField.setText("");
            } else {
                mDetailsField.setText(mEditValueContext.getDescription());
            }
        }
    }

    /**
     * Only re-enables the up button; mError and the prev/next buttons are left as they were.
     */
    public void clearErrorIconInActionbar() {
        mCallbacks.onSetUpEnabled(true);

    }

    /**
     * Recomputes mError, then derives the label colour, the up/prev/next state and the hint from
     * it and from the default value.
     */
    private void updateValueCell() {
        mError = validationErrorString();
        mValueDescription.setTextColor(mError == null ? mLabelColor : mLabelErrorColor);

        if (mError == null) {
            mCallbacks.onSetUpEnabled(true);
            mPrev.setEnabled(true);
            mNext.setEnabled(true);
        } else {
            mCallbacks.onSetUpEnabled(false);
            mPrev.setEnabled(false);
            mNext.setEnabled(false);
        }

        /* set default value */
        if (mEditValueContext.getEnumeration() != null) {
            // Enumeration defaults are shown as given, while numeric defaults are formatted for
            // the display unit.
            mValueField.setHint(mEditValueContext.getDefaultValue());
        } else {
            mValueField.setHint(FXNumberFormatter.displayStringFromRawString(defaultValue(), mDisplayUnitId));
        }
    }

    /**
     * Exactly one range row can show: the first when the context has no range description, the
     * second when it has one. Both get the same text. For example min 0 and max 100 give "0 ..
     * 100", and a min of 5 alone gives ">= 5".
     */
    private void updateRangeCell() {
        mRangeCell.setVisibility(isRowVisible(RANGE_ROW) ? View.VISIBLE : View.GONE);
        mRangeCell2.setVisibility(isRowVisible(RANGE2_ROW) ? View.VISIBLE : View.GONE);

        if (mShowRange) {
            StringBuilder sb = new StringBuilder();
            Number minValue = minValue();
            Number maxValue = maxValue();
            if (minValue != null && maxValue != null) {

                sb.append(FXNumberFormatter.display().stringFromNumber(minValue));
                sb.append(" .. ");
                sb.append(FXNumberFormatter.display().stringFromNumber(maxValue));

            } else if (minValue != null) {
                sb.append(">= ");
                sb.append(FXNumberFormatter.display().stringFromNumber(minValue));
            } else if (maxValue != null) {
                sb.append("<= ");
                sb.append(FXNumberFormatter.display().stringFromNumber(maxValue));
            } else {
                // With no bounds at all both rows are hidden and get empty text.
                mRangeCell.setVisibility(View.GONE);
                mRangeCell2.setVisibility(View.GONE);
            }
            mRangeField.setText(sb.toString());
            mRangeField2.setText(sb.toString());
            mRangeDescription2.setText(mEditValueContext.getRangeDesciption());
        }

    }

    // Validation
    private String validationErrorString() {
        // Returns null for non-input contexts and non-numeric types; otherwise it checks parsing,
        // then the minimum, then the maximum, then integrality, and returns the first failure.
        String error = null;

        if (mEditValueContext.isInput()) {
            // An empty field is validated as the default value, which is also what the hint shows.
            String rawVal = mRawValue.length() != 0 ? mRawValue : defaultValue();

            // The value is brought into the display unit because minValue and maxValue return
            // bounds in that unit.
            if (mRawValueUnitId != mDisplayUnitId) {
                //convert
                rawVal = FXLibrary.get().convertString(rawVal, mRawValueUnitId, mDisplayUnitId);
            }


            Number conversionNum = null;

            // A known unit means a plain number and an enumeration means an enum type; otherwise
            // mDisplayUnitId itself is used as an FXUnitIdType ordinal, and an id outside the
            // enum's range, negative included, falls back to FXNoneUnitId.
            FXUnit unit = FXLibrary.get().unitForId(mDisplayUnitId);
            FXLibrary.FXUnitIdType unitIdType;
            if (unit != null) {
                unitIdType = FXLibrary.FXUnitIdType.FXNumUnitId;
            } else if (mEditValueContext.getEnumeration() != null) {
                unitIdType = FXLibrary.FXUnitIdType.FXEnumTypeUnitId;
            } else {
                try {
                    unitIdType = FXLibrary.FXUnitIdType.values()[mDisplayUnitId];
                } catch (ArrayIndexOutOfBoundsException err) {
                    err.printStackTrace();
                    unitIdType = FXLibrary.FXUnitIdType.FXNoneUnitId;
                }
            }
            // check if we need a number
            boolean isNumber = false;
            // Deliberate fall-through: only FXNumUnitId and FXIntUnitId count as numbers.
            switch (unitIdType) {
                case FXNumUnitId:
                case FXIntUnitId:
                    isNumber = true;
            }

            // only number types are validated
            if (isNumber) {
                // A null parse result means the text is not a number; text containing "E" gets the
                // more specific E-notation message.
                conversionNum = FXNumberFormatter.raw().numberFromString(rawVal);
                if (conversionNum == null) {
                    // number invalid
                    if (rawVal.contains("E")) {
                        // The two sample numbers are shown in display formatting so the message
                        // matches what the user types.
                        error = String.format("Invalid E-notation syntax (e.g. '%s' or '%s')",
                                FXNumberFormatter.displayStringFromRawString("0.6E-3"),
                                FXNumberFormatter.displayStringFromRawString("1.5E6"));
                    } else {
                        error = "Value is not a valid number";
                    }
                    return error;
                }
            } else {
                // Enumerations and other non-numeric types are never reported as invalid.
                return null;
            }

            double val;
            // check min range (number type)
            Number minVal = minValue();
            // The bound itself is accepted; for example with a minimum of 10, 9.5 fails and 10
            // passes, and the unit text is appended when a unit is known.
            if (minVal != null) {
                // check
                val = conversionNum.doubleValue();
                if (val < minVal.doubleValue()) {
                    if (unit != null) {
                        error = String.format("%s should be greater or equal than %s %s",
                                mEditValueContext.getDisplayName(),
                                FXNumberFormatter.display().stringFromNumber(minVal),
                                unit.getText());
                    } else {
                        error = String.format("%s should be greater or equal than %s",
                                mEditValueContext.getDisplayName(),
                                FXNumberFormatter.display().stringFromNumber(minVal));
                    }
                    return error;
                }
            }

            // check max range (number type)
            Number maxVal = maxValue();
            // Mirrors the minimum check: only values strictly above the bound fail.
            if (maxVal != null) {
                // check
                val = conversionNum.doubleValue();
                if (val > maxVal.doubleValue()) {
                    if (unit != null) {
                        error = String.format("%s should be less or equal than %s %s",
                                mEditValueContext.getDisplayName(),
                                FXNumberFormatter.display().stringFromNumber(maxVal), unit
                                .getText());
                    } else {
                        error = String.format("%s should be less or equal than %s",
                                mEditValueContext.getDisplayName(),
                                FXNumberFormatter.display().stringFromNumber(maxVal));
                    }
                    return error;
                }
            }

            // check "int" range

            if (unitIdType == FXLibrary.FXUnitIdType.FXIntUnitId) {
                // A second parse with the flag false yields null when the value has a fraction, so
                // "2.5" fails here and "2" passes; range errors are reported before this one.
                Number num = FXNumberFormatter.raw().numberFromString(rawVal, false);
                if (num == null) {
                    // an integer was expected but a fraction was entered
                    error = String.format("%s should be an integral number (no fraction " +
                            "allowed)", mEditValueContext.getDisplayName());
                    return error;
                }
            }

            return error;
        }
        return null;
    }

    /**
     * Validate content and update raw value
     *
     * @return true if valid
     */
    public boolean validateAndAcceptValue(boolean allowUpDown) {
        // On success mRawValue is normalised before being handed to onValueChanged; on failure the
        // range rows are forced visible if the context has a bound, so the user can see the
        // allowed interval next to the error.
        mError = validationErrorString();
        if (mError == null) {
            // no error - trigger callback to finish editing
            // set to display value
            mRawValue = FXNumberFormatter.displayRawStringFromString(mRawValue, mDisplayUnitId);
            mCallbacks.onValueChanged(mRawValue, mRawValueUnitId, mDisplayUnitId, mEditValueContext, allowUpDown, mDialog);
            return true;
        } else {
            // failed - show range and report the error
            if (!mShowRange && (mEditValueContext.getMinValue() != null || mEditValueContext.getMaxValue() != null)) {
                mShowRange = true;
                updateRangeCell();
            }
            mCallbacks.onError(mError);
            return false;
        }
    }

    /**
     * Variant that passes allowUpDown as false.
     */
    public boolean validateAndAcceptValue() {
        return validateAndAcceptValue(false);
    }

    /* Determine if row should be shown */
    private boolean isRowVisible(int row) {
        // Row ids are the constants declared near the end of the class; any other id counts as
        // visible.
        switch (row) {
            case RANGE_ROW:
                return mShowRange && mEditValueContext.getRangeDesciption().length() == 0;
            case RANGE2_ROW:
                return mShowRange && mEditValueContext.getRangeDesciption().length() != 0;
            case UNIT_ROW:
                // The unit row counts as visible only when the display id is not a known unit.
                return FXLibrary.get().unitForId(mDisplayUnitId) == null;
        }
        return true;
    }


    /**
     * Bounds are stored in the context's base unit and converted when the display unit differs; a
     * null bound stays null, so no limit applies.
     */
    private Number minValue() {
        if (mEditValueContext.getMinValue() == null) { return null; }
        if (mDisplayUnitId == mEditValueContext.getBaseUnitId()) {
            return mEditValueContext.getMinValue();
        } else {
            return FXLibrary.get().convertNumber(Double.valueOf(mEditValueContext.getMinValue().doubleValue()),
                    mEditValueContext.getBaseUnitId(), mDisplayUnitId);
        }
    }

    /**
     * Same conversion as minValue, applied to the upper bound.
     */
    private Number maxValue() {
        if (mEditValueContext.getMaxValue() == null) { return null; }
        if (mDisplayUnitId == mEditValueContext.getBaseUnitId()) {
            return mEditValueContext.getMaxValue();
        } else {
            return FXLibrary.get().convertNumber(Double.valueOf(mEditValueContext.getMaxValue().doubleValue()),
                    mEditValueContext.getBaseUnitId(), mDisplayUnitId);
        }
    }

    private String defaultValue() {
        return mEditValueContext.getDefaultValue();
    }

    /* Value field listener */
    private TextWatcher mValueWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Runs on every change, including setText calls made by this class, so after any edit the
        // raw value and its unit id both follow the display unit.
        @Override
        public void afterTextChanged(Editable s) {
            mRawValue = FXNumberFormatter.rawStringFromDisplayString(s.toString(), mDisplayUnitId);
            mRawValueUnitId = mDisplayUnitId;
            updateValueCell();
        }
    };

    /* Spinner for enumerations */
    private OnItemSelectedListener mEnumerationSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores the item's numeric value as a raw number string, not its label; validation is
            // not re-run, since enumerations never fail it.
            FXEnumerationItem item = mCurrentEnums.get(position);
            mRawValue = FXNumberFormatter.raw().stringFromNumber(Double.valueOf(item.getValue()), 0, true);
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /* Spinner for units */
    private OnItemSelectedListener mUnitSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Converts the current raw value from its own unit to the chosen one and then updates
            // both unit ids, so the range and error messages are recomputed in the new unit.
            FXUnit u = mCurrentUnits.get(position);
            if (mDisplayUnitId != u.getUnitId()) {
                mRawValue = FXLibrary.get().convertString(mRawValue, mRawValueUnitId, u.getUnitId());
                mRawValueUnitId = u.getUnitId();
                mDisplayUnitId = u.getUnitId();
                // Rewriting the field runs the watcher, which re-parses the converted text in the
                // new unit.
                mValueField.setText(FXNumberFormatter.displayStringFromRawString(mRawValue, mDisplayUnitId));
                int i = mCurrentUnits.indexOf(u);
                // Re-selecting the same position is harmless because the listener returns early
                // when the unit has not changed.
                mUnitField.setSelection(i);
                updateRangeCell();
                updateValueCell();
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /* Value text field action done listener - finish editing */
    private OnEditorActionListener mEditorActionListener = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL also covers the enter key, so both it and the Done action accept the value
            // with up/down browsing allowed; the event is consumed whether validation passes or
            // not.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                validateAndAcceptValue(true);
                return true;
            }
            return false;
        }
    };

    /* Clear value field listener */
    private OnClickListener mClearValueClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click listener is only attached for inputs, but the check keeps a stale listener
            // from clearing a read-only value.
            if (mEditValueContext.isInput()) {
                mValueField.setText("");
            }
        }
    };
    /* Edit composition button listener */
    private OnClickListener mEditCompositionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the context's index, composition and data to the host, which performs the
            // actual composition edit.
            mCallbacks.onEditComposition(mEditValueContext.getIndex(), mEditValueContext.getComposition(),
                    mEditValueContext.getCompositionData());
        }
    };
    /**
     * Browsing is refused while mError is set, and the stored error is reported instead.
     */
    private OnClickListener mPrevClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG,"load previous item...");
            if (mError == null) {
                mCallbacks.onLoadPrevValue(mRawValue, mRawValueUnitId, mDisplayUnitId, mEditValueContext, mDialog);
            } else {
                mCallbacks.onError(mError);
            }
        }
    };
    /**
     * Same rule as the previous-item button, applied to the next item.
     */
    private OnClickListener mNextClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG,"load next item...");
            if (mError == null) {
                mCallbacks.onLoadNextValue(mRawValue, mRawValueUnitId, mDisplayUnitId, mEditValueContext, mDialog);
            } else {
                mCallbacks.onError(mError);
            }
        }
    };
    private Spinner mUnitField;
    private TextView mDetailsField;
    private TextView mRangeField2;
    private TextView mRangeField;
    private TextView mRangeDescription2;
    private TextView mValueDescription;
    private EditText mValueField;
    private ImageButton mValueClear;
    private Button mValueEditComposition;
    private Spinner mValueSpinner;
    private ImageButton mPrev;
    private ImageButton mNext;
    private View mRangeCell;
    private View mRangeCell2;
    private View mUnitCell;
    /**
     * Arbitrary ids understood only by isRowVisible.
     */
    private static final int RANGE_ROW = 10;
    private static final int RANGE2_ROW = 11;
    private static final int UNIT_ROW = 12;

    /**
     * Shows the keyboard when the value field gains focus and hides it when the field loses focus;
     * only registered for input contexts.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "v:" + v + " hasFocus:" + hasFocus);
        mCallbacks.onShowKeyboard(v, hasFocus);
    }
}
