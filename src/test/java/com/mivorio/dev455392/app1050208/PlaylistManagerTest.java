/*
 * Drives the list pages' playlist managers, which are IntentServices, with the EXPAND, SAVE, LOAD
 * and CANCEL intents the pages send. The tests check the broadcasts, the static playlist each
 * manager holds, and the file it saves. Page gives the tests one handle on the six managers, whose
 * static setters, getters and load-intent builders differ in name. start() only queues an intent
 * on a manager's worker looper. finish() drains the IntentService loopers created during this test
 * and then the main looper, so broadcasts reach the receiver. Two tests point page 3's feed at a
 * socket of their own through RedirectedManager.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import podcasthost.PodcastHost;

/** The pages' playlist managers run as IntentServices against the podcast host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String APP = "com.mivorio.dev455392.app1050208.";
	private static final String EXTRA = APP + "PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long ONE_DAY = 86400000L;

	/** One page's manager with the static members its pages call. */
	private static final class Page {
		/**
		 * Page number from 1 to 6, joined into every class, file and action name.
		 */
		final int n;
		final Class<? extends IntentService> manager;
		final Consumer<Playlist> setPlaylist;
		final Supplier<Playlist> getPlaylist;
		final BiFunction<Context, String, Intent> loadIntent;

		Page(int n, Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist,
				Supplier<Playlist> getPlaylist, BiFunction<Context, String, Intent> loadIntent) {
			this.n = n;
			this.manager = manager;
			this.setPlaylist = setPlaylist;
			this.getPlaylist = getPlaylist;
			this.loadIntent = loadIntent;
		}

		String prefix() {
			// For page 3 this is APP + "Podcast39393.PlaylistManager."; actions and broadcasts are
			// this prefix followed by "action." or "broadcast.".
			return APP + "Podcast3939" + n + ".PlaylistManager.";
		}

		String file() {
			return "Podcast3939" + n + "_playlist.json";
		}

		String folder() {
			// The playlist's folder, which the broadcasts also carry as PLAYLIST_ID.
			return "Podcast3939" + n + "/podcast_playlist_1050208_455392_3939" + n;
		}
	}

	/**
	 * Pages 2, 4 and 5 name their members differently, hence the method references.
	 */
	private static final Page[] PAGES = {
			new Page(1, Podcast39391_PlaylistManager.class, Podcast39391_PlaylistManager::setCurrentPlaylist,
					Podcast39391_PlaylistManager::getCurrentPlaylist, Podcast39391_PlaylistManager::createLoadIntent),
			new Page(2, Podcast39392_PlaylistManager.class, Podcast39392_PlaylistManager::setLoadedPlaylist,
					Podcast39392_PlaylistManager::getLoadedPlaylist, Podcast39392_PlaylistManager::createLoadIntent),
			new Page(3, Podcast39393_PlaylistManager.class, Podcast39393_PlaylistManager::setCurrentPlaylist,
					Podcast39393_PlaylistManager::getCurrentPlaylist, Podcast39393_PlaylistManager::createLoadIntent),
			new Page(4, Podcast39394_PlaylistManager.class, Podcast39394_PlaylistManager::setCurrentPlaylist,
					Podcast39394_PlaylistManager::getCurrentPlaylist, Podcast39394_PlaylistManager::buildLoadIntent),
			new Page(5, Podcast39395_PlaylistManager.class, Podcast39395_PlaylistManager::setCurrentPlaylist,
					Podcast39395_PlaylistManager::getCurrentPlaylist, Podcast39395_PlaylistManager::buildLoadIntent),
			new Page(6, Podcast39396_PlaylistManager.class, Podcast39396_PlaylistManager::setCurrentPlaylist,
					Podcast39396_PlaylistManager::getCurrentPlaylist, Podcast39396_PlaylistManager::createLoadIntent),
	};
	private static final Page PAGE3 = PAGES[2];
	private static final Page PAGE6 = PAGES[5];

	/** Page 3's manager whose feed entry points at another address. */
	public static class RedirectedManager extends Podcast39393_PlaylistManager {
		/**
		 * Set by a test before the service starts, and read whenever the manager asks for the
		 * track files.
		 */
		static String feedUrl;

		@Override
		public Resources getResources() {
			final Resources res = super.getResources();
			// Wraps the real resources, so every array is read as usual except the track files.
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					String[] array = res.getStringArray(id);
					if (id == R.array.Podcast39393_track_files) {
						// The first track-file entry is the page's feed, so the manager fetches
						// the test's own address.
						array[0] = feedUrl;
					}
					return array;
				}
			};
		}
	}

	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();
	/**
	 * Loopers that existed before this test, so finish() leaves IntentService threads from earlier
	 * tests alone.
	 */
	private final Set<Looper> earlierLoopers = new HashSet<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@BeforeClass
	public static void startHost() {
		PodcastHost.start();
	}

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		earlierLoopers.addAll(ShadowLooper.getAllLoopers());
		IntentFilter filter = new IntentFilter();
		for (Page page : PAGES) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR"}) {
				// Every status broadcast of every page, so a broadcast from a wrong page would
				// still show up.
				filter.addAction(page.prefix() + "broadcast." + name);
			}
		}
		// A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void stop() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<?> service : services) {
			// Destroys each manager and the player this test started.
			service.destroy();
		}
	}

	/** The empty playlist a list page installs before it asks for EXPAND. */
	private Playlist basePlaylist(Page page) {
		// Only the folder, modes and episode activity are set; the list has no items until EXPAND
		// fills it.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.folder = page.folder();
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityName = APP + "Podcast3939" + page.n + "_Episode";
		return builder.build();
	}

	/** The EXPAND intent as the list pages send it. */
	private Intent expandIntent(Page page) {
		String data = "Podcast3939" + page.n + "_track_";
		Resources res = app.getResources();
		Intent intent = new Intent(page.prefix() + "action.EXPAND", null, app, page.manager);
		// getIdentifier returns 0 when a page has no such array.
		intent.putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(data + "files", "array", app.getPackageName()));
		intent.putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(data + "titles", "array", app.getPackageName()));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(data + "descriptions", "array", app.getPackageName()));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(data + "types", "array", app.getPackageName()));
		intent.putExtra(EXTRA + "FILENAME", page.file());
		// With this flag, a successful expand is followed by PLAYLIST_SAVED and the file on disk.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/** The LOAD intent of a list page's own loadPlaylist(maxAge). */
	private Intent loadIntent(Page page, long maxAge) {
		Intent intent = new Intent(page.prefix() + "action.LOAD", null, app, page.manager);
		intent.putExtra(EXTRA + "FILENAME", page.file());
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private <T extends IntentService> ServiceController<T> start(Class<T> manager, Intent intent) {
		// startCommand hands the intent to onStartCommand, which queues it for the worker; nothing
		// is handled until finish().
		ServiceController<T> service = Robolectric.buildService(manager, intent).create().startCommand(0, 1);
		services.add(service);
		return service;
	}

	/** Lets this test's managers' worker threads finish their queues, then delivers the broadcasts. */
	private void finish() {
		// Only loopers created during this test, and only IntentService worker threads.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (!earlierLoopers.contains(looper) && looper.getThread().getName().startsWith("IntentService[")) {
				shadowOf(looper).idle();
			}
		}
		// Runs last, because the workers post their local broadcasts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void run(Page page, Intent intent) {
		start(page.manager, intent);
		finish();
	}

	private List<String> received(Page page) {
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String extra = intent.getStringExtra(EXTRA + "STATUS");
			// Each page's prefix has the same length, so the cut works for any page's broadcast;
			// for example "broadcast.PLAYLIST_NOT_LOADED STALE".
			names.add(intent.getAction().substring(page.prefix().length()) + (extra != null ? " " + extra : ""));
		}
		return names;
	}

	private static void assertItem(AudioItem item, String title, String url, AudioItem.TrackType type) {
		assertEquals(title, item.title);
		assertEquals(url, item.url);
		assertEquals(type, item.type);
	}

	@Test
	public void expandTurnsThePageFeedIntoItsEpisodesAndSavesThem() {
		Playlist base = basePlaylist(PAGE3);
		// EXPAND fills the playlist that is current, so the base must be installed first.
		Podcast39393_PlaylistManager.setCurrentPlaylist(base);

		run(PAGE3, expandIntent(PAGE3));

		assertEquals(List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), received(PAGE3));
		assertEquals(PAGE3.folder(), broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Podcast39393_PlaylistManager.getCurrentPlaylist();
		// The expanded list still matches the base it was built from.
		assertTrue(playlist.matches(base));
		assertEquals("Podcast39393", playlist.classKey);
		// The feed gives two episodes, newest first; the page adds a live stream and an asset.
		assertEquals(4, playlist.size());
		AudioItem first = playlist.getItem(0);
		assertItem(first, "Hour Two: The Bakers", PodcastHost.BASE_URL + "/audio/tone_494.wav", AudioItem.TrackType.EPISODE);
		assertEquals("Bakers on the shift that starts at midnight.", first.description);
		assertEquals("Night Shift Radio", first.album);
		assertEquals("June Okafor", first.artist);
		assertEquals("Fri, 11 Dec 2026 23:00:00 +0000", first.date);
		// Every media file on the host lasts one second.
		assertEquals(1, first.duration);
		assertItem(playlist.getItem(1), "Hour One: The Drivers", PodcastHost.BASE_URL + "/audio/tone_440.wav",
				AudioItem.TrackType.EPISODE);
		assertItem(playlist.getItem(2), "Night Shift Radio Live", PodcastHost.BASE_URL + "/live", AudioItem.TrackType.LIVE);
		assertItem(playlist.getItem(3), "Welcome to Night Shift Radio", "welcome.wav", AudioItem.TrackType.ASSET);
		assertEquals(PlaylistStatus.SAVED, Podcast39393_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath(PAGE3.file()).isFile());
	}

	@Test
	public void everyPageManagerExpandsSavesAndLoadsItsPlaylistBack() {
		for (Page page : PAGES) {
			broadcasts.clear();
			// Each page in turn: expand, change the index and state, save, clear, then load back.
			page.setPlaylist.accept(basePlaylist(page));
			run(page, expandIntent(page));
			Playlist expanded = page.getPlaylist.get();
			expanded.setCurrentIndex(1);
			expanded.playbackState = AudioService.PlaybackState.Paused;
			run(page, new Intent(page.prefix() + "action.SAVE", null, app, page.manager)
					.putExtra(EXTRA + "FILENAME", page.file()));
			// Cleared, so the loaded playlist can only come from the saved file.
			page.setPlaylist.accept(null);

			run(page, page.loadIntent.apply(app, page.file()));

			// Two PLAYLIST_SAVED broadcasts: one from SAVE_AFTER_EXPANDING and one from the
			// explicit SAVE.
			assertEquals("page " + page.n, List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED",
					"broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED"), received(page));
			Playlist loaded = page.getPlaylist.get();
			assertTrue("page " + page.n, loaded.isEqual(expanded));
			assertEquals(page.folder(), loaded.folder);
			assertEquals("Podcast3939" + page.n, loaded.classKey);
			assertEquals(1, loaded.getCurrentIndex());
			assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
			for (int i = 0; i < loaded.size(); i++) {
				AudioItem a = expanded.getItem(i);
				AudioItem b = loaded.getItem(i);
				assertItem(b, a.title, a.url, a.type);
				assertEquals(a.description, b.description);
				assertEquals(a.artist, b.artist);
				assertEquals(a.album, b.album);
				assertEquals(a.date, b.date);
				assertEquals(a.duration, b.duration);
			}
		}
	}

	@Test
	public void aPlayRequestWaitingForTheListPlaysFromTheExpandedList() {
		// Every data source plays as 1000 ms long, so the player can prepare each track.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		services.add(player);
		for (Page page : PAGES) {
			page.setPlaylist.accept(basePlaylist(page));
			// Asked for the list's second track before the list was expanded: the player waits for it.
			player.get().onStartCommand(new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
					.putExtra(APP + "extra.PLAYLIST_ID", page.folder()).putExtra(APP + "extra.TRACK_INDEX", 1), 0, 1);

			run(page, expandIntent(page));

			// The player takes the very playlist object the manager expanded.
			assertSame("page " + page.n, page.getPlaylist.get(), player.get().getPlaylist());
			assertEquals(page.getPlaylist.get().getItem(1).url, player.get().getCurrentItem().url);
		}
	}

	@Test
	public void staleFutureOrMissingFileIsNotLoaded() {
		// No file exists yet, so the load reports NOT_FOUND.
		run(PAGE6, loadIntent(PAGE6, ONE_DAY));
		Playlist saved = basePlaylist(PAGE6);
		Podcast39396_PlaylistManager.setCurrentPlaylist(saved);
		run(PAGE6, new Intent(PAGE6.prefix() + "action.SAVE", null, app, PAGE6.manager)
				.putExtra(EXTRA + "FILENAME", PAGE6.file()));
		File file = app.getFileStreamPath(PAGE6.file());
		// Two days old against a one-day maximum, so this load is STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));
		run(PAGE6, loadIntent(PAGE6, ONE_DAY));
		// A modification time in the future is also STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() + 3600000L));
		run(PAGE6, loadIntent(PAGE6, ONE_DAY));
		// Neither stale load replaced the playlist.
		assertSame(saved, Podcast39396_PlaylistManager.getCurrentPlaylist());
		// The pages' load intent puts a max age of 0: any age will do.
		run(PAGE6, Podcast39396_PlaylistManager.createLoadIntent(app, PAGE6.file()));

		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", "broadcast.PLAYLIST_SAVED",
				"broadcast.PLAYLIST_NOT_LOADED STALE", "broadcast.PLAYLIST_NOT_LOADED STALE",
				"broadcast.PLAYLIST_LOADED"), received(PAGE6));
		assertTrue(Podcast39396_PlaylistManager.getCurrentPlaylist().isEqual(saved));
		assertEquals(PlaylistStatus.FRESH, Podcast39396_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
		Playlist base = basePlaylist(PAGE3);
		Podcast39393_PlaylistManager.setCurrentPlaylist(base);
		byte[] feed = Files.readAllBytes(PodcastHost.getRoot().resolve("feeds/podcast39393.xml"));
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName(PodcastHost.HOST))) {
			// accept() gives up after 30 s, so the test fails rather than hanging if the manager
			// never connects.
			slow.setSoTimeout(30000);
			RedirectedManager.feedUrl = "http://" + PodcastHost.HOST + ":" + slow.getLocalPort() + "/feed.xml";
			ServiceController<RedirectedManager> service = start(RedirectedManager.class, expandIntent(PAGE3));
			// The manager's worker thread connects on its own; accept waits for it.
			try (Socket fetch = slow.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream(), "ISO-8859-1"));
				// Reads the request up to the blank line that ends its headers.
				while (!request.readLine().isEmpty()) {
					// the request's headers
				}
				assertTrue(Podcast39393_PlaylistManager.isExpanding(app));
				// The CANCEL arrives with start id 2 while the expand is still waiting for its
				// feed.
				service.withIntent(new Intent(PAGE3.prefix() + "action.CANCEL")).startCommand(0, 2);
				// The feed comes after the cancel.
				OutputStream out = fetch.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/rss+xml\r\nContent-Length: " + feed.length
						+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(feed);
				out.flush();
				// Waits for the worker to finish the expand, which reads the feed after the
				// cancel.
				finish();
			}
		}

		// Only the cancel error: no EXPANDED or SAVED broadcast, and no file below.
		assertEquals(List.of("broadcast.ERROR CANCELLED_EXPANDING"), received(PAGE3));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast39393_PlaylistManager.getStatus(app));
		assertSame(base, Podcast39393_PlaylistManager.getCurrentPlaylist());
		assertFalse(app.getFileStreamPath(PAGE3.file()).exists());
	}

	@Test
	public void unreadableFeedIsAnExpandError() throws Exception {
		Playlist base = basePlaylist(PAGE3);
		Podcast39393_PlaylistManager.setCurrentPlaylist(base);
		// An RSS document cut off inside an item, which the parser cannot finish.
		try (ServerSocket server = PageTestSupport.answering("application/rss+xml",
				"<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><item><title>Half an episode")) {
			RedirectedManager.feedUrl = "http://" + PodcastHost.HOST + ":" + server.getLocalPort() + "/feed.xml";
			start(RedirectedManager.class, expandIntent(PAGE3));
			finish();
		}

		// A feed that cannot be read leaves the base playlist in place and writes no file.
		assertEquals(List.of("broadcast.ERROR ERROR_EXPANDING"), received(PAGE3));
		assertEquals(PAGE3.folder(), broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertSame(base, Podcast39393_PlaylistManager.getCurrentPlaylist());
		assertFalse(app.getFileStreamPath(PAGE3.file()).exists());
	}
}
