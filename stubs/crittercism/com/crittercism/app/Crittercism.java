/*
 * Stand-in for the Crittercism crash-reporting service's client library, which no registry
 * serves. It reports nothing: it logs the calls the app makes.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public final class Crittercism {

    private static final String TAG = "Crittercism";

    private Crittercism() {
    }

    public static void init(Context context, String appId) {
        Log.d(TAG, "init " + appId);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.d(TAG, breadcrumb);
    }
}
