/*
 * loadAd adds its text view at once, sending no request and calling no listener; without a network
 * it adds nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Stand-in for Google's banner view: a loaded banner is a plain placeholder ad showing its unit id, centred in the view. */
public class AdView extends FrameLayout {
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		if (!AdRequest.canLoad(getContext()))
			return;
		TextView ad = new TextView(getContext());
		ad.setText("Ad: " + adUnitId);
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(Color.DKGRAY);
		ad.setGravity(Gravity.CENTER);
		int height = (int) (adSize.heightDp * getResources().getDisplayMetrics().density);
		addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.CENTER));
	}

	public void destroy() {
		removeAllViews();
	}
}
