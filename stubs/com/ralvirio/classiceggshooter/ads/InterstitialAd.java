package com.ralvirio.classiceggshooter.ads;

import android.util.Log;

/**
 * Stand-in for the ad service's interstitial, which is not rebuilt here: load() readies one ad,
 * show() shows a readied ad once, logging and counting it, and does nothing when none is ready.
 */
public class InterstitialAd {
	private boolean loaded = false;
	private int shown = 0;

	public synchronized void load() {
		loaded = true;
	}

	public synchronized void show() {
		if (!loaded) return;
		loaded = false;
		shown++;
		Log.i("InterstitialAd", "interstitial shown (" + shown + ")");
	}
}
