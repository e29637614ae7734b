/*
 * Checked exception whose only constructor requires a detail message, passed on to Exception.
 */
package com.nordator.flowxpert.exceptions;

public class RegistrationException extends Exception {
	
	private static final long serialVersionUID = -8599538328789885115L;
	
	public RegistrationException(String error) {
		super(error);
	}
}
