/*
 * Robolectric tests for the PodcastPreferences screen: it opens showing the default play mode
 * summary, choosing the second dialog entry stores DOWNLOAD and updates the summary, and the home
 * menu item finishes the activity. The main looper is idled after each step, so posted work lands
 * before the checks.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private PodcastPreferences open() {
		PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
		// Idling the main looper lets queued work finish before the preference list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static ListView list(PodcastPreferences activity) {
		// The preference list is the first child of the podcast_pref_content container.
		return (ListView) ((ViewGroup) activity.findViewById(R.id.podcast_pref_content)).getChildAt(0);
	}

	private static String summary(PodcastPreferences activity) {
		ListView list = list(activity);
		// ListView creates its row views only on layout, so measuring and laying out at 480x800
		// makes getChildAt(0) return the first row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString();
	}

	@Test
	public void choosingTheOtherModeStoresItAndUpdatesSummary() {
		PodcastPreferences activity = open();
		assertEquals("Stream", summary(activity));

		ListView list = list(activity);
		// Clicking row 0 opens the choice dialog, and entry 1 is the Download choice.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
		assertEquals("Download", summary(activity));
	}

	@Test
	public void upClosesTheScreen() {
		PodcastPreferences activity = open();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
