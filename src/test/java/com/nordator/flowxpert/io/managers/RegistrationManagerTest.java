/*
 * Drives RegistrationManager through the same worker-thread steps the app uses. register stores
 * the form values on the calling thread. Then, on a worker, it removes any old registration,
 * creates the new one and sends it. The class-wide server collects what is posted. The tests run
 * in name order so that the first one sees the send fail before initVolley is ever called. The
 * registration status is read after each step.
 */
package com.nordator.flowxpert.io.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.exceptions.VolleyNotInitializedException;
import com.nordator.flowxpert.io.managers.RegistrationManager.FXRegistrationStatus;
import com.nordator.flowxpert.ui.FlowXpertApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import registration.RegistrationServer;

/**
 * RegistrationManager as FlowXpertActivity's background steps call it, against the registration
 * server's stand-in. Volley is set up once per JVM, so the test without it runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationManagerTest {

    /**
     * Shared by both tests; started before the first and stopped after the last.
     */
    private static RegistrationServer server;

    /**
     * Taken from the application context when each test instance is made.
     */
    private final RegistrationManager manager = RegistrationManager.get(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void startServer() throws Exception {
        server = RegistrationServer.start(RegistrationServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** FlowXpertActivity.registerAppInBg's steps. */
    private Exception register(String email) throws Exception {
        // The values are stored before the worker starts so that registrationValues() can read
        // them back there.
        manager.setRegistrationValues(email, "Engineer", "Gas Works", true, "device-1", "Version: 1.0",
                "Device: Pixel", "Android: 15");
        // Each step returns an Exception instead of throwing. The chain stops at the first
        // non-null result and returns it, and null means every step succeeded.
        return AppHost.onWorkerThread(() -> {
            HashMap<String, String> values = manager.registrationValues();
            Exception error = manager.removeRegistration();
            if (error == null) {
                error = manager.createRegistration(values);
            }
            // When the earlier steps succeed, sendRegistration's result is returned as is.
            return error != null ? error : manager.sendRegistration();
        });
    }

    @Test
    public void a_sendBeforeVolleyIsInitialisedWaitsThenReachesTheServer() throws Exception {
        // Without Volley the send fails with VolleyNotInitializedException. The status still reads
        // created, so the local record survives the failed send.
        assertTrue(register("ann@example.com") instanceof VolleyNotInitializedException);
        assertEquals(FXRegistrationStatus.FXRegistrationCreated, manager.getRegistrationStatus());

        ((FlowXpertApplication) RuntimeEnvironment.getApplication()).initVolley();
        // After initVolley the same steps return null, and the server's latest entry must carry
        // the submitted form values.
        assertNull(register("ann@example.com"));

        List<Map<String, String>> received = server.registrations();
        // The list can hold earlier registrations, so only the last one is checked.
        Map<String, String> last = received.get(received.size() - 1);
        assertEquals("ann@example.com", last.get("email"));
        assertEquals("Engineer", last.get("occupation"));
        assertEquals("Gas Works", last.get("company"));
        assertEquals(FXRegistrationStatus.FXRegistrationSend, manager.getRegistrationStatus());
    }

    @Test
    public void b_activationIsRefusedAndReregisterBringsBackTheForm() throws Exception {
        ((FlowXpertApplication) RuntimeEnvironment.getApplication()).initVolley();
        assertNull(register("bob@example.com"));

        // The server refuses this key, as the assertions below require.
        manager.setActivationValues("ANY-KEY", "device-1");
        // Activation follows the same remove, create, send order, and only the send's result is
        // returned.
        Exception refused = AppHost.onWorkerThread(() -> {
            HashMap<String, String> values = manager.activationValues();
            manager.removeActivation();
            manager.createActivation(values);
            return manager.sendActivation(values);
        });
        assertTrue(refused != null);
        assertEquals(FXRegistrationStatus.FXRegistrationActivationFailed, manager.getRegistrationStatus());
        // Once activation has failed, the gated function stays disabled and unlock(30000) returns
        // false.
        assertFalse(manager.isFeatureEnabledForDomain("functions", "fxGasDensity_M", RuntimeEnvironment.getApplication()));
        assertFalse(manager.unlock(30000));

        // Removing the registration resets the status to none and clears the stored email.
        assertNull(AppHost.onWorkerThread(manager::removeRegistration));
        assertEquals(FXRegistrationStatus.FXRegistrationNone, manager.getRegistrationStatus());
        assertNull(manager.getRegistrationValueForKey("email"));
    }
}
