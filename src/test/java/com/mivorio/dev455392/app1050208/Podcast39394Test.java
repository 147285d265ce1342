/*
 * Covers Podcast39394, a list page whose two rows are a bundled asset and a remote episode with no
 * feed, and its episode page. Each test opens the page from home through PageTestSupport; helpers
 * build a fresh row view, select a context entry by group id, or click a row and open the episode
 * page from the started intent after checking its class and TRACK_INDEX. Playback, sharing,
 * repeat, seek broadcasts, recreation after auto-play, a failed track-info lookup and downloads
 * are checked against the harness's audio and cache services, with support.run() between an action
 * and its assertions.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Podcast39394 (an asset and a remote episode, no feed) and its episode page, opened from home. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39394Test {

	/**
	 * URL of row 1, the remote episode; it ends the share text and keys the cache.
	 */
	private static final String EPISODE_URL = "http://127.0.0.1:18080/audio/tone_392.wav";
	private static final String EPISODE_TITLE = "Episode 1: Listening to G";
	/**
	 * Prefix of the extras on the audio service's play intent and on the position broadcast.
	 */
	private static final String EXTRA = "com.mivorio.dev455392.app1050208.extra.";

	private PageTestSupport support;
	private Podcast39394 page;
	private ListView list;

	@Before
	public void setUp() {
		support = new PageTestSupport();
		page = support.openFromHome(Podcast39394.class);
		list = (ListView) page.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		support.close();
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** What a long press on the row offers: picks the entry of the given group. */
	private void pick(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		row(position).createContextMenu(menu);
		// Only the first entry of the group is selected, and its result is not checked; fail
		// reports a row that offers no entry of that group.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				page.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no context menu entry of group " + group);
	}

	private Podcast39394_Episode openEpisode(int position) {
		row(position).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(Podcast39394_Episode.class.getName(), intent.getComponent().getClassName());
		// The row position travels as TRACK_INDEX without the prefix; row 1 must give 1.
		assertEquals(position, intent.getIntExtra("TRACK_INDEX", -1));
		return support.open(Podcast39394_Episode.class, intent);
	}

	/**
	 * Looks the id up under a given root view, here the episode window's decor view, with no
	 * visibility check.
	 */
	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void rowOpensItsEpisodePage() {
		// Two rows only, so row 1 shows as 2 of 2.
		assertEquals(2, list.getAdapter().getCount());
		Podcast39394_Episode episode = openEpisode(1);
		View screen = episode.getWindow().getDecorView();
		assertEquals(EPISODE_TITLE, text(screen, R.id.title_text));
		assertEquals("2 of 2", text(screen, R.id.track_text));
		assertEquals("One clear note and the quiet around it. Don't turn it up too loud.", text(screen, R.id.description_text));
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		// The group 14 entry of row 1, the remote episode, is selected; after queued work runs the
		// service must report playing.
		pick(1, 14);
		support.run();
		assertTrue(support.audioService.isPlaying());
		shadowOf(page).clickMenuItem(R.id.share);
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The page's share text is the listening_to string filled with the title, then a space and
		// the URL.
		assertEquals(page.getString(R.string.listening_to, EPISODE_TITLE) + " " + EPISODE_URL,
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void episodePlaySendsTheSeekPositionAndTheSeekBarFollowsThePlayer() {
		Podcast39394_Episode episode = openEpisode(1);
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// Progress 40 is set before Play so the start request carries it as SEEK_TO; the service
		// intent is peeked, so it stays queued.
		seekBar.setProgress(40);
		episode.findViewById(R.id.play).performClick();
		Intent play = shadowOf(support.app).peekNextStartedService();
		assertEquals("com.mivorio.dev455392.app1050208.audio.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals(40, play.getIntExtra(EXTRA + "SEEK_TO", -1));
		support.run();
		assertTrue(support.audioService.isPlaying());

		// A one-element array lets the anonymous receiver record the last position it was sent.
		final int[] broadcast = {-1};
		IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED");
		// The filter lists the default category, so a broadcast carrying that category still
		// matches.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(episode).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcast[0] = intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
			}
		}, filter);
		// Idling 600 ms lets position updates arrive; the last one must be past 40, and the seek
		// bar and the current-time label must both show it.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(broadcast[0] > 40);
		assertEquals(broadcast[0], seekBar.getProgress());
		assertEquals(TimeFormatter.formatTime(broadcast[0]), text(episode.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void repeatControlStepsThroughTheModes() {
		// From the page's starting mode the control steps to one track, then all tracks, then off,
		// showing the off toast at the end.
		page.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getPlaylist().repeatMode);
		page.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getPlaylist().repeatMode);
		page.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.OFF, support.audioService.getPlaylist().repeatMode);
		assertEquals(page.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackPausedAfterItsAutoPlayStaysPausedWhenThePageIsRecreated() {
		// The home-opened page is left first, then reopened from a copy of its intent with
		// AutoPlayTrack 1, which makes the remote episode current.
		support.leave(page);
		Podcast39394 autoPlaying = support.open(Podcast39394.class, new Intent(page.getIntent()).putExtra("AutoPlayTrack", 1));
		assertEquals(EPISODE_TITLE, support.audioService.getCurrentItem().title);
		autoPlaying.findViewById(R.id.pause).performClick();
		support.run();

		// recreate() rebuilds the activity with the same intent, still holding AutoPlayTrack; the
		// state must stay Paused rather than start playing again.
		autoPlaying.recreate();
		support.run();

		assertEquals(AudioService.PlaybackState.Paused, support.audioService.getPlaybackState());
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheToast() {
		((AudioItem) list.getAdapter().getItem(0)).url = "missing.wav";
		pick(0, 6);
		support.run();
		assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Only the progress dialog was shown; no track-info dialog follows.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The page's showingTrackInfo flag stays false after the failure.
		assertFalse(page.showingTrackInfo);
	}

	@Test
	public void episodeShareNamesTheArtistAndTheDateOnce() {
		// Artist and date are set on the shared playlist item before the episode page opens, so
		// the page reads the changed values.
		AudioItem item = support.audioService.getPlaylist().getItem(1);
		item.artist = "Ada Brennan";
		item.date = "Mon, 02 Mar 2026 08:00:00 GMT";
		Podcast39394_Episode episode = openEpisode(1);
		String date = DateUtils.formatDateTime(episode, DateParser.parse(item.date).getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

		assertTrue(shadowOf(episode).clickMenuItem(R.id.share));

		// Here the title, the artist and date in parentheses, and the URL all go inside
		// listening_to; with no feed there is no third name, and artist and date each appear once.
		assertEquals(episode.getString(R.string.listening_to, EPISODE_TITLE + " (Ada Brennan, " + date + ") " + EPISODE_URL),
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void episodeDownloadedWhileTheAssetPlaysOffersDeleteAndKeepsNoPositionOfTheAsset() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The asset row's group 15 entry runs before the episode page opens, so the download
		// starts after that row's action.
		pick(0, 15);
		support.run();
		Podcast39394_Episode episode = openEpisode(1);

		assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
		support.run();

		assertTrue(support.cacheService.hasFile(EPISODE_URL));
		// A progress of -1 for the downloaded URL means no position of the asset row was stored
		// under it.
		assertEquals(-1, support.cacheService.getProgress(EPISODE_URL));
		Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		// Menu visibility is recomputed by hand after the download: delete shown, download hidden.
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.download).isVisible());
	}
}
