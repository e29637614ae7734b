package com.nordator.flowxpert.dto;

import android.content.Context;
import android.util.Log;

import com.nordator.flowxpert.db.Db;
import com.nordator.flowxpert.io.managers.CompositionsManager;
import com.nordator.flowxpert.io.managers.SharedPreferencesManager;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.utils.FXNumberFormatter;
import com.nordator.flowxpert.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of a FXFunction calculation session.
 * The FXFunction definition itself remains intact; user inputs, saved data and calculation results
 * are held and changed HERE.
 */
public class FXFunctionViewData {
  private static final String TAG = FXFunctionViewData.class.getSimpleName();

  // functions core data dynamic part
  private FXFunctionData mFunctionData;

  // function core data static part
  private FXFunction mFunction;

  // calculation result
  private List<FXResult> mFunctionResult;

  // default composition
  private FXCompositionData mDefaultComposition;

  /**
   * Milliseconds taken by the last successful calculateResult.
   */
  private long mExecutionTime;

  /**
   * Null means not yet calculated or reset by resetInputs.
   */
  private List<FXFunctionInput> mVisibleInputs;
  private List<FXFunctionOutput> mVisibleOutputs;

  /**
   * Used for the preferred unit system and the app version in the footer.
   */
  private Context mCtx;

  /**
   * Context and function must both be non-null; afterwards mFunction never changes. Visible lists
   * stay null until a calculation or the other constructor sets them.
   */
  public FXFunctionViewData(Context ctx, FXFunction function) {
    if (ctx == null)
      throw new IllegalArgumentException("Context for FXFunctionViewData may not be null");
    if (function == null)
      throw new IllegalArgumentException("FXFunction for FXFunctionViewData may not be null");

    mCtx = ctx;
    mFunction = function;
  }

  /**
   * The visible lists are stored as given, so a null list still makes needsReCalculation report
   * true.
   */
  public FXFunctionViewData(Context ctx, FXFunction function,
                            List<FXFunctionInput> visibleInputs, List<FXFunctionOutput> visibleOutputs) {
    if (ctx == null)
      throw new IllegalArgumentException("Context for FXFunctionViewData may not be null");
    if (function == null)
      throw new IllegalArgumentException("FXFunction for FXFunctionViewData may not be null");

    mCtx = ctx;
    mFunction = function;
    mVisibleInputs = visibleInputs;
    mVisibleOutputs = visibleOutputs;
  }

  /**
   * Loads lazily and only once. With doCreate false the result may be null. With doCreate true a
   * missing record is created and inserted into Db at once.
   */
  public FXFunctionData functionDataCreateIfNotExists(boolean doCreate) {
    if (mFunctionData == null) {
      mFunctionData = Db.loadFunctionData(mFunction);
      if (mFunctionData == null && doCreate) {
        mFunctionData = new FXFunctionData(mFunction.getRawName());
        Db.insertFunctionData(mFunctionData);
      }

    }
    return mFunctionData;
  }

  /**
   * Unlike functionDataCreateIfNotExists, this always reloads and replaces mFunctionData. A
   * missing record yields a new object that is not written to Db. It returns false only on
   * IllegalArgumentException, and mFunctionData is then unchanged.
   */
  public boolean loadFunctionData() {
    try {
      mFunctionData = Db.loadFunctionData(mFunction);
      if (mFunctionData == null) {
        mFunctionData = new FXFunctionData(mFunction.getRawName());
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  public boolean saveData() {
    return Db.saveFunctionData(mFunctionData);
  }

  public FXFunction getFunction() {
    return mFunction;
  }

  public String getTitle() {
    if (mFunction != null)
      return mFunction.getShortName();
    else
      return "";
  }

  public FXFunctionData getFunctionData() {
    return mFunctionData;
  }

  public long getExecutionTime() {
    return mExecutionTime;
  }

  public void resetInputs() {
    mVisibleInputs = null;
    mVisibleOutputs = null;
  }

  /**
   * True before the first calculation and after resetInputs.
   */
  public boolean needsReCalculation() {
    if (mVisibleInputs == null || mVisibleOutputs == null) {
      return true;
    }

    return false;
  }

  /**
   * This assigns the field, so once it has run needsReCalculation no longer reports true for this
   * list and getFormat no longer returns "". hasGraph calls both getters and has the same effect.
   */
  public List<FXFunctionInput> getVisibleInputs() {
    if (mVisibleInputs == null) {
      mVisibleInputs = new ArrayList<FXFunctionInput>();
    }
    return mVisibleInputs;
  }

  public List<FXFunctionOutput> getVisibleOutputs() {
    if (mVisibleOutputs == null) {
      mVisibleOutputs = new ArrayList<FXFunctionOutput>();
    }
    return mVisibleOutputs;
  }

  /**
   * A graph needs at least one chartable visible input and at least one chartable visible output.
   * The outputs are not checked when no input qualifies.
   */
  public boolean hasGraph() {
    boolean hasChartableInput = false;
    for (FXFunctionInput fxFunctionInput : getVisibleInputs()) {
      if (fxFunctionInput.isChartable()) {
        hasChartableInput = true;
        break;
      }
    }
    if (!hasChartableInput) {
      return false;
    }

    // now check outputs
    for (FXFunctionOutput fxFunctionOutput : getVisibleOutputs()) {
      if (fxFunctionOutput.isChartable()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns null on success and the caught exception otherwise, instead of throwing. If the
   * calculation itself throws, mFunctionResult and both visible lists keep their previous values.
   */
  public Exception calculateResult(boolean registered) {
    Log.d(TAG, "calculateResult");

    Log.d(TAG, "Calculating " + mFunction.getShortName() + " ...");

    try {
      // library initialization before the calculation
      FXLibrary.get().initGasSamples();

      // Timing starts after library initialization, so mExecutionTime covers input building,
      // calculation and visibility filtering only.
      long t1 = System.currentTimeMillis();

      List<Object> input = inputArrayForCalc();

      mFunctionResult = mFunction.calculateResultWithInputs(input);

      List<FXFunctionInput> visiblefxinputs = new ArrayList<FXFunctionInput>();

      for (FXFunctionInput fxFunctionInput : mFunction.getInputs()) {

        boolean hidden = fxFunctionInput.isHidden();

        // Inputs hidden by definition are never evaluated. A condition is checked against the same
        // value list just passed to the calculation, so visibility matches the values used.
        if (!hidden && fxFunctionInput.hasCondition()) {
          boolean evaluationResult = mFunction.evaluateInputCondition(fxFunctionInput.getIndex(), input);

          if (!evaluationResult) {
            hidden = true;
          } else {
            hidden = false;
          }
        }

        if (!hidden) {
          visiblefxinputs.add(fxFunctionInput);
        }
      }

      mVisibleInputs = visiblefxinputs;

      List<FXFunctionOutput> visibleOutputs = new ArrayList<FXFunctionOutput>();

      boolean calculatedResultGood = mFunction.isCalculatedResultGood(mFunctionResult);

      for (FXFunctionOutput fxFunctionOutput : mFunction.getOutputs()) {

        Object outputResultObject = null;

        // A null result list throws NullPointerException here, and the output is then skipped
        // below. An index past the end throws IndexOutOfBoundsException, which reaches the outer
        // catch and ends the calculation.
        try {
          outputResultObject = mFunctionResult.get(fxFunctionOutput.getIndex());
        } catch (NullPointerException e) {
          e.printStackTrace();
        }

        if (outputResultObject == null) {
          continue;
        }

        // Status outputs are shown only to registered users and only when the result is not good.
        // A good result or an unregistered caller hides them.
        if (fxFunctionOutput.isStatusOutput() && (calculatedResultGood || !registered)) {
          continue;
        }
        if (fxFunctionOutput.isHidden()) {
          continue;
        }

        // Range status outputs are shown only to registered users. Below, a result of exactly 0.0
        // also hides them.
        if (fxFunctionOutput.isRangeStatusOutput() && !registered) {
          continue;
        }

        if (fxFunctionOutput.isRangeStatusOutput()) {
          if (outputResultObject instanceof FXResult) {
            FXResult resultObject = (FXResult) outputResultObject;
            if (resultObject.getDoubleValue() == 0.) {
              continue;
            }
          }
        }

        visibleOutputs.add(fxFunctionOutput);
      }

      mVisibleOutputs = visibleOutputs;

      long t2 = System.currentTimeMillis();

      mExecutionTime = t2 - t1;

      Log.d(TAG, "Calculating " + mFunction.getShortName() + " done (" + mExecutionTime + " ms)");
    } catch (Exception e) {
      e.printStackTrace();
      return e;
    }

    return null;
  }

  /**
   * Builds the list of input values passed to the calculation.
   *
   * @return List of String values and FXCompositionData objects, one per function input
   */
  public List<Object> inputArrayForCalc() {

    List<Object> inputArrayForCalc = new ArrayList<Object>();

    for (FXFunctionInput fxFunctionInput : mFunction.getInputs()) {

      FXFunctionInputData functionInputData = inputDataForInput(fxFunctionInput, false);

      // composition input first
      if (fxFunctionInput.getComposition() != null) {
        FXCompositionData compositionData = inputCompositionForInput(fxFunctionInput);
        inputArrayForCalc.add(compositionData);
      } else if (functionInputData != null) {

        // Stored values may use a unit other than the definition unit. The calculation receives
        // the value converted into the definition unit; a stored unit of 0 means none set.
        if (functionInputData.getUnit() != 0 && fxFunctionInput.getUnit() != functionInputData.getUnit()) {
          String valueStr = functionInputData.getValue();
          String convertedStr = FXLibrary.get().convertString(valueStr, functionInputData.getUnit(),
              fxFunctionInput.getUnit());
          inputArrayForCalc.add(convertedStr);
        } else {
          inputArrayForCalc.add(functionInputData.getValue());
        }
      } else {

        // Fallback order when nothing is stored: definition default, then "" for name inputs, then
        // "0". Every input adds exactly one entry, so list positions follow getInputs() order.
        if (fxFunctionInput.hasDefault()) {

          inputArrayForCalc.add(fxFunctionInput.getDefaultValue());

        } else {

          if (fxFunctionInput.isNameInput())
            inputArrayForCalc.add("");
          else
            inputArrayForCalc.add("0");
        }
      }
    }

    return inputArrayForCalc;
  }

  /**
   * Returns the FXFunctionInputData of an input, optionally creating it if none exists.
   *
   * @param functionInput    FXFunctionInput The FXFunctionInput whose FXFunctionInputData is needed.
   * @param createIfNotExist boolean Controls creation of a new instance if one wasn't found.
   * @return FXFunctionInputData or null
   */
  public FXFunctionInputData inputDataForInput(FXFunctionInput functionInput, boolean createIfNotExist) {

    FXFunctionInputData function_input_data = null;

    if (mFunctionData != null) {
      // Entries are matched by input index; the first match wins.
      for (FXFunctionInputData fxFunctionInputData : mFunctionData.getInputs()) {
        if (fxFunctionInputData.getIndex() == functionInput.getIndex()) {
          function_input_data = fxFunctionInputData;
          break;
        }
      }
    }


    // Creating the entry may also create mFunctionData here without inserting it into Db. It is
    // persisted only by a later saveData.
    if (function_input_data == null && createIfNotExist) {

      if (mFunctionData == null) {
        mFunctionData = new FXFunctionData(mFunction.getRawName());
      }

      String functionInputRawValue = inputRawValueForInput(functionInput);

      int functionInputRawUnit = inputRawUnitForInput(functionInput);

      function_input_data = new FXFunctionInputData();

      function_input_data.setIndex(functionInput.getIndex());
      function_input_data.setFunction(mFunctionData);

      // The raw value and unit must be read before the new object is added below. Until then they
      // come from the input definition; afterwards the lookups would find this new entry.
      function_input_data.setValue(functionInputRawValue);
      function_input_data.setUnit(functionInputRawUnit);

      function_input_data.setDisplayUnit(0); // 0 falls back to the preferred unit system

      mFunctionData.addInputsObject(function_input_data);
    }

    return function_input_data;
  }

  /**
   * Convenience method for data sources: returns the visible input at a row.
   *
   * @param index int Index of the input row to be returned.
   */
  public FXFunctionInput inputAtRowIndex(int index) {
    // Valid only after a calculation has set the visible list. It throws when the list is null or
    // the index is out of range.
    return mVisibleInputs.get(index);
  }

  /**
   * Convenience method for data sources: returns the visible output at a row.
   *
   * @param index int Index of the output row to be returned.
   */
  public FXFunctionOutput outputAtRowIndex(int index) {
    return mVisibleOutputs.get(index);
  }

  /**
   * Returns the composition stored for the input, or the default composition if none is stored.
   *
   * @param function_input FXFunctionInput The FunctionInput whose composition is needed.
   * @return FXCompositionData
   */
  public FXCompositionData inputCompositionForInput(FXFunctionInput function_input) {

    // Only a stored entry with a non-null composition counts. The default is fetched once and then
    // shared by every input that lacks its own composition.
    if (mFunctionData != null) {
      for (FXFunctionInputData fxFunctionInputData : mFunctionData.getInputs()) {
        if (fxFunctionInputData.getIndex() == function_input.getIndex() &&
            fxFunctionInputData.getComposition() != null) {

          return fxFunctionInputData.getComposition();
        }
      }
    }

    if (mDefaultComposition == null) {
      mDefaultComposition = CompositionsManager.get().getDefaultComposition();
    }

    return mDefaultComposition;
  }

  /**
   * Returns a unit id for the current value of the input. If user input data has a unit, that one is returned.
   * Otherwise the unit of the input definition is returned.
   *
   * @param function_input FXFunctionInput The FXFunctionInput whose unit is needed.
   * @return FXLibrary id of the unit of the input.
   */
  public int inputRawUnitForInput(FXFunctionInput function_input) {
    int inputUnitId = function_input.getUnit();

    if (mFunctionData != null) {
      for (FXFunctionInputData inputdata : mFunctionData.getInputs()) {
        if (inputdata.getIndex() == function_input.getIndex()) {
          // A stored unit of 0 means none set. Example: stored 0 with definition unit 5 yields 5;
          // stored 7 yields 7.
          inputUnitId = (inputdata.getUnit() != 0) ? inputdata.getUnit() : function_input.getUnit();
          break;
        }
      }
    }

    return inputUnitId;
  }

  /**
   * Convenience method for data sources: Returns a display unit corresponding to the input value.
   * If user input data has a display unit, that one is returned.
   * Otherwise the input unit converted to the preferred unit system is returned.
   *
   * @param input FXFunctionInput The InputValue to return unit for.
   * @return int Unit id for the unit of the data input.
   */
  public int inputDisplayUnitForInput(FXFunctionInput input) {


    int displayUnits = SharedPreferencesManager.getPreferredUnits(mCtx);

    if (mFunctionData != null) {
      for (FXFunctionInputData inputdata : mFunctionData.getInputs()) {
        if (inputdata.getIndex() == input.getIndex()) {
          // A stored display unit of 0 falls back to the definition unit converted into the
          // preferred unit system, as when no entry exists.
          return (inputdata.getDisplayUnit() != 0) ? inputdata.getDisplayUnit() : FXLibrary.get().convertUnit(input.getUnit(), displayUnits);
        }
      }
    }

    return FXLibrary.get().convertUnit(input.getUnit(), displayUnits);
  }

  /**
   * Returns the input value as it is saved (default or last change of user). If we have a composition, value is empty.
   *
   * @param input FXFunctionInput The InputValue to return value for.
   * @return String Raw value of the input.
   */
  public String inputRawValueForInput(FXFunctionInput input) {

    String inputRawValue = "0";

    if (mFunctionData != null) {

      for (FXFunctionInputData inputdata : mFunctionData.getInputs()) {
        if (inputdata.getIndex() == input.getIndex()) {
          // For composition inputs the raw value is always "", whatever value is stored.
          inputRawValue = input.getComposition() != null ? "" : inputdata.getValue();
          return inputRawValue;
        }
      }
    }


    // Without stored data, the order is: definition default, then the first enumeration item, then
    // "" for compositions, then a value picked by unit id.
    if (input.hasDefault()) {
      inputRawValue = input.getDefaultValue();
    } else {
      FXEnumeration enumeration = FXLibrary.get().getEnumeration(input.getUnit());
      if (enumeration != null) {
        inputRawValue = enumeration.getItem(0).getStringValue();
      } else if (input.getComposition() != null) {
        inputRawValue = "";
      } else {
        // nothing found... use defaults
        switch (input.getUnit()) {
          case 1:
            inputRawValue = "";
            break;
          case 8:
            inputRawValue = "";
            break;
          default:
            inputRawValue = "0";
            break;
        }
      }
    }

    return inputRawValue;
  }

  /**
   * Returns the display value of the input.
   * User Units are handled here.
   *
   * @param input FXFunctionInput The FunctionInput to return display value for.
   * @return String
   */
  public String inputDisplayValueForInput(FXFunctionInput input) {

    // force string if boolean
    String displayValue = null;

    String aInputValue = inputRawValueForInput(input);

    // Boolean units and enumerations shown as booleans display the raw value unchanged. Other
    // enumerations map the raw value to item text.
    if (input.getUnit() == FXLibrary.FXUnitIdType.FXBoolUnitId.ordinal()
        || (input.getEnumeration() != null && input.getEnumeration().showAsBoolean())) {
      displayValue = aInputValue;
    } else if (input.getEnumeration() != null) {
      // strings mode values
      displayValue = input.getEnumeration().itemTextForStringValue(aInputValue);
    } else if (input.getComposition() != null) {
      displayValue = aInputValue;
    } else {

      int rawUnitId = inputRawUnitForInput(input);
      int displayUnitId = inputDisplayUnitForInput(input);

      // Conversion happens only when the units differ. The converted string is then formatted for
      // the display unit.
      if (rawUnitId != displayUnitId) {
        // convert for display
        aInputValue = FXLibrary.get().convertString(aInputValue, rawUnitId, displayUnitId);
      }

      displayValue = FXNumberFormatter.displayStringFromRawString(aInputValue, displayUnitId);
    }

    return displayValue;
  }

  /**
   * Returns the output value as it is calculated, without unit conversion.
   * FXResult values are returned as their double value.
   *
   * @param output FXFunctionOutput The OutputValue to return value for.
   * @return Object Raw value for the output, "" if there is none.
   */
  private Object outputRawValueForOutput(FXFunctionOutput output) {

    // Returns "" when there is no result or the index is past the end. An FXResult is unwrapped to
    // its double value. Any type other than Double, Integer or FXResult must be a String, or the
    // cast throws ClassCastException.
    Object outputRawValue = "";

    if (mFunctionResult != null) {
      if (output.getIndex() < mFunctionResult.size()) {
        Object functionResultObject = mFunctionResult.get(output.getIndex());
        if (functionResultObject instanceof FXResult) {
          FXResult functionResult = (FXResult) functionResultObject;
          outputRawValue = functionResult.getDoubleValue();
        } else if (functionResultObject instanceof Double || functionResultObject instanceof Integer) {
          outputRawValue = functionResultObject;
        } else {
          outputRawValue = (String) functionResultObject;
        }
      }
    }

    return outputRawValue;
  }

  /**
   * Returns the FXFunctionOutputData of an output, optionally creating it if none exists.
   *
   * @param functionOutput    FXFunctionOutput The FXFunctionOutput whose FXFunctionOutputData is needed.
   * @param createIfNotExists boolean Controls creation of a new instance if one wasn't found.
   * @return FXFunctionOutputData or null
   */
  public FXFunctionOutputData outputDataForOutput(FXFunctionOutput functionOutput, boolean createIfNotExists) {


    FXFunctionOutputData function_output_data = null;

    if (mFunctionData != null) {
      for (FXFunctionOutputData fxFunctionOutputData : mFunctionData.getOutputs()) {
        if (fxFunctionOutputData.getIndex() == functionOutput.getIndex()) {
          function_output_data = fxFunctionOutputData;
          break;
        }
      }
    }

    if (function_output_data == null && createIfNotExists) {

      if (mFunctionData == null) {
        mFunctionData = new FXFunctionData(mFunction.getRawName());
      }

      // This unit is computed before the new object is added, so it is the definition unit
      // converted to the preferred unit system. Once stored, outputDisplayUnitForOutput returns
      // this stored unit from then on.
      int outputRawUnit = outputDisplayUnitForOutput(functionOutput);

      function_output_data = new FXFunctionOutputData();

      function_output_data.setIndex(functionOutput.getIndex());
      function_output_data.setFunction(mFunctionData);

      function_output_data.setUnit(outputRawUnit);

      mFunctionData.addOutputsObject(function_output_data);
    }

    return function_output_data;
  }

  /**
   * Convenience method for data sources: Returns a display unit corresponding to the output value.
   * If user output data exists, its unit is returned.
   * Otherwise the output unit converted to the preferred unit system is returned.
   *
   * @param output FXFunctionOutput The OutputValue to return unit for.
   * @return int Unit id for the unit of the data output in function display units.
   */
  public int outputDisplayUnitForOutput(FXFunctionOutput output) {

    if (mFunctionData != null) {
      for (FXFunctionOutputData outputdata : mFunctionData.getOutputs()) {
        if (outputdata.getIndex() == output.getIndex()) {
          return outputdata.getUnit();
        }
      }
    }

    int displayUnits = SharedPreferencesManager.getPreferredUnits(mCtx);

    return FXLibrary.get().convertUnit(output.getUnit(), displayUnits);
  }

  /**
   * Returns the display value of the output.
   * User Units are handled here.
   *
   * @param output FXFunctionOutput The FXFunctionOutput to return display value for.
   * @return String
   */
  public String outputDisplayValueForOutput(FXFunctionOutput output) {

    String displayValue = null;

    Object outputRawValueObject = outputRawValueForOutput(output);

    // Only numeric values are unit-converted and formatted. Strings pass through unchanged.
    if (outputRawValueObject instanceof Double) {

      Number outputRawValueNearest = (Double) outputRawValueObject;

      int displayUnit = outputDisplayUnitForOutput(output);

      if (displayUnit != output.getUnit()) {
        // convert for display
        outputRawValueNearest = FXLibrary.get().convertNumber((Double) outputRawValueObject, output.getUnit(), displayUnit);
      }

      displayValue = FXNumberFormatter.display().stringFromNumber(outputRawValueNearest, 7);


    } else if (outputRawValueObject instanceof Integer) {

      // The Integer is widened to double only when conversion is needed. Otherwise it is formatted
      // as an Integer.
      Number outputRawValueNearest = (Integer) outputRawValueObject;

      int displayUnit = outputDisplayUnitForOutput(output);

      if (displayUnit != output.getUnit()) {
        // convert for display
        outputRawValueNearest = FXLibrary.get().convertNumber(((Integer) outputRawValueObject).doubleValue(), output.getUnit(), displayUnit);
      }

      displayValue = FXNumberFormatter.display().stringFromNumber(outputRawValueNearest, 7);


    } else {
      displayValue = (String) outputRawValueObject;
    }

    return displayValue;
  }

  /**
   * Returns a boolean value indicating that the last calculation result was valid.
   *
   * @return boolean
   */
  public boolean isCalculatedResultGood() {

    return mFunction == null ? false :
        mFunction.isCalculatedResultGood(mFunctionResult);

  }

  // -------------- FORMAT STRING --------------

  public String formatHeaderAsHTML(boolean HTML) {

    StringBuilder format = new StringBuilder();


    if (HTML) {
      format.append("<p><b>");
      format.append(mFunction.getFullName());
      format.append("</b></p>");
      format.append("<p>");
      format.append(mFunction.getDescription());
      format.append("</p>");
    } else {
      format.append(mFunction.getFullName());
      format.append("\n\n");
      format.append(mFunction.getDescription());
      format.append("\n\n");
    }

    return format.toString();
  }

  public String formatInputsAsHTML(boolean HTML, List<FXFunctionInput> inputs) {

    StringBuilder format = new StringBuilder();

    if (HTML) {
      format.append("<p><b>Inputs</b></p>");
      format.append("<table border=\"0\">");
    } else {
      format.append("Inputs:\n");
    }


    for (FXFunctionInput fxFunctionInput : inputs) {

      if (HTML == true) {
        format.append("<tr><td>");
      }

      format.append(fxFunctionInput.getDisplayName());

      if (HTML == true) {
        format.append(" </td><td>");
      } else {
        format.append(" : ");
      }

      String inputValue = inputDisplayValueForInput(fxFunctionInput);
      int displayUnitId = inputDisplayUnitForInput(fxFunctionInput);

      // Enumeration inputs print the item text followed by the raw value in parentheses.
      // Composition inputs print the composition's own display string and no unit.
      if (fxFunctionInput.getEnumeration() != null) {
        String rawValue = inputRawValueForInput(fxFunctionInput);
        format.append(inputValue).append(" (").append(rawValue).append(")");
        if (HTML == true) {
          format.append("</td><td>");
        }
      } else if (fxFunctionInput.getComposition() != null) {
        FXCompositionData compositionData = inputCompositionForInput(fxFunctionInput);
        format.append(fxFunctionInput.getComposition().displayStringFromData(compositionData));
        if (HTML == true) {
          format.append("</td><td>");
        }
      } else {
        FXUnit displayUnit = FXLibrary.get().unitForId(displayUnitId);

        format.append(inputValue);

        if (HTML == true) {
          format.append(" </td><td>");
        }

        if (displayUnit != null) {

          if (HTML == false) {
            format.append(" ");
          }
          format.append(displayUnit.getText());
        }
      }

      if (HTML == true) {
        format.append("</td></tr><br>");
      } else {
        format.append("\n");
      }
    }

    if (HTML) {
      format.append("</table><br>");
    } else {
      format.append("\n");
    }

    return format.toString();
  }

  public String formatOutputsAsHTML(boolean registered, boolean HTML, List<FXFunctionOutput> outputs) {

    StringBuilder format = new StringBuilder();

    if (HTML) {
      format.append("<p><b>Outputs</b></p>");
      format.append("<table border=\"0\">");
    } else {
      format.append("Outputs:\n");
    }

    for (FXFunctionOutput fxFunctionOutput : outputs) {

      if (HTML == true) {
        format.append("<tr><td>");
      }

      format.append(fxFunctionOutput.getDisplayName());

      if (HTML == true) {
        format.append(" </td><td>");
      } else {
        format.append(" : ");
      }

      String outputValue = outputDisplayValueForOutput(fxFunctionOutput);
      int displayUnitId = outputDisplayUnitForOutput(fxFunctionOutput);

      // Unregistered callers see "not registered" in place of the value. For non-enumeration
      // outputs, the unit is still appended after that text.
      if (fxFunctionOutput.getEnumeration() != null) {
        if (registered) {
          format.append(fxFunctionOutput.getEnumeration().itemTextForStringValue(outputValue));
          format.append(" ").append(outputValue);
        } else {
          format.append("not registered");
        }
        if (HTML == true) {
          format.append(" </td><td>");
        }
      } else {
        FXUnit displayUnit = FXLibrary.get().unitForId(displayUnitId);

        if (registered) {
          format.append(outputValue);
        } else {
          format.append("not registered");
        }
        if (HTML == true) {
          format.append(" </td><td>");
        }


        if (displayUnit != null) {

          if (HTML == false) {
            format.append(" ");
          }

          format.append(displayUnit.getText());
        }

      }

      if (HTML == true) {
        format.append("</td></tr><br>");
      } else {
        format.append("\n");
      }
    }

    if (HTML) {
      format.append("</table><br>");
    } else {
      format.append("\n");
    }

    return format.toString();
  }

  public String formatFooterAsHTML(boolean HTML, boolean deviceDetailsInSMS) {

    StringBuilder format = new StringBuilder();

    if (HTML) {
      format.append("<p>");
    }

    String deviceDetails = "";

    if (deviceDetailsInSMS) {
      // Device name and OS version are added only when requested.
      deviceDetails = String.format(" on %s running Android %s", Utils.getDeviceName(), Utils.getOsVersion());
    }

    format.append("Calculated by Flow-Xpert for Android (v");
    format.append(Utils.getAppVersion(mCtx));
    format.append(")").append(deviceDetails);
    // Shows the time of the last calculateResult, or 0 if none has run.
    format.append(" in ").append(mExecutionTime).append(" ms");
    format.append(" - (C) Example Instruments b.v.");

    if (HTML) {
      format.append("</p>");
    } else {
      format.append("\n");
    }

    return format.toString();
  }

  public String formatDataSetAsHTML(boolean HTML, FXFunctionInput dataSetInput,
                                    List<Double> inputDataSet, FXFunctionOutput dataSetResult, List<Double> outputDataSet) {

    StringBuilder format = new StringBuilder();

    if (HTML) {
      format.append("<p><b>Dataset</b></p>");
      format.append("<table border=\"0\">");
    } else {
      format.append("Dataset:\n");
    }


    if (HTML) {
      format.append("<tr>");
      format.append("<th>");
    }

    format.append(dataSetInput.getDisplayName());

    int displayUnitId = inputDisplayUnitForInput(dataSetInput);
    FXUnit displayUnit = FXLibrary.get().unitForId(displayUnitId);
    if (displayUnit != null) {
      format.append(" (" + displayUnit.getText() + ") ");
    }

    if (HTML) {
      format.append("</th>");
    } else {
      format.append("\n");
    }

    if (HTML) {
      format.append(" <th>");
    }

    format.append(dataSetResult.getDisplayName());

    displayUnitId = outputDisplayUnitForOutput(dataSetResult);
    displayUnit = FXLibrary.get().unitForId(displayUnitId);

    if (displayUnit != null) {
      format.append(" (" + displayUnit.getText() + ")");
    }

    if (HTML) {
      format.append("</th>");
      format.append("</tr>");
      format.append("</tr><br>");
    } else {
      format.append("\n");
    }


    // Rows pair the two lists by position. outputDataSet must be at least as long as inputDataSet.
    for (int i = 0; i < inputDataSet.size(); i++) {
      if (HTML) {
        format.append("<tr>");
        format.append("<td>");
      }

      format.append(inputDataSet.get(i));

      if (HTML) {
        format.append(" </td>");
        format.append("<td>");
      } else {
        format.append("\t\t   ");
      }

      format.append(outputDataSet.get(i));

      if (HTML) {
        format.append("</td>");
        format.append("</tr><br>");
      } else {
        format.append("\n");
      }
    }

    if (HTML) {
      format.append("</table>");
    } else {
      format.append("\n");
    }

    return format.toString();
  }

  /**
   * Returns only the body of the message: subject and attachments by subclasses if necessary
   *
   * @return String, empty if no calculation has been done
   */
  public String getFormat(boolean registered, String prefixString, boolean HTML, boolean deviceDetailsInSMS) {

    // Returns "" unless both visible lists are set, normally by calculateResult.
    if (mVisibleInputs == null) {
      return "";
    }

    if (mVisibleOutputs == null) {
      return "";
    }

    // initial capacity for the message
    StringBuilder format = new StringBuilder(2048);

    if (HTML) {
      format.append("<html><body>");
    }


    // The prefix is added as given, before the header and inside the HTML body.
    format.append(prefixString);

    format.append(formatHeaderAsHTML(HTML));

    format.append(formatInputsAsHTML(HTML, mVisibleInputs));

    format.append(formatOutputsAsHTML(registered, HTML, mVisibleOutputs));

    format.append(formatFooterAsHTML(HTML, deviceDetailsInSMS));

    if (HTML) {
      format.append("</body></html>");
    }


    Log.d(TAG, "" + format);

    return format.toString();
  }
}
