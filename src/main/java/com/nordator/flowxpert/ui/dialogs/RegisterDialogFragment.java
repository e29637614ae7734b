package com.nordator.flowxpert.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.context.RegistrationContext;
import com.nordator.flowxpert.io.managers.RegistrationManager;

/**
 * Dialogfragment to do the function app registration. The hosting activity will be notified about
 * Positive/Negative button clicks
 * 
 */
public class RegisterDialogFragment extends DialogFragment {

    // Keys for arguments in the argument bundle.
    public static final String ARG_TITLE = "dialog_title";

    /* Hold a reference to registration context, which loads the views and does all the required updating */
    private RegistrationContext mRegistrationContext;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Please provide arguments for the title and message.");
        }

        final String title = args.getString(ARG_TITLE);
        // A new registration context is created each time the dialog is built.
        mRegistrationContext = new RegistrationContext(getActivity());

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_register_form, null);

        // The status is read once. This captured value drives the layout, the positive button and
        // the cancel action, even if the manager's status changes while the dialog is open.
        final RegistrationManager.FXRegistrationStatus status = RegistrationManager.get(getActivity()).getRegistrationStatus();
        switch(status) {
            case FXRegistrationNone:
            case FXRegistrationSendFailed:
            case FXRegistrationSending:
            case FXRegistrationCreated:
                // Formular with extended header and inputs
                rootView = mRegistrationContext.initViewRegistrationCreated(rootView, false);
                builder.setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled by custom listener which we set later
                    }
                });
                break;
            case FXRegistrationSend:
            case FXRegistrationActivating:
            case FXRegistrationActivationFailed:
                // Formular with activation 
                rootView = mRegistrationContext.initViewRegistrationSend(rootView, false);
                builder.setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled by custom listener which we set later
                    }
                });

                break;
            case FXRegistrationActivated:
                // Formular with ratings
                rootView = mRegistrationContext.initViewRegistrationActivated(rootView, false);
                builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled by custom listener which we set later
                    }
                });
                
                break;
        }

        builder.setView(rootView);

        // Title
        builder.setTitle(title);

        builder.setCancelable(false);
        // DialogFragment applies its own flag to the dialog, so it is cleared too.
        setCancelable(false);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Remove / Reset the current session
                mRegistrationContext.doCancel(status);
                dialog.dismiss();
            }

        });

        final AlertDialog alert = builder.create();
        // Listener to disable AutoDismiss of the positive button
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Uses the same grouping as the layout switch above, so the button matches
                        // the form it was built with.
                        switch(status) {
                            // In this case, the registration wasn't sent yet, in Activation case, it was. 
                            case FXRegistrationNone:
                            case FXRegistrationSendFailed:
                            case FXRegistrationSending:
                            case FXRegistrationCreated:
                                // Stays open when validation fails so the user can correct the
                                // input.
                                if (mRegistrationContext.validateRegistrationInput()) {
                                    mRegistrationContext.doRegister();
                                    alert.dismiss();
                                }
                                break;
                            // In Activation failed case, the form is still being shown, so we set the button    
                            case FXRegistrationSend:
                            case FXRegistrationActivating:
                            case FXRegistrationActivationFailed:
                                if (mRegistrationContext.validateActivationInput()) {
                                    mRegistrationContext.doActivate();
                                    alert.dismiss();
                                }
                                break;
                            // we have activated this app, it's only rating time
                            case FXRegistrationActivated:
                                // Falls through to default, so the dialog also closes after
                                // rating.
                                mRegistrationContext.doRateApp();
                            default:
                                alert.dismiss();
                                break;
                        }
                    }
                });
            }
        });

        return alert;

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling outside the buttons resets with a null status instead of the captured one.
        mRegistrationContext.doCancel(null);
        // Make sure any cleanup up in the context remains valid yet
        super.onCancel(dialog);
    }
}
