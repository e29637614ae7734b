/*
 * Shows one calculation function as an editable detail screen, either as one combined list or, in
 * two-pane mode, as separate input and output lists, and keeps its stored inputs, results and
 * display units in step. All data lives in an FXFunctionViewData built from the fragment
 * arguments; loads, saves and calculations run through DbRequestTask, which calls executeRequest
 * on a background thread and then onRequestResult. A load chains into a calculation, each
 * successful save chains into a calculation, and each successful calculation ends in refreshUI,
 * which rebuilds the adapters and the share intent. Edits return from the activity through
 * onValueUpdated and onCompositionUpdated, while clicks, long clicks and next/previous navigation
 * go to the activity through Callbacks.
 */
package com.nordator.flowxpert.ui.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctionData;
import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionInputData;
import com.nordator.flowxpert.dto.FXFunctionOutput;
import com.nordator.flowxpert.dto.FXFunctionOutputData;
import com.nordator.flowxpert.dto.FXFunctionViewData;
import com.nordator.flowxpert.dto.FXUnit;
import com.nordator.flowxpert.dto.context.FXCompositionViewContext;
import com.nordator.flowxpert.dto.context.FXEditValueViewContext;
import com.nordator.flowxpert.exceptions.FunctionLoadException;
import com.nordator.flowxpert.exceptions.FunctionSaveException;
import com.nordator.flowxpert.exceptions.UnknownRequestException;
import com.nordator.flowxpert.io.async.DbRequestTask;
import com.nordator.flowxpert.io.async.IDbRequestListener;
import com.nordator.flowxpert.io.managers.RegistrationManager;
import com.nordator.flowxpert.io.managers.SharedPreferencesManager;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.adapters.FunctionInputListAdapter;
import com.nordator.flowxpert.ui.adapters.FunctionInputOutputListAdapter;
import com.nordator.flowxpert.ui.adapters.FunctionOutputListAdapter;
import com.nordator.flowxpert.ui.dialogs.ConfirmationDialog;
import com.nordator.flowxpert.ui.interfaces.IEditValue;
import com.nordator.flowxpert.ui.interfaces.IInputOutputCallback;
import com.nordator.flowxpert.utils.Constants;
import com.nordator.flowxpert.utils.FXNumberFormatter;
import com.nordator.flowxpert.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a single FXFunction detail screen,
 * shown either in two-pane mode or on its own.
 */
public class FunctionDetailFragment extends FlowXpertFragment implements IDbRequestListener, IEditValue, IInputOutputCallback {

    private static final String TAG = FunctionDetailFragment.class.getSimpleName();
    //LOADERS
    private static final int REQ_LOAD_FUNCTION_DATA = 10;
    /**
     * Request codes handed to DbRequestTask and passed back unchanged to executeRequest and
     * onRequestResult, where they pick the work and the follow-up step; they only need to be
     * distinct from each other.
     */
    private static final int REQ_SAVE_FUNCTION_DATA = 11;
    private static final int REQ_CALC_FUNCTION_DATA = 12;
    /**
     * The fragment argument holding the FXFunction this fragment
     * represents.
     */
    public static final String ARG_FXFUNC = "arg_fxfunc";
    /**
     * Argument key for the boolean layout flag; onCreate builds the view data only when this key
     * and ARG_FXFUNC are both present.
     */
    public static final String ARG_TWOPANE = "arg_twopane";
    /**
     * Holds the function, its stored input/output data and the calculated results; it is read and
     * written from the main thread and, inside executeRequest, from the background thread.
     */
    private FXFunctionViewData mViewData;

    /**
     * Set in onCreateView only when view data exists; refreshUI refuses to run without it and
     * mInflater.
     */
    private View mRootView;
    private LayoutInflater mInflater;

    /**
     * Captured in onCreateOptionsMenu; null until the menu is built, which is why refreshUI checks
     * it before updating the share intent.
     */
    private ShareActionProvider mShareActionProvider;

    /**
     * Taken from the header in single-pane mode and from the root layout in two-pane mode; starts
     * hidden.
     */
    private ImageButton mShowGraph;

    /**
     * Gates output editing, output copying, graph display and execution-time display, and is
     * passed into the calculation and the text export.
     */
    private boolean mIsRegistered;

    private boolean mTwoPane;
    /**
     * Separate header view for the single-pane list, holding the description; it is attached to
     * the list once, in refreshUI.
     */
    private View mHeader;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * The index is the input's position in the visible input list, and the composition data is
         * non-null only when navigation lands on a composition input.
         */
        public void onEditFXFunctionInput(FXFunctionInput _addr, String _value, int _unitId, int _displayUnitId, int _index, FXCompositionData _data);

        /**
         * The value is the output's display value and the unit id is its display unit; the index
         * is its position among the visible outputs.
         */
        public void onEditFXFunctionOutput(FXFunctionOutput _input, String _value, int _unitId, int _index);

        /**
         * Sent only for inputs that carry a composition, with the heading built as the function
         * raw name and the input raw name joined by a colon.
         */
        public void onEditFXComposition(String _heading, String _title, String _description, FXComposition _composition, boolean _isinput, int _index, FXCompositionData _compData);

        /**
         * Receives copies of the visible input and output lists, so the receiver can hold them
         * without sharing the view data's own lists.
         */
        public void onShowAsGraph(FXFunction _function, ArrayList<FXFunctionInput> inputs, ArrayList<FXFunctionOutput> outputs);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onEditFXFunctionInput(FXFunctionInput _addr, String _value, int _unitId, int _displayUnitId, int _index, FXCompositionData _compData) {
        }

        @Override
        public void onEditFXFunctionOutput(FXFunctionOutput _input, String _value, int _outputUnitId, int _index) {
        }

        @Override
        public void onShowAsGraph(FXFunction _function, ArrayList<FXFunctionInput> inputs, ArrayList<FXFunctionOutput> outputs) {
        }

        @Override
        public void onEditFXComposition(String _heading, String _title, String _description, FXComposition _composition, boolean _isinput, int _index, FXCompositionData _compData) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FunctionDetailFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Failing at attach time makes a missing interface show up at once instead of at the
            // first click.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        // Stays the activity until onDetach swaps it back to the no-op callbacks, so clicks
        // arriving after detach are dropped.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Both arguments are required; without them mViewData stays null and setup(), reached from
        // onResume, dereferences it.
        if (getArguments().containsKey(ARG_FXFUNC) && getArguments().containsKey(ARG_TWOPANE)) {
            setHasOptionsMenu(true);
            FXFunction function = getArguments().getParcelable(ARG_FXFUNC);
            mViewData = new FXFunctionViewData(getActivity(),function);
            mTwoPane = getArguments().getBoolean(ARG_TWOPANE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if ((mViewData != null && getActivity() != null)) {
            // Checked before setup() so the registration state reflects any change made while the
            // fragment was paused.
            mIsRegistered = RegistrationManager.get(getActivity()).isFeatureEnabledForDomain("functions", mViewData.getFunction().getRawName(), getActivity());
        }
        // Runs on every resume, so returning to the screen reuses already loaded data or starts a
        // load.
        setup();
    }

    /**
     * Clears the inputs in the view data, then starts a background calculation that ends in
     * refreshUI on success; nothing is saved first.
     */
    public void forceRefresh() {
        if (mViewData != null) {
            mViewData.resetInputs();
        }
        calculateResult();
    }

    private void setup() {
        // Computed again here, so setup() has a current flag even when onResume skipped its own
        // check.
        mIsRegistered = RegistrationManager.get(getActivity()).isFeatureEnabledForDomain("functions",mViewData.getFunction().getRawName(), getActivity());
        FXFunctionData data = mViewData.getFunctionData();
        // With no stored function data yet, the load runs in the background and the chain load,
        // calculate, refresh fills the screen; with data already present the UI is rebuilt at once
        // from cached values.
        if (data == null) {
            showProgress("Calculating " + mViewData.getFunction().getShortName());
            DbRequestTask t = new DbRequestTask(this, REQ_LOAD_FUNCTION_DATA);
            t.execute();
        } else {
            refreshUI();
        }
        // Title is set in both branches, before any asynchronous result arrives.
        setActionbarTitle(mViewData.getTitle(), "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_function, container, false);
        if (mViewData != null) {
            mRootView = rootView;
            mInflater = inflater;
            // Inflated without a parent because ListView.addHeaderView attaches it later in
            // refreshUI.
            mHeader = inflater.inflate(R.layout.view_function_header, null, false);
            mShowGraph = (ImageButton) mHeader.findViewById(R.id.function_chart);
            if(mTwoPane){
                // In two-pane mode the button from the fragment layout replaces the header's
                // button, so only the visible one is ever toggled.
                mShowGraph = (ImageButton) rootView.findViewById(R.id.function_chart);
            }
            mShowGraph.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_function_detail, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
        // Set when the menu is built, possibly before data is loaded; refreshUI replaces it after
        // each calculation so shared text matches the current results.
        mShareActionProvider.setShareIntent(getShareIntent());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The unit selector is hidden in two-pane mode and only reflects the stored unit
        // preference in single-pane mode.
        MenuItem item = menu.findItem(R.id.unit_selector_function);
        if(mTwoPane) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
            int result = SharedPreferencesManager.getPreferredUnits(getActivity());
            // Metric shows unchecked and customary shows checked. Any other value leaves the checked
            // state unchanged.
            if(result == Constants.UNIT_METRIC){
                item.setChecked(false);
            } else if(result == Constants.UNIT_CUSTOMARY){
                item.setChecked(true);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assumed handled unless the item falls through to the superclass, whose answer is then
        // returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.copy_to_clipboard:
                copyToClipboard();
                break;
            case R.id.send_as_email:
                sendAsEmail();
                break;
            case R.id.report_an_issue:
                reportAnIssue();
                break;
            case R.id.share_app:
                shareApp();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the HTML export of the current values; with no view data the intent carries no
     * subject or text.
     */
    private Intent getShareIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (mViewData != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mViewData.getFunction().getFullName());
            sendIntent.putExtra(Intent.EXTRA_TEXT, getFormat("", false, false));
        }
        return sendIntent;
    }

    private void copyToClipboard(){
        // Plain-text export, the same format the share intent uses.
        String clipBoardTxt = getFormat("",false,false);
        copyToClipboard(clipBoardTxt);
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is only a description of the clip; the copied content is the text argument.
        ClipData clip = ClipData.newPlainText("Function Data", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
    }

    private void sendAsEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts(
                "mailto", "", null));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mViewData.getFunction().getFullName());
        // The export is requested as HTML and turned into styled text by Html.fromHtml so mail
        // clients keep its formatting.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getFormat("", true, false)));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_as_email)));
    }

    private void reportAnIssue() {
        // Only shows the confirmation dialog, identified by ConfirmationDialog.CONFIRM_REPORT; no
        // report is sent from here.
        showConfirmationMessage(getString(R.string.dialog_confirm_report_title),
                getString(R.string.dialog_confirm_report_msg),
                getString(R.string.continue_str),
                getString(android.R.string.cancel),
                ConfirmationDialog.CONFIRM_REPORT);
    }

    private void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The share_link_text resource is expected to hold one format placeholder, filled with the
        // app version.
        String txt = String.format(getString(R.string.share_link_text), Utils.getAppVersion(getActivity()));
        share.putExtra(Intent.EXTRA_SUBJECT, txt);
        // The message body is a fixed store link for this app's package, not the function data.
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.nordator.flowxpert");
        startActivity(Intent.createChooser(share, getString(R.string.send_as_email)));
    }

    private boolean loadFunctionData() {
        Log.d(TAG, "loadFunctionData");
        // Guards against running a blocking data load on the UI thread; it must be reached through
        // DbRequestTask so it runs in executeRequest.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("loadFunctionData() must be called from a bg thread using DbRequestTask(this, type).execute()");
        }
        // A false result becomes a FunctionLoadException in executeRequest.
        return mViewData.loadFunctionData();
    }

    private boolean saveData() {
        // Same background-thread rule as loading; false becomes a FunctionSaveException.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("loadFunctionData() must be called from a bg thread using DbRequestTask(this, type).execute()");
        }
        return mViewData.saveData();
    }

    public void onValueUpdated(String _rawValue, int _unitId, int _displayUnitId, FXEditValueViewContext _context) {
        // Progress appears before the optional synchronous recalculation, which can take time.
        showProgress("Calculating " + (mViewData != null && mViewData.getFunction() != null ? mViewData.getFunction().getShortName() : ""));
        // Results are brought up to date first so the stored values compared below reflect the
        // last inputs.
        if (mViewData.needsReCalculation()) {
            calculateResultAndWaitForResult();
        }

        // Only a non-null context leads to storing anything; with null the method ends after the
        // optional recalculation.
        if (_context != null) {
            hideProgress();
            if (_context.isInput()) {
                // An empty entry becomes "0" for the plain number unit, for any unit the library
                // knows, and for the integer unit; other unit ids keep the empty string.
                if (_rawValue == null || _rawValue.length() == 0) {
                    if (_unitId == FXLibrary.FXUnitIdType.FXNumUnitId.getVal() || FXLibrary.get().unitForId(_unitId) != null) {
                        _rawValue = "0";
                    } else if (_unitId == FXLibrary.FXUnitIdType.FXIntUnitId.getVal()) {
                        _rawValue = "0";
                    }
                }

                FXFunctionInput input = mViewData.inputAtRowIndex(_context.getIndex());
                String _val = mViewData.inputRawValueForInput(input);
                int _unit = mViewData.inputRawUnitForInput(input);
                int _displayUnit = mViewData.inputDisplayUnitForInput(input);
                int systemUnit = SharedPreferencesManager.getPreferredUnits(getActivity());
                // The default display unit is the input's own unit converted into the user's
                // preferred unit system.
                int defUnit = FXLibrary.get().convertUnit(input.getUnit(), systemUnit);
                // Value, unit and display unit all unchanged means nothing needs writing, except
                // clearing a stored display unit override.
                if (_val.equals(_rawValue) && _unit == _unitId && _displayUnit == _displayUnitId) {
                    //cleanup the data, if the unit means it, to avoid storing extra data.
                    if (_displayUnitId == defUnit) {
                        FXFunctionInputData data = mViewData.inputDataForInput(input, false);
                        // The false argument means no data is created, so a null result means
                        // nothing is stored and nothing needs clearing; a save starts only when a
                        // non-zero display unit is actually stored.
                        if (data != null && data.getDisplayUnit() != 0) {
                            data.setDisplayUnit(0);
                            DbRequestTask t = new DbRequestTask(this, REQ_SAVE_FUNCTION_DATA);
                            t.execute();
                        }
                    }
                } else {
                    // Passing true is used where the result is written without a null check, so
                    // the data entry is created when missing.
                    FXFunctionInputData data = mViewData.inputDataForInput(input, true);
                    data.setValue(_rawValue);
                    data.setUnit(_unitId);
                    // Traced example: default unit 7, stored display unit 3, user picks 7; this
                    // line stores 7, then the next check resets it to 0, so only display units
                    // that differ from the default are kept. Picking 4 instead keeps 4.
                    if (_displayUnit != _displayUnitId) {
                        data.setDisplayUnit(_displayUnitId);
                    }
                    if (data.getDisplayUnit() != 0 && _displayUnitId == defUnit) {
                        data.setDisplayUnit(0);
                    }
                    // Each changed input is saved in the background, and a successful save
                    // triggers recalculation and a UI refresh.
                    DbRequestTask t = new DbRequestTask(this, REQ_SAVE_FUNCTION_DATA);
                    t.execute();
                }
            } else {
                // For outputs only the display unit is editable; it is written and saved only when
                // it differs from the current one.
                FXFunctionOutput output = mViewData.outputAtRowIndex(_context.getIndex());
                int _displayUnit = mViewData.outputDisplayUnitForOutput(output);
                if (_displayUnit != _displayUnitId) {
                    FXFunctionOutputData outputdata = mViewData.outputDataForOutput(output, true);
                    outputdata.setUnit(_displayUnitId);
                    DbRequestTask t = new DbRequestTask(this, REQ_SAVE_FUNCTION_DATA);
                    t.execute();
                }
            }
        }
    }

    public void onCompositionUpdated(FXCompositionData cdata, FXCompositionViewContext ctx) {

        // Brings results up to date synchronously before comparing composition data.
        if (mViewData.needsReCalculation()) {
            calculateResultAndWaitForResult();
        }

        // Stays true when nothing is saved (output context or unchanged composition), so the UI is
        // refreshed right away; after a save the refresh comes from the save, calculate, refresh
        // chain instead.
        boolean dirty = true;
        if (ctx.isInput()) {
            FXFunctionInput input = mViewData.inputAtRowIndex(ctx.getIndex());
            FXCompositionData prev = mViewData.inputCompositionForInput(input);
            // The previous composition must be non-null here, since equals is called on it.
            if (!prev.equals(cdata)) {
                FXFunctionInputData inputdata = mViewData.inputDataForInput(input, true);
                inputdata.setCompositionData(cdata);
                dirty = false;
                DbRequestTask t = new DbRequestTask(this, REQ_SAVE_FUNCTION_DATA);
                t.execute();
            }
        }
        if (dirty) {
            refreshUI();
        }
    }

    public String getFormat(String introText, boolean asHtml, boolean commandLine) {
        // Passes the registration flag so the export can depend on it; callers choose HTML for
        // email and plain text for clipboard and sharing.
        return mViewData.getFormat( mIsRegistered, introText, asHtml, commandLine);
    }

    private void refreshUI() {
        // Does nothing while detached, since adapters and resources need an activity.
        if (getActivity() != null) {
            if (mRootView != null && mInflater != null) {
                String result = "Results";
                // Unregistered users see a registration prompt where the results heading would be.
                if(!mIsRegistered){
                    result = "Register for free to use all functions!";
                }
                if (mTwoPane) {
                    //update display for list on left and details on the right
                    ((TextView) mRootView.findViewById(R.id.function_result)).setText(result);
                    if(mIsRegistered){
                        String ms = mViewData.getExecutionTime() + " ms";
                        ((TextView) mRootView.findViewById(R.id.function_resultTime)).setText(ms);
                    }
                    ListView inputList = (ListView) mRootView.findViewById(R.id.function_input_list);
                    // Adapters are rebuilt from the current visible lists on every refresh, so
                    // changes in visibility or values appear without notifying old adapters.
                    FunctionInputListAdapter inAdapter = new FunctionInputListAdapter(getActivity(), mViewData.getVisibleInputs(), switchChangedListener, mViewData, this);
                    inputList.setAdapter(inAdapter);

                    ((TextView) mRootView.findViewById(R.id.function_description)).setText(mViewData.getFunction().getDescription());

                    ListView outputList = (ListView) mRootView.findViewById(R.id.function_output_list);
                    FunctionOutputListAdapter outAdapter = new FunctionOutputListAdapter(getActivity(), mViewData.getVisibleOutputs(), mViewData, this, mIsRegistered);
                    outputList.setAdapter(outAdapter);
                } else {
                    //update display for function detail view
                    ListView list = (ListView) mRootView.findViewById(R.id.function_list);
                    list.setSelector(android.R.color.transparent);
                    list.setDivider(getResources().getDrawable(R.drawable.divider));
                    list.setDividerHeight(1);
                    List<Object> items = new ArrayList<Object>();
                    // Inputs come first, then outputs, in one combined list below the header.
                    items.addAll(mViewData.getVisibleInputs());
                    items.addAll(mViewData.getVisibleOutputs());

                    ((TextView) mHeader.findViewById(R.id.function_description)).setText(mViewData.getFunction().getDescription());
                    // Guards against adding the header again on later refreshes, which would stack
                    // duplicate headers.
                    if (list.getHeaderViewsCount() == 0) {
                        list.addHeaderView(mHeader);
                    }
                    FunctionInputOutputListAdapter adapter = new FunctionInputOutputListAdapter(getActivity(), items, switchChangedListener, mViewData, this, mIsRegistered, result);
                    list.setAdapter(adapter);
                }
                // graphs are currently switched off
                final boolean enableGraphs = false;
                // With the constant false this branch never runs, so the graph button always ends
                // hidden with no click handler.
                if (enableGraphs && mViewData.hasGraph()) {
                    mShowGraph.setOnClickListener(showAsGraph);
                    mShowGraph.setVisibility(View.VISIBLE);
                } else {
                    mShowGraph.setOnClickListener(null);
                    mShowGraph.setVisibility(View.GONE);
                }
                if (mShareActionProvider != null) {
                    // Keeps the share text in line with the freshly calculated results.
                    mShareActionProvider.setShareIntent(getShareIntent());
                }
                // The end point of every successful load, save or calculation chain, so the
                // progress shown earlier is cleared here.
                hideProgress();
            } else {
                // Reaching here means refreshUI ran before onCreateView built the views with view
                // data.
                throw new IllegalStateException("RootView and LayoutInflater must != null when building/refreshing the UI");
            }
        }
    }

    /**
     * Asynchronous variant: the calculation runs in executeRequest and onRequestResult refreshes
     * the UI on success.
     */
    private void calculateResult() {
        showProgress("Calculating " + (mViewData != null && mViewData.getFunction() != null ? mViewData.getFunction().getShortName() : ""));
        DbRequestTask t = new DbRequestTask(this, REQ_CALC_FUNCTION_DATA);
        t.execute();
    }

    /**
     * Runs the calculation in the calling thread and returns the error, or null on success.
     */
    private Exception calculateResultAndWaitForResult() {
        return mViewData.calculateResult(mIsRegistered);
    }

    @Override
    public void onInputClicked(final FXFunctionInput _input) {
        // The position in the visible inputs is passed on for next/previous navigation; it is -1
        // if the input is not visible.
        int index = mViewData.getVisibleInputs().indexOf(_input);
        if (_input.getComposition() == null) {
            // Plain inputs open the value editor with the display value and both unit ids;
            // composition inputs open the composition editor.
            String value = mViewData.inputDisplayValueForInput(_input);
            int unitId = mViewData.inputRawUnitForInput(_input);
            int unitDisplayUnit = mViewData.inputDisplayUnitForInput(_input);
            mCallbacks.onEditFXFunctionInput(_input, value, unitId, unitDisplayUnit, index, null);
        } else {
            FXCompositionData compositionData = mViewData.inputCompositionForInput(_input);
            // Example heading: function raw name "f" and input raw name "x" give "f:x".
            mCallbacks.onEditFXComposition(String.format("%s:%s", mViewData.getFunction().getRawName(), _input.getRawName()),
                    _input.getDisplayName(), _input.getDescription(), _input.getComposition(),
                    true, index, compositionData);
        }
    }

    @Override
    public void onOutputClicked(FXFunctionOutput _output) {
        // Unregistered users get a registration prompt instead of the output editor.
        if (mIsRegistered) {
            String value = mViewData.outputDisplayValueForOutput(_output);
            int unitDisplayId = mViewData.outputDisplayUnitForOutput(_output);
            int index = mViewData.getVisibleOutputs().indexOf(_output);
            mCallbacks.onEditFXFunctionOutput(_output, value, unitDisplayId, index);
        } else {
            showRegisterAlert(getString(R.string.dialog_register_title), getString(R.string.dialog_register_msg));
        }
    }

    @Override
    public Exception executeRequest(final int _requestType, Object obj) {
        Exception e = null;
        try {
            // Every request waits for Constants.DEBUG_THREAD_SLEEP_MS before working; interruption
            // is only logged and the request still runs.
            Thread.sleep(Constants.DEBUG_THREAD_SLEEP_MS);
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        switch (_requestType) {
            case REQ_LOAD_FUNCTION_DATA:
                if (!loadFunctionData()) {
                    e = new FunctionLoadException();
                }
                break;
            case REQ_SAVE_FUNCTION_DATA:
                if (!saveData()) {
                    e = new FunctionSaveException();
                }
                break;
            case REQ_CALC_FUNCTION_DATA:
                // Each background calculation counts as one use of the function in the stored
                // usage counter.
                SharedPreferencesManager.incrementFunctionUsageCounter(getActivity(),mViewData.getFunction().getShortName());
                e = calculateResultAndWaitForResult();
                break;
            default:
                e = new UnknownRequestException();
        }
        // Null means success; onRequestResult picks the follow-up step from it.
        return e;
    }

    @Override
    public void onRequestResult(Exception _result, int _requestType) {
        switch (_requestType) {
            case REQ_LOAD_FUNCTION_DATA:
                if (_result == null) {
                    // Loaded data is accepted only when its name matches the function's raw name,
                    // ignoring case; a mismatch shows an error and no calculation runs.
                    if (!mViewData.getFunctionData().getName().equalsIgnoreCase(mViewData.getFunction().getRawName())) {
                        showErrorAlert("FunctionData Error", "FunctionData name mismatch!", "ok");
                    } else {
                        calculateResult();
                    }
                } else {
                    showErrorAlert("FunctionData Error", "Unable to load function data for:" + mViewData.getFunction().getRawName() + "\n\n" + _result.getLocalizedMessage(), "ok");
                }
                break;
            case REQ_SAVE_FUNCTION_DATA:
                if (_result != null) {
                    //could not save file!
                    showErrorAlert("Error saving", "Unable to save functiondata.\n\n" + _result.getLocalizedMessage(), "ok");
                } else {
                    // A successful save always leads to a new calculation, which then refreshes
                    // the UI.
                    calculateResult();
                }
                break;
            case REQ_CALC_FUNCTION_DATA:
                if (_result != null) {
                    showErrorAlert("Error calculating", "Unable to calculate functiondata.\n\n" + _result.getLocalizedMessage(), "ok");
                } else {
                    // Only a successful calculation rebuilds the UI; on error the earlier display
                    // stays.
                    refreshUI();
                }
                break;
            default:
                showErrorAlert("Error", "Unknown DbRequestType: " + _requestType, "ok");
                break;
        }
    }

    @Override
    public void onLoadNext(int _currentindex, boolean _isinput) {
        // Example: with 3 visible inputs and current index 2, nextIndex 3 fails the range check
        // and no editor is opened.
        int nextIndex = _currentindex + 1;
        if (_isinput) {
            if (mViewData.getVisibleInputs() != null) {
                if (nextIndex >= 0 && nextIndex < mViewData.getVisibleInputs().size()) {
                    FXFunctionInput _input = mViewData.getVisibleInputs().get(nextIndex);
                    if (_input != null) {
                        String value = mViewData.inputDisplayValueForInput(_input);
                        int unitId = mViewData.inputRawUnitForInput(_input);
                        int unitDisplayId = mViewData.inputDisplayUnitForInput(_input);
                        FXCompositionData data = null;
                        // Composition inputs are opened in the value editor too, with the
                        // composition's name as the value and its data attached.
                        if (_input.getComposition() != null) {
                            data = mViewData.inputCompositionForInput(_input);
                            value = data.getName();
                        }
                        mCallbacks.onEditFXFunctionInput(_input, value, unitId, unitDisplayId, nextIndex, data);
                    }
                }
            }
        } else {
            if (mViewData.getVisibleOutputs() != null) {
                if (nextIndex >= 0 && nextIndex < mViewData.getVisibleOutputs().size()) {
                    FXFunctionOutput output = mViewData.getVisibleOutputs().get(nextIndex);
                    if (output != null) {
                        String value = mViewData.outputDisplayValueForOutput(output);
                        int unitid = mViewData.outputDisplayUnitForOutput(output);
                        // Recomputed with indexOf, so a duplicate output object reports its first
                        // position.
                        int index = mViewData.getVisibleOutputs().indexOf(output);
                        mCallbacks.onEditFXFunctionOutput(output, value, unitid, index);
                    }
                }
            }
        }
    }

    @Override
    public void onLoadPrev(int _currentindex, boolean _isinput) {
        // Example: at index 0, prevIndex -1 fails the range check, so navigating back from the
        // first row does nothing.
        int prevIndex = _currentindex - 1;
        if (_isinput) {
            if (mViewData.getVisibleInputs() != null) {
                if (prevIndex >= 0 && prevIndex < mViewData.getVisibleInputs().size()) {
                    FXFunctionInput _input = mViewData.getVisibleInputs().get(prevIndex);
                    if (_input != null) {
                        String value = mViewData.inputDisplayValueForInput(_input);
                        int unitId = mViewData.inputRawUnitForInput(_input);
                        int unitDisplayId = mViewData.inputDisplayUnitForInput(_input);
                        FXCompositionData data = null;
                        if (_input.getComposition() != null) {
                            data = mViewData.inputCompositionForInput(_input);
                            value = data.getName();
                        }
                        mCallbacks.onEditFXFunctionInput(_input, value, unitId, unitDisplayId, prevIndex, data);
                    }
                }
            }
        } else {
            if (mViewData.getVisibleOutputs() != null) {
                if (prevIndex >= 0 && prevIndex < mViewData.getVisibleOutputs().size()) {
                    FXFunctionOutput output = mViewData.getVisibleOutputs().get(prevIndex);
                    if (output != null) {
                        String value = mViewData.outputDisplayValueForOutput(output);
                        int unitid = mViewData.outputDisplayUnitForOutput(output);
                        int index = mViewData.getVisibleOutputs().indexOf(output);
                        mCallbacks.onEditFXFunctionOutput(output, value, unitid, index);
                    }
                }
            }
        }
    }

    private CompoundButton.OnCheckedChangeListener switchChangedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton _switch, boolean checked) {
            //listen to user input on the binary switches
            try {
                // Adapters must tag each switch with its FXFunctionInput; a different tag type is
                // caught below and nothing is saved.
                FXFunctionInput input = (FXFunctionInput) _switch.getTag();
                FXFunctionInputData inputdata = mViewData.inputDataForInput(input, true);
                if (checked) {
                    // Binary inputs are stored as "1" or "0", then saved, which chains into
                    // recalculation and refresh.
                    inputdata.setValue("1");
                } else {
                    inputdata.setValue("0");
                }
                DbRequestTask t = new DbRequestTask(FunctionDetailFragment.this, REQ_SAVE_FUNCTION_DATA);
                t.execute();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener showAsGraph = new View.OnClickListener() {

        @Override
        public void onClick(View _v) {
            if (mCallbacks != null) {
                // Copies into new ArrayLists because the callback takes ArrayList while the view
                // data exposes lists.
                ArrayList<FXFunctionInput> inputs = new ArrayList<>();
                inputs.addAll(mViewData.getVisibleInputs());
                ArrayList<FXFunctionOutput> outputs = new ArrayList<>();
                outputs.addAll(mViewData.getVisibleOutputs());
                // The graph view is offered only to registered users.
                if (mIsRegistered) {
                    mCallbacks.onShowAsGraph(mViewData.getFunction(), inputs, outputs);
                } else {
                    showRegisterAlert(getString(R.string.dialog_register_title), getString(R.string.dialog_register_msg));
                }
            }
        }
    };

    public String getFunctionName() {
        // Empty string when no function was passed in the arguments.
        return mViewData != null ? mViewData.getFunction().getFullName() : "";
    }

    @Override
    public void onOutputLongClicked(FXFunctionOutput output) {
        StringBuilder copyTxt = new StringBuilder();
        // A failed calculation copies only the unit text, with no value.
        boolean functionResultGood = mViewData.isCalculatedResultGood();
        if(!mIsRegistered){
            showRegisterAlert(this.getString(R.string.dialog_register_title), getString(R.string.dialog_register_msg));
        } else {
            if (functionResultGood) {
                String outputValue = mViewData.outputDisplayValueForOutput(output);
                copyTxt.append(outputValue);
            } else {
                copyTxt.append("");
            }
            int unitId = mViewData.outputDisplayUnitForOutput(output);
            FXUnit unit = FXLibrary.get().unitForId(unitId);
            if (unit != null) {
                // Value and unit text are joined with no separator.
                copyTxt.append(unit.getText());
            }
            copyToClipboard(copyTxt.toString());
        }
    }

    /**
     * Inputs can be copied without registration, unlike outputs.
     */
    @Override
    public void onInputLongClicked(FXFunctionInput input) {
        String inputValue = mViewData.inputDisplayValueForInput(input);
        int unitId = mViewData.inputDisplayUnitForInput(input);
        FXUnit unit = FXLibrary.get().unitForId(unitId);
        StringBuilder copyTxt = new StringBuilder();
        // Display name, formatted value and unit text are joined with no separators.
        copyTxt.append(input.getDisplayName());
        // The raw string is formatted for the input's display unit, the same unit whose text is
        // appended.
        copyTxt.append(FXNumberFormatter.displayStringFromRawString(inputValue, unitId));
        if (unit != null) {
            copyTxt.append(unit.getText());
        }
        copyToClipboard(copyTxt.toString());
    }
}
