/*
 * Shows the editor for a single value. onCreate reads the context, the value string and the unit
 * ids from the arguments, works out whether a range check applies and which label colors to use,
 * and builds a ValueEditor from them. onCreateView lets the editor fill the layout. The up button
 * leaves the screen only when the editor reports no error.
 */
package com.nordator.flowxpert.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.context.FXEditValueViewContext;
import com.nordator.flowxpert.dto.context.ValueEditor;

public class EditValueFragment extends FlowXpertFragment {
	private String mFunctionName;
	
	private String mError;
	
	private ValueEditor mEditor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        if (getArguments().containsKey("arg_fxedit_context") && getArguments().containsKey("arg_fxedit_value") &&
        		getArguments().containsKey("arg_fxedit_unit")) {
        	FXEditValueViewContext ctxt = (FXEditValueViewContext) getArguments().getParcelable("arg_fxedit_context");
        	String value = getArguments().getString("arg_fxedit_value");
        	int unitId = getArguments().getInt("arg_fxedit_unit");
        	// The display unit key is not part of the presence check above; Bundle.getInt returns
        	// 0 when the key is absent.
        	int displayUnitId = getArguments().getInt("arg_fxedit_display_unit");
        	
        	// The range is checked only without an enumeration and with at least one bound.
        	// For example, min 0 with no max gives true, while any enumeration gives false.
        	final boolean isRangeCheck = ctxt.getEnumeration() == null && (ctxt.getMinValue() != null || ctxt.getMaxValue() != null);
        	// The normal and error label colors are read from resources once and passed to the
        	// editor.
        	final int normalColor = getResources().getColor(R.color.edit_value_label_color),
        			errorColor = getResources().getColor(R.color.edit_value_label_error_color);
        	
        	mFunctionName = ctxt.getDisplayName();
        	
        	mEditor = new ValueEditor(getActivity(), ctxt, value, unitId, displayUnitId, isRangeCheck, normalColor, errorColor);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The function name taken from the context fills the title format string; no subtitle is
		// passed.
		setActionbarTitle(String.format(getString(R.string.edit_value_title), mFunctionName), null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_value, container, false);
		return mEditor.initView(view, null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			mError = mEditor.getError();
			// A null error means the input is valid, so navigation goes up to the parent activity.
			if (mError == null) {
				NavUtils.navigateUpFromSameTask(getActivity());
			} else {
				showConfirmationMessage("Invalid input", mError + ".\nDo you want to cancel or fix this?");
				// Returning false reports the up action as unhandled, and the user stays on this
				// screen while the confirmation dialog asks them to cancel or fix the input.
				handled = false;
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
    /**
     * Validate the value in the editor and if it is
     * not valid display the correct error message. If valid
     * - execute the necessary actions to save this value.
     */
    public boolean validateAndAcceptValue() {
        // The result comes straight from the editor's own validation.
        return mEditor.validateAndAcceptValue();
    }
}
