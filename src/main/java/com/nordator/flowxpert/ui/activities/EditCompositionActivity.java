/*
 * Hosts an EditCompositionFragment for one composition and returns the edited result to the
 * activity that started it. onCreate passes the "arg_fxeditcomp_context" and "arg_fxeditcomp_data"
 * extras on unchanged as fragment arguments. The fragment drives the rest through IFlowX: loading
 * or editing saved compositions opens CompositionsActivity. Leaving by back or by the Up button
 * asks the fragment for its result intent and returns it with RESULT_OK.
 */
package com.nordator.flowxpert.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.ui.fragments.EditCompositionFragment;
import com.nordator.flowxpert.ui.interfaces.IFlowX;
import com.nordator.flowxpert.utils.Constants;

/**
 * The Activity which presents the {@link EditCompositionFragment}.
 */
public class EditCompositionActivity extends FlowXpertActivity implements IFlowX {

    private static final String TAG = EditCompositionActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");

        setContentView(R.layout.activity_edit_composition);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding again would put a second fragment in the
        // container.
        if (savedInstanceState == null) {

            Bundle arguments = new Bundle();
            arguments.putParcelable("arg_fxeditcomp_context",
                    getIntent().getParcelableExtra("arg_fxeditcomp_context"));
            arguments.putParcelable("arg_fxeditcomp_data",
                    getIntent().getParcelableExtra("arg_fxeditcomp_data"));

            //Init the fragment
            EditCompositionFragment fragment = new EditCompositionFragment();
            fragment.setArguments(arguments);

            //Switch the Fragment
            getFragmentManager().beginTransaction()
            .add(R.id.detail_container, fragment)
            .commitAllowingStateLoss();

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results from CompositionsActivity get no handling here beyond the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        switch(item.getItemId()) {
        // Up goes through onBackPressed instead of finish(), so leaving this way still sends the
        // fragment's result back to the caller.
        case android.R.id.home:
            onBackPressed();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onBackPressed(){

        Log.d("Test", "EditCompositionActivity: onBackPressed()");

        // The fragment is looked up by container id; it is the one added in onCreate or the one
        // restored after recreation.
        EditCompositionFragment frag = (EditCompositionFragment) getFragmentManager().findFragmentById(R.id.detail_container);

        //Get the intent to send back
        Intent returnIntent = frag.getResultIntent();

        // The result is RESULT_OK whether or not anything changed; the caller receives whatever
        // intent getResultIntent builds.
        setResult(RESULT_OK, returnIntent);

        super.onBackPressed();
    }

    @Override
    public void onLoadComposition(FXComposition defaultComposition) {

        Intent i = new Intent(this, CompositionsActivity.class);

        //Pass in the default composition
        i.putExtra("arg_compositions_comp", defaultComposition);

        //Load mode
        i.putExtra("arg_compositions_mode", true);

        // Load and edit both use REQUEST_CODE_LOAD_COMPONENT. Only the mode extra tells them
        // apart: true for load, false for edit.
        startActivityForResult(i, Constants.REQUEST_CODE_LOAD_COMPONENT);

    }

    @Override
    public void onEditCompositions(FXComposition defaultComposition) {

        Intent i = new Intent(this, CompositionsActivity.class);

        //Pass in the default composition
        i.putExtra("arg_compositions_comp", defaultComposition);

        //Edit mode
        i.putExtra("arg_compositions_mode", false);

        // False selects edit mode. The request code is the same one that onLoadComposition uses.
        startActivityForResult(i, Constants.REQUEST_CODE_LOAD_COMPONENT);

    }

    @Override
    public void updateActionButtons() {

        EditCompositionFragment fragment = (EditCompositionFragment) getFragmentManager().findFragmentById(R.id.detail_container);
        // commitAllowingStateLoss runs the transaction later, so the container can still be empty
        // just after onCreate; the null check skips the update in that case.
        if (fragment != null) {
            fragment.updateActionButtons();
        }
    }

}
