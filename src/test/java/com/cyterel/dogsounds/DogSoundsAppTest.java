/*
 * Runs DogSoundsApp under Robolectric and drives it the way the scripts would. call sends a method
 * name and JSON through AndroidNDKHelper to the registered receiver, then drains the main looper
 * so posted work finishes before any assertion. Results are read from Robolectric shadows (toasts,
 * dialogs, started activities, service bindings) and from log lines that the stubs write under
 * fixed tags. Unless a test binds another store, billing talks to the unpaid IInAppBillingService,
 * so purchases fail and ads stay on.
 */
package com.cyterel.dogsounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyterel.dogsounds.util.IabHelper;
import com.cyterel.dogsounds.util.IabHelperTest;
import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.ads.AdView;

import java.security.KeyPair;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering the shadow here makes every SoundPool in these tests route its asset loads through
 * ShadowAssetSoundPool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DogSoundsAppTest.ShadowAssetSoundPool.class)
public class DogSoundsAppTest {
	/** The host's part for SoundPool.load(AssetFileDescriptor, int), which Robolectric does not shadow. */
	@Implements(SoundPool.class)
	public static class ShadowAssetSoundPool extends ShadowSoundPool {
		/**
		 * Static so a test can reach the latest asset load without a handle on the SoundPool;
		 * nothing here resets them between tests.
		 */
		static ShadowAssetSoundPool last;
		static AssetFileDescriptor loaded;

		@Implementation
		protected int load(AssetFileDescriptor descriptor, int priority) {
			last = this;
			loaded = descriptor;
			// Delegating under the fixed path "asset" lets Robolectric's path bookkeeping
			// (notifyPathLoaded, getPathPlaybacks) track descriptor loads too.
			return load("asset", priority);
		}
	}

	/**
	 * Serves both as the shared-preferences name and as the log tag the app's messages are read
	 * under.
	 */
	private static final String TAG = "com.cyterel.dogsoundsapp";
	private ActivityController<DogSoundsApp> controller;
	private DogSoundsApp app;

	@Before
	public void launch() {
		// setup() runs create, start, postCreate, resume and visible, so each test begins with
		// onResume already done.
		controller = Robolectric.buildActivity(DogSoundsApp.class).setup();
		app = controller.get();
	}

	/**
	 * callFromScript rethrows the target's own exception, so a test can assert on it; idling then
	 * runs whatever the method posted.
	 */
	private static void call(String method, String json) throws Throwable {
		AndroidNDKHelper.callFromScript(method, new JSONObject(json));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/**
	 * Assumes the banner is the content view's first child.
	 */
	private AdView banner() {
		return (AdView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startShowsTheBannerUnpaidAndDestroyUnbindsBilling() {
		assertTrue(app.displayAds);
		AdView banner = banner();
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) banner.getBackground()).getColor());
		// The AdView stub writes its unit id only when loadAd ran with a network, so this text
		// proves the load happened.
		assertEquals("Ad: YOUR_BANNER_AD_UNIT_ID", ((TextView) banner.getChildAt(0)).getText().toString());
		controller.destroy();
		// One unbind shows that destroy disposed the helper bound at start.
		assertEquals(1, shadowOf(app.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void onResumeActivatesAppEvents() {
		// The AppEventsLogger stub logs the package, so this line exists only if onResume called
		// activateApp.
		assertTrue(logs("AppEventsLogger").contains("activateApp com.cyterel.dogsounds"));
	}

	@Test
	public void showToast() throws Throwable {
		call("showToast", "{}");
		assertEquals("Swipe for more sounds", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openShareDialog() throws Throwable {
		call("openShareDialog", "{}");
		// The share sheet is a chooser wrapping the send intent, which is read back from
		// EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Get Dog Sounds for free", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://play.google.com/store/apps/details?id=com.cyterel.dogsounds", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void loopSoundsPlaysTheAssetOnceLoaded() throws Throwable {
		call("loopSounds", "{\"sound\":\"2\",\"loop\":\"3\"}");
		// Two descriptors for one asset are distinct objects, so their start offsets are compared
		// to show sound 2 maps to sounds/snd2.mp3.
		assertEquals(app.getAssets().openFd("sounds/snd2.mp3").getStartOffset(), ShadowAssetSoundPool.loaded.getStartOffset());
		// Playback begins only once the load is reported complete, and it carries the requested
		// loop count 3.
		ShadowAssetSoundPool.last.notifyPathLoaded("asset", true);
		assertEquals(3, ShadowAssetSoundPool.last.getPathPlaybacks("asset").get(0).loop);
		// Without a loop value the app throws NumberFormatException, and call passes it through.
		assertThrows(NumberFormatException.class, () -> call("loopSounds", "{\"sound\":\"1\"}"));
	}

	@Test
	public void getUserEmailStoresTheSentFlag() throws Throwable {
		AccountManager accounts = AccountManager.get(app);
		shadowOf(accounts).addAccount(new Account("dog@example.com", "com.google"));
		// Only the Google account has an e-mail; the test checks just the flag saved after
		// sending.
		shadowOf(accounts).addAccount(new Account("not an e-mail", "com.other"));
		call("getUserEmail", "{}");
		assertTrue(app.getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean("sent", false));
	}

	@Test
	public void getLanguageAnswersEnglish() throws Throwable {
		call("getLanguage", "{}");
		// The answer goes back through SendMessageToJS, which the stub logs as name and JSON.
		assertTrue(logs("AndroidJSBHelper").contains("gotLanguage {\"lang\":\"en\"}"));
	}

	@Test
	public void displayInterstitialShowsAnAdAndItsCloseToasts() throws Throwable {
		call("displayInterstitial", "{}");
		Dialog ad = ShadowDialog.getLatestDialog();
		TextView text = (TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(ad.isShowing() && text.getText().toString().contains("INTERSTITIAL_AD_UNIT_ID"));
		// Dismissing fires onAdClosed through the InterstitialAd stub; idling runs any work that
		// posted before the toast is read.
		ad.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ads can be removed in options page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void displayInterstitialWithoutNetworkShowsNothing() throws Throwable {
		// With no active network, both ad stubs fail with ERROR_CODE_NETWORK_ERROR.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		call("displayInterstitial", "{}");
		assertTrue(logs(TAG).contains("onAdFailedToLoad (Network Error)"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void hideAdsDestroysTheBanner() throws Throwable {
		call("hideAds", "{}");
		// The stub's destroy removes the ad's text view, so zero children means the banner was
		// destroyed.
		assertEquals(0, banner().getChildCount());
	}

	@Test
	public void sendGoogleAnalyticsEventSendsAScreenView() throws Throwable {
		call("sendGoogleAnalyticsEvent", "{\"scene\":\"Menu\",\"event\":\"tap\"}");
		call("sendGoogleAnalyticsEvent", "{\"event\":\"tap\"}");
		// Keys print sorted because Tracker copies the hit into a TreeMap; the event without a
		// scene shows an empty cd.
		assertEquals(List.of("Dispatching hit {cd=Menu, t=screenview, tid=YOUR_ANALYTICS_ID}",
				"Dispatching hit {cd=, t=screenview, tid=YOUR_ANALYTICS_ID}"), logs("GAv4"));
	}

	@Test
	public void removeAdsButtonUnpaidFailsAndKeepsAds() throws Throwable {
		call("removeAdsButton", "{}");
		// The unpaid store answers a buy request with 1, so the listener reports failure at once
		// and ads stay on.
		assertTrue(logs(TAG).contains("Purchase fail"));
		assertTrue(app.displayAds);
	}

	@Test
	public void onActivityResultPassesOtherCodesOn() {
		app.onActivityResult(5, Activity.RESULT_OK, new Intent("other"));
		// The log shows the request code, the result code (-1 is RESULT_OK) and the intent's
		// action.
		assertTrue(logs(TAG).contains("onActivityResult 5 - -1 - other"));
	}

	@Test
	public void checkAdsDisabledUnpaidSendsNothing() throws Throwable {
		call("checkAdsDisabled", "{}");
		// While unpaid, the app sends no message to the scripts, so the JSB log stays empty.
		assertTrue(logs("AndroidJSBHelper").isEmpty());
	}

	@Test
	public void consumeTestIAPUnpaidEndsInError() throws Throwable {
		call("consumeTestIAP", "{}");
		// A consume ends in 8, item not owned, whether the store is asked or the purchase is null;
		// the app reports that as an error.
		assertTrue(logs(TAG).contains("mConsumeFinishedListener error"));
	}

	@Test
	public void aPurchaseTurnsAdsOff() throws Throwable {
		// A fresh key pair lets the test sign its own purchase, which the helper verifies with the
		// public half.
		KeyPair keys = IabHelperTest.keys();
		IabHelperTest.PaidStore store = new IabHelperTest.PaidStore();
		// A null component matches any bind, so the helper receives PaidStore, which asInterface
		// passes through as the store.
		shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(null, store);
		app.mHelper = new IabHelper(app, IabHelperTest.publicKey(keys));
		app.mHelper.startSetup(r -> {});
		// Idling delivers onServiceConnected, so billing is set up before the button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		call("removeAdsButton", "{}");
		// PaidStore kept the developer payload the app sent, which is 50 characters long.
		assertEquals(50, store.payload.length());
		String json = "{\"productId\":\"remove_ads\",\"purchaseToken\":\"t\"}";
		// 10001 must match the request code the app gave launchPurchaseFlow, or
		// handleActivityResult declines the result.
		app.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", IabHelperTest.sign(keys, json)));
		assertFalse(app.displayAds);
		assertEquals(0, banner().getChildCount());
		call("checkAdsDisabled", "{}");
		// The two messages come from the purchase itself and from this check.
		assertEquals(2, Collections.frequency(logs("AndroidJSBHelper"), "disableRemoveAdsButtonCallback {}"));
		call("displayInterstitial", "{}");
		assertNull(ShadowDialog.getLatestDialog());
	}
}
