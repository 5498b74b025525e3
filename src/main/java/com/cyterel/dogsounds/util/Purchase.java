/*
 * Reads productId and purchaseToken, throwing JSONException if either is missing. The constructor
 * is package-private, and IabHelper builds one only in trusted.
 */
package com.cyterel.dogsounds.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store describes it in its purchase JSON. */
public class Purchase {
	private final String mSku;
	final String mToken;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}
}
