/*
 * Checks that starting the app through AppHost.startApp ends on MasterActivity showing the
 * category list. Density is the first of three adapter items, and the section headers "Gas
 * properties" and "Process values" are among the shown texts.
 */
package com.nordator.flowxpert.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOverToTheCategoryList() throws Exception {
        Activity master = AppHost.startApp();
        assertTrue(master instanceof MasterActivity);

        ListView list = (ListView) master.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Density", ((FXFunctions) list.getAdapter().getItem(0)).getName());
        // sections from the meta tags' categories
        assertTrue(AppHost.texts(list).containsAll(java.util.List.of("Gas properties", "Process values")));
    }
}
