/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package com.nordator.flowxpert.exceptions;

public class LibraryTestsFailedException extends Exception {
	private static final long serialVersionUID = 487856905997239685L;

	public LibraryTestsFailedException() {
		super();
	}
}
