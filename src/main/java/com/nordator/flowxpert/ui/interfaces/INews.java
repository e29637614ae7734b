package com.nordator.flowxpert.ui.interfaces;

/**
 * Marker interface for news classes.
 */
public interface INews {
}
