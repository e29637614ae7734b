/*
 * Shows an about dialog whose title and body are formatted with the app version, and whose body
 * also holds the current year. The host activity must implement an empty marker interface; after
 * detach the listener is swapped for a no-op instance.
 */
package com.nordator.flowxpert.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

public class VersionDialogFragment extends DialogFragment {
    public interface IVersionDialogFragment {
    }

    private IVersionDialogFragment mListener;
    private IVersionDialogFragment sDummyListener = new IVersionDialogFragment() {
    };

    @Override
    public void onAttach(Activity activity) {
        // The cast is checked before super.onAttach, so a host of the wrong type fails with
        // IllegalStateException instead of ClassCastException.
        try {
            mListener = (IVersionDialogFragment) activity;
        } catch (ClassCastException cce) {
            throw new IllegalStateException(activity + " must implement IVersionDialogFragment");
        }

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mListener = sDummyListener;

        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format(getString(R.string.dialog_about_title), Utils.getAppVersion(getActivity())));
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_version, null, false);
        TextView details = (TextView) view.findViewById(R.id.textView8);

        // The year is read from the device clock at dialog creation and turned into a plain
        // decimal string for the details text.
        Calendar c = Calendar.getInstance(Locale.ENGLISH);

        String year = c.get(Calendar.YEAR) + "";

        details.setText(String.format(getString(R.string.dialog_about_details),
                Utils.getAppVersion(getActivity()), year));
        builder.setView(view);

        return builder.create();
    }
}
