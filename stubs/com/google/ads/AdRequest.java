/*
 * Stand-in for the Google AdMob SDK's AdRequest, which no package registry serves. It is not the
 * real SDK: it only lets the app's code compile and run.
 */
package com.google.ads;

public class AdRequest {
	/**
	 * No constants here, unlike the SDK's.
	 */
	public enum ErrorCode {
	}

	public void setTesting(boolean testing) {
	}
}
