/*
 * Stand-in for the Naver mobile ad SDK's MobileAdView, which no package registry serves. It is
 * not the real SDK: a plain empty view that can be inflated from a layout. It fetches nothing,
 * so it never has an ad and never calls its listener.
 */
package com.nbpcorp.mobilead.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MobileAdView extends LinearLayout {
	public MobileAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTest(boolean test) {
	}

	public void setListener(MobileAdListener listener) {
	}

	public void useAnimation(boolean animation) {
	}

	public void setChannelID(String channelId) {
	}

	public void start() {
	}

	public boolean isAdAvailable() {
		return false;
	}
}
