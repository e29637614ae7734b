/*
 * Runs two menu items of the category list through Robolectric: the library's test suite and
 * clearing the local database. Each item first asks in a confirmation dialog. confirm waits for
 * that dialog by tag and message, presses its positive button and settles; the test then waits for
 * the outcome dialog or checks the stores.
 */
package com.nordator.flowxpert.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.db.Db;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctionData;
import com.nordator.flowxpert.io.managers.CompositionsManager;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The list's menu: run the library's tests, clear the database.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {

    /**
     * AppHost.awaitDialog waits for a fragment with this tag that shows the given question; the
     * positive button carries out the action.
     */
    private static void confirm(Activity activity, String question) throws Exception {
        DialogFragment confirmation = AppHost.awaitDialog(activity, "ConfirmationDialogFragment", question);
        ((AlertDialog) confirmation.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    @Test
    public void runTestsReportsSuccess() throws Exception {
        Activity master = AppHost.startApp();
        assertTrue(shadowOf(master).clickMenuItem(R.id.run_tests));
        confirm(master, "You are about to run all the tests in the Test Suit. This might take a while...");
        // The outcome is reported through the dialog tagged "ErrorDialogFragment", even on
        // success, and its message is matched exactly as the app shows it.
        AppHost.awaitDialog(master, "ErrorDialogFragment", "Tests Succes");
    }

    @Test
    public void clearDatabaseDeletesCompositionsAndFunctionData() throws Exception {
        Activity master = AppHost.startApp();
        // Empty data for the first customary function is stored, and Biogas is checked to exist,
        // so the clear below has records of both kinds to remove.
        FXFunction function = FXLibrary.get().getAllFunctions(Constants.UNIT_CUSTOMARY).getFunctions().get(0);
        FXFunctionData data = new FXFunctionData(function.getRawName());
        Db.insertFunctionData(data);
        assertNotNull(Db.loadFunctionData(function));
        assertNotNull(CompositionsManager.get().loadCompositionForName("Biogas"));

        assertTrue(shadowOf(master).clickMenuItem(R.id.clear_db));
        confirm(master, "Are you sure you want to delete the local database?");
        assertNull(CompositionsManager.get().loadCompositionForName("Biogas"));
        // Afterwards the sample gas composition count is zero, and neither the composition nor the
        // function data loads.
        assertEquals(0, Db.getNumberOfSampleGasCompositions());
        assertNull(Db.loadFunctionData(function));
    }
}
