/*
 * loadAd calls the listener synchronously, so setAdListener must come first; the dialog's
 * dismissal, by tap or Back, calls onAdClosed.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for Google's interstitial ad: shown, it is a plain full-screen placeholder ad that a tap or Back closes. */
public class InterstitialAd {
	private final Context context;
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (AdRequest.canLoad(context))
			adListener.onAdLoaded();
		else
			adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
	}

	public void show() {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView ad = new TextView(context);
		ad.setText("Ad: " + adUnitId + "\nTap to close");
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(Color.rgb(0, 60, 120));
		ad.setGravity(Gravity.CENTER);
		ad.setOnClickListener(v -> dialog.dismiss());
		dialog.setContentView(ad);
		dialog.setOnDismissListener(d -> adListener.onAdClosed());
		dialog.show();
	}
}
