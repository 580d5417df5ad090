package com.obsatro.audio.core;

import android.util.Log;

/** Log output shared by the transport and the decoder. */
public final class Logger {

	/**
	 * Instance method, unlike logException; messages go to debug level.
	 */
	public void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logException(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}
}
