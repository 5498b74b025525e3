/*
 * Tests IabHelper without a real store. keys, publicKey and sign make an RSA key pair and
 * SHA1withRSA signatures in the Base64 form the helper decodes, so tests can build purchases it
 * trusts. PaidStore answers buy requests, and DogSoundsAppTest reuses it.
 */
package com.cyterel.dogsounds.util;

import static org.junit.Assert.*;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	/** A store that sells: set up by tests alone. */
	public static class PaidStore extends IInAppBillingService.Stub {
		/**
		 * Keeps the last developer payload so a test can check what the app sent.
		 */
		public String payload;

		/**
		 * With no RESPONSE_CODE in the bundle the helper reads 0, which is OK; every other call
		 * falls back to the unpaid answers inherited from Stub.
		 */
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			payload = developerPayload;
			Bundle answer = new Bundle();
			// Since Android 12 a PendingIntent must name a mutability flag.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}
	}

	public static KeyPair keys() throws Exception {
		// Each call gives a new pair, which the mismatched-key case below relies on.
		return KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public static String publicKey(KeyPair keys) {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public static String sign(KeyPair keys, String json) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(json.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	private static final String JSON = "{\"productId\":\"remove_ads\",\"purchaseToken\":\"t\"}";

	private static IabHelper helper(String key) {
		return new IabHelper(RuntimeEnvironment.getApplication(), key);
	}

	@Test
	public void onlyASignatureThatVerifiesIsTrusted() throws Exception {
		KeyPair keys = keys();
		assertEquals("remove_ads", helper(publicKey(keys)).trusted(JSON, sign(keys, JSON)).getSku());
		// A signature from another key pair fails to verify and gives null.
		assertNull(helper(publicKey(keys)).trusted(JSON, sign(keys(), JSON)));
		// A key that does not decode to an RSA public key gives null, not an exception.
		assertNull(helper("YOUR_BASE64_PUBLIC_KEY").trusted(JSON, sign(keys, JSON)));
	}

	@Test
	public void aQueryBeforeSetupFails() {
		IabResult[] result = new IabResult[1];
		helper("key").queryInventoryAsync((r, inventory) -> result[0] = r);
		// Before setup, service() throws, and the query reports IABHELPER_ERROR.
		assertTrue(result[0].isFailure());
	}

	@Test
	public void anUnknownRequestCodeIsNotHandled() {
		// No flow was launched, so no listener is pending and every request code is declined.
		assertFalse(helper("key").handleActivityResult(10001, 0, new Intent()));
	}
}
