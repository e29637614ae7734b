/*
 * Builds a confirmation alert from its argument bundle and reports the user's choice to the
 * hosting activity, tagged with the confirmation type read from the same bundle. onAttach binds
 * the host as the listener before onCreateDialog runs, and onCreateDialog stores the type that
 * later button clicks and onCancel pass back. The positive button is always shown, while the
 * neutral and negative buttons appear only when their labels are given.
 */
package com.nordator.flowxpert.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmationDialog extends DialogFragment {

    /**
     * Type codes a caller places under ARG_CONFIRMATION_TYPE; the dialog only hands them back
     * through the listener and never interprets them.
     */
    public static final int CONFIRM_DELETE_DB = 1001;
    public static final int CONFIRM_RUN_TESTS = 1002;
    public static final int CONFIRM_CANCEL_EDIT = 1003;
    public static final int CONFIRM_REGISTER = 1004;
    public static final int CONFIRM_ACTIVATE = 1005;
    public static final int CONFIRM_ACTIVATE_FAILED = 1006;
    // Reports
    public static final int CONFIRM_REPORT = 1007;
    public static final int CONFIRM_DELETE_NEWS = 1008;
    public static final int CONFIRM_REPORT_GRAPH = 1009;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the confirmation type of the dialog. */
    public interface ConfimationDialogListener {

        /**
         * Each callback receives the type stored in onCreateDialog, letting one host tell several
         * confirmations apart.
         */
        public abstract void onConfirmed(int confirmType);

        public abstract void onCancelled(int confirmType);

        public abstract void onNeutral(int confirmType);
    }

    private ConfimationDialogListener mListener;

    // Keys for arguments in the argument bundle.
    public static final String ARG_CONFIRMATION_MESSAGE = "dialog_confirmation_message";
    public static final String ARG_CONFIRMATION_TITLE = "dialog_confirmation_title";
    public static final String ARG_CONFIRMATION_OK = "dialog_confirmation_ok";
    public static final String ARG_CONFIRMATION_CANCEL = "dialog_confirmation_cancel";
    public static final String ARG_CONFIRMATION_NEUTRAL = "dialog_confirmation_neutral";
    public static final String ARG_CONFIRMATION_TYPE = "dialog_confirmation_type";

    private int mConfirmType;

    /* Override the Fragment.onAttach() method to instantiate the ConfimationDialogListener */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ConfimationDialogListener so we can send events to
            // the host
            mListener = (ConfimationDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement ConfimationDialogListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel of the dialog, such as a back press, is reported through onCancelled, the same
        // callback the negative button uses.
        mListener.onCancelled(mConfirmType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Please provide arguments for the confirmation message.\n"
                    + "-Confirmation message\n" + "-Confirmation type");
        }

        final String title = args.getString(ARG_CONFIRMATION_TITLE);
        final String msg = args.getString(ARG_CONFIRMATION_MESSAGE);
        String ok = args.getString(ARG_CONFIRMATION_OK);
        if (ok == null) {
            // Without an OK label the platform's standard OK text is used, so the positive button
            // always exists.
            ok = getString(android.R.string.ok);
        }
        final String cancel = args.getString(ARG_CONFIRMATION_CANCEL);
        final String neutral = args.getString(ARG_CONFIRMATION_NEUTRAL);
        // A missing type reads as 0, which matches none of the constants above.
        mConfirmType = args.getInt(ARG_CONFIRMATION_TYPE);

        builder.setMessage(msg).setTitle(title);

        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onConfirmed(mConfirmType);
            }
        });

        // A null label leaves that button off the dialog entirely; the title and message may also
        // be null.
        if (neutral != null) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onNeutral(mConfirmType);
                }
            });
        }
        if (cancel != null) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onCancelled(mConfirmType);
                }
            });
        }

        return builder.create();
    }

}
