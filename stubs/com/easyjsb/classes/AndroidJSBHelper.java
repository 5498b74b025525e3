/*
 * Only logs; no script receives the message.
 */
package com.easyjsb.classes;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

/** Stand-in for the JSB bridge to the scripts: each message is logged under the tag "AndroidJSBHelper" as its name and JSON. */
public class AndroidJSBHelper {
	public static void SendMessageToJS(Activity activity, String name, JSONObject params) {
		Log.i("AndroidJSBHelper", name + " " + params);
	}
}
