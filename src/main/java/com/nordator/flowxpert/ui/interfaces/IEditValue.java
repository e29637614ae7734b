package com.nordator.flowxpert.ui.interfaces;

/**
 * Both methods take the unit ID and whether to keep the current changes when moving.
 */
public interface IEditValue {

    /**
     * Loads the next value for editing.
     */
    void onLoadNext(int unitID, boolean keepChanges);


    /**
     * Loads the previous value for editing.
     */
    void onLoadPrev(int unitID, boolean keepChanges);
}
