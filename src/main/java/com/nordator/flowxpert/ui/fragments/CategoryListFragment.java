/*
 * Shows a list of FXFunctions groups and reports a tapped row to the host activity. The groups
 * come from one of two sources. With no FXFunctions argument, they are built from every library
 * meta tag, one group per tag and skipping the "Units" category. Otherwise the given FXFunctions
 * is split into categories. Either way the sections are flattened into one list, so a row position
 * indexes straight into mFunctions. In two-pane mode the tapped row stays checked, and its
 * position survives recreation through the saved state.
 */
package com.nordator.flowxpert.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctionMetaTag;
import com.nordator.flowxpert.dto.FXFunctions;
import com.nordator.flowxpert.dto.FXSection;
import com.nordator.flowxpert.io.managers.SharedPreferencesManager;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.adapters.CategoryListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryListFragment extends FlowXListFragment {

    public static final String ARG_FXFUNCTIONS = "arg_fxfunctions";
    public static final String ARG_TWOPANE = "arg_twopane";
    private static final String TAG = CategoryListFragment.class.getSimpleName();
    public interface Callbacks {
        public void onSingleFunctionSelected(FXFunction function);
        public void onSingleCategorySelected(FXFunctions function);
        public void onMultipleCategoriesSelected(FXFunctions function);
    }
    /**
     * No-op callbacks used before attach and after detach, so a click never hits a null or
     * detached host.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onSingleFunctionSelected(FXFunction function) {
        }

        @Override
        public void onSingleCategorySelected(FXFunctions function) {
        }

        @Override
        public void onMultipleCategoriesSelected(FXFunctions function) {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * The last checked row, or INVALID_POSITION when none is checked; only a valid value is
     * written to saved state.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private boolean mTwoPane;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * All groups from every section in display order; the list positions used in onListItemClick
     * index into this list.
     */
    private List<FXFunctions> mFunctions;
    private CategoryListAdapter mAdapter;
    /**
     * Null means the list is built from library meta tags rather than from a given set of
     * functions.
     */
    private FXFunctions mFunction;

    public CategoryListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Both values are read only when the functions key is present; otherwise mTwoPane stays
        // false and mFunction stays null.
        if(getArguments() != null && getArguments().containsKey(ARG_FXFUNCTIONS)){
            mTwoPane = getArguments().getBoolean(ARG_TWOPANE);
            mFunction = getArguments().getParcelable(ARG_FXFUNCTIONS);
        }
        // Builds the data and adapter in onCreate, before any view exists; only view settings wait
        // for onViewCreated.
        setup();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setSelector(android.R.color.transparent);
        getListView().setDivider(getResources().getDrawable(R.drawable.divider));
        getListView().setDividerHeight(1);
        int pl = getListView().getPaddingLeft();
        int pt = getListView().getPaddingTop();
        int pr = getListView().getPaddingRight();
        int pb = getListView().getPaddingBottom();
        // Adds 12 pixels above the first row on top of the padding the list already has.
        getListView().setPadding(pl, pt+12, pr, pb);
        // Rows become checkable only in two-pane mode, where the selection stays visible beside
        // the detail pane.
        setActivateOnItemClick(mTwoPane);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The checks run in order, so a single-function group goes straight to
        // onSingleFunctionSelected before any category test. For example, with 3 rows, a group
        // holding 3 functions is reported as a single category even if it spans several. A group
        // of 2 functions with multiple categories goes to onMultipleCategoriesSelected.
        FXFunctions selectedFunctions = mFunctions.get(position);
        if (selectedFunctions.getFunctionCount() == 1) {
            Log.d(TAG, "Selected FXFunctions with only 1 function");
            mCallbacks.onSingleFunctionSelected(selectedFunctions.getFunctions().get(0));
        } else if (selectedFunctions.getFunctions().size() == mFunctions.size()) {
            Log.d(TAG, "Selected ALL FXFunctions");
            mCallbacks.onSingleCategorySelected(selectedFunctions);
        } else if (selectedFunctions.hasMultipleCategories()) {
            Log.d(TAG, "Selected FXFunctions with MULTIPLE categories");
            mCallbacks.onMultipleCategoriesSelected(selectedFunctions);
        } else {
            Log.d(TAG, "Selected FXFunctions with 1 categories");
            mCallbacks.onSingleCategorySelected(selectedFunctions);
        }

        // Recorded after the callback so the checked row and saved state follow the tap.
        setActivatedPosition(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        if (getListView() != null) {
            getListView().setChoiceMode(activateOnItemClick
                    ? ListView.CHOICE_MODE_SINGLE
                    : ListView.CHOICE_MODE_NONE);
        }
    }

    /**
     * INVALID_POSITION unchecks the previously stored row; any other value checks the new row. The
     * field is updated even when there is no list view yet.
     */
    private void setActivatedPosition(int position) {
        if(getListView() != null) {
            if (position == ListView.INVALID_POSITION) {
                getListView().setItemChecked(mActivatedPosition, false);
            } else {
                getListView().setItemChecked(position, true);
            }
        }

        mActivatedPosition = position;
    }

    /**
     * Walks the tags in the order the library returns them and starts a new section whenever the
     * category changes, ignoring case. Tags whose category is exactly "Units" are skipped. Because
     * the first section is titled "Units", tags Units, Flow, Flow, Pressure give sections "Units"
     * (empty), "Flow" (2 groups) and "Pressure" (1 group). The same category only shares a section
     * when its tags come together.
     */
    private List<FXSection> sectionsFromMetaTags(){
        List<FXSection> sections = new ArrayList<FXSection>();
        String category = "Units";
        FXSection section = new FXSection();
        section.setTitle(category);
        List<FXFunctions> functionHolder = new ArrayList<FXFunctions>();
        for (FXFunctionMetaTag tag : FXLibrary.get().getAllMetaTags()) {
            if (tag.getCategory().equals("Units")) {
                continue;
            }
            if (!category.equalsIgnoreCase(tag.getCategory())) {
                category = tag.getCategory();
                section.setFunctions(functionHolder);
                sections.add(section);

                section = new FXSection();
                section.setTitle(category);
                functionHolder = new ArrayList<FXFunctions>();
            }
            // The preferred unit setting is read again for each tag and passed to the library
            // lookup for that tag's group.
            int unit = SharedPreferencesManager.getPreferredUnits(getActivity());
            functionHolder.add(FXLibrary.get().getFunctionsWithMetaTag(tag, unit));
        }
        // Closes the last open section, so the result always holds at least one section even when
        // there are no tags.
        section.setFunctions(functionHolder);
        sections.add(section);
        return sections;
    }

    /**
     * Wraps the already split categories in one section titled "Categories".
     */
    private List<FXSection> sectionsFromCategories(List<FXFunctions> functions){
        List<FXSection> sections = new ArrayList<FXSection>();
        FXSection section = new FXSection();
        section.setTitle("Categories");
        section.setFunctions(functions);
        sections.add(section);
        return sections;
    }

    private void setup(){
        List<FXSection> sections;
        if(mFunction == null){
            sections = sectionsFromMetaTags();
        }else{
            sections = sectionsFromCategories(mFunction.splitIntoCategories());
        }
        // Only the groups are kept; section titles are dropped when flattening for the adapter.
        mFunctions = new ArrayList<FXFunctions>();
        for (FXSection section : sections) {
            mFunctions.addAll(section.getFunctions());
        }
        mAdapter = new CategoryListAdapter(getActivity(), R.layout.list_item_section_category, mFunctions);
        setListAdapter(mAdapter);
    }

    /**
     * Replaces the source functions and rebuilds the list with a fresh adapter; the stored
     * activated position is reset because old positions no longer match the new rows.
     */
    public void setFXFunctions(FXFunctions function){
        this.mFunction = function;
        mActivatedPosition = ListView.INVALID_POSITION;
        setup();
    }

}
