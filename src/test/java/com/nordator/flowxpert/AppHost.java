package com.nordator.flowxpert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.io.managers.SharedPreferencesManager;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.activities.MasterActivity;
import com.nordator.flowxpert.ui.activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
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

    /** Lets the main looper run what is due, frames (layout, list selection callbacks) included. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Idles the main looper, with time for the app's worker threads, until done says so. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not get there in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Starts the app from its launcher activity, as Android would, and returns the activity that
     * the splash hands over to, created and resumed.
     */
    public static Activity startApp() throws InterruptedException {
        createProviders();
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = startActivity(next);
        // the splash's background work: gas samples, assets, Volley
        idleUntil(() -> com.nordator.flowxpert.ui.SslVolley.getRequestQueue() != null
                && com.nordator.flowxpert.db.Db.getNumberOfSampleGasCompositions() > 1
                && new java.io.File(activity.getFilesDir(), "FunctionTests.xml").exists());
        return activity;
    }

    /** Creates and resumes the activity that an intent names. */
    public static Activity startActivity(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The texts that the visible text views under view show, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Starts the app and opens the function with that short name as the category list does,
     * then waits for its first calculation.
     */
    public static Activity openFunction(String shortName) throws InterruptedException {
        MasterActivity master = (MasterActivity) startApp();
        int units = SharedPreferencesManager.getPreferredUnits(master);
        for (FXFunction function : FXLibrary.get().getAllFunctions(units).getFunctions()) {
            if (function.getShortName().equals(shortName)) {
                master.onSingleFunctionSelected(function);
            }
        }
        Activity screen = startActivity(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.function_list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        settle();
        return screen;
    }

    /** Waits until the dialog fragment under tag shows the text, and returns it. */
    public static android.app.DialogFragment awaitDialog(Activity activity, String tag, String text)
            throws InterruptedException {
        idleUntil(() -> {
            android.app.DialogFragment d = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return d != null && d.getDialog() != null && texts(d.getDialog().getWindow().getDecorView()).contains(text);
        });
        return (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }
}
