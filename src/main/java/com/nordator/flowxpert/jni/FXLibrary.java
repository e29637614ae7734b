/*
 * Wraps a native library, loaded once when the class initializes, behind one lazily created
 * instance whose public methods are synchronized, so native calls and cache updates run one at a
 * time. Units, enumerations, meta tags and functions are fetched from native code on first use or
 * by initWithMetric and then kept in fields. The function list is sorted once and kept whole,
 * while a second field holds the view handed to callers, reduced per unit system on request.
 * Function execution passes boxed inputs to native code and turns the returned objects into
 * FXResult entries. Unit conversion, type checks and gas sample seeding also go through native
 * calls.
 */
package com.nordator.flowxpert.jni;

import android.util.Log;

import com.nordator.flowxpert.db.Db;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.FXEnumeration;
import com.nordator.flowxpert.dto.FXEnumerations;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionMetaTag;
import com.nordator.flowxpert.dto.FXFunctionOutput;
import com.nordator.flowxpert.dto.FXFunctions;
import com.nordator.flowxpert.dto.FXResult;
import com.nordator.flowxpert.dto.FXUnit;
import com.nordator.flowxpert.dto.FXUnits;
import com.nordator.flowxpert.utils.Constants;
import com.nordator.flowxpert.utils.FXNumberFormatter;
import com.nordator.flowxpert.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton giving synchronized access to the native FXLibrary.
 */

public final class FXLibrary {

    private static final String TAG = FXLibrary.class.getSimpleName();

    private FXEnumerations mEnumerations;
    /**
     * View of the functions served to callers: either the same object as mAllFunctions or a
     * reduced copy built by the last metric or customary request. All caches stay null until their
     * init method runs.
     */
    private FXFunctions mFunctions;
    // the full sorted list that each unit-system reduction starts from
    private FXFunctions mAllFunctions;
    private List<FXFunctionMetaTag> mTags;
    private FXUnits mUnits;

    /**
     * Created on the first call to get(), which locks the class, while the instance methods lock
     * the instance itself.
     */
    private static FXLibrary sInstance;

    /**
     * Codes compared against the native getUnitIdType result in isNumericalUnitType.
     */
    public static final int UNIT_ID_TYPE_DATATYPE = 0;
    public static final int UNIT_ID_TYPE_UNITITEM = 1;
    public static final int UNIT_ID_TYPE_UNITTYPE = 2;
    public static final int UNIT_ID_TYPE_ENUMITEM = 3;
    public static final int UNIT_ID_TYPE_ENUMTYPE = 4;
    
    /**
     * Compared against the low byte of a data type id; for example, FXNumUnitId 0x01002402 & 0xFF
     * gives 0x02, which is UNIT_TYPE_NUM.
     */
    public static final int UNIT_TYPE_NONE = 0x00000000;
    public static final int UNIT_TYPE_NUM =  0x00000002;
    public static final int UNIT_TYPE_BOOL = 0x00000004;
    public static final int UNIT_TYPE_INT =  0x00000005;
    
    /**
     * Full data type ids; where a UNIT_TYPE_* constant exists, the low byte of the matching id
     * equals it, as with FXIntUnitId and UNIT_TYPE_INT, both ending in 0x05.
     */
    public enum FXUnitIdType {
        FXNoneUnitId(0x01002400), FXTextUnitId(0x01002401), FXNumUnitId(0x01002402), 
        FXDateTimeUnitId(0x01002403), FXBoolUnitId(0x01002404), FXIntUnitId(0x01002405), 
        FXUnitItemUnitId(0x01002406), FXEnumTypeUnitId(0x01002407), FXIpAddrUnitId(0x01002408);
  
        private final int val;
        
        private FXUnitIdType(int value) {
        	val = value;
        }
        
        public int getVal() { return val; }
    }
    
    public enum UnitResult {
        UNIT_RESULT_OK, UNIT_RESULT_FAILED, UNIT_RESULT_INVALID_ID, UNIT_RESULT_UNMATCHED
    }

    static {
        // Runs before any native method can be called; if the library cannot be found, the class
        // fails to initialize with an UnsatisfiedLinkError.
        System.loadLibrary("FXLibrary");
    }

    public static synchronized FXLibrary get() {
        if (sInstance == null) {
            sInstance = new FXLibrary();
        }

        return sInstance;
    }

    private FXLibrary() {
        Log.d(TAG, "FXLibrary constructor");
    }

    /**
     * Reloads every cache in this order, replacing any data already held; functions come last and
     * are reduced for unit_metric.
     */
    public synchronized void initWithMetric(int unit_metric) {
        Log.d(TAG, "initialize FXLibrary");
        initUnits();
        initEnumerations();
        initMetaTags();
        initFunctions(unit_metric);
    }
    
    public FXFunctions getAllFunctions() {
    	// Passes UNIT_UNDEFINED, so the cached list is returned without any reduction.
    	return getAllFunctions(Constants.UNIT_UNDEFINED);
    }

    public synchronized FXFunctions getAllFunctions(int unit_metric) {
        // A null cache loads the list through initFunctions, which already applies the reduction
        // for unit_metric once. The reduction below then runs on the full list again.
        if (mFunctions == null) {
            initFunctions(unit_metric);
        }
        /*
        * For the metric and customary unit systems the function list
        * is reduced to one without duplicates.
        */
        if (unit_metric == Constants.UNIT_METRIC) {
            mFunctions = mAllFunctions.functionsWithoutDuplicates("metric", "All Functions",
                "All Flow-Xpert functions");
        } else if (unit_metric == Constants.UNIT_CUSTOMARY) {
            mFunctions = mAllFunctions.functionsWithoutDuplicates("customary", "All Functions",
                "All Flow-Xpert functions");
        }

        // For any unit_metric other than metric or customary, mFunctions is returned as it stands,
        // which may still be a view reduced by an earlier call.
        return mFunctions;
    }

    public synchronized FXFunction getFunctionWithFullName(String name) {
        // Does not trigger a load, so it returns null until the functions have been initialized.
        return mFunctions != null ? mFunctions.findFunctionWithFullName(name) : null;
    }

    public synchronized List<FXFunctionInput> getFunctionInputs(String fullName) {
        // The native array is copied in order into a new mutable list on every call; nothing is
        // cached.
        FXFunctionInput[] inputs = getFunctionInputsFor(fullName);
        List<FXFunctionInput> res = new ArrayList<FXFunctionInput>();

        for (FXFunctionInput input : inputs) {
            res.add(input);
        }

        return res;
    }

    public synchronized List<FXFunctionOutput> getFunctionOutputs(String fullName) {
        FXFunctionOutput[] outputs = getFunctionOutputsFor(fullName);
        List<FXFunctionOutput> res = new ArrayList<FXFunctionOutput>();

        for (FXFunctionOutput output : outputs) {
            res.add(output);
        }

        return res;
    }

    public synchronized FXCompositionData defaultComposition() {
        // Asks the native library on every call; the result is not cached.
        return getDefaultComposition();
    }

    public synchronized List<FXFunctionMetaTag> getAllMetaTags() {
        if (mTags == null) {
            initMetaTags();
        }

        return mTags;
    }

    public synchronized FXUnits getAllUnits() {
        if (mUnits == null) {
            initUnits();
        }
        return mUnits;
    }

    public synchronized FXEnumerations getAllEnumerations() {
        if (mEnumerations == null) {
            initEnumerations();
        }
        return mEnumerations;
    }

    public synchronized int getStatusOutputIndex(String fullName) {
        return statusOutputIndex(fullName);
    }

    public synchronized boolean evaluateInputCondition(String fullName, int index,
                                                       List<Object> inputArray, List<FXFunctionInput> funcInputs) {
        // Both lists become arrays and are passed together with their lengths; the native result
        // counts as true only when it is exactly 1.
        Object[] aInputs = inputArray.toArray();
        Object[] aFuncInputs = funcInputs.toArray();

        int res = evaluateInputCondition(fullName, index, aInputs, aInputs == null ? 0 : aInputs.length, aFuncInputs,
                aFuncInputs == null ? 0 : aFuncInputs.length);

        return res == 1;
    }

    public synchronized List<FXResult> executeFunctionWithSpec(String fullName, List<Object> inputArray) {
        List<FXResult> res = new ArrayList<FXResult>();

        Object[] input = inputArray.toArray();
        Object[] output = executeFunction(fullName, input);

        // Each native output yields exactly one entry, so positions line up with the outputs.
        // FXResult objects pass through, while String, Double and Integer values are wrapped. Any
        // other type, null included, is logged and added as an FXResult with no value set; for
        // example, outputs "1.5", 2.0 and null give three results, the last one empty.
        for (Object o : output) {
            if (o instanceof FXResult) {
                res.add((FXResult) o);
            } else {
                FXResult result = new FXResult();

                if (o instanceof String) {
                    result.setValue((String) o);
                } else if (o instanceof Double) {
                    result.setValue(((Double) o).doubleValue());
                } else if (o instanceof Integer) {
                    result.setValue(((Integer) o).intValue());
                } else {
                    Log.d(TAG,
                            "FXResult type unsupported (only String/Double/Integer) ->"
                                    + (o == null ? "null" : o.getClass().getSimpleName()));
                }

                res.add(result);
            }
        }

        return res;
    }

    public synchronized FXFunctions getFunctionsWithMetaTag(FXFunctionMetaTag tag, int unit_metric) {
        FXFunctions funcs = new FXFunctions();
        if (mFunctions == null) {
            initFunctions(unit_metric);
        }

        // Filters the current view, so a reduced metric or customary list limits which functions
        // match the tag.
        funcs.setFunctions(mFunctions.getFunctionsWithMetaTag(tag));

        // The returned group takes its name, description and tag from the meta tag's text,
        // description and category.
        funcs.setName(tag.getText());
        funcs.setDescription(tag.getDescription());
        funcs.setTag(tag.getCategory());

        return funcs;
    }

    public synchronized void initMetaTags() {
        FXFunctionMetaTag[] ft = getMetaTags();
        // Builds a fresh list on each call, replacing the old one.
        mTags = new ArrayList<FXFunctionMetaTag>();
        for (FXFunctionMetaTag tag : ft) {
            mTags.add(tag);
        }
    }

    public synchronized void initFunctions(int units) {
        mAllFunctions = getFunctions();
        mAllFunctions.sortFunctions();
        // Setting mFunctions before the call below means getAllFunctions finds a non-null cache
        // and does not call back into initFunctions; it only applies the unit-system reduction.
        mFunctions = mAllFunctions;
        mFunctions = getAllFunctions(units);
    }

    public synchronized void initGasSamples() {
        // Seeds the database only when it holds at most one sample: with zero or one stored
        // composition, every native sample is inserted; with two or more, nothing happens.
        if (Db.getNumberOfSampleGasCompositions() <= 1) {
            FXCompositionData[] samples = getSampleGasCompositions();
            if (samples != null) {
                for (FXCompositionData aSample : samples) {
                    Db.insertSampleGasComposition(aSample);
                }
            }
        }
    }
    
    public synchronized boolean runAllTests(String pathName) {
        // True only when the native test run returns exactly 1.
        return executeFunctionTests(pathName) == 1;
    }
    
    public synchronized FXEnumeration getEnumeration(int typeId) {
        if (mEnumerations == null) {
            // Loads the enumerations on first use; enumerationForId below behaves the same way.
            initEnumerations();
        } 

        return mEnumerations.getEnumeration(typeId);
    }
    
    public synchronized FXUnit unitForId(int unitId) {
        if (mUnits == null) {
            initUnits();
        }

        return mUnits.unitForId(unitId);
    }

    public synchronized FXEnumeration enumerationForId(int typeId) {
        if (mEnumerations == null) {
            initEnumerations();
        }

        return mEnumerations.getEnumeration(typeId);
    }

    public synchronized void initUnits() {
        mUnits = getUnits();
        // Runs right after every native fetch, so each unit set held in mUnits has been through it
        // before unitForId looks up ids.
        mUnits.createDictionaryWithAllUnitItems();
    }

    public synchronized void initEnumerations() {
        mEnumerations = getEnumerations();
    }

    public synchronized String convertString(String value, int srcUnit, int tgtUnitId) {
        double resUnitValue;
        String resValue = value;

        // If the text cannot be parsed, num is null and the input string is returned unchanged;
        // otherwise the value is converted and formatted again with the same raw formatter.
        Number num = FXNumberFormatter.raw().numberFromString(value);
        if (num != null) {
            double dValue = num.doubleValue();
            resUnitValue = convertUnit(srcUnit, tgtUnitId, dValue);
            resValue = FXNumberFormatter.raw().stringFromDouble(resUnitValue);
        }

        return resValue;
    }

    public synchronized int convertUnit(int unitId, int utag) {
        // A utag of 0 skips the native call and returns the id as given.
        if (utag != 0) {
            unitId = convertUnitToSystem(unitId, utag);
        }

        return unitId;
    }

    public synchronized Number convertNumber(Double value, int fromUnit, int toUnit) {
        // The value is unboxed, so it must not be null; the returned double is autoboxed as a
        // Double.
        return convertUnit(fromUnit, toUnit, value.doubleValue());
    }

    public synchronized boolean isNumericalUnitType(int unitId) {
        boolean result = false;
        // Unit items, unit types, enum items and enum types all count as numerical, but data types
        // count only when their low byte is none, numeric, boolean or integer; for example, a data
        // type id ending in 0x01 gives false.
        switch (getUnitIdType(unitId)) {
            case FXLibrary.UNIT_ID_TYPE_DATATYPE: {
                // Data types come as a short or a full id, so their low byte is compared.
                switch (unitId & 0xFF) {
                    case FXLibrary.UNIT_TYPE_NUM:
                    case UNIT_TYPE_NONE:
                    case UNIT_TYPE_BOOL:
                    case UNIT_TYPE_INT: {
                        result = true;
                    }
                    break;

                    default:
                        break;
                }
            }
            break;

            case FXLibrary.UNIT_ID_TYPE_UNITITEM:
            case FXLibrary.UNIT_ID_TYPE_UNITTYPE:
            case FXLibrary.UNIT_ID_TYPE_ENUMITEM:
            case FXLibrary.UNIT_ID_TYPE_ENUMTYPE: {
                result = true;
            }
            break;

            default:
                break;
        }
        return result;
    }
    
    public synchronized boolean isChartableUnitType(int unitId) {
        // True only when the native check returns exactly 1.
        return isChartable(unitId) == 1;
    }
    
    public synchronized String getLibPackageName() {
        // The package name from native code is passed through Utils.capitalizeAll before it is
        // returned.
        return Utils.capitalizeAll(getPackagename());
    }

    /**
     * Native methods are bound through JNI symbols built from the package, class and method names
     * and their signatures, so renaming any of these breaks binding at call time.
     */
    private native String getPackagename();

    private native FXUnits getUnits();

    private native FXEnumerations getEnumerations();

    private native FXFunctions getFunctions();

    private native FXFunctionMetaTag[] getMetaTags();

    private native FXFunctionInput[] getFunctionInputsFor(String fullName);

    private native FXFunctionOutput[] getFunctionOutputsFor(String fullName);

    private native FXCompositionData getDefaultComposition();

    private native int statusOutputIndex(String fullName);

    private native int getSampleGasCompositionsCount();

    private native FXCompositionData[] getSampleGasCompositions();

    private native int evaluateInputCondition(String fullName, int inputIndex, Object[] input, int arrayCount,
                                              Object[] functionInputs, int functionInputCount);

    private native Object[] executeFunction(String fullName, Object[] inputs);

    private native int executeFunctionTests(String inputFile);

    private native int convertUnitToSystem(int unitId, int utag);

    private native double convertUnit(int originalUnitid, int newUnitId, double value);
    
    private native int getUnitIdType(int value);    
    
    private native int isChartable(int inputId);
}
