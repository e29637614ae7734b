/*
 * Covers function search through Robolectric. The content provider answers the suggestion query,
 * MasterActivity lists the functions matching an ACTION_SEARCH query, and MasterActivity opens the
 * function named by a picked suggestion delivered as ACTION_VIEW. toMaster builds an intent to
 * MasterActivity for either action. startApp runs first in each test.
 */
package com.nordator.flowxpert.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.ui.fragments.FunctionListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Search: suggestions from DbProvider, a submitted query, and a picked suggestion.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * An explicit class is set so that the intent reaches MasterActivity directly, with only the
     * action and extras varying.
     */
    private static Intent toMaster(String action) {
        return new Intent(action).setClass(RuntimeEnvironment.getApplication(), MasterActivity.class);
    }

    @Test
    public void suggestionsComeFromTheSearchableProvider() throws Exception {
        Activity master = AppHost.startApp();
        // as SearchManager builds it from res/xml/search_functions.xml
        Uri uri = Uri.parse("content://com.nordator.flowxpert.contentprovider/flowxpert/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/dens");
        // The path ends in the typed text "dens", which matches two functions. The first row's
        // text is the short name and its extra data the name with the unit system in brackets.
        try (Cursor cursor = master.getContentResolver().query(uri, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Gas density", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("Gas density (customary)",
                    cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
        }
    }

    @Test
    public void submittedQueryListsTheMatchingFunctions() throws Exception {
        AppHost.startApp();
        // "pressure" matches only Absolute pressure, so the results list in the master container
        // has one item.
        Activity found = AppHost.startActivity(toMaster(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pressure"));
        FunctionListFragment results = (FunctionListFragment) found.getFragmentManager().findFragmentById(R.id.master_container);
        ListView list = results.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Absolute pressure", ((FXFunction) list.getAdapter().getItem(0)).getShortName());

        // A query with no matches leaves the list empty, and the fragment shows "No search
        // results".
        Activity none = AppHost.startActivity(toMaster(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "viscosity"));
        FunctionListFragment empty = (FunctionListFragment) none.getFragmentManager().findFragmentById(R.id.master_container);
        assertTrue(AppHost.texts(empty.getView()).contains("No search results"));
    }

    @Test
    public void pickedSuggestionOpensTheFunction() throws Exception {
        AppHost.startApp();
        // The extra data of a picked suggestion names the function with its unit system.
        // MasterActivity starts FunctionActivity with that function parcelled under "arg_fxfunc",
        // here the customary reference density.
        AppHost.startActivity(toMaster(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, "Reference density (customary)"));
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FunctionActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("ReferenceDensity_C", ((FXFunction) detail.getParcelableExtra("arg_fxfunc")).getSpecName());
    }
}
