/*
 * Makes sure the application's Volley networking is set up when this screen is created, and leaves
 * it alone when it is already initialized.
 */
package com.nordator.flowxpert.ui.activities;

import android.os.Bundle;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.nordator.flowxpert.ui.FlowXpertApplication;
import com.nordator.flowxpert.ui.SslVolley;

public class ResultActivity extends FlowXpertActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize Volley if it has not been set up yet.
        if (SslVolley.getSSLContext() == null || SslVolley.getRequestQueue() == null || SslVolley.getImageLoader() == null) {
            Log.d("LocalBroadCast", "init volley");
            // A failure here is only logged, so the activity still starts even when the networking
            // setup throws.
            try {
                Crittercism.leaveBreadcrumb("Splash SPLASH_INIT_VOLLEY");
                ((FlowXpertApplication)getApplicationContext()).initVolley();
            } catch (final Exception e) {
                Log.e(TAG,"Exception initialization: "+e.getLocalizedMessage());
            }
        }else {
            // Reached only when the SSL context, request queue and image loader are all non-null.
            Log.d("LocalBroadCast", "Volley already initialized");
        }
    }

}
