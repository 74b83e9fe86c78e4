/*
 * Stand-in for the Naver mobile ad SDK's listener, which no package registry serves. It is not
 * the real SDK: it only lets the app's code compile and run.
 */
package com.nbpcorp.mobilead.sdk;

public interface MobileAdListener {
	void onReceive(int errorCode);
}
