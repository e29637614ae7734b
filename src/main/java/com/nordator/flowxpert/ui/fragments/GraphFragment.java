/*
 * Plots one chartable output of a function against one chartable input by sweeping the input
 * across a bounded range and feeding each computed point into a line graph. A spinner selection
 * goes to handleInputChange, which stores the chosen indexes, clears cached points and series,
 * recomputes the bounds and calls refreshUI; refreshUI starts a DbRequestTask, and the listener
 * methods executeRequest and onRequestResult compute the points and then re-attach the series and
 * redraw. Steps are taken on a normalised 0..1 scale that is mapped onto mLowerBound..mUpperBound,
 * and mCalculatedSteps keeps any step from being computed twice. Panning or zooming schedules a
 * delayed refinement of the visible region, and the menu exports the data as text or email with a
 * JPEG snapshot. mIsCalculating and mStopAllTasks are flags read by both the request methods and
 * the UI callbacks.
 */
package com.nordator.flowxpert.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.db.Db;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctionData;
import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionObject;
import com.nordator.flowxpert.dto.FXFunctionOutput;
import com.nordator.flowxpert.dto.FXFunctionViewData;
import com.nordator.flowxpert.dto.FXGraphData;
import com.nordator.flowxpert.dto.FXResult;
import com.nordator.flowxpert.io.async.DbRequestTask;
import com.nordator.flowxpert.io.async.IDbRequestListener;
import com.nordator.flowxpert.io.managers.RegistrationManager;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.adapters.GraphUnitAdapter;
import com.nordator.flowxpert.ui.dialogs.ConfirmationDialog;
import com.nordator.flowxpert.utils.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

public class GraphFragment extends FlowXpertFragment implements IDbRequestListener, GraphView.GraphViewTouchListener
{
    /**
     * Argument keys read in onCreate; the function, inputs and outputs are read only when
     * ARGS_FXFUNCTION is present, otherwise mViewData stays null and refreshUI does nothing.
     */
    public final static String ARGS_FXFUNCTION = "args_graph_function";
    public final static String ARGS_FXFUNCTION_INPUTS = "args_graph_function_inputs";
    public final static String ARGS_FXFUNCTION_OUTPUTS = "args_graph_function_outputs";

    @SuppressWarnings("unused")
    private static final String TAG = GraphFragment.class.getSimpleName();
    /**
     * Request codes passed to DbRequestTask and switched on in executeRequest; onRequestResult
     * resets the viewport only for TASK_CALCULATE_IN_BG, so an interpolation keeps the user's
     * current zoom.
     */
    private static final int TASK_CALCULATE_IN_BG = 1001;
    private static final int TASK_INTERPOLATE_IN_BG = 1002;
    /**
     * Once mGraphData holds this many results, refinePointsIfPossible stops starting
     * interpolations and shows a message instead.
     */
    private static final int MAX_POINTS_THRESHOLD = 2000;
    /**
     * In milliseconds: the step loop breaks once a run has taken longer than this, and
     * refineResults makes its second, half-step pass only if the first pass finished in under half
     * of it (750 ms).
     */
    private static final int MAX_CALCULATION_TIME = 1500;
    /**
     * Delay in milliseconds before a viewport change triggers refinement; each new change cancels
     * the pending task, so only the last change within this window is acted on.
     */
    private static final int GRAPH_UPDATE_THRESHOLD = 250;

    /**
     * Holds the function with its inputs, outputs and stored graph selection, and supplies the
     * formatting, unit conversion and calculation used throughout.
     */
    private FXFunctionViewData mViewData;
    /**
     * Holds the result, error and point series together with every calculated point; replaced in
     * initData and reset on each selection change.
     */
    private FXGraphData        mGraphData;
    private GraphView          mGraph;

    private Menu mMenu;

    /**
     * Hard limits and current calculated range of the selected input, in its display unit,
     * truncated to int by resetVariableBoundForSelectedInput; a missing limit becomes
     * Integer.MIN_VALUE or Integer.MAX_VALUE.
     */
    private int mMinLowerBound, mMaxUpperBound;
    private int mLowerBound, mUpperBound;

    /**
     * Normalised steps already computed for the current selection; addStep skips any step already
     * in the set, and handleInputChange clears it when the selection changes.
     */
    private SortedSet<Double> mCalculatedSteps;

    private List<FXFunctionInput>  mChartableInputs;
    private List<FXFunctionOutput> mChartableOutputs;

    /**
     * Set when the user taps the feedback text and cleared on each selection change; while it is
     * true showFeedbackToUser hides the text whatever message is passed.
     */
    private boolean mFeedbackWasDismissed = false;
    /**
     * Set at the start of executeRequest and cleared in onRequestResult; it swaps the fit and
     * loading menu items and keeps refinePointsIfPossible from starting another interpolation.
     */
    private boolean mIsCalculating;
    /**
     * Registration state for this function, refreshed before each calculation and passed to every
     * per-step calculation.
     */
    private boolean mIsRegistered;

    private Spinner  mInputSpinner;
    private Spinner  mOutputSpinner;
    private TextView mFeedback;

    /**
     * A single daemon Timer created on the first viewport update; mTimerTask is the refinement
     * currently waiting to run, if any.
     */
    private Timer                mTimer;
    private UpdateGraphTimerTask mTimerTask;

    /**
     * Set in onStop and cleared in onResume; refineResults and addStep return early while it is
     * set, so a calculation already under way stops adding new steps.
     */
    private boolean mStopAllTasks = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The action bar shows the up affordance on every create, whether or not a function was
        // passed.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        if (getArguments().containsKey(ARGS_FXFUNCTION))
        {
            setHasOptionsMenu(true);
            FXFunction function = getArguments().getParcelable(ARGS_FXFUNCTION);
            List<FXFunctionInput> inputs = getArguments().getParcelableArrayList(ARGS_FXFUNCTION_INPUTS);
            List<FXFunctionOutput> outputs = getArguments().getParcelableArrayList(ARGS_FXFUNCTION_OUTPUTS);
            mViewData = new FXFunctionViewData(getActivity(), function, inputs, outputs);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared before refreshUI so the calculation started there is not cancelled at once by a
        // flag left over from onStop.
        mStopAllTasks = false;
        // Every resume starts a fresh full calculation through refreshUI.
        refreshUI();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mStopAllTasks = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_graph, container, false);
        // The graph is built in code with this fragment as its touch listener, so viewport changes
        // reach onViewportUpdate.
        mGraph = new LineGraphView(getActivity(), "", this);
        mFeedback = (TextView) rootView.findViewById(R.id.graph_feedback);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.graph_holder);
        layout.addView(mGraph);

        mOutputSpinner = (Spinner) rootView.findViewById(R.id.graph_y);
        mInputSpinner = (Spinner) rootView.findViewById(R.id.graph_x);

        // Both lists are built only while the fields are null, so they are computed once per
        // fragment instance and shared by the adapters, the listeners and the selection lookups.
        mChartableInputs = getGraphInputs();
        mChartableOutputs = getGraphOutputs();

        GraphUnitAdapter<FXFunctionInput> inputAdapter = new GraphUnitAdapter<FXFunctionInput>(
                getActivity(), R.layout.spinner_item_graph,
                mChartableInputs, mViewData);
        GraphUnitAdapter<FXFunctionOutput> outputAdapter = new GraphUnitAdapter<FXFunctionOutput>(
                getActivity(), R.layout.spinner_item_graph,
                mChartableOutputs, mViewData);

        mInputSpinner.setAdapter(inputAdapter);
        mOutputSpinner.setAdapter(outputAdapter);

        // The listeners index into mChartableInputs and mChartableOutputs, so those lists must be
        // filled before any selection event can arrive.
        mOutputSpinner.setOnItemSelectedListener(outputSelectedListener);
        mInputSpinner.setOnItemSelectedListener(inputSelectedListener);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // initData attaches series to mGraph, so it has to run after onCreateView has created the
        // graph.
        initData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        mMenu = menu;
        inflater.inflate(R.menu.menu_graph_options, menu);
        // The loading item displays an indeterminate progress view in the action bar while a
        // calculation runs.
        menu.findItem(R.id.loading).setActionView(R.layout.actionbar_indeterminate_progress);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Uses the menu stored in onCreateOptionsMenu; each invalidateOptionsMenu call re-runs
        // this, showing either the fit item or the progress item according to mIsCalculating.
        mMenu.findItem(R.id.action_fit).setVisible(!mIsCalculating);
        mMenu.findItem(R.id.loading).setVisible(mIsCalculating);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.copy_to_clipboard:
                copyToClipboard();
                break;
            case R.id.send_as_email:
                sendAsEmail();
                break;
            case R.id.report_an_issue:
                reportAnIssue();
                break;
            // Fit resets the viewport to the calculated bounds and y range and removes the
            // refinement dots.
            case R.id.action_fit:
                redrawGraph(true);
                break;
            default:
                break;
        }
        // Handled items still fall through to the superclass, so the return value comes from it in
        // every case.
        return super.onOptionsItemSelected(item);
    }

    private void copyToClipboard()
    {
        // Plain text without device details, holding the same sections as the email body.
        String clipBoardTxt = getFormat("", false, false);

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Function Data", clipBoardTxt);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity(), getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT)
                .show();
    }

    private void sendAsEmail()
    {
        // The body is built as HTML and converted with Html.fromHtml; the subject is the
        // function's full name.
        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", "", null));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mViewData.getFunction().getFullName());
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getFormat("", true, false)));

        try
        {
            // The snapshot always goes to the same file name in the public Pictures directory, so
            // each export overwrites the previous one; if any step throws, the chooser still
            // opens, only without the attachment.
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = graphToJpeg(new File(path, "FlowXpertGraph.jpg"));

            Uri uri = Uri.fromFile(file);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_as_email)));
    }

    private void reportAnIssue()
    {
        // Shows a confirmation dialog tagged CONFIRM_REPORT_GRAPH instead of composing the report
        // directly.
        showConfirmationMessage(
                getString(R.string.dialog_confirm_report_title),
                getString(R.string.dialog_confirm_report_msg),
                getString(R.string.continue_str), getString(android.R.string.cancel),
                ConfirmationDialog.CONFIRM_REPORT_GRAPH);
    }

    /**
     * Builds the same message and snapshot as sendAsEmail, but with a fixed recipient in
     * EXTRA_EMAIL.
     */
    public void sendFeedback()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", "", null));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mViewData.getFunction().getFullName());
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@vendor.example"});
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getFormat("", true, false)));

        try
        {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = graphToJpeg(new File(path, "FlowXpertGraph.jpg"));

            Uri uri = Uri.fromFile(file);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_as_email)));
    }

    /**
     * Captures the drawing cache of the fragment's whole root view, so the spinners and feedback
     * text appear in the image along with the graph. The file is returned whether or not the write
     * succeeded, and when there is no view nothing is written.
     */
    private File graphToJpeg(File file)
    {
        if (getView() != null)
        {
            try
            {
                View view = getView();
                view.setDrawingCacheEnabled(true);

                Bitmap b = view.getDrawingCache();

                FileOutputStream fos = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                b.recycle();
                fos.close();

                view.setDrawingCacheEnabled(false);

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return file;
    }


    /**
     * Builds the export text in four parts: header, the visible inputs other than the graphed one,
     * the data set of every calculated point, and the footer; prefix is placed before the header,
     * and html selects HTML or plain formatting in each part.
     */
    public String getFormat(String prefix, boolean html, boolean showDeviceDetails)
    {
        StringBuilder s = new StringBuilder();
        s.append(prefix);
        // header
        s.append(mViewData.formatHeaderAsHTML(html));
        // inputs
        FXFunctionInput selectedInput = selectedInput();
        // The graphed input is left out of the input list because its values form the x column of
        // the data set; the test compares references, not values.
        List<FXFunctionInput> nongraphInputs = new ArrayList<FXFunctionInput>();
        for (FXFunctionInput input : mViewData.getVisibleInputs())
        {
            if (input != selectedInput)
            {
                nongraphInputs.add(input);
            }
        }
        s.append(mViewData.formatInputsAsHTML(html, nongraphInputs));

        // results: x in the input's and y in the output's display unit, as the data set's headers
        List<Double> x = new ArrayList<Double>();
        List<Double> y = new ArrayList<Double>();

        // TreeMap iterates its keys in ascending order, so the data set rows come out sorted by x
        // whatever order the points were computed in.
        TreeMap<Double, Double> calculatedPoints = mGraphData.retrieveAllCalculatedPoints();
        for (Double xx : calculatedPoints.keySet())
        {
            Double yy = calculatedPoints.get(xx);

            x.add(xx);
            y.add(yy);
        }

        FXFunctionOutput selectedOutput = selectedOutput();
        s.append(mViewData.formatDataSetAsHTML(html, selectedInput, x, selectedOutput, y));

        // footer
        s.append(mViewData.formatFooterAsHTML(html, showDeviceDetails));
        return s.toString();
    }

    /**
     * Resolves a string resource; if that fails the feedback text is hidden by passing an empty
     * message.
     */
    private void showFeedbackToUser(int resource)
    {
        try
        {
            String msg = getString(resource);
            showFeedbackToUser(msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showFeedbackToUser("");
        }
    }

    /**
     * A null or empty message, or an earlier dismissal, hides the feedback view; any other message
     * is shown and can be tapped to dismiss it.
     */
    private void showFeedbackToUser(String msg)
    {
        if (mFeedbackWasDismissed)
        {
            mFeedback.setVisibility(View.GONE);
        }
        else if (msg == null)
        {
            mFeedback.setVisibility(View.GONE);
        }
        else if (msg.length() <= 0)
        {
            mFeedback.setVisibility(View.GONE);
        }
        else
        {
            mFeedback.setVisibility(View.VISIBLE);
            mFeedback.setText(msg);
            mFeedback.setFocusableInTouchMode(true);
            mFeedback.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Dismissal lasts until handleInputChange clears the flag on the next
                    // selection change.
                    mFeedbackWasDismissed = true;
                    showFeedbackToUser("");
                }
            });
        }
    }

    /**
     * Detaches the point series from the graph, clears their data and redraws without touching the
     * viewport.
     */
    private void removeDotsFromGraph()
    {
        for (GraphViewSeries pointSeries : mGraphData.getPointsGraph())
        {
            mGraph.removeSeries(pointSeries);
        }
        mGraphData.clearPointsData();
        redrawGraph(false);
    }

    /**
     * With updateViewport the view is reset to the calculated range, given as start and size:
     * bounds 0..200 give start 0 and size 200. The y bounds come from mGraphData, passed max first
     * then min, and the dots are removed; removeDotsFromGraph calls back with false, so this does
     * not loop.
     */
    private void redrawGraph(boolean updateViewport)
    {
        if (mGraph != null && mGraphData != null)
        {
            if (updateViewport)
            {
                mGraph.setViewPort(mLowerBound, mUpperBound - mLowerBound);
                mGraph.setScalable(true);
                mGraph.setManualYAxisBounds(mGraphData.maxY(true), mGraphData.minY(true));

                removeDotsFromGraph();
            }
            mGraph.redrawAll();
        }
    }

    private void initData()
    {
        // A fresh FXGraphData; its series are attached in the same order, result then errors then
        // points, that onRequestResult uses.
        mGraphData = new FXGraphData();
        for (GraphViewSeries serie : mGraphData.getResultGraph())
        {
            mGraph.addSeries(serie);
        }
        for (GraphViewSeries serie : mGraphData.getErrorsGraph())
        {
            mGraph.addSeries(serie);
        }
        for (GraphViewSeries serie : mGraphData.getPointsGraph())
        {
            mGraph.addSeries(serie);
        }

        mGraph.setShowLegend(false);
        mGraph.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // Grid and axis labels share one light grey colour.
        mGraph.getGraphViewStyle().setGridColor(Color.parseColor("#cccccc"));
        mGraph.getGraphViewStyle().setHorizontalLabelsColor(Color.parseColor("#cccccc"));
        mGraph.getGraphViewStyle().setVerticalLabelsColor(Color.parseColor("#cccccc"));
        mGraph.getGraphViewStyle().setTextSize(16);
        mGraph.getGraphViewStyle().setNumHorizontalLabels(5);
        mGraph.getGraphViewStyle().setNumVerticalLabels(6);
        mGraph.getGraphViewStyle().setVerticalLabelsWidth(60);
        // The first viewport comes from the still-empty graph data; the calculated bounds are
        // applied later by redrawGraph(true).
        mGraph.setViewPort(mGraphData.minX(), mGraphData.rangeX());
        mGraph.setScalable(true);
    }

    /**
     * Needs mViewData and at least one chartable input and output. It moves both spinners to the
     * stored selection; the listeners then see the already selected item, and handleInputChange
     * returns early, so syncing does not start another calculation. It then starts a full
     * calculation and refreshes the menu.
     */
    private void refreshUI()
    {
        if (mViewData != null)
        {
            boolean goodInputs = !(mChartableInputs == null || mChartableInputs.isEmpty());
            boolean goodOutputs = !(mChartableOutputs == null || mChartableOutputs.isEmpty());

            if (!(goodInputs && goodOutputs))
            {
                showErrorAlert("haah", "hoho", "ok");
            }
            else
            {
                FXFunctionInput selected = selectedInput();
                int inputIndex = mChartableInputs.indexOf(selected);
                mInputSpinner.setSelection(inputIndex);

                FXFunctionOutput output = selectedOutput();
                int outputIndex = mChartableOutputs.indexOf(output);
                mOutputSpinner.setSelection(outputIndex);

                // re-calc
                DbRequestTask task = new DbRequestTask(this, TASK_CALCULATE_IN_BG);
                task.execute();
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * A full pass over the normalised range 0..1 with interpolation 32, so stepSize is 1/12/32 =
     * 1/384, about 0.0026, or 384 steps per pass.
     */
    private void calculateResults()
    {
        if (getActivity() != null)
        {
            mIsRegistered = RegistrationManager.get(getActivity())
                    .isFeatureEnabledForDomain(
                            "functions", mViewData.getFunction().getRawName(), getActivity());

            refineResults(0, 1, 32);
        }
    }

    /**
     * Refines only the visible part of the range with interpolation 2, so stepSize is the
     * normalised range divided by 24; executeRequest has just recomputed mLowerBound and
     * mUpperBound, which this conversion relies on.
     */
    private void interpolateResults(ViewPortBound bound)
    {
        if (getActivity() != null)
        {
            mIsRegistered = RegistrationManager.get(getActivity())
                    .isFeatureEnabledForDomain(
                            "functions", mViewData.getFunction().getRawName(), getActivity());

            // Converts the viewport, given in display units as start and size, into the normalised
            // 0..1 scale of the calculated range. With range 0..200, start 50 and size 40 give
            // start 0.25 and stop 0.45.
            double start = (bound.mStart - mLowerBound) / (mUpperBound - mLowerBound);
            double stop = start + bound.mSize / (mUpperBound - mLowerBound);

            refineResults(start, stop, 2);
        }
    }

    /**
     * stepSize is (boundStop - boundStart) / 12 / interpolation; for start 0.25 and stop 0.45 with
     * interpolation 2 that is 0.2 / 24, about 0.0083. Only a reversed range, stop below start,
     * gives a negative step and aborts. After one or two passes populateSeries turns the stored
     * points into graph series.
     */
    private void refineResults(double boundStart, double boundStop, int interpolation)
    {
        if (mStopAllTasks)
        {
            Log.i(TAG, "Calculating Graph for " + mViewData.getFunction().getShortName() + "... cancelled");
            return;
        }

        Log.i(TAG, "Calculating Graph for " + mViewData.getFunction().getShortName() + "...");
        long startTime = System.currentTimeMillis();

        List<Object> inputs = mViewData.inputArrayForCalc();

        if (mCalculatedSteps == null)
        {
            // Created on first use and kept across passes, so later interpolations skip steps
            // already computed for the same selection.
            mCalculatedSteps = new TreeSet<Double>();
        }

        final double lb = boundStart;
        final double ub = boundStop;
        final double range = ub - lb;
        final double stepSize = (range / 12.0) / interpolation;

        Log.i(TAG, "calculation data:\n");
        Log.i(TAG, "\tstartBound:\t" + lb + "\n");
        Log.i(TAG, "\tstopBound:\t" + ub + "\n");
        Log.i(TAG, "\tstepSize:\t" + stepSize + "\n");

        if (stepSize < 0)
        {
            Log.w(TAG, "aborting refineResults because stepSize: " + stepSize + " < (1/MAX_POINTS_THRESHOLD)");
            return;
        }

        calculateResultsAndAddToGraph(lb, ub, stepSize, startTime, inputs);

        long elapsedCalculationTime = System.currentTimeMillis() - startTime;
        double percent = elapsedCalculationTime / MAX_CALCULATION_TIME * 1.0;
        Log.d(TAG, "% of calculation time elapsed:" + elapsedCalculationTime + "(of " + MAX_CALCULATION_TIME+ ") %:" + percent);
        // Under 750 ms the pass is repeated with half the step, doubling the resolution; steps
        // already in mCalculatedSteps are skipped.
        if (elapsedCalculationTime < MAX_CALCULATION_TIME / 2)
        {
            calculateResultsAndAddToGraph(lb, ub, stepSize / 2, startTime, inputs);
        }

        mGraphData.populateSeries();

        Log.i(TAG, "done Calculating Graph for " + mViewData.getFunction().getShortName()
                + " in " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Computes both boundaries, the steps 0.001 inside each end (with range 0..200 that is x 0.2
     * and 199.8), then the interior from lb + stepSize up to but not including ub - stepSize. The
     * time limit only breaks the interior loop, so both ends are always computed.
     */
    private void calculateResultsAndAddToGraph(double lb, double ub, double stepSize, long startTime, List<Object> inputs)
    {
        addBoundary(lb, inputs);
        addStep(lb + 0.001, inputs);

        for (double i = lb + stepSize; i < ub - stepSize; i += stepSize)
        {
            if (System.currentTimeMillis() - startTime > MAX_CALCULATION_TIME)
            {
                break;
            }
            addStep(i, inputs);
        }
        addStep(ub - 0.001, inputs);
        addBoundary(ub, inputs);
    }

    private void addBoundary(double b, List<Object> inputs)
    {
        // Boundaries skip the mCalculatedSteps check and the result check, and go to the boundary
        // data rather than the results.
        List<FXResult> results = calculateResultForStep(b, inputs, mIsRegistered);
        // Maps normalised b onto the calculated range for the x coordinate, as
        // calculateResultForStep does. With range 0..200, b 0.25 gives x 50.
        Double x = (mUpperBound - mLowerBound) * b + mLowerBound;
        Double y = outputValueForOutput(selectedOutput(), results);
        mGraphData.addBoundary(x, y);
    }

    /**
     * Each new step is recorded in mCalculatedSteps before calculating; a good result is stored as
     * a point, anything else as an error point at y 0 so the failing x still shows.
     */
    private void addStep(double smallStep, List<Object> inputs)
    {
        if (mStopAllTasks)
        {
            Log.i(TAG, "Calculating Graph for " + mViewData.getFunction().getShortName() + "... cancelled");
            return;
        }

        // The set compares exact double values, so only a step computed with the very same value
        // is skipped.
        if (!mCalculatedSteps.contains(smallStep))
        {
            mCalculatedSteps.add(smallStep);

            List<FXResult> results = calculateResultForStep(smallStep, inputs, mIsRegistered);
            Double x = (mUpperBound - mLowerBound) * smallStep + mLowerBound;
            Double y = outputValueForOutput(selectedOutput(), results);

            Log.d("GraphCalculation", "calculate point:" + smallStep + " x:" + x + " y:" + y);

            if (isCalculatedResultGood(results))
            {
                mGraphData.addResult(x, y);
            }
            else
            {
                mGraphData.addError(x, 0d);
            }
        }
    }

    /**
     * A result counts as good only if the function accepts the whole result list and the selected
     * output's value is not a String.
     */
    private boolean isCalculatedResultGood(List<FXResult> result)
    {
        boolean isGood = false;
        if (mViewData.getFunction().isCalculatedResultGood(result))
        {
            FXFunctionOutput output = selectedOutput();
            FXResult val = result.get(output.getIndex());
            Object value = val.getValue();

            isGood = !(value instanceof String);
        }
        return isGood;
    }

    /**
     * Reads the selected output by its index in the result list and converts it from the output's
     * own unit to its display unit when the two differ.
     */
    private Double outputValueForOutput(FXFunctionOutput output, List<FXResult> results)
    {
        FXResult result = results.get(output.getIndex());
        Double res = result.getDoubleValue();

        // is display conversion needed?
        int unitId = mViewData.outputDisplayUnitForOutput(output);
        if (unitId != output.getUnit())
        {
            res = FXLibrary.get().convertNumber(res, output.getUnit(), unitId).doubleValue();
        }

        return res;
    }

    /**
     * Maps the normalised step onto the display range, e.g. range 0..200 and step 0.25 give 50,
     * converts it to the input's own unit, and writes it into inputs at the graphed input's index.
     * The same list is reused for every step of a run, so only the graphed input varies between
     * calls.
     */
    private List<FXResult> calculateResultForStep(double smallStep, List<Object> inputs, boolean isRegistered)
    {
        FXFunctionInput selectedInput = selectedInput();

        double range = mUpperBound - mLowerBound;
        Double d = smallStep * range + mLowerBound;

        //input is in display unit, but for calculation we're dealing in the original units
        int displayunitfordisplayInput = mViewData.inputDisplayUnitForInput(selectedInput);
        if (displayunitfordisplayInput != selectedInput.getUnit())
        {
            d = FXLibrary.get().convertNumber(d, displayunitfordisplayInput, selectedInput.getUnit()).doubleValue();
        }
        inputs.set(selectedInput.getIndex(), d);

        mViewData.calculateResult(isRegistered);
        return mViewData.getFunction().calculateResultWithInputs(inputs);
    }

    /**
     * Centres a range on the input's current value in its display unit. With min 0, max 100 and
     * current 80 the range is 100 and the window 30..130, which the max limit shifts to 0..100.
     * With only min 0 and current 20, max becomes 40 and the window 0..40.
     */
    private void resetVariableBoundForSelectedInput()
    {
        FXFunctionInput selected = selectedInput();

        int displayUnitId = mViewData.inputDisplayUnitForInput(selected);

        double dCurrent = Double.parseDouble(mViewData.inputRawValueForInput(selected));
        if (displayUnitId != selected.getUnit())
        {
            dCurrent = FXLibrary.get()
                    .convertNumber(dCurrent, selected.getUnit(), displayUnitId).doubleValue();
        }
        double dMin = 0;
        double dMax = 0;

        boolean isMinHardLimit = false;
        boolean isMaxHardLimit = false;

        if (selected.hasMin())
        {
            if (displayUnitId != selected.getUnit())
            {
                dMin = FXLibrary.get().convertNumber(selected.getMinValue().doubleValue(),
                        selected.getUnit(), displayUnitId).doubleValue();
            }
            else
            {
                dMin = selected.getMinValue().doubleValue();
            }
            isMinHardLimit = true;
        }
        if (selected.hasMax())
        {
            if (displayUnitId != selected.getUnit())
            {
                dMax = FXLibrary.get().convertNumber(selected.getMaxValue().doubleValue(),
                        selected.getUnit(), displayUnitId).doubleValue();
            }
            else
            {
                dMax = selected.getMaxValue().doubleValue();
            }
            isMaxHardLimit = true;
        }

        if (!(selected.hasMin() && selected.hasMax()))
        {
            // do something smart if only one of these is set

            if (selected.hasMin())
            {
                // current is now half of range, range between current and min
                dMax = dCurrent + (dCurrent - dMin);
            }
            else if (selected.hasMax())
            {
                // current is now half of range, range between max and current
                dMin = dCurrent - (dMax - dCurrent);
            }
            else
            {
                // Without any limit the window is a fixed 100 display units centred on the current
                // value, e.g. current 10 gives -40..60.
                dMin = dCurrent - 50;
                dMax = dCurrent + 50;
            }
        }

        double dRange = dMax - dMin;

        double dLower = dCurrent - dRange / 2;
        double dUpper = dCurrent + dRange / 2;

        //if we're beyond a lower/upper limit, move the other end to the extreme
        // and set the extreme end as the other value
        if (isMinHardLimit && dLower < dMin)
        {
            dLower = dMin;
            dUpper = dLower + dRange;
        }
        if (isMaxHardLimit && dUpper > dMax)
        {
            dUpper = dMax;
            dLower = dUpper - dRange;
        }

        // Clamps the lower end to the min again after the shift toward the max, so the min limit
        // wins when both cannot hold.
        if (isMinHardLimit && dLower < dMin)
        {
            dLower = dMin;
        }

        if (!isMinHardLimit)
        {
            dMin = Integer.MIN_VALUE;
        }
        if (!isMaxHardLimit)
        {
            dMax = Integer.MAX_VALUE;
        }

        // The int casts truncate toward zero, so 12.7 becomes 12; Integer.MIN_VALUE and
        // Integer.MAX_VALUE pass through unchanged.
        mMinLowerBound = (int) dMin;
        mMaxUpperBound = (int) dMax;

        mLowerBound = (int) dLower;
        mUpperBound = (int) dUpper;
    }

    /**
     * Uses the stored graph index when it points into the chartable list at a chartable input;
     * otherwise falls back to the first chartable input of the function's full input list. Returns
     * null if no input is chartable.
     */
    private FXFunctionInput selectedInput()
    {
        FXFunctionInput input = null;

        FXFunctionData data = mViewData.functionDataCreateIfNotExists(false);
        if (data != null)
        {
            int graphinputindex = data.getGraphInput();
            if (graphinputindex >= 0 && graphinputindex < mChartableInputs.size())
            {
                input = mChartableInputs.get(graphinputindex);
                if (input.isChartable())
                {
                    return input;
                }
            }
        }

        input = null;
        for (FXFunctionInput dinput : mViewData.getFunction().getInputs())
        {
            if (dinput.isChartable())
            {
                input = dinput;
                break;
            }
        }
        return input;
    }

    /**
     * Same lookup as selectedInput, over the stored output index and the function's outputs.
     */
    private FXFunctionOutput selectedOutput()
    {
        FXFunctionOutput output = null;

        FXFunctionData data = mViewData.functionDataCreateIfNotExists(false);
        if (data != null)
        {
            int graphoutputindex = data.getGraphOutput();
            if (graphoutputindex >= 0 && graphoutputindex < mChartableOutputs.size())
            {
                output = mChartableOutputs.get(graphoutputindex);
                if (output.isChartable())
                {
                    return output;
                }
            }
        }

        output = null;
        for (FXFunctionOutput doutput : mViewData.getFunction().getOutputs())
        {
            if (doutput.isChartable())
            {
                output = doutput;
                break;
            }
        }
        return output;
    }

    /**
     * Visible inputs filtered by isChartable, built only once; their order matches the spinner
     * positions, which is why the indexes stored by handleInputChange line up with the spinner.
     */
    public List<FXFunctionInput> getGraphInputs()
    {
        if (mChartableInputs == null)
        {
            mChartableInputs = new ArrayList<FXFunctionInput>();
            for (FXFunctionInput input : mViewData.getVisibleInputs())
            {
                if (input.isChartable())
                {
                    mChartableInputs.add(input);
                }
            }
        }

        return mChartableInputs;
    }

    /**
     * Same as getGraphInputs, for the visible outputs.
     */
    public List<FXFunctionOutput> getGraphOutputs()
    {
        if (mChartableOutputs == null)
        {
            mChartableOutputs = new ArrayList<FXFunctionOutput>();
            for (FXFunctionOutput output : mViewData.getVisibleOutputs())
            {
                if (output.isChartable())
                {
                    mChartableOutputs.add(output);
                }
            }
        }

        return mChartableOutputs;
    }

    /**
     * Synchronized with executeRequest, so a selection change cannot run while a calculation holds
     * the lock. Picking the already selected item returns early; otherwise the index is stored and
     * saved, the cached points and series are cleared, the bounds are recomputed for the new input
     * and a new full calculation starts.
     */
    private synchronized void handleInputChange(FXFunctionObject selected)
    {
        mFeedbackWasDismissed = false;

        FXFunctionInput input = null;
        FXFunctionOutput output = null;

        if (selected instanceof FXFunctionInput)
        {
            input = (FXFunctionInput) selected;
        }
        else if (selected instanceof FXFunctionOutput)
        {
            output = (FXFunctionOutput) selected;
        }

        if ((input != null && input == selectedInput())
                || (output != null && output == selectedOutput()))
        {
            return;
        }

        FXFunctionData data = mViewData.functionDataCreateIfNotExists(true);
        if (data != null)
        {
            if (input != null)
            {
                int graphinputindex = mChartableInputs.indexOf(input);
                data.setGraphInput(graphinputindex);
            }
            if (output != null)
            {
                int graphoutputindex = mChartableOutputs.indexOf(output);
                data.setGraphOutput(graphoutputindex);
            }

            // The function's database id is looked up by raw name and set on the data before it is
            // saved under that id.
            long id = Db.getFunctionIdFor(mViewData.getFunction().getRawName());
            data.setDbId(id);
            Db.updateFunctionData(data, data.getDbId());

            if (mGraphData != null)
            {
                mGraphData.reset();
            }

            if (mCalculatedSteps != null)
            {
                mCalculatedSteps.clear();
            }

            if (mGraph != null)
            {
                mGraph.removeAllSeries();

                resetVariableBoundForSelectedInput();

                mGraph.setViewPort(mLowerBound, mUpperBound - mLowerBound);
                mGraph.redrawAll();


                // True for any input or output selection; any other object kind changes nothing
                // here and starts no calculation.
                if (input != null || output != null)
                {
                    refreshUI();
                }
            }
        }
    }

    private AdapterView.OnItemSelectedListener inputSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            // Positions outside the chartable list are ignored.
            if (pos < 0 || pos >= mChartableInputs.size())
            {
                return;
            }
            FXFunctionInput input = mChartableInputs.get(pos);
            handleInputChange(input);
        }

        public void onNothingSelected(AdapterView<?> parent)
        { }
    };

    private AdapterView.OnItemSelectedListener outputSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            // Positions outside the chartable list are ignored.
            if (pos < 0 || pos >= mChartableOutputs.size())
            {
                return;
            }
            FXFunctionOutput output = mChartableOutputs.get(pos);
            handleInputChange(output);
        }

        public void onNothingSelected(AdapterView<?> parent)
        { }
    };

    /**
     * Marks the calculation as running, sleeps for Constants.DEBUG_THREAD_SLEEP_MS, recomputes the
     * bounds from the current input value and then dispatches on the request type. It returns null
     * in every case.
     */
    public synchronized Exception executeRequest(int requestType, Object data)
    {
        mIsCalculating = true;
        try
        {
            Thread.sleep(Constants.DEBUG_THREAD_SLEEP_MS);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        resetVariableBoundForSelectedInput();
        switch (requestType)
        {
            case TASK_CALCULATE_IN_BG:
                calculateResults();
                break;
            case TASK_INTERPOLATE_IN_BG:
                ViewPortBound bound = (ViewPortBound) data;
                interpolateResults(bound);
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Rebuilds the series in the same order as initData, resets the viewport only after a full
     * calculation, and clears mIsCalculating. When the graph or activity is gone, the flag stays
     * set.
     */
    public void onRequestResult(Exception error, int requestType)
    {
        if (mGraph != null && getActivity() != null)
        {
            mGraph.removeAllSeries();

            for (GraphViewSeries serie : mGraphData.getResultGraph())
            {
                mGraph.addSeries(serie);
            }
            for (GraphViewSeries serie : mGraphData.getErrorsGraph())
            {
                mGraph.addSeries(serie);
            }
            for (GraphViewSeries serie : mGraphData.getPointsGraph())
            {
                mGraph.addSeries(serie);
            }

            redrawGraph(requestType == TASK_CALCULATE_IN_BG);

            mIsCalculating = false;
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Debounces viewport changes: updates 100 ms apart keep replacing the pending task, so only
     * the last one runs, 250 ms after it arrives.
     */
    public void onViewportUpdate(float x, float y, double viewportstart, double viewportsize)
    {
        Log.d("TimerDebug", "onViewportUpdate");

        if (mTimer == null)
            mTimer = new Timer("updategraph", true);

        if (mTimerTask != null)
        {
            Log.d("TimerDebug", "timertask != null -> cancel this instance:" + mTimerTask);
            mTimerTask.cancel();
            mTimerTask = null;
        }

        mTimerTask = new UpdateGraphTimerTask(x, y, viewportstart, viewportsize);
        mTimer.schedule(mTimerTask, GRAPH_UPDATE_THRESHOLD);
    }

    /**
     * Below the point limit and when idle, hides any feedback and starts an interpolation over the
     * visible region. At the limit it removes the dots and shows a message, and while a
     * calculation is running it only logs.
     */
    private void refinePointsIfPossible(float x, float y, double viewportstart, double viewportsize)
    {
        if (mGraphData.numberOfResults() < MAX_POINTS_THRESHOLD && !mIsCalculating)
        {
            showFeedbackToUser("");
            DbRequestTask task = new DbRequestTask(this, TASK_INTERPOLATE_IN_BG, new ViewPortBound(viewportstart, viewportsize));
            task.execute();
        }
        else if (mIsCalculating)
        {
            Log.d(TAG, "no more interpolation: ALREADY CALCULATING...");
        }
        else
        {
            Log.d(TAG, "no more interpolation: MAXIMUM EXCEEDED:" + MAX_POINTS_THRESHOLD);

            removeDotsFromGraph();

            showFeedbackToUser(
                    "Maximum number of points for your device (" + MAX_POINTS_THRESHOLD + ") exceeded.\n\nClick to dismiss");
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The viewport's start and size, as interpolateResults reads them.
     */
    private class ViewPortBound
    {
        /**
         * Start and size of the visible region along the x axis, in the graphed input's display
         * unit.
         */
        double mStart, mSize;

        public ViewPortBound(double start, double size)
        {
            mStart = start;
            mSize = size;
        }
    }

    private class UpdateGraphTimerTask extends TimerTask
    {
        /**
         * Viewport values captured when the update arrived, passed to refinePointsIfPossible when
         * the delay ends.
         */
        float _x, _y;
        double _viewportstart, _viewportsize;

        boolean _isCancelled;

        public UpdateGraphTimerTask(float x, float y, double viewportstart, double viewportsize)
        {
            super();

            _x = x;
            _y = y;
            _viewportstart = viewportstart;
            _viewportsize = viewportsize;
            _isCancelled = false;
        }

        /**
         * The flag is set as well as the TimerTask cancel, and run checks it before posting any
         * work.
         */
        public boolean cancel()
        {
            _isCancelled = true;
            return super.cancel();
        }

        /**
         * Runs on the Timer thread, so the refinement is posted to the UI thread, where it reads
         * and changes views.
         */
        public void run()
        {
            if (!_isCancelled && getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refinePointsIfPossible(_x, _y, _viewportstart, _viewportsize);
                    }
                });
            }
        }
    }
}
