/*
 * Builds an AlertDialog from the "dialog_title" and "dialog_message" arguments. The positive
 * button calls onRegisterApplication on the host activity, and the negative button only closes the
 * dialog.
 */
package com.nordator.flowxpert.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.nordator.flowxpert.R;

/**
 * The "please register" alert; its register button hands over to the host's registration.
 */
public class RegistrationDialogFragment extends DialogFragment {

    public interface RegistrationDialogListener {
        void onRegisterApplication();
    }

    private RegistrationDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement RegistrationDialogListener, or attaching throws
        // ClassCastException.
        mListener = (RegistrationDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs an arguments bundle; a missing key just leaves that text empty.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("dialog_title"))
                .setMessage(getArguments().getString("dialog_message"))
                .setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onRegisterApplication();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
