package com.mivorio.dev455392.app1050208;

import android.app.Activity;

/**
 * Stand-in for the app's analytics and ad tracker: no analytics or ad service is rebuilt, so it
 * records and sends nothing.
 */
public final class ActivityTracker {

	private ActivityTracker() {
	}

	public static void activityStarted(Activity activity, String type, String title) {
	}

	public static void activityStopped(Activity activity) {
	}
}
