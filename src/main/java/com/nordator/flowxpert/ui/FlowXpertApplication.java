package com.nordator.flowxpert.ui;

import android.app.Application;
import android.util.Log;

import com.nordator.flowxpert.io.managers.SharedPreferencesManager;

/**
 * {@link Application} class of the FlowXpert Android application.
 */
public class FlowXpertApplication extends Application {

    private static final String TAG = FlowXpertApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // Preferred units are set up on every process start, before any activity is created.
        Log.d(TAG, "FlowXpertApplication onCreate()");

        //Start the SharedPreferencesManager
        SharedPreferencesManager.initPreferredUnits(this);

    }

    /**
     * This is not called from onCreate. The SslVolley getters return null until some caller runs
     * this.
     */
    public void initVolley() {
        //We initialize this here, as we need the android context.
        SslVolley.init(this);
    }

}
