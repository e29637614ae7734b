package com.nordator.flowxpert.ui.interfaces;

import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionOutput;

/**
 * Callbacks for clicks on function inputs and outputs.
 */
public interface IInputOutputCallback {

    // called when a single click has been detected on this FunctionInput
    void onInputClicked(FXFunctionInput input);

    // called when a long click has been detected on this FunctionInput
    void onInputLongClicked(FXFunctionInput input);

    // called when a single click has been detected on this FunctionOutput
    void onOutputClicked(FXFunctionOutput output);

    // called when a long click has been detected on this FunctionOutput
    void onOutputLongClicked(FXFunctionOutput output);
}
