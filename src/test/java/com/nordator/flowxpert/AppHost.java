package com.nordator.flowxpert;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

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

    /**
     * Runs work on a worker thread, as the app's background tasks do, while the main looper
     * delivers what the worker posts to it.
     */
    public static <T> T onWorkerThread(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<T>(work);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }
}
