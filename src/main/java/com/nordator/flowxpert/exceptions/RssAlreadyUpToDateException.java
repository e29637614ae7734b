/*
 * Checked exception whose only constructor requires a detail message, passed on to Exception.
 */
package com.nordator.flowxpert.exceptions;

public class RssAlreadyUpToDateException extends Exception {
	
	private static final long serialVersionUID = 4292059737947242033L;
	
	public RssAlreadyUpToDateException(String error) {
		super(error);
	}
}
