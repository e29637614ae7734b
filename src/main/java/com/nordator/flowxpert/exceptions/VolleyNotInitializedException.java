/*
 * Checked exception whose only constructor requires a detail message, passed on to Exception.
 */
package com.nordator.flowxpert.exceptions;

public class VolleyNotInitializedException extends Exception {
	
	private static final long serialVersionUID = 498433701138563258L;
	
	public VolleyNotInitializedException(String error) {
		super(error);
	}
}
