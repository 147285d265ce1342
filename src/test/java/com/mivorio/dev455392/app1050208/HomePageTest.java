/*
 * Checks the home page's place in navigation: the launcher resolves to it, its list holds and
 * starts the pages, and Up from a listed page returns to it.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

	private static final String PACKAGE = "com.mivorio.dev455392.app1050208";

	private static Activity000 startHome() {
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(Activity000.class).setup().get();
	}

	@Test
	public void launcherIsTheHomePageListingSevenPages() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Resolves the MAIN/LAUNCHER intent within the app's own package to the home activity.
		assertEquals(Activity000.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);

		ListView list = (ListView) startHome().findViewById(R.id.page_list);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Morning Tones", list.getAdapter().getItem(0));
		assertEquals("About", list.getAdapter().getItem(6));
	}

	@Test
	public void tappingAnEntryStartsThatPage() {
		Activity000 home = startHome();
		ListView list = (ListView) home.findViewById(R.id.page_list);
		// Position 2 is the third entry; no row view is passed.
		list.performItemClick(null, 2, 2);
		assertEquals(PACKAGE + ".Podcast39393", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upOnAListedPageGoesBackHome() {
		Custompage948543 page = Robolectric.buildActivity(Custompage948543.class).setup().get();
		// The Up arrow is on when DISPLAY_HOME_AS_UP is set in the action bar's display options.
		assertTrue((page.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// android.R.id.home is the menu item id the Up arrow sends.
		assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
		Intent home = shadowOf(page).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP brings back the home page already on the stack and removes the activities
		// above it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(page.isFinishing());
	}
}
