package com.nordator.flowxpert.ui.interfaces;

/**
 * Marker interface for FlowX UI classes.
 */
public interface IFlowX {
}
