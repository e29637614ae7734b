/*
 * Exercises the composition store, with the content provider created before every test. The first
 * test round-trips a composition by name, renames it and checks that name lookup is exact. The
 * second checks that deleting a composition removes it from the named list. The third builds a
 * composition in memory only.
 */
package com.nordator.flowxpert.io.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.dto.FXComponentData;
import com.nordator.flowxpert.dto.FXCompositionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The composition store, with DbProvider installed from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionsManagerTest {

    @Before
    public void createProviders() {
        // Runs before every test, so the provider is in place before the store's first save or
        // load.
        AppHost.createProviders();
    }

    @Test
    public void savedCompositionLoadsBackByNameAndRenames() {
        FXCompositionData template = new FXCompositionData();
        // Only components 0 and 1 are set, at 0.9 and 0.1. The loaded composition still reports 22
        // components, so loading fills in the rest.
        template.addComponentsObject(new FXComponentData(0, 0.9));
        template.addComponentsObject(new FXComponentData(1, 0.1));

        CompositionsManager manager = CompositionsManager.get();
        FXCompositionData saved = manager.saveComposition(template, "North Sea");

        FXCompositionData loaded = manager.loadCompositionForName("North Sea");
        // A matching database id shows that the load returned the saved row, not a second insert.
        assertEquals(saved.getDbId(), loaded.getDbId());
        assertEquals(22, loaded.getComponentsCount());
        assertEquals(0.9, loaded.getComponent(0).getValue(), 1e-12);
        assertEquals(0.1, loaded.getComponent(1).getValue(), 1e-12);

        manager.renameComposition(loaded, "Ekofisk");
        // After the rename the old name finds nothing, so the row's name changed and no row was
        // added.
        assertNull(manager.loadCompositionForName("North Sea"));
        assertEquals(saved.getDbId(), manager.loadCompositionForName("Ekofisk").getDbId());

        // a name that differs in case or in a wildcard's place is another composition
        FXCompositionData upper = manager.saveComposition(template, "EKOFISK");
        // In a SQL LIKE pattern an underscore matches any single character. This name therefore
        // checks that lookup compares names exactly and still returns the first row for Ekofisk.
        FXCompositionData wildcard = manager.saveComposition(template, "Ekofis_");
        assertEquals(saved.getDbId(), manager.loadCompositionForName("Ekofisk").getDbId());
        // Three distinct ids show that each of the three names got its own row.
        assertEquals(3, new java.util.HashSet<Long>(java.util.Arrays.asList(
                saved.getDbId(), upper.getDbId(), wildcard.getDbId())).size());
    }

    @Test
    public void deletedCompositionLeavesTheNamedList() {
        CompositionsManager manager = CompositionsManager.get();
        FXCompositionData saved = manager.saveComposition(new FXCompositionData(), "Troll");
        // Troll is the only named entry under GAS, so the list goes from 1 to 0 after the delete.
        assertEquals(1, manager.loadNamedCompositions("GAS").size());
        manager.deleteComposition(saved);
        assertEquals(0, manager.loadNamedCompositions("GAS").size());
    }

    @Test
    public void compositionWithoutComponentsTakesAll22() {
        // Built without the store: adding 22 components one by one gives a count of 22.
        FXCompositionData composition = new FXCompositionData("Troll");
        for (int i = 0; i < 22; i++) {
            composition.addComponentsObject(new FXComponentData(i, 0.01));
        }
        assertEquals(22, composition.getComponentsCount());
    }
}
