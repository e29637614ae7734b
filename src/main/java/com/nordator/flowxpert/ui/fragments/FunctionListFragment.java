package com.nordator.flowxpert.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctions;
import com.nordator.flowxpert.io.managers.SharedPreferencesManager;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.adapters.FunctionListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list fragment representing a list of Functions. This fragment also supports
 * two-pane layouts by allowing list items to be given an 'activated' state upon
 * selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class FunctionListFragment extends FlowXListFragment {
	/**
	 * Extras and arguments are read from the hosting activity's intent first; fragment arguments
	 * are used only when the intent has neither ARG_FXFUNCTIONS nor ARG_SEARCH.
	 */
	public static final String TAG = FunctionListFragment.class.getSimpleName();
	
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "state_activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onFunctionSelected(FXFunction function);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onFunctionSelected(FXFunction function) {
        }
    };
    
    /**
     * These keys are accepted both as intent extras and as fragment arguments.
     */
    public static final String ARG_TWOPANE = "arg_twopane";
    public static final String ARG_FXFUNCTIONS = "arg_fxfunctions";
    public static final String ARG_SEARCH = "search";

    // Member variables -----------------------------------------------------------------------------------

    private FXFunctions mFunctions;
    private FunctionListAdapter mAdapter;
    private boolean mTwoPane;
    /**
     * Null until filter() runs. Once set, list positions index into this list instead of
     * mFunctions.
     */
    private List<FXFunction> mListFilteredItems;

    // Implementation of methods --------------------------------------------------------------------------

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FunctionListFragment() {
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The intent takes priority over fragment arguments. ARG_FXFUNCTIONS wins over ARG_SEARCH
        // when both are present.
        if (getActivity() != null && getActivity().getIntent() != null) {
            Intent i = getActivity().getIntent();

            // check if loaded by intent args
            if (i.hasExtra(ARG_FXFUNCTIONS)) {
                mFunctions = i.getParcelableExtra(ARG_FXFUNCTIONS);
                mTwoPane = i.getBooleanExtra(ARG_TWOPANE, false);

                mAdapter = new FunctionListAdapter(getActivity(), R.layout.list_item_section_category, mFunctions.getFunctions());
                setListAdapter(mAdapter);

            } else if (i.hasExtra(ARG_SEARCH)) {
                // work on Functions for searching in general
                int unit = SharedPreferencesManager.getPreferredUnits(getActivity());
                // Search mode loads every function for the preferred unit system and then narrows
                // the list by the query.
                mFunctions = FXLibrary.get().getAllFunctions(unit);

                String query = i.getStringExtra(ARG_SEARCH);
                // Upper-cased with Locale.ENGLISH because filter() compares against
                // English-upper-cased fields. This keeps matching case-insensitive and independent
                // of the device locale.
                filter(query.toUpperCase(Locale.ENGLISH));

            } else if (getArguments() != null) {
                // check if passed in Arguments
                if (getArguments().containsKey(ARG_FXFUNCTIONS)) {
                    mFunctions = getArguments().getParcelable(ARG_FXFUNCTIONS);
                    // Search mode never sets mTwoPane, so it stays false there.
                    mTwoPane = getArguments().getBoolean(ARG_TWOPANE);

                    mAdapter = new FunctionListAdapter(getActivity(), R.layout.list_item_section_category, mFunctions.getFunctions());
                    setListAdapter(mAdapter);

                } else if (getArguments().containsKey(ARG_SEARCH)) {
                    // work on Functions for searching in general
                    int unit = SharedPreferencesManager.getPreferredUnits(getActivity());
                    mFunctions = FXLibrary.get().getAllFunctions(unit);

                    String query = getArguments().getString(ARG_SEARCH);
                    filter(query.toUpperCase(Locale.ENGLISH));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getActivity().getFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Keeps functions whose short name, raw name or description contains the query. The query must
     * already be upper case (Locale.ENGLISH). An empty query matches every function, since
     * contains("") is true. mFunctions must be set before this call.
     */
    public void filter(String query) {
        mListFilteredItems = new ArrayList<FXFunction>();
        mListFilteredItems.clear();

        for (FXFunction func : mFunctions.getFunctions()) {
            if (func.getShortName().toUpperCase(Locale.ENGLISH).contains(query)
                    || func.getRawName().toUpperCase(Locale.ENGLISH).contains(query)
                    || func.getDescription().toUpperCase(Locale.ENGLISH).contains(query)) {
                mListFilteredItems.add(func);
            }
        }

        // The adapter is replaced rather than updated, so positions now refer to
        // mListFilteredItems.
        mAdapter = new FunctionListAdapter(getActivity(), R.layout.list_item_section_category, mListFilteredItems);
        setListAdapter(mAdapter);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // kill a few graphic functions on the list
        getListView().setSelector(android.R.color.transparent);
        // The divider height is in pixels, and the extra 12 pixels of top padding are added on top
        // of the existing padding.
        getListView().setDivider(getResources().getDrawable(R.drawable.divider));
        getListView().setDividerHeight(1);
        int pl = getListView().getPaddingLeft();
        int pt = getListView().getPaddingTop();
        int pr = getListView().getPaddingRight();
        int pb = getListView().getPaddingBottom();
        getListView().setPadding(pl,pt+12,pr,pb);

        // Items get the activated state only in two-pane mode.
        setActivateOnItemClick(mTwoPane);

        // Shows the empty text when the search matched nothing.
        if (mAdapter.getCount() <= 0) {
            setEmptyText("No search results");
        }
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState
                .containsKey(STATE_ACTIVATED_POSITION)) {
            // The position is restored after the choice mode is set. setItemChecked has no visible
            // effect in CHOICE_MODE_NONE.
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails at attach time, so a missing Callbacks implementation surfaces immediately
            // rather than on the first click.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        // When a search filter is active, positions refer to the filtered list.
        mCallbacks.onFunctionSelected(mListFilteredItems != null
                ? mListFilteredItems.get(position)
                : mFunctions.getFunctions().get(position));
        // Marks the row only after the activity has been notified.
        setActivatedPosition(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // INVALID_POSITION is never written, so restore only happens for a real selection.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously activated row. Any other position checks that row,
     * and in single-choice mode ListView clears the old one.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
