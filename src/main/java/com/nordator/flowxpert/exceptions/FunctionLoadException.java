/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package com.nordator.flowxpert.exceptions;

public class FunctionLoadException extends Exception {
	private static final long serialVersionUID = 3599176563396200257L;
	
	public FunctionLoadException() {
		super();
	}
}
