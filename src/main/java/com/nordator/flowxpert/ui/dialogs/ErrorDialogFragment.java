package com.nordator.flowxpert.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialogfragment to show an error message. The hosting activity will be notified about
 * Positive/Negative/Neutral button clicks.
 * 
 */
public class ErrorDialogFragment extends DialogFragment {

    // Keys for arguments in the argument bundle.
    public static final String ARG_TITLE = "dialog_title";
    public static final String ARG_MESSAGE = "dialog_message";
    public static final String ARG_POS_BTN = "dialog_pos_btn";
    public static final String ARG_NEG_BTN = "dialog_neg_btn";
    public static final String ARG_NEU_BTN = "dialog_neu_btn";

    /**
     * Hosts must implement this to receive the button clicks.
     */
    public interface ErrorDialogListener {

        public abstract void onNegativeButtonClicked(DialogFragment dialog);

        public abstract void onPositiveButtonClicked(DialogFragment dialog);

        public abstract void onNeutralButtonClicked(DialogFragment dialog);
    }

    /* Hold a reference to the parent Activity so we can report the button clicks to it. */
    private ErrorDialogListener mListener;

    /* Override the Fragment.onAttach() method to instantiate the ErrorDialogListener */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ErrorDialogListener so we can send events to the host
            mListener = (ErrorDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement ErrorDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        // The dialog cannot be built without an argument bundle.
        if (args == null) {
            throw new IllegalStateException("Please provide arguments for the title and message.");
        }

        final String title = args.getString(ARG_TITLE);
        final String msg = args.getString(ARG_MESSAGE);

        final String pos = args.getString(ARG_POS_BTN);
        final String neg = args.getString(ARG_NEG_BTN);
        final String neu = args.getString(ARG_NEU_BTN);

        // A missing title or message is passed as null, leaving that part empty.
        builder.setMessage(msg).setTitle(title);

        // Each button is added only when its label is given. Cancelling by back press is not
        // forwarded to the listener.
        if (pos != null) {
            builder.setPositiveButton(pos, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onPositiveButtonClicked(ErrorDialogFragment.this);
                }
            });
        }
        if (neg != null) {
            builder.setNegativeButton(neg, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    mListener.onNegativeButtonClicked(ErrorDialogFragment.this);
                }
            });
        }
        if (neu != null) {
            builder.setNeutralButton(neu, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    mListener.onNeutralButtonClicked(ErrorDialogFragment.this);
                }
            });
        }

        return builder.create();
    }
}
