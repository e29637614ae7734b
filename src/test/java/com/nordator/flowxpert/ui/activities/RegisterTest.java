/*
 * Walks the registration section through Robolectric against a local RegistrationServer, which is
 * started once on its default port before the tests and stopped after all of them. openRegister
 * reaches RegisterActivity from the master screen's navigation spinner and returns its controller.
 * The app switches between the register and activate forms by starting the singleTop screen again,
 * and deliverNewIntent hands each such start to the running instance. The tests cover registering,
 * a refused activation, re-registering, form validation messages, and registering through a dialog
 * on a large landscape screen.
 */
package com.nordator.flowxpert.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.io.managers.RegistrationManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import registration.RegistrationServer;

/**
 * The registration section against the registration server's stand-in: register, activate (the
 * stand-in refuses), re-register.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Shared by every test; registrations() keeps the requests in order, so a test can read the
     * fields of the last one.
     */
    private static RegistrationServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RegistrationServer.start(RegistrationServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Switches the section spinner to Register and returns the register screen. */
    private static ActivityController<RegisterActivity> openRegister() throws Exception {
        Activity master = AppHost.startApp();
        master.getActionBar().setSelectedNavigationItem(1);
        AppHost.settle();
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The controller is returned rather than the activity, so that later starts can be
        // delivered to this same instance through newIntent.
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, register).setup();
        AppHost.settle();
        return controller;
    }

    private static List<String> shown(Activity activity) {
        AppHost.settle();
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        AppHost.settle();
    }

    /** What the app does on its own start of the singleTop register screen. */
    private static void deliverNewIntent(ActivityController<RegisterActivity> controller) {
        // Taking the recorded start confirms the app asked for RegisterActivity again. newIntent
        // then passes that intent to the running instance instead of creating a second screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        controller.newIntent(next);
        AppHost.settle();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void registerThenActivationIsRefusedThenReregister() throws Exception {
        ActivityController<RegisterActivity> controller = openRegister();
        RegisterActivity register = controller.get();
        assertTrue(shown(register).contains(register.getString(R.string.register_explained)));

        type(register, R.id.register_email_value, "ann@example.com");
        type(register, R.id.register_company_value, "Gas Works");
        register.findViewById(R.id.register_btn).performClick();
        press(AppHost.awaitDialog(register, "ConfirmationDialogFragment", "Registration success"), AlertDialog.BUTTON_POSITIVE);
        // The last entry the server recorded is the request just sent, and its "email" field must
        // equal the typed address.
        assertEquals("ann@example.com", server.registrations().get(server.registrations().size() - 1).get("email"));
        deliverNewIntent(controller);
        // After the new intent the activate explanation is shown and the activation code field
        // becomes visible.
        assertTrue(shown(register).contains(register.getString(R.string.activate_explained)));
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_code_value).getVisibility());

        // The server refuses this key. The failure dialog offers re-registering, and the customary
        // gas density function stays locked.
        type(register, R.id.register_code_value, "ANY-KEY");
        register.findViewById(R.id.register_btn).performClick();
        DialogFragment failed = AppHost.awaitDialog(register, "ConfirmationDialogFragment", "Activation failed");
        assertTrue(AppHost.texts(failed.getDialog().getWindow().getDecorView()).contains(register.getString(R.string.reregister)));
        assertFalse(RegistrationManager.get(register).isFeatureEnabledForDomain("functions", "fxGasDensity_C", register));

        // The neutral button is Re-register. The test waits for the app to start the register
        // screen again before delivering that start.
        press(failed, AlertDialog.BUTTON_NEUTRAL); // Re-register
        AppHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        deliverNewIntent(controller);
        assertTrue(shown(register).contains(register.getString(R.string.register_explained)));
    }

    @Test
    public void formValidationAndReregisterFromTheMenu() throws Exception {
        ActivityController<RegisterActivity> controller = openRegister();
        RegisterActivity register = controller.get();
        // Each case pairs an email with the line the error dialog lists for it. The message is
        // "Please correct these values:" followed by one "- " line per problem and a final
        // newline, and the cases cover an empty address and one with nothing after the @.
        String[][] cases = {{"", "- empty email"}, {"ann@", "- invalid email"}};
        for (String[] c : cases) {
            type(register, R.id.register_email_value, c[0]);
            register.findViewById(R.id.register_btn).performClick();
            DialogFragment error = AppHost.awaitDialog(register, "ErrorDialogFragment", "Please correct these values:\n" + c[1] + "\n");
            // Dismissing the dialog ensures that the next case finds its own dialog under the same
            // tag.
            error.dismiss();
        }

        type(register, R.id.register_email_value, "bob@example.com");
        register.findViewById(R.id.register_btn).performClick();
        press(AppHost.awaitDialog(register, "ConfirmationDialogFragment", "Registration success"), AlertDialog.BUTTON_POSITIVE);
        deliverNewIntent(controller);
        // On the activate form an empty key is the problem reported.
        type(register, R.id.register_code_value, "");
        register.findViewById(R.id.register_btn).performClick();
        AppHost.awaitDialog(register, "ErrorDialogFragment", "Please correct these values:\n- empty activation key\n").dismiss();

        // The Re-register menu item leads to the same renewed start of the register screen as the
        // dialog's neutral button.
        shadowOf(register).clickMenuItem(R.id.menu_reregister);
        AppHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        deliverNewIntent(controller);
        assertTrue(shown(register).contains(register.getString(R.string.register_explained)));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenRegistersInADialog() throws Exception {
        // With large-land no register activity is started; the form opens as a dialog on the
        // master screen.
        Activity master = AppHost.startApp();
        master.getActionBar().setSelectedNavigationItem(1);
        DialogFragment form = AppHost.awaitDialog(master, "RegisterDialogFragment", master.getString(R.string.register_explained));
        // Back on the form's dialog is ignored, and only its buttons close it.
        form.getDialog().onBackPressed(); // only the buttons close the form
        assertTrue(form.getDialog().isShowing());
        ((EditText) form.getDialog().findViewById(R.id.register_email_value)).setText("cy@example.com");
        press(form, AlertDialog.BUTTON_POSITIVE);
        AppHost.awaitDialog(master, "ConfirmationDialogFragment", "Registration success");
        // A successful registration leaves the status at FXRegistrationSend.
        assertEquals(RegistrationManager.FXRegistrationStatus.FXRegistrationSend,
                RegistrationManager.get(master).getRegistrationStatus());
    }
}
