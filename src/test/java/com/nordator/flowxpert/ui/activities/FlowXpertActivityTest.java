/*
 * Checks behaviour common to the app's screens through Robolectric. An unregistered function
 * screen shows its inputs with a registration notice where results would be. The action bar's
 * navigation spinner moves between the list and the register section. A progress dialog raised by
 * a not-initialized request error closes when the matching local broadcast arrives, even after its
 * screen was stopped and resumed. The version menu item opens an about dialog, and accelerometer
 * events raise no toast.
 */
package com.nordator.flowxpert.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.List;

/**
 * What every screen offers: the licence gate on results, the section spinner, the version
 * dialog and the shake detector.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowXpertActivityTest {

    /**
     * Only a shorter name for AppHost.settle.
     */
    private static void idle() {
        AppHost.settle();
    }

    @Test
    public void functionShowsInputsAndGatesOutputsWhenUnregistered() throws Exception {
        // Absolute pressure has gauge and atmospheric pressure as inputs; without registration the
        // results are replaced by the registration notice and "not registered".
        Activity screen = AppHost.openFunction("Absolute pressure");
        List<String> texts = AppHost.texts(screen.findViewById(R.id.function_list));
        assertTrue(texts.toString(), texts.contains("Gauge pressure"));
        assertTrue(texts.contains("Atmospheric pressure"));
        assertTrue(texts.contains("Register for free to use all functions!"));
        assertTrue(texts.contains("not registered"));
    }

    @Test
    public void sectionSpinnerSwitchesToRegisterAndBack() throws Exception {
        Activity master = AppHost.startApp();
        // Item 1 of the navigation spinner is the register section. Robolectric only records the
        // resulting start, so the intent is taken and the activity started by hand.
        master.getActionBar().setSelectedNavigationItem(1);
        idle();
        Activity register = AppHost.startActivity(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(register instanceof RegisterActivity);
        assertTrue(AppHost.texts(register.getWindow().getDecorView()).contains(register.getString(R.string.register_explained)));

        // Item 0 on the register screen goes back, recorded as a start of MasterActivity.
        register.getActionBar().setSelectedNavigationItem(0);
        idle();
        assertEquals(MasterActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void volleyProgressIsDismissedAfterTheScreenCameBack() throws Exception {
        AppHost.startApp();
        org.robolectric.android.controller.ActivityController<MasterActivity> controller =
                org.robolectric.Robolectric.buildActivity(MasterActivity.class).setup();
        // A full pause, stop, restart, start and resume cycle runs first, so the dialog below is
        // shown by a screen that has already come back once.
        controller.pause().stop().restart().start().resume();
        MasterActivity master = controller.get();
        // The not-initialized exception makes the screen show a progress dialog tagged
        // "ProgressDialogFragment"; the local broadcast with action "volley-initialized" is what
        // removes it again.
        master.onRequestResult(new com.nordator.flowxpert.exceptions.VolleyNotInitializedException("Connecting"), 0);
        idle();
        assertTrue(master.getFragmentManager().findFragmentByTag("ProgressDialogFragment") != null);
        android.support.v4.content.LocalBroadcastManager.getInstance(master)
                .sendBroadcast(new android.content.Intent("volley-initialized"));
        idle();
        assertNull(master.getFragmentManager().findFragmentByTag("ProgressDialogFragment"));
    }

    @Test
    public void versionItemOpensTheAboutDialog() throws Exception {
        Activity master = AppHost.startApp();
        assertTrue(shadowOf(master).clickMenuItem(R.id.version_number));
        idle();
        DialogFragment about = (DialogFragment) master.getFragmentManager().findFragmentByTag("VersionDialog");
        assertTrue(AppHost.texts(about.getDialog().getWindow().getDecorView()).contains("FlowXpert 1.0"));
    }

    @Test
    public void shakeDoesNotUnlockTheLicence() throws Exception {
        // The fake accelerometer is added before startApp so that the app finds it and registers a
        // listener, which the next assertion checks.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        AppHost.startApp();
        assertTrue(!shadowOf(sensors).getListeners().isEmpty());
        // Three readings along x at 40, 80 and 120 m/s² are sent to every registered listener;
        // none of them may lead to a toast.
        for (float g : new float[] {40f, 80f, 120f}) {
            SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {g, 0f, 0f}).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
        }
        idle();
        assertNull(ShadowToast.getLatestToast());
    }
}
