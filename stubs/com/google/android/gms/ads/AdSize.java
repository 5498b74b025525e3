/*
 * SMART_BANNER has a fixed 50 dp height here, unlike the SDK, where it depends on the screen.
 */
package com.google.android.gms.ads;

/** Stand-in for Google's mobile ads sizes: the banner's height in dp. */
public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
