package com.mivorio.dev455392.app1050208;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a page; handed to AdLoader.launchActivity, which runs it once any interstitial ad is over.
 */
public class ActivityLauncher implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
