/*
 * Builds one of three dialogs from its arguments: a name-entry dialog, a rename confirmation, or
 * an overwrite confirmation. The host activity must implement the listener, and each positive
 * button reports back through it. The positive button stays enabled only while the text field is
 * non-empty. Its state is first set when the dialog is shown and then re-checked on every text
 * change; the overwrite dialog has no field and is always enabled.
 */
package com.nordator.flowxpert.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordator.flowxpert.R;

public class RenameCompositionDialogFragment extends DialogFragment{
    //static keys
    public final static String ARG_COMPOSITION_RENAME = "args_composition_rename";
    public final static String ARG_COMPOSITION_DESIRED_NAME = "args_composition_desired_name";

    public static final int CONFIRM_DELETE_DB = 1001;

    /**
     * Kept so the text watcher, the editor action and the show listener can reach the positive
     * button after onCreateDialog returns.
     */
    private AlertDialog mDialog;

    public interface RenameCompositionDialogListener {
        /**
         * newName is the typed text, and requestRename repeats the rename flag from the arguments,
         * so one callback serves both the save and the rename dialogs.
         */
        public void onRequestToRenameCompositionTo(String newName, boolean requestRename);
        /**
         * Receives the desired name from the arguments, not typed text.
         */
        public void onOverwriteComposition(String existingComposition);
    }

    private RenameCompositionDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RenameCompositionDialogListener so we can send events to the host
            mListener = (RenameCompositionDialogListener) activity;

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement RenameCompositionDialogListener");
        }
    }
    /**
     * Null in the overwrite dialog, which updateSaveButtonState reads as "always enabled".
     */
    private EditText mInput;

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    /**
     * Attached only in the name-entry dialog; the rename confirmation ignores the keyboard action.
     */
    private TextView.OnEditorActionListener mDone = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard action is routed through the positive button so it runs the same click
            // handler, and does nothing while that button is disabled.
            return mDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled() && mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    };

    /**
     * Enabled when there is no field or the field holds at least one character, so an empty field
     * disables the button and typing "a" enables it.
     */
    public void updateSaveButtonState() {
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mInput == null || mInput.getText().length() != 0);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        // Both values below come from the arguments; without a Bundle the dialog cannot choose a
        // mode.
        if (args == null) {
            throw new IllegalStateException("Please provide arguments for the confirmation message.\n" +
                    "-Confirmation message\n" +
                    "-Confirmation type");
        }

            // A missing name key gives null, and "".equals(null) is false, so a missing name
            // counts as non-empty in the tests below.
            final String newname = args.getString(ARG_COMPOSITION_DESIRED_NAME);
            final boolean rename = args.getBoolean(ARG_COMPOSITION_RENAME, false);

        // Empty name with rename false gives name entry, and a non-empty name with rename true
        // gives rename confirmation. The other two combinations fall to the overwrite branch: ""
        // with rename true, or "Mix" with rename false.
        if(("".equals(newname) && !rename) || (!"".equals(newname) && rename)){
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename_composition, null);

            mInput = (EditText) view.findViewById(R.id.dialog_rename_value);
            // Shows the current name as a hint only, so the field itself starts empty and the
            // button starts disabled.
            if(!"".equals(newname) && rename){
                mInput.setHint(newname);
            }
            mInput.addTextChangedListener(mTextWatcher);
            if(!rename){
                mInput.setOnEditorActionListener(mDone);
            }
            builder.setView(view);

            if(!"".equals(newname) && rename){
                builder.setTitle(R.string.dialog_rename_composition_confirm);
                builder.setMessage(String.format(getString(R.string.dialog_rename_composition_confirm_msg), newname));
                builder.setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the field at click time, so the callback gets the text as typed,
                        // not the hint.
                        String desiredCompositionName = mInput.getText().toString();
                        mListener.onRequestToRenameCompositionTo(desiredCompositionName, rename);
                    }
                });
            }else{
                builder.setTitle(R.string.dialog_rename_enter_composition_name);
                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String desiredCompositionName = mInput.getText().toString();
                        mListener.onRequestToRenameCompositionTo(desiredCompositionName, rename);
                    }
                });
            }
        }else{
            // Cleared because a dialog recreated in overwrite mode would otherwise keep a field
            // from an earlier mode.
            mInput = null;
            builder.setTitle(R.string.dialog_rename_composition_confirm_overwrite);
            builder.setPositiveButton(getString(R.string.overwrite), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The overwrite target is the name passed in the arguments; the user types
                    // nothing in this mode.
                    mListener.onOverwriteComposition(newname);
                }
            });
        }
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog = builder.create();
        // The initial button state is applied on show, so an empty name-entry field opens with
        // Save disabled.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateSaveButtonState();
            }
        });

        // Create the AlertDialog object and return it
        return mDialog;
    }

}
