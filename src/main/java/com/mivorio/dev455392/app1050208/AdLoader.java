package com.mivorio.dev455392.app1050208;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad loader: no ad service is rebuilt, so it loads and shows no ad, and
 * a page that waits for an interstitial ad opens at once.
 */
public final class AdLoader {

	private AdLoader() {
	}

	/** Loads a content ad into the page's contentAdLayout. */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
		loadAd(activity, adLayout, AdSettings.AdPlacement.CONTENT);
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdPlacement placement) {
	}

	/** Runs the launcher after any interstitial ad; there is none, so it runs now. */
	public static void launchActivity(Activity activity, ActivityLauncher launcher) {
		launcher.run();
	}

	/** Called when a page restarts. */
	public static void resumeAds() {
	}
}
