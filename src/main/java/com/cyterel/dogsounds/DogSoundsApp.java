/*
 * Hosts the cocos2d-x JavaScript game and adds the native services it needs: ads, Google Play
 * in-app billing, analytics, sharing, looping sounds and a language reply. The methods that take a
 * JSONObject are the message surface for the receiver registered with AndroidNDKHelper in
 * onCreate, and replies go back through AndroidJSBHelper.SendMessageToJS. Startup runs billing
 * setup, then an inventory query whose listener either adds a banner or sets displayAds to false.
 * displayInterstitial and checkAdsDisabled read that flag later, and the purchase listener clears
 * it. The billing helper, the banner view and the sound pool are held in fields shared across
 * these callbacks.
 */
package com.cyterel.dogsounds;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.easyjsb.classes.AndroidJSBHelper;
import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.cyterel.dogsounds.util.IabHelper;
import com.cyterel.dogsounds.util.IabResult;
import com.cyterel.dogsounds.util.Inventory;
import com.cyterel.dogsounds.util.Purchase;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class DogSoundsApp extends Cocos2dxActivity {
	
	static{
		// The static block runs when the class loads, so the native library is in place before
		// onCreate or any native call.
		System.loadLibrary("cocos2djs");
	}
	
	// Debug tag
	private static final String TAG = "com.cyterel.dogsoundsapp";
	/**
	 * Set in onCreate and used by the listeners and the JS replies; it stays null until the first
	 * onCreate.
	 */
	private static Activity instance;
	private static Context context;
	/**
	 * Valid only between onCreate, which builds it, and onDestroy, which disposes of it and sets
	 * it to null.
	 */
	IabHelper mHelper;
	/**
	 * Replaced on every displayInterstitial call, so the listener's show() acts on the most recent
	 * ad.
	 */
	private InterstitialAd interstitial;
	private static String AdmobUnitIDInterstitial = 	"YOUR_INTERSTITIAL_AD_UNIT_ID";
	// Alternative interstitial ad unit
	private static String AdmobUnitIDInterstitialAlt = "YOUR_ALT_INTERSTITIAL_AD_UNIT_ID";
	// Banner Ad
	private static final String AdmobUnitIDBanner =					"YOUR_BANNER_AD_UNIT_ID";
	// Google Analytics ID
	private static final String AnalyticsID = "YOUR_ANALYTICS_ID";
	/**
	 * Created only when the inventory shows no ad-removal purchase; otherwise it stays null.
	 */
	private AdView mAdView;
	/**
	 * Holds at most one pool: loopSounds releases the old one before it makes a new one, and
	 * onDestroy releases the last.
	 */
	private SoundPool soundPool;
	
	private static final String shareURL = "https://play.google.com/store/apps/details?id=com.cyterel.dogsounds";
	private static final String shareText = "Get Dog Sounds for free";
	
	
	/**
	 * detects whether or not to show ads as a users preference
	 */
	Boolean displayAds = true;
	// Test device for Admob
	private static final String TestDeviceID = "YOUR_TEST_DEVICE_ID";
	
	/**
	 * The same SKU is used for the inventory check, the purchase flow and the test consume.
	 */
	static final String REMOVE_ADS_SKU = "remove_ads";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both statics are assigned before billing setup starts, because the setup callback path
		// reaches code that uses instance.
		context = getApplicationContext();
		instance = this;
		
		// Registers this activity to receive the messages that are dispatched to the JSONObject
		// methods.
		AndroidNDKHelper.SetNDKReciever(this);
		
		// App-specific public key from the Google Play developer console
		String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
		
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// enable debug logging
	    mHelper.enableDebugLogging(true, TAG);
	    
	    // Setup is asynchronous; the inventory check starts only from this callback, after setup
	    // has finished.
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	    	public void onIabSetupFinished(IabResult result) {
	    		if (!result.isSuccess())
	    			Log.w(TAG, "Problem setting up In-app Billing: " + result);
	    		Log.w(TAG, "In-app Billing success: " + result);
	    		// Called whether or not setup succeeded; the failure is only logged.
	    		checkAdRemovalPurchase();
			}
	    });
	}
	
	/**
	 * Loads a new interstitial on each call and shows it from onAdLoaded; the call does nothing
	 * once displayAds is false.
	 */
	public void displayInterstitial(JSONObject prms) {
		Log.w(TAG, "displayInterstitial native");
		if (displayAds) {
			// Aval is 0..99, so the first branch covers Aval 0..8, about 9 calls in 100.
			int Aval = new Random().nextInt(100);
			String unitID;
			// Split between each ad ID
			if ((Aval + 1) < 10)
				unitID = AdmobUnitIDInterstitial;
			else
				unitID = AdmobUnitIDInterstitialAlt;
			
			Log.e(TAG, "***** " + unitID);
			
			// Create the interstitial.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(unitID);
	
	
			// Create ad listener
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// Show the interstitial as soon as it is loaded
					Log.w(TAG, "onAdLoaded");
					// Showing the ad here, not right after loadAd, means it appears only after a
					// load succeeds; on failure the user sees nothing.
					interstitial.show();
				}
	
				@Override
				public void onAdFailedToLoad(int errorCode) {
					String message = String.format("onAdFailedToLoad (%s)",
							getErrorReason(errorCode));
					Log.w(TAG, message);
				}
	
				@Override
				public void onAdClosed() {
					Log.w(TAG, "onAdClosed");
					CharSequence text = "Ads can be removed in options page";
					int duration = Toast.LENGTH_LONG;
	
					// Uses the static application context, because this anonymous listener has no
					// activity context of its own.
					Toast toast = Toast.makeText(context, text, duration);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
				}
	
				// Codes not listed return an empty string, so the log line reads "onAdFailedToLoad
				// ()".
				private String getErrorReason(int errorCode) {
					String errorReason = "";
					switch (errorCode) {
					case AdRequest.ERROR_CODE_INTERNAL_ERROR:
						errorReason = "Internal error";
						break;
					case AdRequest.ERROR_CODE_INVALID_REQUEST:
						errorReason = "Invalid request";
						break;
					case AdRequest.ERROR_CODE_NETWORK_ERROR:
						errorReason = "Network Error";
						break;
					case AdRequest.ERROR_CODE_NO_FILL:
						errorReason = "No fill";
						break;
					}
					return errorReason;
				}
			});
			
			// Create ad request.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice(TestDeviceID).build();
	
			// Begin loading your interstitial.
			interstitial.loadAd(adRequest);
		}
	}
	
	/**
	 * Shows a fixed hint centred on screen; prms is not read.
	 */
	public void showToast(JSONObject prms) {
		Log.w(TAG, "showToast native");
		
		Context context = getApplicationContext();
		CharSequence text = "Swipe for more sounds";
		int duration = Toast.LENGTH_SHORT;
		
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Creates a new Tracker on every call, with verbose analytics logging turned on.
	 */
	synchronized Tracker getTracker() {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		return analytics.newTracker(AnalyticsID);
	}
	
	public void sendGoogleAnalyticsEvent(JSONObject prms) {
		String scene = "";
		try {
			// If "scene" is missing, the exception is printed and the screen name sent is the
			// empty string.
			scene = prms.getString("scene");
			prms.getString("event");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.w(TAG, "sendGoogleAnalyticsEvent: Scene " + scene);
		
		Tracker t = getTracker();
		 
		t.setScreenName(scene);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Sends the store link as text through the system chooser; prms is not read.
	 */
	public void openShareDialog(JSONObject prms) {
		// Share URL and text enabled
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}
	
	/**
	 * Plays sound asset "sounds/snd" + sound + ".mp3", e.g. sound "3" gives sounds/snd3.mp3. The
	 * loop value goes to SoundPool.play, where 0 plays once, n plays n+1 times and -1 repeats
	 * until stopped.
	 */
	public void loopSounds(JSONObject prms) {
		String sound = "";
		String loop = null;
		try {
			sound = prms.getString("sound");
			loop  = prms.getString("loop");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final int loopInt = Integer.parseInt(loop);
		
		// Create soundpool
		if (soundPool != null) soundPool.release();
		// Releasing the previous pool stops what it was playing; the new pool allows up to 4
		// streams at once.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		
		// Get asset file
		AssetFileDescriptor descriptor = null;
		try {
			descriptor = context.getAssets().openFd("sounds/snd" + sound + ".mp3");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Load sound
		final int soundID = soundPool.load(descriptor, 1);
		try {
			descriptor.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Add listener to wait for sound to load before playing
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			// The listener is set after load, and it plays the ID captured from that load call.
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				Log.w(TAG, "loopSounds play " + soundPool.toString() + " " + loopInt + " times");
				// Play the sound with loop
				soundPool.play(soundID, 1, 1, 1, loopInt, 1f);
			}
		});
	}
	
	/**
	 * Stores the "sent" flag in private preferences named after TAG; commit writes it
	 * synchronously.
	 */
	public void saveUserInfo() {
		SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("sent", true);
		editor.commit();
	}
	
	/**
	 * Returns false until saveUserInfo has run once for this install.
	 */
	public boolean getUserInfo() {
        SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return settings.getBoolean("sent", false);
    }
	
	/**
	 * Once the flag is saved at the end, later calls skip the whole body.
	 */
	public void getUserEmail(JSONObject prms) {
		// Only run while the "sent" flag is not set
		if (!getUserInfo()) {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(context).getAccounts();
			Set<String> accountsArray = new HashSet<String>(); 
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					String possibleEmail = account.name;
					accountsArray.add(possibleEmail);
				}
			}
	
			StringBuilder b = new StringBuilder();
			for (Iterator<?> i = accountsArray.iterator(); i.hasNext(); ) {
			    b.append(i.next());
			    if (i.hasNext()) {
			        b.append(' ');
			    }
			}
			
			b.toString();
			
			// Set the "sent" flag
			saveUserInfo();
		}
	}
	
	/**
	 * The query is posted to the UI thread, because the listener it triggers adds views to the
	 * activity.
	 */
	public void checkAdRemovalPurchase() {
		Log.w(TAG, "checkAdRemovalPurchase");
		// Have to run inventory questions on UI thread
		runOnUiThread(new Runnable() {
	         public void run() {
	        	mHelper.queryInventoryAsync(mPurchasedAdRemovalListener);
	         }
		});
	}
	
	/**
	 * Settles the ad state: no purchase adds the banner and keeps ads on, a purchase turns
	 * displayAds off, and a failed query changes nothing.
	 */
	IabHelper.QueryInventoryFinishedListener mPurchasedAdRemovalListener = new IabHelper.QueryInventoryFinishedListener() {
	      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	    	  Log.w(TAG, "mPurchasedAdRemovalListener");
	    	  // pre-purchase lookup failed
	    	  if (result.isFailure()) {
	    		  // Failed to retrieve purchase history
	    		  Log.w(TAG, "mGotInventoryListener failed to get inventory");
	    	  } 
	    	  // Pre-purchase lookup succeeded
	    	  else {
	    		  // Response received from Google Store
	    		  Log.w(TAG, "mGotInventoryListener success, got inventory");
	    		  
	    		  // Check for purchase
	    		  if (!inventory.hasPurchase(REMOVE_ADS_SKU)) {
	    			  // ADs removal IAP has not been purchased.. enable ads
	    			  Log.e(TAG, "ads removal IAP not purchased, setting up admob banner");
	    			  displayAds = true;
	    			  
	    			// Create the adView
	    				LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
	    						getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight()*2 - 110);
	    				
	    				// The layout params above use the display size: on a 720x1280 display they
	    				// give width 720 and height 2*1280-110 = 2450.
	    				mAdView = new AdView(instance);
	    				mAdView.setAdUnitId(AdmobUnitIDBanner);
	    				mAdView.setAdSize(AdSize.SMART_BANNER);
	    				AdRequest adRequest = new AdRequest.Builder()
	    						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    						.addTestDevice(TestDeviceID)
	    						.build();
	    				mAdView.setBackgroundColor(Color.BLACK);
	    			    mAdView.setBackgroundColor(Color.TRANSPARENT);
	    				// Start loading the ad in the background.
	    				mAdView.loadAd(adRequest);
	    				// addContentView puts the banner on top of the existing game view, not in
	    				// place of it.
	    				addContentView(mAdView, adParams);
	    				
		         } else {
		        	 // ADs removal IAP was purchased. No ads
		        	 Log.e(TAG, "mGotInventoryListener, IAP was purchased. No ads");
		        	 // After this, displayInterstitial does nothing and checkAdsDisabled notifies
		        	 // JS.
		        	 displayAds = false;
		         }
	    	  }
	      }
	};
	
	/**
	 * Sends "disableRemoveAdsButtonCallback" with an empty object only when ads are off. Before
	 * the inventory query returns, displayAds is still true, so nothing is sent.
	 */
	public void checkAdsDisabled(JSONObject prms) {
		// Ads were purchased disabled, send JS call to disable button on options page
		if (!displayAds) {
			JSONObject obj = new JSONObject();
			AndroidJSBHelper.SendMessageToJS(instance, "disableRemoveAdsButtonCallback", obj);
		}
	}
	
	/**
	 * Second step of consumeTestIAP: it finds the remove_ads purchase and passes it to
	 * consumeAsync, so the SKU can be bought again.
	 */
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryConsumeListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			if (result.isFailure()) {
				Log.e(TAG, "mReceivedInventoryConsumeListener failure");
			} else {
				Log.w(TAG, "mReceivedInventoryConsumeListener success");

				// If the inventory has no such purchase, getPurchase supplies no purchase to
				// consume.
				mHelper.consumeAsync(inventory.getPurchase(REMOVE_ADS_SKU), mConsumeFinishedListener);
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.w(TAG, "mConsumeFinishedListener run");
			if (result.isSuccess()) {
				Log.w(TAG, "mConsumeFinishedListener success");
			} else {
				// handle error
				Log.w(TAG, "mConsumeFinishedListener error");
			}
		}
	};
	
	/**
	 * Starts the query-then-consume chain from the current thread, unlike checkAdRemovalPurchase.
	 */
	public void consumeTestIAP(JSONObject prms) {
		mHelper.queryInventoryAsync(mReceivedInventoryConsumeListener);
	}
	
	/**
	 * Acts on the banner created by the inventory listener.
	 */
	public void hideAds(JSONObject prms) {
		mAdView.destroy();
	}
	
	public void removeAdsButton(JSONObject prms) {
		Log.w(TAG, "calling removeAdsButton");
		// Each purchase attempt gets a fresh 50-character random payload from the SecureRandom
		// payloadRandom.
		String payload = GetRandomString(50);
		// Request code 10001 identifies this flow when its result returns through onActivityResult
		// to handleActivityResult.
		mHelper.launchPurchaseFlow(instance, REMOVE_ADS_SKU, 10001, mPurchaseFinishedListener, payload);
	}
	
	/**
	 * Handles only a successful remove_ads purchase: ads turn off, the banner's children are
	 * removed and JS is told to disable its button.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.w(TAG, "inside mPurchaseFinishedListener");
			if (result.isFailure()) {
				Log.w(TAG, "Purchase fail");
				return;
			} else if (purchase.getSku().equals(REMOVE_ADS_SKU)) {
				
				Log.w(TAG, "Purchase success");
				
				displayAds = false;
				mAdView.removeAllViews();
				
				JSONObject obj = new JSONObject();
				AndroidJSBHelper.SendMessageToJS(instance, "disableRemoveAdsButtonCallback", obj);
			}
		}
	};
	
	/**
	 * One shared SecureRandom, created when the class loads, serves every payload.
	 */
	private static final SecureRandom payloadRandom = new SecureRandom();
	
	/**
	 * Builds the string one character at a time until maxlength characters are appended; maxlength
	 * 0 returns "".
	 */
	public static String GetRandomString(int maxlength) {
		String result = "";
		int i = 0;
		final int minRange = 33;
		final int maxRange = 122;
		while (i < maxlength) {
			// nextInt(89) gives 0..88, so each character code is 33..121, which runs from '!'
			// through 'y'.
			int ran = payloadRandom.nextInt(maxRange - minRange) + minRange;
			if (ran >= minRange && ran <= maxRange) {
				result += (char) ran;
				i++;
			}
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Logs an app activation to Facebook on every resume, not only on the first launch.
		AppEventsLogger.activateApp(this);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Disposing releases the billing service connection; the field is then set to null.
	    if (mHelper != null) mHelper.dispose();
    	mHelper = null;
	    if (soundPool != null) soundPool.release();
	}
	
	@Override
	protected void  onActivityResult (int requestCode, int resultCode, Intent data) {
		
		// handleActivityResult returns true for results of the billing purchase flow; only other
		// results reach this branch and the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
		// not handled by in-app billing, so handle it ourselves
			String actionText = data.getAction();
			Log.e(TAG, "onActivityResult " + requestCode + " - " + resultCode + " - " + actionText);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Always replies "en" through "gotLanguage", whatever the device locale is.
	 */
	public void getLanguage(JSONObject prms) {
		// The json parameter required by the communication system
		JSONObject obj = new JSONObject();
		// Fill in the variable that will be sent into JS
		try {
			obj.put("lang", "en");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AndroidJSBHelper.SendMessageToJS(instance, "gotLanguage", obj);
	}
}
