package com.nordator.flowxpert.utils;

import android.util.Log;

/**
 * Debug logging that accepts a null message.
 */
public final class XLog {

	private XLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
