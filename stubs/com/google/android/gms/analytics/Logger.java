/*
 * Hits are logged at WARN until setLogLevel changes the level.
 */
package com.google.android.gms.analytics;

import android.util.Log;

/** Stand-in for Google Analytics' logger: the level at which hits are logged. */
public class Logger {
	public static class LogLevel {
		public static final int VERBOSE = Log.VERBOSE;
	}

	int level = Log.WARN;

	public void setLogLevel(int level) {
		this.level = level;
	}
}
