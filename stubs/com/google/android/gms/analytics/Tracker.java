/*
 * send logs the hit with its keys sorted, at the shared logger's level, and never dispatches it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for Google Analytics' tracker: a hit is logged under the tag "GAv4" with its tracking id and screen name. */
public class Tracker {
	private final String trackingId;
	private final Logger logger;
	private String screenName;

	Tracker(String trackingId, Logger logger) {
		this.trackingId = trackingId;
		this.logger = logger;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(params);
		hit.put("tid", trackingId);
		hit.put("cd", screenName);
		Log.println(logger.level, "GAv4", "Dispatching hit " + hit);
	}
}
