/*
 * Robolectric tests for the Podcast39396 list page and its episode page: download, feed refresh,
 * playback controls, repeat mode, download progress, a failed delete and track info lookups. setUp
 * marks external storage as mounted before the page is opened from home. tearDown destroys any
 * episode page, closes support and puts null under two cache map names, so that one test's
 * downloads do not reach the next. Context menu entries are picked by group id rather than title,
 * and episode pages are built directly from the intent that the row tap started.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import podcasthost.PodcastHost;

/** The Podcast39396 list page and its episode page, opened from the home page. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39396Test {

	/**
	 * Action the service intent must carry after a refresh.
	 */
	private static final String EXPAND = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.action.EXPAND";

	private PageTestSupport support;
	private Podcast39396 page;
	private ListView list;
	/**
	 * Set only by openEpisode; tearDown reads null as "no episode page was built".
	 */
	private ActivityController<Podcast39396_Episode> episode;

	@Before
	public void setUp() {
		// Set before the page opens, so storage reads as mounted from its first use.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		support = new PageTestSupport();
		page = support.openFromHome(Podcast39396.class);
		list = (ListView) page.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		if (episode != null) {
			// The episode controller goes through pause, stop and destroy in lifecycle order
			// before support closes.
			episode.pause().stop().destroy();
		}
		support.close();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Podcast39396_cache.dat", null);
	}

	/** Long-presses the row and picks the entry of the given group from its context menu. */
	private void pick(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list.getAdapter().getView(row, null, list).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				// onContextItemSelected must return true, which shows the page handled the entry;
				// only the first entry of the group is used.
				assertTrue(page.onContextItemSelected(item));
				return;
			}
		}
		throw new AssertionError("row " + row + " has no entry of group " + group);
	}

	/** Taps the row and opens the episode page it starts. */
	private void openEpisode(int row) {
		list.getChildAt(row).performClick();
		// getNextStartedActivity consumes the intent the tap started, and setup runs create, start
		// and resume on the page built from it.
		episode = Robolectric.buildActivity(Podcast39396_Episode.class, shadowOf(page).getNextStartedActivity()).setup();
		support.run();
	}

	private String rowStatus(int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.status_text)).getText().toString();
	}

	@Test
	public void downloadFromTheContextMenuFetchesTheFileAndMarksTheRow() {
		String url = support.audioService.getPlaylist().getUrl(0);

		// Row 0's entry of group 12 is picked; the file size and row label below are what it must
		// produce.
		pick(0, 12);
		support.run();

		File file = new File(support.cacheService.getFilePath(url));
		// The expected length is that of the host file at the URL path from "/audio/" on, with the
		// +1 dropping the leading slash, e.g. ".../audio/a.mp3" becomes "audio/a.mp3" under the
		// host root.
		assertEquals(new File(PodcastHost.getRoot().toFile(), url.substring(url.indexOf("/audio/") + 1)).length(), file.length());
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(page), rowStatus(0));
	}

	@Test
	public void refreshExpandsTheFeedAgainAndRebuildsTheList() {
		Playlist before = support.audioService.getPlaylist();

		// The refresh item must be reported as handled and must start a service with the EXPAND
		// action.
		assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		assertEquals(EXPAND, shadowOf(support.app).peekNextStartedService().getAction());
		support.run();

		Playlist after = support.audioService.getPlaylist();
		// After the run the service holds a different playlist object, and the list is rebuilt
		// with five rows whose row 2 shows that playlist's item 2 title.
		assertNotSame(before, after);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(after.getItem(2).title, ((TextView) list.getChildAt(2).findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void controlsDriveTheAudioService() {
		AudioService service = support.audioService;

		// With nothing playing, next starts track 0; pause followed by play keeps track 0 rather
		// than moving on.
		page.findViewById(R.id.next).performClick();
		support.run();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(0, service.currentTrackIndex);

		page.findViewById(R.id.pause).performClick();
		support.run();
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

		page.findViewById(R.id.play).performClick();
		support.run();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(0, service.currentTrackIndex);
	}

	@Test
	public void repeatControlStepsThroughTheModes() {
		// From the starting mode each click steps to ONE_TRACK, then ALL_TRACKS, then back to OFF.
		page.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getPlaylist().repeatMode);
		page.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getPlaylist().repeatMode);
		page.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.OFF, support.audioService.getPlaylist().repeatMode);
	}

	@Test
	public void episodeDownloadShowsProgressThenTheDownloadedState() {
		openEpisode(2);
		final TextView status = (TextView) episode.get().findViewById(R.id.status_text);
		final ProgressBar bar = (ProgressBar) episode.get().findViewById(R.id.download_progress);
		final List<String> seen = new ArrayList<>();
		IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered after the page's receiver, so it sees what the page made of each report.
		BroadcastReceiver recorder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each progress broadcast records the status text and the bar's progress over max
				// as the page's receiver left them.
				seen.add(status.getText() + " " + bar.getProgress() + "/" + bar.getMax());
			}
		};
		LocalBroadcastManager.getInstance(page).registerReceiver(recorder, filter);

		assertTrue(shadowOf(episode.get()).clickMenuItem(R.id.download));
		support.run();
		// Unregistered after the run so the recorder does not outlive the test.
		LocalBroadcastManager.getInstance(page).unregisterReceiver(recorder);

		// The last report shows the full size, 16.04 kB of 16.04 kB, with the bar at 15 of 15;
		// afterwards the label reads DOWNLOADED and the bar is hidden.
		assertEquals("Downloading 16.04 kB of 16.04 kB 15/15", seen.get(seen.size() - 1));
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(page), status.getText().toString());
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void pauseThenPlayOnTheEpisodePageShowsTheStreamPlaying() {
		openEpisode(2);
		TextView status = (TextView) episode.get().findViewById(R.id.status_text);

		// support.run() follows each click so the service acts before the next one; the sequence
		// must end Playing with the STREAMING label.
		for (int button : new int[] { R.id.play, R.id.pause, R.id.play }) {
			episode.get().findViewById(button).performClick();
			support.run();
		}
		assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
		assertEquals(CacheItem.CacheState.STREAMING.getLabel(page), status.getText().toString());
	}

	@Test
	public void aDeleteThatFailsShowsItsMessageOnTheEpisodePage() {
		openEpisode(2);
		assertTrue(shadowOf(episode.get()).clickMenuItem(R.id.download));
		support.run();
		// A folder that is not empty stands where the file was: it can't be deleted, even by root.
		File file = new File(support.cacheService.getFilePath(support.audioService.getPlaylist().getUrl(2)));
		// The downloaded file is replaced by a directory at the same path that holds a
		// subdirectory, and both steps must succeed for the setup to hold.
		assertTrue(file.delete() && new File(file, "kept").mkdirs());

		assertTrue(shadowOf(episode.get()).clickMenuItem(R.id.delete));
		support.run();

		// The expected text is unable_to_delete_file with the file path, wrapped in error_message.
		assertEquals(page.getString(R.string.error_message, page.getString(R.string.unable_to_delete_file, file.getPath())),
				((TextView) episode.get().findViewById(R.id.status_text)).getText().toString());
	}

	@Test
	public void invalidStatusPageIsRememberedAndTheStreamShownWithoutStats() throws Exception {
		AudioItem live = support.audioService.getPlaylist().getItem(4);
		// The local server returns an HTML page for the stream URL instead of a stream status.
		try (ServerSocket server = PageTestSupport.answering("text/html", "<html><body><h1>Server is down</h1></body></html>")) {
			live.url = "http://" + PodcastHost.HOST + ":" + server.getLocalPort() + "/live";
			// Row 4's entry of group 6 must set trackInfoTask before support.run() lets it finish.
			pick(4, 6);
			assertNotNull(page.trackInfoTask);
			support.run();
		}
		// The URL is read back after the server has closed, and lastBadHtml must hold exactly it.
		String url = live.url;

		assertEquals(url, page.lastBadHtml);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(live.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(live.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		// The dialog still shows the title and description but hides the listener stats view.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		// The next request for that stream skips the fetch.
		pick(4, 6);
		// A null trackInfoTask shows that no new fetch was started for the remembered URL.
		assertNull(page.trackInfoTask);
	}

	@Test
	public void assetThatCannotBeOpenedShowsTheErrorToast() {
		// The asset URL is replaced by a name that cannot be opened.
		support.audioService.getPlaylist().getItem(3).url = "missing.wav";

		pick(3, 6);
		support.run();

		assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// After the error toast the pending item is cleared to null.
		assertNull(page.pendingTrackInfoItem);
	}
}
