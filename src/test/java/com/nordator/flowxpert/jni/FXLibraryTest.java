/*
 * Calls FXLibrary the way the app does and checks the results against known values. The tests
 * cover which function variants and categories a unit system selects, a gas density calculation
 * and its failure flag, unit conversion, data type ids, one-time seeding of gas samples, and the
 * bundled self-tests. The content provider is created before each test.
 */
package com.nordator.flowxpert.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.db.Db;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctionMetaTag;
import com.nordator.flowxpert.dto.FXResult;
import com.nordator.flowxpert.io.managers.CompositionsManager;
import com.nordator.flowxpert.io.managers.WorkspaceManager;
import com.nordator.flowxpert.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The native library's stand-in, through FXLibrary as the app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class FXLibraryTest {

    /**
     * Taken once per test instance. Tests that depend on the unit system set it with
     * initWithMetric first.
     */
    private final FXLibrary library = FXLibrary.get();

    @Before
    public void createProviders() {
        AppHost.createProviders();
    }

    /**
     * Spec names end in _M for metric and _C for customary variants, which keeps the list
     * comparisons short.
     */
    private static List<String> specNames(List<FXFunction> functions) {
        List<String> names = new ArrayList<String>();
        for (FXFunction function : functions) {
            names.add(function.getSpecName());
        }
        return names;
    }

    @Test
    public void unitSystemSelectsTheMatchingVariantsAndCategories() {
        // getAllFunctions returns only the variants of the unit system it is given, in a fixed
        // order.
        library.initWithMetric(Constants.UNIT_METRIC);
        assertEquals(Arrays.asList("AbsolutePressure_M", "GasDensity_M", "ReferenceDensity_M"),
                specNames(library.getAllFunctions(Constants.UNIT_METRIC).getFunctions()));
        // The first meta tag is density. Filtering by it keeps just the two density functions, in
        // the same order as the full list.
        FXFunctionMetaTag density = library.getAllMetaTags().get(0);
        assertEquals("density", density.getName());
        assertEquals(Arrays.asList("GasDensity_M", "ReferenceDensity_M"),
                specNames(library.getFunctionsWithMetaTag(density, Constants.UNIT_METRIC).getFunctions()));
        // a switch of the unit system picks the other variants from the whole list
        assertEquals(Arrays.asList("AbsolutePressure_C", "GasDensity_C", "ReferenceDensity_C"),
                specNames(library.getAllFunctions(Constants.UNIT_CUSTOMARY).getFunctions()));

        // After the initialised system is switched, the customary list comes back unchanged and
        // its full names carry the customary label.
        library.initWithMetric(Constants.UNIT_CUSTOMARY);
        assertEquals(Arrays.asList("AbsolutePressure_C", "GasDensity_C", "ReferenceDensity_C"),
                specNames(library.getAllFunctions(Constants.UNIT_CUSTOMARY).getFunctions()));
        assertEquals("Gas density (customary)",
                library.getAllFunctions(Constants.UNIT_CUSTOMARY).getFunctions().get(1).getFullName());
    }

    @Test
    public void executingAFunctionComputesFromItsInputs() {
        library.initWithMetric(Constants.UNIT_METRIC);
        // Index 1 is GasDensity_M, following the order checked in the previous test.
        FXFunction gasDensity = library.getAllFunctions(Constants.UNIT_METRIC).getFunctions().get(1);
        FXCompositionData methane = CompositionsManager.get().getDefaultComposition();

        // Inputs are strings except the composition: 1.01325 for pressure, 15 for temperature, the
        // default composition, then 0 and 1.
        List<FXResult> results = gasDensity.calculateResultWithInputs(
                new ArrayList<Object>(Arrays.asList("1.01325", "15", methane, "0", "1")));
        // Result 0 is checked to within 1e-4 and result 1 must equal 16.043 to within 1e-9.
        assertEquals(0.6785, results.get(0).getDoubleValue(), 1e-4);
        assertEquals(16.043, results.get(1).getDoubleValue(), 1e-9);
        assertTrue(gasDensity.isCalculatedResultGood(results));

        // A temperature of -300 lies below absolute zero, so the results are flagged bad and
        // result 2 reads 1.
        List<FXResult> belowAbsoluteZero = gasDensity.calculateResultWithInputs(
                new ArrayList<Object>(Arrays.asList("1.01325", "-300", methane, "0", "1")));
        assertFalse(gasDensity.isCalculatedResultGood(belowAbsoluteZero));
        assertEquals(1, belowAbsoluteZero.get(2).getDoubleValue(), 0);
    }

    @Test
    public void convertsBetweenUnitsOfOneType() {
        // Both units come from the first input of each density variant, so bar is the metric unit
        // and psi the customary one.
        int bar = library.getFunctionInputs("GasDensity_M").get(0).getUnit();
        int psi = library.getFunctionInputs("GasDensity_C").get(0).getUnit();
        // convertUnit with 2 maps bar to psi, and convertNumber turns 1 bar into about 14.5038
        // psi.
        assertEquals(psi, library.convertUnit(bar, 2));
        assertEquals(14.503773773, library.convertNumber(1.0, bar, psi).doubleValue(), 1e-8);
    }

    @Test
    public void dataTypesAreNumericalByTheirShortOrFullId() {
        // An id counts as numerical whether it is passed as the enum's value or its ordinal. The
        // text id does not.
        assertTrue(library.isNumericalUnitType(FXLibrary.FXUnitIdType.FXNumUnitId.getVal()));
        assertTrue(library.isNumericalUnitType(FXLibrary.FXUnitIdType.FXNumUnitId.ordinal()));
        assertFalse(library.isNumericalUnitType(FXLibrary.FXUnitIdType.FXTextUnitId.getVal()));
    }

    @Test
    public void gasSamplesAreSeededOnce() {
        // A second call to initGasSamples leaves the count unchanged, so seeding is skipped once
        // samples exist.
        library.initGasSamples();
        int seeded = Db.getNumberOfSampleGasCompositions();
        assertTrue(seeded >= 2);
        library.initGasSamples();
        assertEquals(seeded, Db.getNumberOfSampleGasCompositions());
    }

    @Test
    public void runsTheBundledTestsAndFailsOnAWrongExpectation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // copyAssets puts FunctionTests.xml in the files directory before runAllTests reads it.
        WorkspaceManager.get(context.getAssets(), context.getFilesDir()).copyAssets();
        File tests = new File(context.getFilesDir(), "FunctionTests.xml");
        assertTrue(library.runAllTests(tests.getPath()));

        String text = new String(Files.readAllBytes(tests.toPath()), StandardCharsets.UTF_8);
        // Changing one expected value from 3.01325 to 3.5 must make runAllTests return false, so a
        // single mismatch fails the whole run.
        Files.write(tests.toPath(), text.replace("expected=\"3.01325\"", "expected=\"3.5\"")
                .getBytes(StandardCharsets.UTF_8));
        assertFalse(library.runAllTests(tests.getPath()));
    }
}
