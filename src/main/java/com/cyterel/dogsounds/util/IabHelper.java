/*
 * Wraps Play's in-app billing service for one-time "inapp" items. startSetup binds the service and
 * keeps it only when it reports billing v3 support. Later calls reach it through service(), which
 * throws until then, so calls made before setup or after dispose report IABHELPER_ERROR. Every
 * outcome is built by result(), and every purchase the store returns must pass trusted. Despite
 * their names, the *Async methods call their listener before returning.
 */
package com.cyterel.dogsounds.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Play's in-app billing service (API 3, "inapp" items). A purchase is trusted only when
 * its signature verifies against the public key given to the constructor.
 */
public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	/**
	 * Marks failures on this side, such as no service, a remote error or an unverified answer.
	 */
	static final int IABHELPER_ERROR = -1000;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog;
	private String mDebugTag;
	/**
	 * Non-null only from a support check that answered OK until a disconnect or dispose.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set together with mPurchaseListener once the store's screen has started; a non-null listener
	 * means a purchase is awaiting its result.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The key is decoded only when a signature is checked, so a malformed key makes every purchase
	 * be rejected rather than failing here.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_ERROR;
				}
				if (response == BILLING_RESPONSE_RESULT_OK)
					mService = service;
				listener.onIabSetupFinished(result(response, "Billing v3 support for in-app items"));
			}
		};
		// bindService needs an explicit intent since Android 5.0; setPackage makes this one
		// explicit and keeps the bind to the Play Store's package.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// False means nothing will connect, so the listener is answered here instead of from
		// onServiceConnected.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(result(IABHELPER_ERROR, "Billing service unavailable on device"));
	}

	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		// Clearing both makes a repeat dispose do nothing, and later calls fail until startSetup
		// runs again.
		mServiceConn = null;
		mService = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		IabResult result;
		try {
			Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are paired by index. An entry that fails verification is dropped,
				// so its sku reads as not owned, and of two entries with one sku the later one is
				// kept.
				for (int i = 0; i < data.size(); i++) {
					Purchase purchase = trusted(data.get(i), signatures.get(i));
					if (purchase != null)
						inventory.mPurchases.put(purchase.getSku(), purchase);
				}
			}
			result = result(response, "Inventory refresh");
		} catch (RemoteException e) {
			result = result(IABHELPER_ERROR, "Inventory refresh failed: " + e.getMessage());
		}
		listener.onQueryInventoryFinished(result, inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		int response;
		try {
			Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				// The request code and listener are recorded only after the screen starts, so a
				// failure here leaves any earlier pending purchase as it was.
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				return;
			}
		} catch (RemoteException | IntentSender.SendIntentException e) {
			response = IABHELPER_ERROR;
		}
		listener.onIabPurchaseFinished(result(response, "Unable to buy " + sku), null);
	}

	/** Reads the store's answer to the purchase flow; false for any other request code. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Taking and clearing the listener first means each launched flow is answered once; a
		// repeated result then returns false.
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// RESULT_CANCELED gives IABHELPER_ERROR, and RESULT_OK with RESPONSE_CODE 7 passes 7 on.
		// RESULT_OK without the extra counts as 0, so data is non-null below whenever response is
		// OK.
		int response = resultCode != Activity.RESULT_OK || data == null ? IABHELPER_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = response == BILLING_RESPONSE_RESULT_OK
				? trusted(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
		// An OK answer whose purchase fails verification becomes an error, so a listener never
		// sees success without a purchase.
		if (purchase == null && response == BILLING_RESPONSE_RESULT_OK)
			response = IABHELPER_ERROR;
		listener.onIabPurchaseFinished(result(response, "Purchase (result code " + resultCode + ")"), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// A null purchase reports ITEM_NOT_OWNED without asking the store; the listener gets back
		// the purchase it was given.
		int response = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		try {
			if (purchase != null)
				response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
		} catch (RemoteException e) {
			response = IABHELPER_ERROR;
		}
		listener.onConsumeFinished(purchase, result(response, "Consume"));
	}

	private IInAppBillingService service() throws RemoteException {
		if (mService == null)
			throw new RemoteException("billing is not set up");
		return mService;
	}

	private IabResult result(int response, String message) {
		IabResult result = new IabResult(response, message);
		if (mDebugLog)
			Log.d(mDebugTag, result.toString());
		return result;
	}

	/** The purchase when its signature (SHA1withRSA over the JSON) verifies against the public key, else null. */
	Purchase trusted(String json, String signature) {
		// Any failure gives null, just as a bad signature does: an unusable key, an undecodable
		// signature, null input, or JSON lacking productId or purchaseToken.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers these exact UTF-8 bytes, so the JSON must be checked as
			// received, not re-serialized.
			sig.update(json.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(json) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
