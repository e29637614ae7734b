/*
 * Shows a CompositionsFragment where the user picks or edits a saved composition, and reports the
 * choice back to the caller as an activity result. The caller's "arg_compositions_comp" and
 * "arg_compositions_mode" extras become the fragment's arguments. The fragment then calls back
 * through IFlowX. Picking a composition returns it with RESULT_OK, leaving with back returns
 * RESULT_CANCELED, and editing opens EditCompositionActivity on top of this screen.
 */
package com.nordator.flowxpert.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.context.FXCompositionViewContext;
import com.nordator.flowxpert.ui.fragments.CompositionsFragment;
import com.nordator.flowxpert.ui.interfaces.IFlowX;
import com.nordator.flowxpert.utils.Constants;

/**
 * The Activity which presents the {@link CompositionsFragment}.
 */
public class CompositionsActivity extends FlowXpertActivity implements IFlowX {

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load_compositions);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the one already in the container, so adding again would stack a second copy.
        if (savedInstanceState == null) {

            Bundle arguments = new Bundle();
            arguments.putParcelable("arg_compositions_comp",
                    getIntent().getParcelableExtra("arg_compositions_comp"));
            // A missing mode extra defaults to true, the load mode that EditCompositionActivity
            // also requests explicitly.
            arguments.putBoolean("arg_compositions_mode",
                    getIntent().getBooleanExtra("arg_compositions_mode", true));

            //Init the fragment
            CompositionsFragment fragment = new CompositionsFragment();
            fragment.setArguments(arguments);

            //Switch the Fragment
            getFragmentManager().beginTransaction()
            .add(R.id.detail_container, fragment)
            .commitAllowingStateLoss();

        }

    }

    @Override
    public void onBackPressed(){
        //If we go back without selecting anything
        setResult(RESULT_CANCELED);
        // The result must be set before this call, because super finishes the activity and
        // delivers whatever result is set at that point.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results from EditCompositionActivity get no handling here beyond the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCompositionDataSelected(FXCompositionData data) {

        Intent returnIntent = new Intent();
        // The result reuses the input key "arg_compositions_comp", but the value here is the
        // chosen FXCompositionData, not the FXComposition that came in.
        returnIntent.putExtra("arg_compositions_comp", data);
        setResult(RESULT_OK, returnIntent);

        finish();

    }

    @Override
    public void onCompositionDataSelectedForEditing(FXCompositionData data, FXComposition comp) {

        // Prepare intent to launch EditCompositionActivity with value for input.
        // Create the view context
        FXCompositionViewContext context = new FXCompositionViewContext(data.getName(),
                "",
                "",
                comp,
                true,
                -1,
                FXCompositionViewContext.SAVED_MODE);
               
        // The context carries the data's name, empty text and description, input flag true, index
        // -1 and SAVED_MODE, so the editor treats this as a saved composition and not a function
        // input.
        Intent i = new Intent(this, EditCompositionActivity.class);

        i.putExtra("arg_fxeditcomp_context", context);
        i.putExtra("arg_fxeditcomp_data", data);
        
        startActivityForResult(i, Constants.REQUEST_CODE_EDIT_COMPOSITION);
    }

}
