/*
 * Callback run once a full-screen ad is closed, or at once when none is shown.
 */
package com.pelvavex.photosuit;

public interface OnAdsListner {
	void onAdsDismissed();
}
