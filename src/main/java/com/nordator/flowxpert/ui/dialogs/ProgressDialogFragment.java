/*
 * The two public factories store either a string resource id or a literal message in the
 * fragment's arguments. onCreateDialog turns that into an indeterminate ProgressDialog that the
 * user can't cancel. Because the message lives in the arguments, it is available again when the
 * system recreates the fragment.
 */
package com.nordator.flowxpert.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A waiting dialog with a message, shown under the tag "ProgressDialogFragment".
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE_ID = "message_id";
    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogFragment newInstance(int messageResId) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, messageResId);
        return newInstance(args);
    }

    public static ProgressDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        return newInstance(args);
    }

    /**
     * Arguments, unlike fields, are restored when the framework recreates the fragment.
     */
    private static ProgressDialogFragment newInstance(Bundle args) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // The resource id wins when present; otherwise the literal message is used, which may be
        // null.
        dialog.setMessage(args.containsKey(ARG_MESSAGE_ID) ? getString(args.getInt(ARG_MESSAGE_ID))
                : args.getString(ARG_MESSAGE));
        // Cancelable is set on the fragment, so back presses and outside touches don't close it;
        // only code that dismisses the fragment ends it.
        setCancelable(false);
        return dialog;
    }
}
