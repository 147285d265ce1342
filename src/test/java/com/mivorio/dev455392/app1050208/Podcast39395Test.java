/*
 * Robolectric tests for the Podcast39395 list page, opened through PageTestSupport in setUp and
 * closed in tearDown, so each test starts from a new page, list and audio service. The choose
 * helper drives a row's context menu by matching entry titles against string resources. The tests
 * then check the started service intent, the audio service state, the started episode activity, or
 * the track info dialog. The listener test keeps a socket open to PodcastHost so that the dialog's
 * listener count includes it.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class Podcast39395Test {

	/**
	 * Row index of the live stream; the row count test shows four rows with the live stream last,
	 * hence 3.
	 */
	private static final int LIVE_ROW = 3;

	private PageTestSupport support;
	private Podcast39395 page;
	private ListView list;

	@Before
	public void setUp() {
		support = new PageTestSupport();
		page = support.openFromHome(Podcast39395.class);
		// The list is looked up once, and the helpers build rows through its adapter.
		list = (ListView) page.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		support.close();
	}

	/** Long-presses the row and picks the context-menu entry with that label. */
	private void choose(int row, int label) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		// getView with a null convertView inflates a new row, and createContextMenu fills the
		// builder with whatever entries that row's context menu would offer.
		list.getAdapter().getView(row, null, list).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Titles are compared with the resolved string resource, and the first matching entry
			// is selected.
			if (item.getTitle().toString().equals(page.getString(label))) {
				page.onContextItemSelected(item);
				return;
			}
		}
		// Reached only when no entry carries the label, so a missing menu entry fails the test
		// instead of being skipped.
		throw new AssertionError("no entry " + page.getString(label) + " on row " + row);
	}

	@Test
	public void playFromTheContextMenuPlaysThatRow() {
		choose(LIVE_ROW, R.string.audio_context_menu_play);

		// peekNextStartedService reads the queued start without consuming it; the -1 default makes
		// a missing TRACK_INDEX extra fail the check.
		Intent play = shadowOf(support.app).peekNextStartedService();
		assertEquals("com.mivorio.dev455392.app1050208.audio.action.PLAY", play.getAction());
		assertEquals(LIVE_ROW, play.getIntExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", -1));
		// Playback is checked only after support.run(), because the intent alone does not show
		// what the service did with it.
		support.run();
		assertTrue(support.audioService.isPlaying());
		assertEquals("Field Notes Live", support.audioService.getCurrentItem().title);
	}

	@Test
	public void repeatControlStepsOnFromThePlaylistsMode() {
		// Two clicks from the page's starting mode must end at ALL_TRACKS, with the
		// repeating_all_songs toast.
		page.findViewById(R.id.indicator_repeat).performClick();
		page.findViewById(R.id.indicator_repeat).performClick();

		assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getPlaylist().repeatMode);
		assertEquals(page.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackStoppedAfterItsAutoPlayStaysStoppedWhenThePageIsRecreated() {
		// The first page is left before a second one is opened with AutoPlayTrack 1, and that
		// track must already be Playing when open returns.
		support.leave(page);
		Podcast39395 autoPlaying = support.open(Podcast39395.class, new Intent(page.getIntent()).putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlaybackState.Playing, support.audioService.getPlaybackState());
		autoPlaying.findViewById(R.id.stop).performClick();
		support.run();

		// recreate builds the activity again with the same intent, which still holds
		// AutoPlayTrack, and the stopped track must not start again.
		autoPlaying.recreate();
		support.run();

		assertEquals(AudioService.PlaybackState.Stopped, support.audioService.getPlaybackState());
	}

	@Test
	public void rowOpensItsEpisodePage() {
		assertEquals(4, list.getAdapter().getCount());     // the feed's two episodes, the extra one and the live stream
		// Tapping row 1 must start the episode activity with TRACK_INDEX 1, and opening it with
		// that intent shows the second row's title.
		list.getChildAt(1).performClick();

		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(Podcast39395_Episode.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
		Podcast39395_Episode episode = support.open(Podcast39395_Episode.class, intent);
		assertEquals("Birdsong at the Edge of Town", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsListeners() throws Exception {
		// The socket stays open through the menu pick and support.run(), so the host counts one
		// listener while the page fetches the stream status.
		try (Socket listener = new Socket(PodcastHost.HOST, PodcastHost.PORT)) {
			OutputStream out = listener.getOutputStream();
			// A raw HTTP GET on /live makes this socket a listener of the stream.
			out.write("GET /live HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			listener.getInputStream().read();      // the host counts a listener before it answers

			choose(LIVE_ROW, R.string.track_info_dialog_title);
			support.run();
		}

		TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
		// The expected line is metadata_current_listeners formatted with 1 and 1; the message
		// argument prints the whole status text on failure.
		assertTrue(status.getText().toString(), status.getText().toString().contains(page.getString(R.string.metadata_current_listeners, 1, 1)));
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		// The title view joins the item title and the host's song title with two line separators.
		assertEquals("Field Notes Live" + System.lineSeparator() + System.lineSeparator() + PodcastHost.SONG_TITLE, title.getText().toString());
	}
}
