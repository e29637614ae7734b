/*
 * Shows the registration screen and keeps it in step with the registration status held by
 * RegistrationManager. onCreate builds a RegistrationContext from the host activity. onCreateView,
 * which Android calls after onCreate, inflates the register form and hands it to that context to
 * set up for the current status. refreshUI repeats that setup on the existing view, and the
 * options menu adds a re-register entry that is also passed to the context.
 */
package com.nordator.flowxpert.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.context.RegistrationContext;
import com.nordator.flowxpert.io.managers.RegistrationManager;

/**
 * Register Fragment
 */
public class RegisterFragment extends FlowXpertFragment {

    /**
     * Created in onCreate, so the view setup in onCreateView and refreshUI and the menu handler
     * can all use it.
     */
    private RegistrationContext mRegistrationContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

        // our registration context
        mRegistrationContext = new RegistrationContext(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the title is set again when the user returns to this screen.
		setActionbarTitle(getString(R.string.dialog_register_title), null);
	}

    /**
     * Refreshes the UI according to the current registration status.
     */
    public void refreshUI() {
        Log.d("RegisterDebug", "onResume called...");
        // getView() returns null before onCreateView has run or after the view is destroyed, so
        // this method must only be called while the view exists.
        View rootView = getView();

        RegistrationManager regMgr = RegistrationManager.get(rootView.getContext());
        // Uses the same status groups as onCreateView: not sent or failed to send shows the
        // created state, sent or activating shows the sent state, and activated shows the
        // activated state. The init methods' return values are ignored here.
        switch (regMgr.getRegistrationStatus()) {
            case FXRegistrationNone:
            case FXRegistrationSending:
            case FXRegistrationSendFailed:
            case FXRegistrationCreated: {
                mRegistrationContext.initViewRegistrationCreated(rootView, true);
                break;
            }

            case FXRegistrationActivating:
            case FXRegistrationActivationFailed:
            case FXRegistrationSend: {
                mRegistrationContext.initViewRegistrationSend(rootView, true);
                break;
            }

            case FXRegistrationActivated:{
                mRegistrationContext.initViewRegistrationActivated(rootView, true);
                break;
            }

            default:
                break;
        }

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stays null for any status without a case, so no view is shown then.
		View rootView = null;

        RegistrationManager regMgr = RegistrationManager.get(inflater.getContext());
        switch (regMgr.getRegistrationStatus()) {
            case FXRegistrationNone:
            case FXRegistrationSending:
            case FXRegistrationSendFailed:
            case FXRegistrationCreated: {
                // Every status inflates the same form layout; only the init call that follows
                // differs.
                rootView = inflater.inflate(R.layout.fragment_register_form, container, false);
                // The view returned by the init call, not the inflated one, becomes the fragment's
                // root.
                rootView = mRegistrationContext.initViewRegistrationCreated(rootView, true);
                break;
            }

            case FXRegistrationActivating:
            case FXRegistrationActivationFailed:
            case FXRegistrationSend: {
                rootView = inflater.inflate(R.layout.fragment_register_form, container, false);
                rootView = mRegistrationContext.initViewRegistrationSend(rootView, true);
                break;
            }

            case FXRegistrationActivated:{
                rootView = inflater.inflate(R.layout.fragment_register_form, container, false);
                rootView = mRegistrationContext.initViewRegistrationActivated(rootView, true);
                break;
            }

            default:
                break;
        }


		return rootView;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_register, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {

            case R.id.menu_reregister: {

                // Returning true marks the item as handled; any other item goes to the superclass.
                mRegistrationContext.doReregister();
                ret = true;
                break;
            }

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
	}


}
