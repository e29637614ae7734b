package com.nordator.flowxpert.ui.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionOutput;
import com.nordator.flowxpert.dto.context.FXCompositionViewContext;
import com.nordator.flowxpert.dto.context.FXEditValueViewContext;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.fragments.FunctionDetailFragment;
import com.nordator.flowxpert.ui.interfaces.IFlowX;
import com.nordator.flowxpert.utils.Constants;

import java.util.ArrayList;

/**
 * The Activity which presents the {@link FunctionDetailFragment}.
 */
public class FunctionActivity extends FlowXpertActivity implements IFlowX,
FunctionDetailFragment.Callbacks {

	private static final String TAG = FunctionActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_function_detail);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {

			Bundle arguments = new Bundle();
			arguments.putParcelable("arg_fxfunc",
					getIntent().getParcelableExtra(
							"arg_fxfunc"));
			arguments.putBoolean("arg_twopane", getIntent().getBooleanExtra(
					"arg_twopane", false));

			FunctionDetailFragment fragment = new FunctionDetailFragment();
			fragment.setArguments(arguments);

			FragmentTransaction ft  = getFragmentManager().beginTransaction();
			ft.add(R.id.detail_container, fragment);
			ft.commitAllowingStateLoss();

		}

	}

	/**
	 * Dispatches results from the edit screens: REQUEST_CODE_EDIT_VALUE for a single value,
	 * REQUEST_CODE_EDIT_COMPOSITION for a composition. A result with no intent is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "FunctionDetailActivity: onActivityResult()");

		// The fragment is looked up on each result because it may have been recreated since the
		// request was started.
		FunctionDetailFragment fragment = (FunctionDetailFragment) getFragmentManager().findFragmentById(R.id.detail_container);

		//Handle the return data
		if (data != null){

			//Get the values from the intent
			String val = null;
			// -1 and 0 match the fallbacks used below when the unit extras are missing.
			int unit = -1;
			int display = 0;
			FXEditValueViewContext ctxEditValue = null;
			FXCompositionViewContext ctxComposition = null;
			Boolean nextValue = false;
			Boolean prevValue = false;

			switch (requestCode) {
			case Constants.REQUEST_CODE_EDIT_VALUE:

				Log.d(TAG, "REQUEST_CODE_EDIT_VALUE");

				// The input
				val = data.getStringExtra("edit_value_value");
				unit = data.getIntExtra("edit_value_unit", -1);
				display = data.getIntExtra("edit_display_unit", 0);
				ctxEditValue = data.getParcelableExtra("edit_value_context");

				//Call to fragment now that we have the values
				fragment.onValueUpdated(val, unit, display, ctxEditValue);

				break;

			case Constants.REQUEST_CODE_EDIT_COMPOSITION:

				Log.d(TAG, "REQUEST_CODE_EDIT_COMPOSITION");

				// The composition data
				FXCompositionData cdata = data.getParcelableExtra("edit_comp_data");
				ctxComposition = data.getParcelableExtra("edit_comp_ctx");

				//Call to fragment now that we have the values
				fragment.onCompositionUpdated(cdata, ctxComposition);

				break;
			}

			//Check if we need to go to the next value
			nextValue = data.getBooleanExtra("edit_value_goto_next", false);	
			// The index and the input/output flag come from the composition context when one was
			// returned, otherwise from the edit-value context.
			prevValue = data.getBooleanExtra("edit_value_goto_prev", false);	

			//Call the next if we need
			int index = (ctxComposition == null) ? ctxEditValue.getIndex() : ctxComposition.getIndex();
			boolean isInput = (ctxComposition == null) ? ctxEditValue.isInput() : ctxComposition.isInput();

			// When both flags are set, next wins.
			if (nextValue)
				fragment.onLoadNext(index, isInput);
			else if(prevValue)
				fragment.onLoadPrev(index, isInput);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		boolean ret = false;

		switch(item.getItemId()) {
		case android.R.id.home:
			// Up finishes directly without setting a result.
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onEditFXFunctionInput(FXFunctionInput input, String inputValue, int inputUnitID, int displayUnitId, int index, FXCompositionData data) {

		//Create the view context
		String defaultValue = null;

		//Numeric units default to a decimal zero, integer units to an integer zero
		if ((inputUnitID == FXLibrary.FXUnitIdType.FXNumUnitId.getVal()) ||
				FXLibrary.get().unitForId(inputUnitID) != null){
			// Any unit the library resolves also gets a decimal zero, and this is checked before
			// the integer unit. A unit matching neither branch leaves defaultValue null.
			defaultValue = "0.0";
		} 
		else if (inputUnitID == FXLibrary.FXUnitIdType.FXIntUnitId.getVal()){
			defaultValue = "0";
		}

		// The boolean marks inputs that carry a composition.
		FXEditValueViewContext context = new FXEditValueViewContext(input, 
				defaultValue, 
				index,
				(input.getComposition() != null),
				data);

		//Call internal handler
		editFXFunctionInput(context, inputValue, inputUnitID, displayUnitId);

	}

	@Override
	public void onEditFXFunctionOutput(FXFunctionOutput output, String outputValue, int outputUnitID, int index) {

		//Create the view context
		FXEditValueViewContext context = new FXEditValueViewContext(output, index);

		//Call internal handler
		editFXFunctionOutput(context, outputValue, outputUnitID);

	}

	@Override
	public void onEditFXComposition(String _name, String _text, String _desc, FXComposition _comp, boolean _isinput, int _index, FXCompositionData _compData) {

		// Create the view context
		FXCompositionViewContext context = new FXCompositionViewContext(_name, 
				_text, 
				_desc, 
				_comp,
				_isinput,
				_index,
				FXCompositionViewContext.FUNCTION_MODE);

		// FUNCTION_MODE here differs from the SAVED_MODE that CompositionsActivity passes for
		// editing.
		editFXComposition(context, _compData);

	}

	@Override
	public void onShowAsGraph(FXFunction function,
			ArrayList<FXFunctionInput> inputs,
			ArrayList<FXFunctionOutput> outputs){

		Intent showGraphIntent = new Intent(this, GraphActivity.class);

		showGraphIntent.putExtra("args_graph_function", function);
		showGraphIntent.putExtra("args_graph_function_inputs", inputs);
		showGraphIntent.putExtra("args_graph_function_outputs", outputs);

		startActivityForResult(showGraphIntent, Constants.REQUEST_CODE_SHOW_GRAPH);

	}

}
