/*
 * Stand-in for the Google AdMob SDK's AdView, which no package registry serves. It is not the
 * real SDK: a plain empty view that can be inflated from a layout. It fetches nothing, so its
 * listener is never called; no ad is ever shown.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Discards the listener, unlike the SDK's AdView.
	 */
	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}
}
