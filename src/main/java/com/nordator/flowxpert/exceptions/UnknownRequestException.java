/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package com.nordator.flowxpert.exceptions;

public class UnknownRequestException extends Exception {
	private static final long serialVersionUID = 5542636430507287647L;

	public UnknownRequestException() {
		super();
	}
}
