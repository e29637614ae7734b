/*
 * Walks the master screen's lists by clicking rows and reading which fragment sits in each
 * container. On a phone, picking a function starts FunctionActivity with the function as the
 * arg_fxfunc extra. In large landscape the detail pane shows the function beside the list, and in
 * large portrait the list sits in a drawer. One test also starts MasterActivity directly with a
 * function set and a view mode.
 */
package com.nordator.flowxpert.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctionMetaTag;
import com.nordator.flowxpert.dto.FXFunctions;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.fragments.CategoryListFragment;
import com.nordator.flowxpert.ui.fragments.FunctionDetailFragment;
import com.nordator.flowxpert.ui.fragments.FunctionListFragment;
import com.nordator.flowxpert.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Browsing from the category list to a function, on a phone and on a large screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Idles the main looper first so that pending fragment transactions are applied before the
     * container is read.
     */
    private static Fragment shown(Activity activity, int container) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(container);
    }

    /**
     * Clicks a row of the list inside the fragment in that container, then idles so that the
     * click's navigation takes effect.
     */
    private static void click(Activity activity, int container, int position) {
        ListView list = (ListView) shown(activity, container).getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the queue, so each call sees the start that follows the
     * previous one.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void phoneGoesFromCategoriesToFunctionsAndBack() throws Exception {
        Activity master = AppHost.startApp();

        click(master, R.id.master_container, 0); // Density: one category, two functions
        Fragment functions = shown(master, R.id.master_container);
        assertTrue(functions instanceof FunctionListFragment);
        // Row 1 of the density list is Reference density. On a phone this starts a new activity
        // instead of filling a pane.
        click(master, R.id.master_container, 1);
        Intent detail = nextStarted();
        assertEquals(FunctionActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Reference density", ((FXFunction) detail.getParcelableExtra("arg_fxfunc")).getShortName());

        // The Up item returns the container to the category list.
        assertTrue(shadowOf(master).clickMenuItem(android.R.id.home)); // Up
        assertTrue(shown(master, R.id.master_container) instanceof CategoryListFragment);

        click(master, R.id.master_container, 1); // Process: functions of two categories
        Fragment nested = shown(master, R.id.master_container);
        assertTrue(nested instanceof CategoryListFragment);
        // The nested list holds the two categories of the process set.
        assertEquals(2, ((ListView) nested.getView().findViewById(android.R.id.list)).getAdapter().getCount());
        // Back pops the nested list so that row 2 of the top categories can be clicked.
        master.onBackPressed();

        click(master, R.id.master_container, 2); // Pressure: a single function
        // A category with a single function skips the function list and starts the detail activity
        // directly.
        assertEquals("Absolute pressure", ((FXFunction) nextStarted().getParcelableExtra("arg_fxfunc")).getShortName());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenShowsTheFunctionBesideTheList() throws Exception {
        Activity master = AppHost.startApp();
        // In large landscape a detail fragment is shown from the start, before any click.
        assertTrue(shown(master, R.id.detail_container) instanceof FunctionDetailFragment);

        // Row 0 twice: the density category, then its first function, Gas density, which replaces
        // the detail pane instead of starting an activity.
        click(master, R.id.master_container, 0);
        click(master, R.id.master_container, 0);
        FunctionDetailFragment detail = (FunctionDetailFragment) shown(master, R.id.detail_container);
        assertEquals("Gas density", detail.getArguments().<FXFunction>getParcelable("arg_fxfunc").getShortName());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void startedWithAFunctionSetListsItsCategoriesOrItsFunctions() throws Exception {
        AppHost.startApp();
        FXFunctions process = null;
        // Finds the process tag by name and takes its customary functions as the set to pass in.
        for (FXFunctionMetaTag tag : FXLibrary.get().getAllMetaTags()) {
            if (tag.getName().equals("process")) {
                process = FXLibrary.get().getFunctionsWithMetaTag(tag, Constants.UNIT_CUSTOMARY);
            }
        }
        // Without a view mode, MasterActivity lists the categories of the given set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class).putExtra("arg_fxfunctions", process);
        Fragment categories = shown(AppHost.startActivity(intent), R.id.master_container);
        assertTrue(categories instanceof CategoryListFragment);
        assertEquals(2, ((ListView) categories.getView().findViewById(android.R.id.list)).getAdapter().getCount());

        // With MODE_FUNCTION the same set is shown as a function list.
        Activity functions = AppHost.startActivity(intent.putExtra("view_mode", MasterActivity.MODE_FUNCTION));
        assertTrue(shown(functions, R.id.master_container) instanceof FunctionListFragment);
    }

    @Test
    @Config(qualifiers = "large-port")
    public void largePortraitHoldsTheListInADrawer() throws Exception {
        Activity master = AppHost.startApp();
        // The large-portrait layout has the drawer, and both containers still hold the list and
        // detail fragments.
        assertNotNull(master.findViewById(R.id.drawer_layout));
        assertTrue(shown(master, R.id.master_container) instanceof CategoryListFragment);
        assertTrue(shown(master, R.id.detail_container) instanceof FunctionDetailFragment);
    }
}
