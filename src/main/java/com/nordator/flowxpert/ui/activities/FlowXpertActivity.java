/*
 * Shared base activity that connects the fragments, dialogs, action-bar section spinner and
 * registration flow, while subclasses supply the layouts and the two-pane flag. Dialogs are added
 * under tags through show(), and later code looks them up by those same tags, so the tag strings
 * act as shared state. Registration, activation and re-registration each follow the same path: a
 * progress dialog is shown, a DbRequestTask runs, executeRequest dispatches on the task constant,
 * and onRequestResult shows a ConfirmationDialog. The type of that dialog then decides what
 * onConfirmed, onNeutral and onCancelled do. Edited values and compositions reach the fragment in
 * detail_container either straight from dialogs or through onActivityResult, and the receiver is
 * chosen by its runtime type. An accelerometer listener detects shakes and unlocks registration
 * for a limited time.
 */
package com.nordator.flowxpert.ui.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXComponent;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.context.CompositionEditor;
import com.nordator.flowxpert.dto.context.FXCompositionViewContext;
import com.nordator.flowxpert.dto.context.FXEditValueViewContext;
import com.nordator.flowxpert.dto.context.RegistrationContext;
import com.nordator.flowxpert.dto.context.ValueEditor;
import com.nordator.flowxpert.exceptions.RegistrationException;
import com.nordator.flowxpert.exceptions.UnknownRequestException;
import com.nordator.flowxpert.exceptions.VolleyNotInitializedException;
import com.nordator.flowxpert.io.async.DbRequestTask;
import com.nordator.flowxpert.io.async.IDbRequestListener;
import com.nordator.flowxpert.io.managers.RegistrationManager;
import com.nordator.flowxpert.io.managers.SharedPreferencesManager;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.FlowXpertApplication;
import com.nordator.flowxpert.ui.SslVolley;
import com.nordator.flowxpert.ui.adapters.ActionBarAdapter;
import com.nordator.flowxpert.ui.dialogs.ConfirmationDialog;
import com.nordator.flowxpert.ui.dialogs.EditValueDialogFragment;
import com.nordator.flowxpert.ui.dialogs.ErrorDialogFragment;
import com.nordator.flowxpert.ui.dialogs.ProgressDialogFragment;
import com.nordator.flowxpert.ui.dialogs.RegisterDialogFragment;
import com.nordator.flowxpert.ui.dialogs.RegistrationDialogFragment;
import com.nordator.flowxpert.ui.dialogs.RenameCompositionDialogFragment;
import com.nordator.flowxpert.ui.dialogs.VersionDialogFragment;
import com.nordator.flowxpert.ui.fragments.CompositionsFragment;
import com.nordator.flowxpert.ui.fragments.EditCompositionFragment;
import com.nordator.flowxpert.ui.fragments.FlowXpertFragment;
import com.nordator.flowxpert.ui.fragments.FunctionDetailFragment;
import com.nordator.flowxpert.ui.fragments.GraphFragment;
import com.nordator.flowxpert.ui.interfaces.IEditValue;
import com.nordator.flowxpert.ui.interfaces.IFlowX;
import com.nordator.flowxpert.ui.interfaces.IRegister;
import com.nordator.flowxpert.utils.Constants;
import com.nordator.flowxpert.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Super class of the activities which holds all the universal activity-code
 **/
public abstract class FlowXpertActivity extends FragmentActivity implements ActionBar.OnNavigationListener,
        ErrorDialogFragment.ErrorDialogListener, FlowXpertFragment.Callbacks,
        EditValueDialogFragment.EditValueDialogListener, ValueEditor.Callbacks, CompositionEditor.Callbacks,
        CompositionsFragment.Callbacks, RenameCompositionDialogFragment.RenameCompositionDialogListener,
        RegistrationDialogFragment.RegistrationDialogListener, RegistrationContext.Callbacks, IDbRequestListener,
        ConfirmationDialog.ConfimationDialogListener, VersionDialogFragment.IVersionDialogFragment
{

    public static final String TAG = FlowXpertActivity.class.getSimpleName();

    /**
     * Current view mode, one of the MODE_* values. It starts as MODE_CATEGORY and is set to
     * MODE_EDIT_COMPOSITION whenever a composition editor is placed in the detail pane.
     */
    protected int                   VIEW_MODE          = MODE_CATEGORY;

    // ***********************************************************
    // Attributes
    // ***********************************************************

    protected static final int      TASK_REGISTER_APP   = 100;
    /**
     * Request types passed to DbRequestTask and handed back to executeRequest and onRequestResult,
     * which switch on them, so each must stay distinct.
     */
    protected static final int      TASK_ACTIVATE_APP   = 101;
    protected static final int      TASK_RE_REGISTER_APP   = 102;
    protected static final int      TASK_RUN_TESTS   = 103;

    // sections in the top navigation spinner
    protected static final int      SECTION_FLOWX      = 0;
    /**
     * Spinner positions; they must match the order in which createNavigationSpinner adds its
     * items: FlowXpert at 0, Register at 1.
     */
    protected static final int      SECTION_REGISTER   = 1;
    protected static final int      SECTION_UNKOWN     = 2;

    // view modes (VIEW_MODE)
    protected static final int      MODE_CATEGORY             = 100;
    /**
     * Values stored in VIEW_MODE.
     */
    protected static final int      MODE_FUNCTION             = 101;
    protected static final int      MODE_EDIT_COMPOSITION     = 102;

    /**
     * Time in milliseconds that a detected shake unlocks registration. The toast text in the
     * sensor listener states the same 30 seconds, so both must change together.
     */
    private static final long       UNLOCK_DURATION = 30 * 1000; // 30s
    /**
     * A shake counts once the filtered change in acceleration magnitude, in m/s², exceeds this
     * value; see the worked example in onSensorChanged.
     */
    private static final long       SHAKE_THRESHOLD = 30;

    /**
     * Spinner adapter rebuilt by createNavigationSpinner; setActionBarTitle writes the title into
     * it only once it exists.
     */
    private ActionBarAdapter        mAbAdapter;

    /**
     * True when list and detail are shown side by side. This class never assigns it, but reads it
     * to choose between dialogs or fragments inside this activity and separate activities.
     */
    protected boolean               mTwoPane;
    /**
     * Set to false each time the spinner is rebuilt. onNavigationItemSelected uses it to ignore
     * the first selection callback after a rebuild and to act only on later ones.
     */
    protected boolean               mSynthesized       = false;
    /**
     * Section the spinner currently stands for, SECTION_FLOWX or SECTION_REGISTER. The goto
     * methods skip the actual switch when it already matches.
     */
    protected int                   mCurrentSection;
    /**
     * Section recorded by gotoFlowXSection before it moves to FlowXpert; onCancel restores it, and
     * onRegistrationFinished checks it. Its default of 0 equals SECTION_FLOWX.
     */
    private int                     mPreviousSection;

    /**
     * Created by showDrawerIcon only when the layout contains a drawer_layout, which is why every
     * use checks it for null.
     */
    protected ActionBarDrawerToggle mDrawerToggle;

    // speedy shake detector
    private SensorManager           mSensorManager;
    // speedy shake detector algorithm
    private float                   mAccel;                                            // acceleration apart from gravity
    private float                   mAccelCurrent;                                     // current acceleration including gravity
    private float                   mAccelLast;                                        // last acceleration including gravity

    /**
     * Created in onCreate; onStop calls dataChanged on it to ask the system backup service to
     * schedule a backup.
     */
    private BackupManager           mBackupManager;



    /**
     * Shake detector: it keeps a filtered change in acceleration magnitude in mAccel and asks
     * RegistrationManager to unlock once that value passes SHAKE_THRESHOLD.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        /**
         * detect a shake using the android device accelerometer
         */
        @Override
        public void onSensorChanged(SensorEvent se)
        {
            // For TYPE_ACCELEROMETER, values[0..2] are the x, y and z acceleration in m/s²,
            // gravity included.
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector. A device at rest reads about gravity, which is
            // why onCreate seeds both readings with GRAVITY_EARTH.
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // Each step keeps 90% of the previous value and adds the new change, so a steady
            // reading decays toward 0. Example: with mAccel at 0 and a jump from 9.81 to 45, delta
            // is 35.19, so mAccel becomes 35.19 and passes 30. A jump to only 30 gives 20.19 and
            // triggers nothing on its own.
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter

            // Every event above the threshold calls unlock again, so one long shake can request
            // the unlock several times; the toast appears only when unlock returns true.
            if (mAccel > SHAKE_THRESHOLD) {
                boolean ok = RegistrationManager.get(getApplicationContext()).unlock(UNLOCK_DURATION);
                if (ok) {
                    Toast.makeText(getApplicationContext(), "Device will be registered for 30s", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Accuracy changes play no part in shake detection.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {}
    };

    // broadcast listener which take care that the progressdialog will be
    // dismissed
    // once the volley library has been initialized
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Handles the local "volley-initialized" broadcast by closing the progress dialog that
        // onRequestResult shows when a request failed because the network layer was not ready.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("LocalBroadCast", "received volley-initialized");
            // Posted to the UI thread because the fragment lookup and dismissal below must run
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    DialogFragment progress = (DialogFragment) getFragmentManager().findFragmentByTag(
                            "ProgressDialogFragment");
                    if (progress != null) {
                        Log.d("LocalBroadCast", "try to dismiss progressdialog");
                        // dismissAllowingStateLoss avoids an exception when the broadcast arrives
                        // after the activity state has been saved.
                        progress.dismissAllowingStateLoss();
                    }
                }
            });
        }
    };

    // ***********************************************************
    // callbacks
    // ***********************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Routes results from child activities to the fragment in detail_container. A result
        // without data is ignored, and request codes not listed below fall through to
        // handleValueChanged.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Test", "FunctionDetailActivity: onActivityResult()");
        if (data != null) {
            switch (requestCode) {
                case Constants.REQUEST_CODE_EDIT_VALUE:
                    // For this request code the detail pane must hold an EditCompositionFragment;
                    // the cast relies on that.
                    EditCompositionFragment fragment = (EditCompositionFragment) getFragmentManager().findFragmentById(
                            R.id.detail_container);

                    String rawValue = data.getStringExtra("edit_value_value");
                    int unitId = data.getIntExtra("edit_value_unit", -1);
                    FXEditValueViewContext context = (FXEditValueViewContext) data
                            .getParcelableExtra("edit_value_context");

                    // The value is applied before any navigation, so the next or previous field
                    // opens with the composition already updated.
                    fragment.onCompositionUpdated(rawValue, unitId, context);

                    boolean next = data.getBooleanExtra("edit_value_goto_next", false);
                    boolean prev = data.getBooleanExtra("edit_value_goto_prev", false);
                    int index = context.getIndex();

                    // Next wins if both flags are set; with neither set, the editor stays on the
                    // current field.
                    if (next) {
                        fragment.onLoadNext(index, context.isInput());
                    }
                    else if (prev) {
                        fragment.onLoadPrev(index, context.isInput());
                    }
                    break;
                // Result of EditCompositionActivity, started with REQUEST_CODE_EDIT_COMPOSITION from
                // onEditComposition and editFXComposition.
                case Constants.REQUEST_CODE_EDIT_COMPOSITION:
                    Log.d(TAG, "REQUEST_CODE_EDIT_COMPOSITION");

                    FXCompositionData cdata = (FXCompositionData) data.getParcelableExtra("edit_comp_data");
                    FXCompositionViewContext ctxComposition = (FXCompositionViewContext) data
                            .getParcelableExtra("edit_comp_ctx");

                    // The receiver depends on what occupies detail_container. A
                    // FunctionDetailFragment gets the updated composition directly; otherwise the
                    // ClassCastException branch hands the data to the CompositionsFragment to
                    // reload its list.
                    try {
                        FunctionDetailFragment functionfrag = (FunctionDetailFragment) getFragmentManager()
                                .findFragmentById(R.id.detail_container);
                        functionfrag.onCompositionUpdated(cdata, ctxComposition);
                    }
                    catch (ClassCastException e) {
                        e.printStackTrace();
                        // Ok -> load an existing composition -> notify cats
                        // frag
                        CompositionsFragment compfragment = (CompositionsFragment) getFragmentManager().findFragmentById(
                                R.id.detail_container);

                        Log.d(TAG, "REQUEST_CODE_EDIT_COMPOSITION");

                        compfragment.reloadCompositions(cdata);
                    }

                    break;
                // A composition picked in a loading activity arrives in the
                // "arg_compositions_comp" extra and is passed to the editor in the detail pane.
                case Constants.REQUEST_CODE_LOAD_COMPONENT:
                    EditCompositionFragment editFragment = (EditCompositionFragment) getFragmentManager().findFragmentById(
                            R.id.detail_container);
                    FXCompositionData loadedData = (FXCompositionData) data.getParcelableExtra("arg_compositions_comp");
                    editFragment.onCompositionLoaded(loadedData);
                    break;
                default:
                    // Any other request code is treated as a changed value from a value-editing
                    // activity.
                    handleValueChanged(data);
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate: " + this.getClass().getSimpleName());
        // Leaves a breadcrumb with the crash-reporting library, so reports show which subclass was
        // created.
        Crittercism.leaveBreadcrumb("FlowXpertActivity.onCreate() class:" + this.getClass().getSimpleName());

        // init backup
        mBackupManager = new BackupManager(this);

        // Up and the title start off. showDrawerIcon turns Up on for drawer layouts, and
        // doEnableUp switches it during editing.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

        // speedy shake detector
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Starts shake detection as soon as the activity exists; onPause removes the listener and
        // onResume adds it again.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        // Seeding both readings with gravity keeps the first computed delta near zero, so a device
        // at rest does not unlock on the first event.
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        // Listens for the broadcast that ends the waiting dialog which onRequestResult shows when
        // the network layer is not ready.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("volley-initialized"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume: " + this.getClass().getSimpleName());
        // Drawer, spinner and singleton checks run on every resume. Returning to the activity
        // therefore rebuilds the navigation state and may still redirect to the splash screen.
        showDrawerIcon();
        createNavigationSpinner();
        checkSingletonStatesAndRelaunchIfNeccesary();
        // Adds back the shake listener that onPause removed.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "onStart: " + this.getClass().getSimpleName());
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        Log.d(TAG, "onRestart: " + this.getClass().getSimpleName());
        super.onRestart();
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause: " + this.getClass().getSimpleName());
        // Removing the listener before super keeps the accelerometer off while the activity is not
        // in the foreground.
        mSensorManager.unregisterListener(mSensorListener);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "onStop: " + this.getClass().getSimpleName());
        // Every stop requests a backup, whether or not anything changed.
        mBackupManager.dataChanged();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy: " + this.getClass().getSimpleName());
        // Registered in onCreate, so it stays registered while the activity is only stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The receiver was unregistered just above and is not used again after destruction.
        mMessageReceiver = null;
        super.onDestroy();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Lets the drawer toggle refresh its indicator after a change such as rotation.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    // ***********************************************************
    // Buttons / Menu
    // ***********************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);

        // The version item's title is the app version formatted into the R.string.version
        // template.
        MenuItem version = menu.findItem(R.id.version_number);
        version.setTitle(String.format(getString(R.string.version), Utils.getAppVersion(this)));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.unit_selector);
        if (item != null) {
            // Only unit_selector is synced here; a check mark means customary units are preferred.
            item.setChecked((SharedPreferencesManager.getPreferredUnits(this) == Constants.UNIT_CUSTOMARY) ? true
                    : false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Both unit selector items toggle the same stored preference. Every handled item returns
        // true, and unknown items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button acts as Back when no drawer toggle consumed the event.
                onBackPressed();
                break;
            case R.id.unit_selector: {
                swapUnits(item);
                break;
            }
            case R.id.unit_selector_function: {
                swapUnits(item);
                break;
            }
            case R.id.version_number:
                showVersionDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /*
     * creates the spinner menu up in the top (actionbar) used to switch
     * between flowxpert and (des)Register
     */
    private void createNavigationSpinner()
    {
        // The order of these items defines the positions SECTION_FLOWX = 0 and SECTION_REGISTER =
        // 1.
        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.section_flowxpert));
        items.add(getString(R.string.section_register));
        mAbAdapter = new ActionBarAdapter(this, R.layout.spinner_item_actionbar, items);
        // Resetting the flag makes onNavigationItemSelected ignore the next callback, which the
        // code treats as the result of the programmatic selection below.
        mSynthesized = false;

        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getActionBar().setListNavigationCallbacks(mAbAdapter, this);
        // The section follows the interface the subclass implements, and IFlowX is checked first.
        // An activity that implements neither keeps its previous mCurrentSection.
        if ((this instanceof IFlowX)) {
            getActionBar().setSelectedNavigationItem(SECTION_FLOWX);
            mCurrentSection = SECTION_FLOWX;
        }
        else if (this instanceof IRegister) {
            getActionBar().setSelectedNavigationItem(SECTION_REGISTER);
            mCurrentSection = SECTION_REGISTER;
        }

    }

    /**
     * check all necessary Singleton States and relaunch splash if one state
     * is wrong or not initialized
     */
    private void checkSingletonStatesAndRelaunchIfNeccesary()
    {
        // SplashActivity and MasterActivity skip the check, so only other subclasses can be
        // redirected to the splash screen.
        if (this instanceof SplashActivity || this instanceof MasterActivity) {
            return;
        }

        boolean relaunch = false;

        // Any single failed check is enough to relaunch. Every check is still evaluated, so each
        // failure gets logged.
        if (FXLibrary.get().getAllMetaTags() == null) {
            Log.e(TAG, "singleton status getAllMetaTags are null -> relaunch splash");
            relaunch = true;
        }

        int unit = SharedPreferencesManager.getPreferredUnits(this);
        // Functions are looked up for the unit system that is currently preferred.
        if (FXLibrary.get().getAllFunctions(unit) == null) {
            Log.e(TAG, "singleton status getAllFunctions are null -> relaunch splash");
            relaunch = true;
        }

        // A missing SSL context, image loader or request queue also starts Volley initialisation
        // through the application, in addition to the relaunch.
        if (SslVolley.getSSLContext() == null || SslVolley.getImageLoader() == null
                || SslVolley.getRequestQueue() == null) {
            Log.e(TAG, "singleton status Volley not Initialized are null -> relaunch splash");
            ((FlowXpertApplication) getApplicationContext()).initVolley();
            relaunch = true;
        }

        if (relaunch) {
            Log.e(TAG, "singleton status relaunch splash");
            // The three flags clear the existing task, so the splash screen starts a fresh stack,
            // and finish() removes this activity as well.
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /*
     * change between metric and imperial units and update your view (called by
     * the methods onOptionsMenuSelected)
     */
    private void swapUnits(MenuItem item)
    {
        // swapUnits returns the unit system now in effect. A result that is neither metric nor
        // customary changes no check mark and shows no toast.
        int result = SharedPreferencesManager.swapUnits(this);
        if (result == Constants.UNIT_METRIC) {
            item.setChecked(false);
            Toast.makeText(this, getString(R.string.msg_using_metric_units), Toast.LENGTH_LONG).show();
        }
        else if (result == Constants.UNIT_CUSTOMARY) {
            item.setChecked(true);
            Toast.makeText(this, getString(R.string.msg_using_customary_units), Toast.LENGTH_LONG).show();
        }

        // Only a FunctionDetailFragment is refreshed; any other detail fragment keeps its
        // displayed values.
        Fragment detail = getFragmentManager().findFragmentById(R.id.detail_container);
        if (detail != null && detail instanceof FunctionDetailFragment) {
            ((FunctionDetailFragment) detail).forceRefresh();
        }
        // Invalidating reruns onPrepareOptionsMenu, so the check state follows the stored
        // preference.
        invalidateOptionsMenu();
    }

    // ***********************************************************
    // Fragment handling
    // ***********************************************************

    protected final void replace(Fragment fragment, int container, boolean addtobackstack)
    {
        // Replaces the content of the container with a fade. commitAllowingStateLoss keeps a call
        // made after state saving from throwing, but the change can be lost if the activity is
        // recreated.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.fadein, R.animator.fadeout);
        ft.replace(container, fragment);
        if (addtobackstack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    protected final void add(Fragment fragment, int container, boolean addtobackstack)
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.fadein, R.animator.fadeout);
        // Unlike replace, the new fragment is layered on top of whatever the container already
        // holds.
        ft.add(container, fragment);
        if (addtobackstack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    protected final void slide(Fragment fragment, int container, boolean addtobackstack)
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The four animators serve entering and exiting, and the reverse pair when the back stack
        // is popped.
        ft.setCustomAnimations(R.animator.slideinright, R.animator.slideoutleft, R.animator.slideinleft,
                R.animator.slideoutright);
        ft.replace(container, fragment);
        if (addtobackstack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    // ***********************************************************
    // Alerts
    // ***********************************************************

    @Override
    public void onShowAlert(String title, String message, String okButtonTitle)
    {
        // Only an OK button is set; the negative and neutral titles stay null.
        showErrorDialog(title, message, okButtonTitle, null, null);
    }

    @Override
    public void onShowRegisterAlert(String title, String message)
    {
        // The registration dialog receives only a title and a message; its listener callbacks are
        // implemented further down in this class.
        DialogFragment dialog = new RegistrationDialogFragment();
        Bundle args = new Bundle();
        args.putString("dialog_title", title);
        args.putString("dialog_message", message);
        dialog.setArguments(args);

        show(dialog, "RegistrationDialogFragment");
    }

    protected void show(DialogFragment dialog, String dialogname)
    {
        // Every dialog is added under a tag. Code elsewhere in this class finds dialogs by these
        // exact strings, so a changed tag breaks those lookups.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, dialogname);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onShowConfirmationMessage(String title, String msg, String okBtn, String cancelBtn, int confirmationype)
    {
        // Delegates with a null neutral button, so only OK and Cancel are offered.
        onShowConfirmationMessage(title, msg, okBtn, null, cancelBtn, confirmationype);
    }

    public void onShowConfirmationMessage(String title, String msg, String okBtn, String neutralBtn, String cancelBtn,
            int confirmationype)
    {
        DialogFragment dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString("dialog_confirmation_title", title);
        args.putString("dialog_confirmation_message", msg);
        args.putString("dialog_confirmation_ok", okBtn);
        args.putString("dialog_confirmation_neutral", neutralBtn);
        args.putString("dialog_confirmation_cancel", cancelBtn);
        // The switches in onConfirmed, onNeutral and onCancelled compare against the same
        // ConfirmationDialog constants that are passed here.
        args.putInt("dialog_confirmation_type", confirmationype);
        dialog.setArguments(args);

        show(dialog, "ConfirmationDialogFragment");
    }

    @Override
    public void onConfirmed(int what)
    {
        // Unlisted confirmation types do nothing.
        switch (what) {
            // A failed activation confirmed with OK goes back to registration, just like
            // CONFIRM_REGISTER.
            case ConfirmationDialog.CONFIRM_REGISTER:
                onRegisterApplication();
                break;
            // Activation success calls onRegistrationFinished, which returns to FlowXpert only if
            // that was the previous section.
            case ConfirmationDialog.CONFIRM_ACTIVATE:
                onRegistrationFinished();
                break;
            case ConfirmationDialog.CONFIRM_ACTIVATE_FAILED:
                onRegisterApplication();
                break;
            // Both report types start from whatever fragment occupies the relevant container.
            case ConfirmationDialog.CONFIRM_REPORT:
                reportAnIssue();
                break;
            case ConfirmationDialog.CONFIRM_REPORT_GRAPH:
                reportAnIssueWithGraph();
                break;
        }
    }

    @Override
    public void onNeutral(int what)
    {
        // Only activation failure offers a neutral "re-register" button.
        switch (what) {
            case ConfirmationDialog.CONFIRM_ACTIVATE_FAILED:
                onReregister();
                break;
        }
    }

    @Override
    public void onCancelled(int what)
    {
        // Cancelling CONFIRM_CANCEL_EDIT discards the invalid edit and closes the dialogs.
        // Cancelling CONFIRM_REGISTER switches the spinner to the register section.
        switch (what) {
            case ConfirmationDialog.CONFIRM_CANCEL_EDIT:
                // One of the edited fields contains an invalid value.
                doEnableUp(true);
                hideEditValueDialog();
                break;
            case ConfirmationDialog.CONFIRM_REGISTER:
                gotoRegisterSection();
                break;
            // Cancelling the activation success dialog while in FlowXpert calls gotoFlowXSection.
            // Because the section already matches, this only reselects the spinner item and
            // records the section.
            case ConfirmationDialog.CONFIRM_ACTIVATE:
                if (mCurrentSection == SECTION_FLOWX) {
                    gotoFlowXSection();
                }
                break;
        }
    }

    protected void doEnableUp(boolean enableUp)
    {
        // The icon doubles as a status: the logo while Up is allowed, the warning icon while it is
        // disabled. CONFIRM_CANCEL_EDIT switches it back to the logo.
        getActionBar().setDisplayHomeAsUpEnabled(enableUp);
        if (enableUp) {
            getActionBar().setIcon(R.drawable.logo_abb_black);
        }
        else {
            getActionBar().setIcon(R.drawable.ic_warning);
        }
    }

    public void showErrorDialog(String title, String text, String posBtnTitle, String negBtnTitle, String neuBtnTitle)
    {
        // Any error dialog already shown is dismissed first, so the new error replaces it.
        DialogFragment frag = (DialogFragment) getFragmentManager().findFragmentByTag("ErrorDialogFragment");
        if (frag != null) {
            frag.dismissAllowingStateLoss();
        }

        DialogFragment dialog = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("dialog_title", title);
        args.putString("dialog_message", text);
        args.putString("dialog_pos_btn", posBtnTitle);
        args.putString("dialog_neg_btn", negBtnTitle);
        args.putString("dialog_neu_btn", neuBtnTitle);
        dialog.setArguments(args);

        show(dialog, "ErrorDialogFragment");
    }

    public void showVersionDialog()
    {
        DialogFragment dialog = new VersionDialogFragment();
        show(dialog, "VersionDialog");
    }

    public void showRenameCompositionDialog(String desiredCompositionName, boolean renameToName)
    {
        DialogFragment dialog = new RenameCompositionDialogFragment();
        Bundle args = new Bundle();
        args.putString("args_composition_desired_name", desiredCompositionName);
        args.putBoolean("args_composition_rename", renameToName);
        dialog.setArguments(args);

        show(dialog, "RenameCompositionDialogListener");
    }

    @Override
    public void onPositiveButtonClicked(DialogFragment dialog)
    {
        // All three buttons of the error dialog only close it; no further action follows.
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onNegativeButtonClicked(DialogFragment dialog)
    {
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onNeutralButtonClicked(DialogFragment dialog)
    {
        dialog.dismissAllowingStateLoss();
    }

    // ***********************************************************
    // ActionBar
    // ***********************************************************

    @Override
    public void onSetActionbarTitle(String title, String sub)
    {
        // update titles and re-create navigation spinner (FlowXpert /
        // Register)
        createNavigationSpinner();
        // The order matters: the spinner and adapter are rebuilt first, so setActionBarTitle
        // writes into the new adapter.
        setActionBarTitle(title, sub);
        showDrawerIcon();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setActionBarTitle(String title, String sub)
    {
        // The title goes both to the action bar and, below, to the spinner adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar ab = getActionBar();
            ab.setTitle(title);
            ab.setSubtitle(sub);
        }
        if (mAbAdapter != null) {
            mAbAdapter.setTitle(title, sub);
            mAbAdapter.notifyDataSetChanged();
            // Both the platform and the support invalidation run, so the menu is rebuilt through
            // either path.
            invalidateOptionsMenu();
            supportInvalidateOptionsMenu();
        }

    }

    // ***********************************************************
    // CompositionEditor.Callbacks
    // ***********************************************************

    @Override
    public void onRequestToRenameCompositionTo(String desiredCompositionName, boolean renameToName)
    {
        // Forwards to the composition editor in detail_container; when the pane holds none, the
        // request is dropped.
        EditCompositionFragment fragment = (EditCompositionFragment) getFragmentManager().findFragmentById(
                R.id.detail_container);

        if (mTwoPane) {
            fragment = (EditCompositionFragment) getFragmentManager().findFragmentById(R.id.detail_container);
        }
        if (fragment != null) {
            fragment.onRequestToRenameCompositionTo(desiredCompositionName, renameToName);
        }
    }

    @Override
    public void onOverwriteComposition(String newname)
    {
        EditCompositionFragment fragment = (EditCompositionFragment) getFragmentManager().findFragmentById(
                R.id.detail_container);
        if (fragment != null) {
            fragment.onOverwriteComposition(newname);
        }
    }

    @Override
    public void onRegisterApplication()
    {
        // Two-pane layouts show the registration form as a dialog; single-pane layouts open
        // RegisterActivity.
        if (mTwoPane) {
            DialogFragment dialog = new RegisterDialogFragment();
            Bundle args = new Bundle();
            args.putString("dialog_title", getString(R.string.dialog_register_title));
            dialog.setArguments(args);
            show(dialog, "RegisterDialogFragment");
        }
        else {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void onRegistrationFinished()
    {
        // Returns to FlowXpert only when that was the earlier section; mPreviousSection is set by
        // gotoFlowXSection.
        if (mPreviousSection == SECTION_FLOWX) {
            gotoFlowXSection();
        }
    }

    @Override
    public void onReregister()
    {
        // run the removal in a background thread
        DialogFragment dialog = ProgressDialogFragment.newInstance(R.string.dialog_wait_reregister);
        show(dialog, "ProgressDialogFragment");
        // On success, onRequestResult calls onConfirmed with CONFIRM_REGISTER, so removing the old
        // registration leads straight into registering again.
        DbRequestTask task = new DbRequestTask(this, TASK_RE_REGISTER_APP);
        task.execute();
    }

    @Override
    public void onRegister(String email, String occupation, String company, Boolean receiveNews)
    {
        // create values set to serialize storage
        RegistrationManager rm = RegistrationManager.get(this);
        // The version, device and OS strings are formatted into resource templates and stored
        // together with the form values and the device id.
        String version = Utils.getAppVersion(getApplicationContext());
        String appVersion = String.format(getString(R.string.registration_version), version);
        String device = String.format(getString(R.string.registration_device), Utils.getDeviceName());
        String os = String.format(getString(R.string.registration_os), Utils.getOsVersion());
        rm.setRegistrationValues(email, occupation, company, receiveNews, Utils.getUniqueDeviceId(getBaseContext()),
                appVersion, device, os);

        // run registration in a background thread
        DialogFragment dialog = ProgressDialogFragment.newInstance(R.string.dialog_wait_register);
        show(dialog, "ProgressDialogFragment");
        // The values must be stored before the task starts, because registerAppInBg reads them
        // from RegistrationManager rather than from these parameters.
        DbRequestTask task = new DbRequestTask(this, TASK_REGISTER_APP);
        task.execute();
    }

    @Override
    public void onActivate(String activation)
    {
        // create values set to serialize storage
        RegistrationManager rm = RegistrationManager.get(this);
        // The activation code and device id are stored first; activateAppInBg fetches them back
        // through activationValues().
        rm.setActivationValues(activation, Utils.getUniqueDeviceId(getBaseContext()));

        // run activation in a background thread
        DialogFragment dialog = ProgressDialogFragment.newInstance(R.string.dialog_wait_activate);
        show(dialog, "ProgressDialogFragment");
        DbRequestTask task = new DbRequestTask(this, TASK_ACTIVATE_APP);
        task.execute();
    }

    @Override
    public void onInvalidFields(String message)
    {
        // Only single-pane layouts show an error dialog from here; in two-pane mode nothing is
        // shown.
        if (!mTwoPane) {
            showErrorDialog(getString(R.string.dialog_err_title), message, "ok", null, null);
        }
    }

    @Override
    public void onRateApp()
    {
        String appPackageName = getPackageName(); // getPackageName() from
                                                  // Context or Activity object
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        // NO_HISTORY keeps the store page out of the activity history. CLEAR_WHEN_TASK_RESET lets
        // it be cleared when the task is reset from the launcher.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(marketIntent);
    }

    @Override
    public void onCancel(RegistrationManager.FXRegistrationStatus status)
    {
        // If FlowXpert is current, it is reselected; then the spinner goes back to the recorded
        // previous section. Example: after gotoRegisterSection, mCurrentSection is REGISTER and
        // mPreviousSection is still FLOWX, so cancelling sets the spinner to FLOWX without
        // starting an activity.
        if (mCurrentSection == SECTION_FLOWX) {
            gotoFlowXSection();
        }

        mCurrentSection = mPreviousSection;
        getActionBar().setSelectedNavigationItem(mCurrentSection);
    }

    /**
     * runRemoveRegistrations in a background thread
     */
    private Exception reregisterAppInBg()
    {
        // Only deletes the stored registration. An error is wrapped with its message appended to
        // the fixed text.
        RegistrationManager rm = RegistrationManager.get(this);
        Exception error = rm.removeRegistration();
        return (error != null) ? new RegistrationException("unable to remove registration file."
                + error.getLocalizedMessage()) : null;
    }

    /**
     * runRemoveActivation in a background thread
     */
    private Exception activateAppInBg()
    {
        RegistrationManager rm = RegistrationManager.get(this);
        // The activation values are fetched before anything is removed, and the same map is used
        // for both creating and sending.
        HashMap<String, String> activationValues = RegistrationManager.get(this).activationValues();
        Exception error = rm.removeActivation();
        // The steps stop at the first error: remove the old activation, create the new one, then
        // send it.
        if (error != null) {
            return new RegistrationException("Reason:\n" + error.getLocalizedMessage());
        }
        error = rm.createActivation(activationValues);
        if (error != null) {
            return new RegistrationException("Reason:\n" + error.getLocalizedMessage());
        }
        error = rm.sendActivation(activationValues);
        // a VolleyNotInitializedException is passed on unchanged
        if (error != null) {
            return (error instanceof VolleyNotInitializedException) ? error
                    : new RegistrationException("Reason:\n" + error.getLocalizedMessage());
        }
        // null tells onRequestResult that the request succeeded.
        return null;
    }

    /**
     * runRegister in a background thread
     */
    private Exception registerAppInBg()
    {
        RegistrationManager rm = RegistrationManager.get(this);
        // The registration values are fetched first and used to create the new registration after
        // the old one is removed.
        HashMap<String, String> registrationValues = RegistrationManager.get(this).registrationValues();
        Exception error = rm.removeRegistration();
        if (error != null) {
            return new RegistrationException("Reason:\n" + error.getLocalizedMessage());
        }
        error = rm.createRegistration(registrationValues);
        if (error != null) {
            return new RegistrationException("Reason:\n" + error.getLocalizedMessage());
        }
        // Sending is the last step and happens only after the local registration was recreated.
        error = rm.sendRegistration();
        // a VolleyNotInitializedException is passed on unchanged
        if (error != null) {
            return (error instanceof VolleyNotInitializedException) ? error
                    : new RegistrationException("Reason:\n" + error.getLocalizedMessage());
        }
        return null;
    }

    private void reportAnIssue()
    {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", "", null));
        // A mail intent whose subject and body come from the function detail fragment.
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
        // get the current fxfunction fragment
        FunctionDetailFragment frag = (FunctionDetailFragment) getFragmentManager().findFragmentById(
                R.id.detail_container);

        // With no fragment in the detail pane, no mail is composed and nothing visible happens.
        if (frag != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, frag.getFunctionName());
            // The HTML prompt is passed through the fragment's getFormat and then turned into
            // styled text with Html.fromHtml.
            intent.putExtra(Intent.EXTRA_TEXT,
                    Html.fromHtml(frag.getFormat("<p><b>Please describe your problem:</b></p><br>" +
                            "<p><b>Expected values:</b></p><br>" +
                            "<p><b>Details:</b></p>", true, true)));
            // A chooser lets the user pick the mail app.
            this.startActivity(Intent.createChooser(intent, "Send Email"));
        }
    }

    private void reportAnIssueWithGraph()
    {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", "", null));
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });

        // get the current graph fragment
        GraphFragment frag = (GraphFragment) getFragmentManager().findFragmentById(
                mTwoPane ? R.id.detail_container : R.id.master_container);
        // In two-pane layouts the graph is looked up in the detail pane, otherwise in the master
        // container; the fragment then sends the feedback itself.
        if (frag != null) {
            frag.sendFeedback();
        }
    }

    private void hideEditValueDialog()
    {
        // The edit dialog is dismissed only when the confirmation dialog is present, because this
        // runs as the discard answer to that dialog.
        ConfirmationDialog frag = (ConfirmationDialog) getFragmentManager().findFragmentByTag(
                "ConfirmationDialogFragment");
        if (frag != null) {
            frag.dismiss();
            EditValueDialogFragment evFrag = (EditValueDialogFragment) getFragmentManager().findFragmentByTag(
                    "EditValueDialogFragment");
            if (evFrag != null) {
                evFrag.dismiss();
            }
        }
    }

    @Override
    public Exception executeRequest(int requestType, Object obj)
    {
        try {
            // Each request first sleeps for Constants.DEBUG_THREAD_SLEEP_MS. An interruption is
            // only logged, and the request still runs.
            Thread.sleep(Constants.DEBUG_THREAD_SLEEP_MS);
        }
        catch (NullPointerException e1) {
            e1.printStackTrace();
        }
        catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        Exception e = null;
        // Unknown types return UnknownRequestException. onRequestResult then only dismisses the
        // progress dialog, because its switch has no matching case.
        switch (requestType) {
            case TASK_REGISTER_APP:
                e = registerAppInBg();
                break;
            case TASK_ACTIVATE_APP:
                e = activateAppInBg();
                break;
            case TASK_RE_REGISTER_APP:
                e = reregisterAppInBg();
                break;
            default:
                e = new UnknownRequestException();
                break;
        }
        return e;
    }

    @Override
    public void onRequestResult(Exception result, int requestType)
    {
        // The progress dialog is dismissed first, whatever the outcome.
        DialogFragment progress = (DialogFragment) getFragmentManager().findFragmentByTag("ProgressDialogFragment");
        if (progress != null) {
            progress.dismissAllowingStateLoss();
        }

        // If the network layer was not ready, a new progress dialog shows the exception message
        // and no result dialog appears; the "volley-initialized" receiver dismisses it later.
        if (result instanceof VolleyNotInitializedException) {
            DialogFragment dialog = ProgressDialogFragment.newInstance(result.getMessage());
            show(dialog, "ProgressDialogFragment");
            return;
        }
        switch (requestType) {
            // Registration success and failure both use CONFIRM_REGISTER: OK reopens registration
            // through onConfirmed, and Cancel switches to the register section through
            // onCancelled.
            case TASK_REGISTER_APP:
                if (result != null) {
                    onShowConfirmationMessage("Registration failed", "Registration failed.\n\n"
                            + result.getLocalizedMessage(), getString(android.R.string.ok), null,
                            ConfirmationDialog.CONFIRM_REGISTER);
                }
                else {
                    onShowConfirmationMessage("Registration success",
                            "You have been registered and will receive an email with an activation code shortly.",
                            getString(android.R.string.ok), null,
                            ConfirmationDialog.CONFIRM_REGISTER);
                }
                break;
            case TASK_ACTIVATE_APP:
                if (result != null) {
                    // A failed activation offers OK to register again, plus a neutral re-register
                    // button that onNeutral maps to onReregister.
                    onShowConfirmationMessage("Activation failed",
                            "Failed to activate registration. Try re-registering your App.\n\n"
                                    + result.getLocalizedMessage(), getString(android.R.string.ok),
                            getString(R.string.reregister), null,
                            ConfirmationDialog.CONFIRM_ACTIVATE_FAILED);
                }
                else {
                    onShowConfirmationMessage("Activation success", "You can now use all functionality of the app.",
                            getString(android.R.string.ok), null,
                            ConfirmationDialog.CONFIRM_ACTIVATE);
                }
                break;
            case TASK_RE_REGISTER_APP:
                if (result != null) {
                    onShowConfirmationMessage("Error", "Unable to remove old registration." + "\n\n"
                            + result.getLocalizedMessage(), getString(android.R.string.ok), null,
                            ConfirmationDialog.CONFIRM_REGISTER);
                }
                else {
                    // A successful removal continues as if the registration prompt had been
                    // confirmed.
                    onConfirmed(ConfirmationDialog.CONFIRM_REGISTER);
                }
                break;
        }
    }

    // ***********************************************************
    // Spinner (OnNavigationListener)
    // ***********************************************************

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        // normally we want to ignore callbacks by setactionbartitle.
        // Therefore we synthesize a real callback
        if (!mSynthesized) {
            mSynthesized = true;
        }
        else {
            // Only callbacks after the first one reach this branch; positions other than the two
            // sections are ignored.
            Log.d(TAG, "onNavigationItemSelected itemPosition:" + itemPosition + " itemId:" + itemId);
            switch (itemPosition) {
                case SECTION_FLOWX:
                    gotoFlowXSection();
                    break;
                case SECTION_REGISTER:
                    gotoRegisterSection();
                    break;
            }
        }
        // Always returns true, so the spinner keeps the selection even when the callback was
        // ignored.
        return true;
    }

    private final void gotoFlowXSection()
    {
        // The spinner is always set, but MasterActivity starts only when coming from another
        // section. The section left behind is then recorded for onCancel and
        // onRegistrationFinished.
        getActionBar().setSelectedNavigationItem(SECTION_FLOWX);
        if (mCurrentSection != SECTION_FLOWX) {
            doLoadFlowXSection();
        }
        mPreviousSection = mCurrentSection;
        mCurrentSection = SECTION_FLOWX;
    }

    private final void gotoRegisterSection()
    {
        // Unlike gotoFlowXSection, this does not update mPreviousSection, so a later cancel
        // returns to the section recorded before.
        getActionBar().setSelectedNavigationItem(SECTION_REGISTER);
        if (mCurrentSection != SECTION_REGISTER) {
            onRegisterApplication();
        }
        mCurrentSection = SECTION_REGISTER;
    }

    private final void doLoadFlowXSection()
    {
        // Opens the FlowXpert section as a new MasterActivity on top of the current one.
        Intent flowx = new Intent(this, MasterActivity.class);
        startActivity(flowx);
    }

    protected void closeDrawersIfOpenAndPresent()
    {
        // Layouts without a drawer_layout are left alone.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawers();
        }
    }

    /**
     * set up the drawer toggle (app icon) if the layout contains a drawer
     */
    private void showDrawerIcon()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            // A new toggle is built on every call, which happens on each resume and title change,
            // and it replaces the drawer's previous listener.
            mDrawerToggle = new ActionBarDrawerToggle(this, drawer, R.drawable.ic_drawer, R.string.open,
                    R.string.close) {
                @Override
                public void onDrawerClosed(View view)
                {
                    // Invalidating on open and close lets the menu be rebuilt for the new drawer
                    // state.
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView)
                {
                    invalidateOptionsMenu();
                }
            };
            drawer.setDrawerListener(mDrawerToggle);
            // Sync right away, so the indicator matches the drawer's current open or closed state.
            mDrawerToggle.syncState();
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    // ***********************************************************
    // Fragment.Callbacks
    // ***********************************************************

    @Override
    public void onError(String message)
    {
        // Offers "adjust manually" as OK and "discard" as Cancel. Only Cancel has an effect,
        // through the CONFIRM_CANCEL_EDIT case in onCancelled.
        onShowConfirmationMessage(getString(R.string.err_msg_invalid_input_title),
                String.format(getString(R.string.err_msg_invalid_input), message),
                getString(R.string.adjust_manually), getString(R.string.discard),
                ConfirmationDialog.CONFIRM_CANCEL_EDIT);
    }

    @Override
    public void onSetUpEnabled(boolean enableUp)
    {
        doEnableUp(enableUp);
    }

    // ***********************************************************
    // ValueEditor.Callbacks
    // ***********************************************************

    @Override
    public void onValueChanged(String rawValue, int unitId, int displayUnitId,
            FXEditValueViewContext editValueContext, boolean forEditMore, DialogFragment dialog)
    {
        // The value is applied before the dialog is dismissed.
        handleValueChanged(rawValue, unitId, displayUnitId, editValueContext);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private void handleValueChanged(Intent data)
    {
        if (data != null) {

            Log.d(TAG, "FunctionDetailActivity: Intent data != null");
            String rawValue = data.getStringExtra("edit_value_value");
            // Missing extras fall back to unit -1 and display unit 0.
            int unitId = data.getIntExtra("edit_value_unit", -1);
            int displayUnit = data.getIntExtra("edit_display_unit", 0);
            FXEditValueViewContext context = (FXEditValueViewContext) data.getParcelableExtra("edit_value_context");

            handleValueChanged(rawValue, unitId, displayUnit, context);
        }
    }

    private void handleValueChanged(String _rawValue, int _unitId, int _displayUnitId, FXEditValueViewContext _context)
    {

        // The receiver depends on the detail fragment's type. A FunctionDetailFragment gets the
        // value and both units; otherwise the cast fails and the composition editor gets the value
        // without the display unit. An empty pane leaves the value unapplied.
        try {
            FunctionDetailFragment fragment = (FunctionDetailFragment) getFragmentManager().findFragmentById(
                    R.id.detail_container);
            if (fragment != null) {
                fragment.onValueUpdated(_rawValue, _unitId, _displayUnitId, _context);
            }

        }
        catch (ClassCastException e) { // CompositionEditor
            EditCompositionFragment fragment = (EditCompositionFragment) getFragmentManager().findFragmentById(
                    R.id.detail_container);
            if (fragment != null) {
                fragment.onCompositionUpdated(_rawValue, _unitId, _context);
            }
        }
    }

    private void handleValueChangedAndContinue(String _rawValue, int _unitId, int _displayUnitId,
            FXEditValueViewContext _context, boolean toNext)
    {

        handleValueChanged(_rawValue, _unitId, _displayUnitId, _context);

        // the detail fragment implements IEditValue
        IEditValue fragment = (IEditValue) getFragmentManager().findFragmentById(R.id.detail_container);
        // The index and input flag from the edited field's context decide where navigation
        // continues.
        if (toNext) {
            fragment.onLoadNext(_context.getIndex(), _context.isInput());
        }
        else {
            fragment.onLoadPrev(_context.getIndex(), _context.isInput());
        }
    }

    @Override
    public void onLoadNextValue(String rawValue, int unitId, int displayUnitId,
            FXEditValueViewContext editValueContext, DialogFragment dialog)
    {
        // Here the dialog closes before the value is applied, the reverse of the order in
        // onValueChanged.
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        handleValueChangedAndContinue(rawValue, unitId, displayUnitId, editValueContext, true);
    }

    @Override
    public void onLoadPrevValue(String rawValue, int unitId, int displayUnitId,
            FXEditValueViewContext editValueContext, DialogFragment dialog)
    {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        handleValueChangedAndContinue(rawValue, unitId, displayUnitId, editValueContext, false);

    }

    @Override
    public void onShowKeyboard(View view, boolean show)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // Flags 0 request the default behavior for showing and hiding the keyboard.
            imm.showSoftInput(view, 0);
        }
        else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ***********************************************************
    // CompositionsFragment.Callbacks
    // ***********************************************************
    @Override
    public void onEditComposition(int _index, FXComposition _comp, FXCompositionData _compData)
    {

        // The context holds the literal strings "_name" and "description", the composition's name,
        // the list index and FUNCTION_MODE.
        FXCompositionViewContext context = new FXCompositionViewContext("_name", _compData.getName(),
                "description", _comp, true, _index, FXCompositionViewContext.FUNCTION_MODE);

        // In two-pane mode the editor replaces the detail pane, and back returns to the list.
        // Otherwise EditCompositionActivity returns its result under REQUEST_CODE_EDIT_COMPOSITION.
        if (mTwoPane) {
            EditCompositionFragment fragment = new EditCompositionFragment();
            Bundle args = new Bundle();
            args.putParcelable("arg_fxeditcomp_context", context);
            args.putParcelable("arg_fxeditcomp_data", _compData);
            fragment.setArguments(args);
            VIEW_MODE = MODE_EDIT_COMPOSITION;
            replace(fragment, R.id.detail_container, true);
        }
        else {
            Intent editCompositionIntent = new Intent(this, EditCompositionActivity.class);
            editCompositionIntent.putExtra("arg_fxeditcomp_context", context);
            editCompositionIntent.putExtra("arg_fxeditcomp_data", _compData);
            startActivityForResult(editCompositionIntent, Constants.REQUEST_CODE_EDIT_COMPOSITION);
        }
    }

    /**
     * Input editing passes both the stored unit and the display unit to the dialog.
     */
    protected void editFXFunctionInput(FXEditValueViewContext context, String inputValue, int inputUnitID,
            int displayUnitId)
    {
        DialogFragment dialog = new EditValueDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_fxedit_context", context);
        args.putString("arg_fxedit_value", inputValue);
        args.putInt("arg_fxedit_unit", inputUnitID);
        args.putInt("arg_fxedit_display_unit", displayUnitId);
        dialog.setArguments(args);
        show(dialog, "EditValueDialogFragment");
    }

    protected void editFXFunctionOutput(FXEditValueViewContext context, String inputValue, int inputUnitID)
    {
        DialogFragment dialog = new EditValueDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_fxedit_context", context);
        args.putString("arg_fxedit_value", inputValue);
        // only the display unit is passed for outputs
        args.putInt("arg_fxedit_display_unit", inputUnitID);
        dialog.setArguments(args);
        show(dialog, "EditValueDialogFragment");
    }

    protected void editFXComposition(FXCompositionViewContext _context, FXCompositionData _compData)
    {
        // Same branching as onEditComposition, but with a context built by the caller. In
        // single-pane mode the result comes back under REQUEST_CODE_EDIT_COMPOSITION.
        if (mTwoPane) {
            EditCompositionFragment fragment = new EditCompositionFragment();
            Bundle args = new Bundle();
            args.putParcelable("arg_fxeditcomp_context", _context);
            args.putParcelable("arg_fxeditcomp_data", _compData);
            fragment.setArguments(args);
            VIEW_MODE = MODE_EDIT_COMPOSITION;
            replace(fragment, R.id.detail_container, true);
        }
        else {
            Intent editCompositionIntent = new Intent(this, EditCompositionActivity.class);
            editCompositionIntent.putExtra("arg_fxeditcomp_context", _context);
            editCompositionIntent.putExtra("arg_fxeditcomp_data", _compData);
            startActivityForResult(editCompositionIntent, Constants.REQUEST_CODE_EDIT_COMPOSITION);
        }
    }

    @Override
    public void onLoadComposition(FXComposition defaultComposition)
    {
        // The mode argument is true here and false in onEditCompositions; it reaches the list as
        // "arg_compositions_mode".
        showCompositionFragment(defaultComposition, true);
    }

    @Override
    public void onSaveComposition(String name, boolean saveAs)
    {
        // Open the rename composition dialog popup
        showRenameCompositionDialog(name, saveAs);
    }

    @Override
    public void onEditCompositions(FXComposition defaultComposition)
    {
        showCompositionFragment(defaultComposition, false);
    }

    private void showCompositionFragment(FXComposition defaultComposition, boolean selectMode)
    {
        // The list replaces the detail pane and goes on the back stack, which
        // onCompositionDataSelected pops to get back to the editor.
        CompositionsFragment fragment = new CompositionsFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_compositions_comp", defaultComposition);
        args.putBoolean("arg_compositions_mode", selectMode);
        fragment.setArguments(args);
        replace(fragment, R.id.detail_container, true);
    }

    @Override
    public void onEditComponentValue(FXComponent component, String textValue,
            int index) {
        // Component values always use the unit passed as the ordinal of FXNumUnitId, and no
        // display unit is set.
        FXEditValueViewContext context = new FXEditValueViewContext(component, index);

        DialogFragment dialog = new EditValueDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_fxedit_context", context);
        args.putString("arg_fxedit_value", textValue);
        args.putInt("arg_fxedit_unit", FXLibrary.FXUnitIdType.FXNumUnitId.ordinal());

        dialog.setArguments(args);

        show(dialog, "EditValueDialogFragment");
        return;
    }

    @Override
    public void onRenameComposition(String currentName)
    {
        // renameToName is true for both rename paths and false only for the overwrite prompt
        // below.
        showRenameCompositionDialog(currentName, true);
    }

    @Override
    public void onShowRenameCompositionPromptWithName(String desiredCompositionName)
    {
        showRenameCompositionDialog(desiredCompositionName, true);
    }

    @Override
    public void onShowOverwriteCompositionPromptWithName(String desiredCompositionName)
    {

        showRenameCompositionDialog(desiredCompositionName, false);
    }

    @Override
    public void updateActionButtons()
    {
        // Lets the editor in the detail pane refresh its buttons; with no fragment present,
        // nothing happens.
        EditCompositionFragment fragment = (EditCompositionFragment) getFragmentManager().findFragmentById(R.id.detail_container);
        if (fragment != null) {
            fragment.updateActionButtons();
        }
    }

    @Override
    public void onCompositionDataSelected(FXCompositionData compositiondata)
    {

        // popBackStackImmediate removes the composition list synchronously, so the lookup below
        // already sees the fragment restored from the back stack.
        getFragmentManager().popBackStackImmediate();
        // If the restored fragment is not the editor, the cast fails, VIEW_MODE stays unchanged
        // and the selected data is not applied.
        try {
            EditCompositionFragment fragment = (EditCompositionFragment) getFragmentManager().findFragmentById(
                    R.id.detail_container);
            VIEW_MODE = MODE_EDIT_COMPOSITION;
            fragment.onCompositionLoaded(compositiondata);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCompositionDataSelectedForEditing(FXCompositionData compositiondata, FXComposition composition)
    {

        // Saved compositions open in SAVED_MODE with index -1, the name taken from the data and
        // empty strings for the other two texts.
        FXCompositionViewContext context = new FXCompositionViewContext(compositiondata.getName(), "", "",
                composition, true, -1, FXCompositionViewContext.SAVED_MODE);

        EditCompositionFragment fragment = new EditCompositionFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_fxeditcomp_context", context);
        args.putParcelable("arg_fxeditcomp_data", compositiondata);
        fragment.setArguments(args);
        VIEW_MODE = MODE_EDIT_COMPOSITION;
        replace(fragment, R.id.detail_container, true);
    }

}
