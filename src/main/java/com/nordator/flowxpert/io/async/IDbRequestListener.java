/*
 * Contract for DbRequestTask: background work returns an Exception that is later delivered with
 * its type to onRequestResult.
 */
package com.nordator.flowxpert.io.async;

public interface IDbRequestListener {
	public Exception executeRequest(int type, Object data);
	public void onRequestResult(Exception exc, int type);
}
