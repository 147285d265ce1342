/*
 * Robolectric tests of the Custompage948543 activity, opened the way a user reaches it: the setup
 * starts the home activity, clicks its page list and builds the page from the intent that click
 * recorded. Each test then works on the page's WebView and on the WebViewClient the activity
 * installed on it, calling the client's callbacks directly instead of loading real pages. The
 * tests check which links stay in the WebView, which go out as intents and which end in a toast,
 * plus refresh, the no-connection retry dialog and a lost renderer.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	/**
	 * The asset URL the page must load first; the retry test expects this URL to be loaded again.
	 */
	private static final String CONTENT = "file:///android_asset/Custompage948543/index.html";

	private ActivityController<Custompage948543> controller;
	private Custompage948543 page;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void openFromHomePage() {
		// setup() runs the home activity through create, start and resume, so its list exists
		// before the click.
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.page_list);
		// Under Robolectric the click starts nothing; the shadow only records the intent, which
		// the next line takes.
		list.performItemClick(null, 6, 6);
		Intent intent = shadowOf(home).getNextStartedActivity();

		// The page is built from the recorded intent, so it receives whatever the home list put
		// into it.
		controller = Robolectric.buildActivity(Custompage948543.class, intent).setup();
		page = controller.get();
		webView = (WebView) page.findViewById(R.id.webView1);
		// The client comes from the shadow, so tests can call its callbacks without any network or
		// page load.
		client = shadowOf(webView).getWebViewClient();
	}

	private ShadowWebView web() {
		return shadowOf(webView);
	}

	@Test
	public void loadsItsContent() {
		assertEquals(CONTENT, web().getLastLoadedUrl());
	}

	@Test
	public void telLinkDialsTheNumberWithoutSeparators() {
		// True means the client handled the URL itself; the dashes are dropped, so
		// "+1-202-555-0142" must become "+12025550142".
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1-202-555-0142"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		assertEquals("+12025550142", dial.getData().getSchemeSpecificPart());
	}

	@Test
	public void mailtoLinkOpensAViewIntent() {
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:hello@example.com"));
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:hello@example.com", mail.getDataString());
	}

	@Test
	public void inAppLinkStaysInTheWebView() {
		// False lets the WebView load the page in place, so no intent may be started.
		assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Custompage948543/shows.html"));
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void externalLinkGoesToABrowserEncoded() {
		// The space in the URL must reach the browser intent encoded, as "our%20shows".
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/our shows"));
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/our%20shows", browser.getDataString());
	}

	@Test
	public void appLinkNoAppTakesShowsTheFailureToast() {
		// Nothing may be started for this scheme; the toast must carry the URL after "Could not
		// open ".
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://app/1050208"));
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals("Could not open mivorio://app/1050208", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapLinkNoAppTakesShowsItsToast() {
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
		// resolves an intent, which drives the geo link into its no-app path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "geo:51.5007,-0.1246"));
		assertEquals(page.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloads() {
		assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
		// The shadow counts reload() calls, and one menu click must give exactly one.
		assertEquals(1, web().getReloadInvocations());
	}

	@Test
	public void noConnectionDialogRetryReloadsThePage() {
		// Simulates a failed load: the page starts, then the host lookup fails, after which
		// about:blank must be shown.
		client.onPageStarted(webView, CONTENT, null);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no network", CONTENT);
		assertEquals("about:blank", web().getLastLoadedUrl());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main looper by the click before the loaded URL is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CONTENT, web().getLastLoadedUrl());
	}

	@Test
	public void aPageWhoseRendererIsGoneStillTakesBackAndRotation() {
		// Returning true tells the WebView the app handled the lost renderer; returning false
		// there ends the app process.
		assertTrue(client.onRenderProcessGone(webView, null));

		// The back key must still be consumed and recreate() must run without throwing after the
		// renderer is gone.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		controller.recreate();
	}
}
