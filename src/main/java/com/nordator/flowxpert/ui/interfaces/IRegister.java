package com.nordator.flowxpert.ui.interfaces;

/**
 * Marker interface for registration classes.
 */
public interface IRegister {
}
