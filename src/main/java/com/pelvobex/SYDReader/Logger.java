/*
 * Thin static wrapper over android.util.Log. d and debug both go to Log.d, log and info both go to
 * Log.i, and e and error both go to Log.e, so the short and long names are interchangeable.
 */
package com.pelvobex.SYDReader;

import android.util.Log;

/**
 * The SDK's log: a tag and a text, written through android.util.Log.
 */
public class Logger {

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
