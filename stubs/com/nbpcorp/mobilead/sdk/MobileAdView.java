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
	private MobileAdListener listener = null;
	private String channelId = null;
	private boolean test = false;
	private boolean animation = false;

	public MobileAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public void setListener(MobileAdListener listener) {
		this.listener = listener;
	}

	public void useAnimation(boolean animation) {
		this.animation = animation;
	}

	public void setChannelID(String channelId) {
		this.channelId = channelId;
	}

	public void start() {
	}

	public boolean isAdAvailable() {
		return false;
	}
}
