/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package com.nordator.flowxpert.exceptions;

public class FunctionSaveException extends Exception {
	private static final long serialVersionUID = -3291924235912709091L;
	
	public FunctionSaveException() {
		super();
	}
}
