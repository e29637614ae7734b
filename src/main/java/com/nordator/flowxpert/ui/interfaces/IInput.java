/*
 * Lets a caller look up one function input's raw and display value strings, its raw and display
 * unit ids, and its composition data.
 */
package com.nordator.flowxpert.ui.interfaces;

import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.FXFunctionInput;

public interface IInput {

    String inputRawValueForInput(FXFunctionInput input);
    String inputDisplayValueForInput(FXFunctionInput input);
    int inputRawUnitForInput(FXFunctionInput input);
    int inputDisplayUnitForInput(FXFunctionInput input);
	FXCompositionData inputCompositionForInput(FXFunctionInput input);
}
