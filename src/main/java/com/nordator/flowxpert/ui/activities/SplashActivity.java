/*
 * Shows a splash screen while FXLibrary is set up, then moves on to MasterActivity. onCreate
 * starts a worker thread that passes the preferred units to FXLibrary and reports progress and
 * outcome as message codes to SplashHandler, which runs them on the main thread. Only SPLASH_DONE
 * moves on: gotoFunctions starts two more threads, one for Volley and one for gas samples and
 * asset files, then opens MasterActivity and finishes. Those threads keep posting to the same
 * handler, which ignores messages once the activity has been garbage collected.
 */
package com.nordator.flowxpert.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.io.managers.SharedPreferencesManager;
import com.nordator.flowxpert.io.managers.WorkspaceManager;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.FlowXpertApplication;
import com.nordator.flowxpert.ui.SslVolley;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;

public class SplashActivity extends FlowXpertActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Message codes for SplashHandler: error codes open a dialog, SPLASH_INIT sets the status text
     * and SPLASH_DONE continues. The other INIT codes are posted but match no case, so they have
     * no effect.
     */
    private static final int SPLASH_DONE = 100;
    private static final int SPLASH_ERROR = 101;
    private static final int SPLASH_ERROR_VOLLEY = 102;
    private static final int SPLASH_ERROR_GAS = 103;
    private static final int SPLASH_ERROR_ASSETS = 104;
    private static final int SPLASH_INIT = 105;
    private static final int SPLASH_INIT_VOLLEY = 106;
    private static final int SPLASH_INIT_GAS = 107;
    private static final int SPLASH_INIT_ASSETS = 108;
    /**
     * Read from the "gotofunctions" extra. When false, the splash stays open after a successful
     * start instead of moving on.
     */
    private boolean mGotoFunctions = true;
    private int mGotoItem = 0;
    private TextView mStatus;
    private boolean mVolleyReady = false;

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and its messages may touch views.
     */
    private final SplashHandler mHandler = new SplashHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        Crittercism.leaveBreadcrumb("Splash.onCreate()");
        setContentView(R.layout.activity_splash);

        if (getIntent() != null) {
            // Both extras fall back to defaults when absent: true means move on to MasterActivity,
            // and 0 is the item.
            mGotoFunctions = getIntent().getBooleanExtra("gotofunctions", true);
            mGotoItem = getIntent().getIntExtra("showItem", 0);
        }

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);

        mStatus = (TextView) findViewById(R.id.splash_status);

        // Library setup runs off the main thread, and each outcome is posted to mHandler rather
        // than touching views from here.
        Thread t = new Thread() {

            public void run() {
                try {
                    Crittercism.leaveBreadcrumb("Splash SPLASH_INIT");
                    mHandler.sendEmptyMessage(SPLASH_INIT);
                    int unit = SharedPreferencesManager.getPreferredUnits(SplashActivity.this);
                    // Any exception, whether from reading the unit preference or from
                    // initWithMetric, ends the thread with SPLASH_ERROR. SPLASH_DONE is then never
                    // sent, so the splash stays behind the error dialog.
                    FXLibrary.get().initWithMetric(unit);

                    Thread.sleep(100);
                } catch (Exception e) {

                    Log.e(TAG, "Exception initialization: " + e.getMessage() + " " + e.toString());

                    mHandler.sendEmptyMessage(SPLASH_ERROR);
                    return;
                }

                mHandler.sendEmptyMessage(SPLASH_DONE);
            }
        };

        t.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both threads start at once and run in parallel, and within the second thread the gas samples
     * load before the assets. Neither thread is joined, so gotoFunctions continues immediately.
     */
    private void init() {
        Thread connectionThread = new Thread() {
            public void run() {
                loadVolley();
            }
        };
        connectionThread.start();

        Thread initializationThread = new Thread() {
            public void run() {
                loadCompositions();
                loadAssets();
            }
        };
        initializationThread.start();
    }

    /**
     * Runs on the main thread from SPLASH_DONE. The background work started by init goes on after
     * finish().
     */
    private void gotoFunctions() {
        init();

        Intent intent = new Intent(this, MasterActivity.class);
        startActivity(intent);

        finish();
    }

    private void loadCompositions() {
        try {
            Crittercism.leaveBreadcrumb("Splash SPLASH_INIT_GAS");
            mHandler.sendEmptyMessage(SPLASH_INIT_GAS);
            FXLibrary.get().initGasSamples();
        } catch (Exception e) {
            Log.e(TAG, "Exception initialization: " + e.getLocalizedMessage());
            mHandler.sendEmptyMessage(SPLASH_ERROR_GAS);
        }
    }

    /**
     * Sets mVolleyReady when a local "volley-initialized" broadcast arrives, which loadVolley
     * sends when Volley is already set up.
     */
    private BroadcastReceiver mSslReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("LocalBroadCast", "received volley-initialized");
            mVolleyReady = true;
        }
    };

    /**
     * Volley counts as set up only when the SSL context, request queue and image loader are all
     * non-null. If any one is null, initVolley runs again.
     */
    private void loadVolley() {
        // only initialize SSL the first time
        if (SslVolley.getSSLContext() != null && SslVolley.getRequestQueue() != null
                && SslVolley.getImageLoader() != null) {
            Log.d("LocalBroadCast", "Volley already initialized");
            Intent i = new Intent("volley-initialized");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } else {
            // initialize SSL
            Log.d("LocalBroadCast", "init volley");
            try {
                Crittercism.leaveBreadcrumb("Splash SPLASH_INIT_VOLLEY");
                mHandler.sendEmptyMessage(SPLASH_INIT_VOLLEY);
                ((FlowXpertApplication) getApplicationContext()).initVolley();
            } catch (Exception e) {
                Log.e(TAG, "Exception initialization: " + e.getLocalizedMessage());
                mHandler.sendEmptyMessage(SPLASH_ERROR_VOLLEY);
            }
        }
    }

    /**
     * Calls WorkspaceManager.copyAssets unless the files directory already holds a .xml file whose
     * name contains "FunctionTests". Example: with "a.xml" and "FunctionTests_en.xml" present, the
     * loop stops at the second file and nothing is copied; with only "FunctionTests.txt", the
     * filter hides it and copying runs. Any exception here is only logged, and no message is
     * posted.
     */
    private void loadAssets() {
        try {
            Crittercism.leaveBreadcrumb("Splash SPLASH_INIT_ASSETS");
            mHandler.sendEmptyMessage(SPLASH_INIT_ASSETS);
            File[] files = getFilesDir().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".xml");
                }
            });

            boolean needToCopy = true;
            for (File file : files) {
                if (file.getName().contains("FunctionTests")) {
                    needToCopy = false;
                    break;
                }
            }

            if (needToCopy) {
                WorkspaceManager.get(getAssets(), getFilesDir()).copyAssets();
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception initialization: " + e.getLocalizedMessage());
        }
    }

    // static handler class to ensure no leaks to main activity
    static class SplashHandler extends Handler {
        // weak reference to the activity to avoid memory leaks
        private final WeakReference<SplashActivity> mSplashActivity;

        public SplashHandler(SplashActivity activity) {
            mSplashActivity = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // A null referent means the activity was garbage collected, and the message is then
            // dropped.
            final SplashActivity activity = mSplashActivity.get();

            if (activity != null) {
                switch (msg.what) {
                    case SPLASH_DONE:
                        if (activity.mGotoFunctions) {
                            activity.gotoFunctions();
                        }
                        break;
                    case SPLASH_ERROR:
                        activity.showErrorDialog(activity.getString(R.string.err_title), activity.getString(R.string.err_msg_loading_library), activity.getString(android.R.string.ok), null, null);
                        break;
                    case SPLASH_ERROR_VOLLEY:
                        activity.showErrorDialog(activity.getString(R.string.err_title), activity.getString(R.string.err_msg_loading_library_volley), activity.getString(android.R.string.ok), null, null);
                        break;
                    case SPLASH_INIT:
                        activity.mStatus.setText(R.string.splash_status);
                        break;
                    case SPLASH_ERROR_GAS:
                        activity.showErrorDialog(activity.getString(R.string.err_title), activity.getString(R.string.err_msg_loading_library_gas), activity.getString(android.R.string.ok), null, null);
                        break;
                    case SPLASH_ERROR_ASSETS:
                        activity.showErrorDialog(activity.getString(R.string.err_title), activity.getString(R.string.err_msg_loading_copy_assets), activity.getString(android.R.string.ok), null, null);
                        break;
                }
            }
        }
    }
}
