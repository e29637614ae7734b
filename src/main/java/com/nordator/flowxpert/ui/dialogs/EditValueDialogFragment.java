package com.nordator.flowxpert.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.context.FXEditValueViewContext;
import com.nordator.flowxpert.dto.context.ValueEditor;

/**
 * Dialogfragment to edit a value. The hosting activity will be notified about
 * Positive/Negative button clicks
 * 
 */
public class EditValueDialogFragment extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface EditValueDialogListener {

        /** Positive button has been clicked and the value was accepted */
        public abstract void onPositiveButtonClicked(DialogFragment dialog);

        /** Negative button has been clicked or the dialog was cancelled */
        public abstract void onNegativeButtonClicked(DialogFragment dialog);

        /** Neutral button has been clicked */
        public abstract void onNeutralButtonClicked(DialogFragment dialog);
    }

    /* Hold a reference to the parent Activity so we can report the button clicks to it. */
    private EditValueDialogListener mListener;
    private ValueEditor mEditor;

    /* Override the Fragment.onAttach() method to instantiate the EditValueDialogListener */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the EditValueDialogListener so we can send events to the host
            mListener = (EditValueDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement EditValueDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Please provide arguments for the EditValue Context.");
        }

        // These literal keys must match the ones the caller uses to fill the arguments.
        final FXEditValueViewContext editValueContext = getArguments().getParcelable("arg_fxedit_context");
        final String value = getArguments().getString("arg_fxedit_value");
        final int displayUnitId = getArguments().getInt("arg_fxedit_display_unit");
        final int unitId = getArguments().getInt("arg_fxedit_unit");
        // Range checking applies only to non-enumerated values with at least a minimum or a
        // maximum.
        boolean isRangeCheck = false;
        if (editValueContext.getEnumeration() == null
                && (editValueContext.getMinValue() != null || editValueContext.getMaxValue() != null)) {
            isRangeCheck = true;
        }
        final int normalColor = getResources().getColor(R.color.edit_value_label_color);
        final int errorColor = getResources().getColor(R.color.edit_value_label_error_color);
        mEditor = new ValueEditor(getActivity(), editValueContext, value, unitId, displayUnitId, isRangeCheck, normalColor, errorColor, this);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_value, null);
        // The title view is inflated on its own and later set as the dialog's custom title.
        View titleView = getActivity().getLayoutInflater().inflate(R.layout.view_browse_value, null);
        mEditor.initView(rootView, titleView);
        builder.setView(rootView);

        TextView title = (TextView) titleView.findViewById(R.id.browse_title);
        title.setText(String.format(getString(R.string.edit_value_title), editValueContext.getDisplayName()));

        // Placeholder so the OK button exists. The real handler is attached in onShow.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Handled by custom listener which we set later
            }
        });

        // The host is told first, then the editor's error icon is cleared.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                mListener.onNegativeButtonClicked(EditValueDialogFragment.this);
                mEditor.clearErrorIconInActionbar();
            }
        });

        final AlertDialog alert = builder.create();
        // The click listener is replaced in onShow because getButton only returns the button once
        // the dialog is shown. The replacement skips AlertDialog's auto-dismiss, so invalid input
        // keeps the dialog open.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (mEditor.validateAndAcceptValue()) {
                            mListener.onPositiveButtonClicked(EditValueDialogFragment.this);
                            // Dismiss only after validation passes and the host has been notified.
                            alert.dismiss();
                        }
                    }
                });
            }
        });
        alert.setCustomTitle(titleView);
        // Show the keyboard when the dialog opens
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return alert;

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // mListener is null if the fragment was never attached, so the cleanup is skipped in that
        // case.
        if (mListener != null) {
            mListener.onNegativeButtonClicked(this);
            mEditor.clearErrorIconInActionbar();
            // Rebuilds the options menu so the cleared error icon is no longer shown.
            getActivity().invalidateOptionsMenu();
        }
    }
}
