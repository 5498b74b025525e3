/*
 * Only logs the activation; nothing is reported to Facebook.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

/** Stand-in for Facebook's app events: an activation is logged under the tag "AppEventsLogger" with the app's package. */
public class AppEventsLogger {
	public static void activateApp(Context context) {
		Log.i("AppEventsLogger", "activateApp " + context.getPackageName());
	}
}
