/*
 * Filled by IabHelper.queryInventoryAsync through the package-visible map, which is keyed by sku,
 * so each sku appears at most once.
 */
package com.cyterel.dogsounds.util;

import java.util.HashMap;
import java.util.Map;

/** The purchases that the store reported owned and whose signatures verified, by sku. */
public class Inventory {
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
