/*
 * Runs one listener-defined request off the UI thread. doInBackground hands the type code and
 * payload to executeRequest, and onPostExecute passes whatever Exception it returned back to
 * onRequestResult on the main thread, along with the same type.
 */
package com.nordator.flowxpert.io.async;

import android.os.AsyncTask;

public class DbRequestTask extends AsyncTask<Void, Integer, Exception>{

	private IDbRequestListener mListener;
	private int mType;
	private Object mData;
	
	
	/**
	 * With this constructor mData stays null, so executeRequest receives null data.
	 */
	public DbRequestTask(IDbRequestListener listener, int type){
		this.mListener = listener;
		this.mType = type;
	}
	
	public DbRequestTask(IDbRequestListener listener, int type, Object data){
		this.mListener = listener;
		this.mType = type;
		this.mData = data;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		return mListener.executeRequest(mType, mData);
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Exception err){
		mListener.onRequestResult(err, this.mType);
	}
}
