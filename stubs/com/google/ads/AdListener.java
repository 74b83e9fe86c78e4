/*
 * Stand-in for the Google AdMob SDK's AdListener, which no package registry serves. It is not
 * the real SDK: it only lets the app's code compile and run.
 */
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
