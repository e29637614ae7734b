package com.nordator.flowxpert;

import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app before its code runs, and Robolectric leaves to first use.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Creates the manifest's content provider (DbProvider), as Android does at process start. */
    public static void createProviders() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.nordator.flowxpert.contentprovider").close();
    }
}
