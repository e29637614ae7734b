/*
 * Drives the function detail screen through Robolectric, covering the shown values, edit dialogs
 * that validate, convert units, save and move on, switches and enumerations that change inputs,
 * the unit system toggle, and the copy, mail, report and share menu items. The helpers read the
 * function list after settling, find a laid-out row by text, open an input's edit dialog and press
 * its OK button. recalculated waits for a text to appear, since recalculation finishes later than
 * the click.
 */
package com.nordator.flowxpert.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXFunctionViewData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The function screen: calculate, edit values, switches and enums, unit system and its menu.
 * The host's locale (en-US) makes US customary units the preferred ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp") // a tall phone, so that every row is laid out
public class FunctionDetailFragmentTest {

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.function_list);
    }

    private static List<String> shown(Activity screen) {
        AppHost.settle();
        return AppHost.texts(list(screen));
    }

    /** The row of the list that shows the text. */
    private static View row(Activity screen, String text) {
        // Only laid-out children are scanned and the first match wins; the tall-phone qualifier
        // keeps every input row laid out.
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not shown in " + AppHost.texts(list));
    }

    /**
     * Clicking an input row opens a dialog tagged "EditValueDialogFragment". Its AlertDialog is
     * returned so that tests can reach the value, unit and button views.
     */
    private static AlertDialog editDialog(Activity screen, String inputName) {
        row(screen, inputName).performClick();
        AppHost.settle();
        DialogFragment edit = (DialogFragment) screen.getFragmentManager().findFragmentByTag("EditValueDialogFragment");
        return (AlertDialog) edit.getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /**
     * idleUntil throws AssertionError if the text never appears. The error is caught and thrown
     * again with the list's current texts, so a failure shows what was displayed.
     */
    private static void recalculated(Activity screen, String text) throws InterruptedException {
        try {
            AppHost.idleUntil(() -> AppHost.texts(list(screen)).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(text + " not shown in " + AppHost.texts(list(screen)));
        }
    }

    @Test
    public void calculatesAndShowsInputsWithUnitsBehindTheLicenceCheck() throws Exception {
        Activity screen = AppHost.openFunction("Gas density");
        List<String> texts = shown(screen);
        // The defaults appear in customary units: 14.69594878 psi, which is one standard
        // atmosphere, and 59 °F, which is 15 °C. "Compressibility factor" stays hidden until Real
        // gas is switched on.
        assertTrue(texts.toString(), texts.containsAll(List.of("Pressure", "14.69594878", "psi", "Temperature", "59", "°F", "Real gas")));
        assertFalse(texts.contains("Compressibility factor"));
        assertTrue(texts.contains("Register for free to use all functions!"));
        assertTrue(texts.contains("not registered"));

        // The view data is rebuilt from the fragment's parcelled "arg_fxfunc" function, so the
        // calculation can be checked outside the list.
        FunctionDetailFragment detail = (FunctionDetailFragment) screen.getFragmentManager().findFragmentById(R.id.detail_container);
        FXFunctionViewData data = new FXFunctionViewData(screen, detail.getArguments().getParcelable("arg_fxfunc"));
        // For the defaults calculateResult(true) returns null, and the formatted result contains
        // 0.04235.
        assertEquals(null, data.calculateResult(true));
        assertTrue(data.getFormat(true, "", false, false), data.getFormat(true, "", false, false).contains("0.04235"));
    }

    @Test
    public void editedValueIsValidatedSavedAndRecalculated() throws Exception {
        Activity screen = AppHost.openFunction("Gas density");
        AlertDialog dialog = editDialog(screen, "Pressure");
        EditText value = (EditText) dialog.findViewById(R.id.value_field);
        TextView label = (TextView) dialog.findViewById(R.id.value_description);

        // The label turns the error colour as soon as the text stops parsing, before OK is
        // pressed. OK then shows a "ConfirmationDialogFragment" with the reason and leaves the
        // edit dialog open for the next value.
        value.setText("abc");
        assertEquals(screen.getColor(R.color.edit_value_label_error_color), label.getCurrentTextColor());
        ok(dialog);
        DialogFragment invalid = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ConfirmationDialogFragment");
        assertNotNull(invalid);
        assertTrue(AppHost.texts(invalid.getDialog().getWindow().getDecorView()).contains("Value is not a valid number"));
        invalid.dismiss();

        // A parsable value restores the normal label colour. OK saves the value, and the row later
        // shows 20.
        value.setText("20");
        assertEquals(screen.getColor(R.color.edit_value_label_color), label.getCurrentTextColor());
        ok(dialog);
        recalculated(screen, "20");

        FunctionDetailFragment detail = (FunctionDetailFragment) screen.getFragmentManager().findFragmentById(R.id.detail_container);
        FXFunctionViewData saved = new FXFunctionViewData(screen, detail.getArguments().getParcelable("arg_fxfunc"));
        // A fresh view data loads the stored inputs on a worker thread. Input 0, the pressure,
        // holds the raw typed string "20".
        AppHost.onWorkerThread(saved::loadFunctionData);
        assertEquals("20", saved.inputRawValueForInput(saved.getFunction().getInputs().get(0)));
    }

    @Test
    public void validationReportsEachRangeAndSyntaxRule() throws Exception {
        Activity screen = AppHost.openFunction("Gas density");
        AlertDialog dialog = editDialog(screen, "Temperature");
        EditText value = (EditText) dialog.findViewById(R.id.value_field);
        // Each case pairs a temperature with its message. "1.5E" has no exponent digits, -500 is
        // below the lower bound of -459.67 °F, and 2000 is above the upper bound of 1832 °F.
        String[][] cases = {
                {"1.5E", "Invalid E-notation syntax (e.g. '0.6E-3' or '1.5E6')"},
                {"-500", "Temperature should be greater or equal than -459.67 °F"},
                {"2000", "Temperature should be less or equal than 1832 °F"},
        };
        for (String[] c : cases) {
            value.setText(c[0]);
            ok(dialog);
            DialogFragment invalid = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ConfirmationDialogFragment");
            List<String> texts = AppHost.texts(invalid.getDialog().getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(c[1]));
            invalid.dismiss();
            // Settling after the dismissal keeps the next lookup by tag from finding the closed
            // dialog.
            AppHost.settle();
        }
        // "1.5E2" is 150 °F, inside the range, and the row shows it exactly as typed.
        value.setText("1.5E2");
        ok(dialog);
        recalculated(screen, "1.5E2");
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenEditsAnInputInTheDetailPane() throws Exception {
        // On large-land the master activity holds the first function's inputs in
        // function_input_list. The test waits until rows are laid out, and row 0 is gauge
        // pressure.
        Activity master = AppHost.startApp();
        ListView inputs = (ListView) master.findViewById(R.id.function_input_list);
        AppHost.idleUntil(() -> inputs.getChildCount() > 0);
        View gauge = inputs.getChildAt(0);
        assertTrue(AppHost.texts(gauge).contains("Gauge pressure"));
        gauge.performClick();
        AppHost.settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) master.getFragmentManager()
                .findFragmentByTag("EditValueDialogFragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.value_field)).setText("2.5");
        ok(dialog);
        AppHost.idleUntil(() -> AppHost.texts(master.findViewById(R.id.function_input_list)).contains("2.5"));
    }

    @Test
    public void clearAndNextMoveOnToTheFollowingInput() throws Exception {
        Activity screen = AppHost.openFunction("Gas density");
        AlertDialog dialog = editDialog(screen, "Pressure");
        EditText value = (EditText) dialog.findViewById(R.id.value_field);
        // The clear button empties the field. browse_next, looked up through the dialog's decor
        // view, keeps the new value and opens the next input's dialog, here Temperature.
        dialog.findViewById(R.id.value_clear).performClick();
        assertEquals("", value.getText().toString());
        value.setText("2");
        dialog.getWindow().getDecorView().findViewById(R.id.browse_next).performClick();
        AppHost.settle();
        DialogFragment temperature = AppHost.awaitDialog(screen, "EditValueDialogFragment", "Edit Temperature");
        recalculated(screen, "2");

        // on to the composition input, whose button opens the composition editor
        temperature.getDialog().getWindow().getDecorView().findViewById(R.id.browse_next).performClick();
        AppHost.settle();
        DialogFragment composition = AppHost.awaitDialog(screen, "EditValueDialogFragment", "Edit Gas composition");
        // The composition input's dialog has a button that starts EditCompositionActivity for a
        // result instead of editing a number.
        composition.getDialog().findViewById(R.id.value_edit_composition).performClick();
        assertEquals(com.nordator.flowxpert.ui.activities.EditCompositionActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void unitSpinnerConvertsTheValue() throws Exception {
        Activity screen = AppHost.openFunction("Gas density");
        AlertDialog dialog = editDialog(screen, "Pressure");
        Spinner units = (Spinner) dialog.findViewById(R.id.unit_field);
        units.setSelection(2); // Pa, kPa, bar, psi
        AppHost.settle();
        // Index 2 is bar. The default 14.69594878 psi equals 101325 Pa, which is 1.01325 bar, so
        // the field is rewritten in the new unit.
        assertEquals("1.01325", ((EditText) dialog.findViewById(R.id.value_field)).getText().toString());
    }

    @Test
    public void switchShowsItsConditionalInputAndEnumChangesTheValue() throws Exception {
        Activity screen = AppHost.openFunction("Gas density");
        ((Switch) row(screen, "Real gas").findViewById(R.id.function_input_boolean)).setChecked(true);
        // Switching Real gas on makes the compressibility factor input appear after recalculation.
        recalculated(screen, "Compressibility factor");

        Activity reference = AppHost.openFunction("Reference density");
        assertTrue(shown(reference).contains("Standard (15 °C)"));
        AlertDialog dialog = editDialog(reference, "Reference conditions");
        ((Spinner) dialog.findViewById(R.id.value_spinner)).setSelection(2);
        // Choosing enum entry 2 for Reference conditions replaces "Standard (15 °C)" with "US
        // standard (60 °F)" once OK is pressed.
        AppHost.settle();
        ok(dialog);
        recalculated(reference, "US standard (60 °F)");
    }

    @Test
    public void unitSelectorSwapsTheUnitSystem() throws Exception {
        Activity screen = AppHost.openFunction("Gas density");
        // The unit selector switches from customary to metric units, announces the change in a
        // toast, and the pressure is then shown in bar.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.unit_selector_function));
        assertEquals(screen.getString(R.string.msg_using_metric_units), ShadowToast.getTextOfLatestToast());
        recalculated(screen, "bar");
    }

    @Test
    public void menuSharesCopiesMailsAndReports() throws Exception {
        Activity screen = AppHost.openFunction("Gas density");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.copy_to_clipboard));
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Gas density"));

        // A long click copies the row's label and value joined with no separator, giving
        // "Temperature59".
        row(screen, "Temperature").performLongClick();
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Temperature59"));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.send_as_email));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());

        // Report an issue asks first. After confirmation a chooser opens whose wrapped intent has
        // the type "message/rfc822".
        assertTrue(shadowOf(screen).clickMenuItem(R.id.report_an_issue));
        AppHost.settle();
        DialogFragment confirm = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ConfirmationDialogFragment");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        shadowOf(screen).clickMenuItem(R.id.share_app);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());

        // Without registration, clicking the Density result row opens "RegistrationDialogFragment"
        // instead of an edit dialog.
        row(screen, "Density").performClick();
        AppHost.settle();
        assertNotNull(screen.getFragmentManager().findFragmentByTag("RegistrationDialogFragment"));
    }
}
