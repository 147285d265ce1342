/*
 * Drives the Podcast39391 list page and its episode page under Robolectric, each test starting
 * from a page opened from home by PageTestSupport and closing that harness afterwards. The helpers
 * reach rows through the RecyclerView's adapter: title reads the AudioItem behind a row, entry
 * builds a row's context menu and picks an item by group id, and openEpisode clicks a row and
 * opens the episode page from the intent the click started. Tests call support.run() after each
 * action before asserting on playback or dialogs.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The list page Podcast39391 (a feed and an asset), written after Podcast39393, and its episode page, opened from home. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39391Test {

	/**
	 * Asset folder that the page's playlist must report as its folder; the track-info test opens
	 * welcome.wav under it to key the retriever's tags.
	 */
	private static final String FOLDER = "Podcast39391/podcast_playlist_1050208_455392_39391";

	private PageTestSupport support;
	private Podcast39391 page;
	private RecyclerView list;

	@Before
	public void setUp() {
		support = new PageTestSupport();
		page = support.openFromHome(Podcast39391.class);
		list = (RecyclerView) page.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		support.close();
	}

	private String title(int row) {
		return ((AudioItem) list.getAdapter().getItem(row)).title;
	}

	/**
	 * Builds a fresh row view, inflates its context menu into a ContextMenuBuilder and returns the
	 * first item whose group id matches.
	 */
	private MenuItem entry(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list.getAdapter().getView(row, null, list).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		// Throwing here makes a missing entry fail the test with the row and group named, instead
		// of handing a null to onContextItemSelected.
		throw new AssertionError("row " + row + " has no entry of group " + group);
	}

	/**
	 * The row click must start the episode activity, checked by class name; the captured intent is
	 * passed to support.open so the episode page gets the extras the list put in.
	 */
	private Podcast39391_Episode openEpisode(int row) {
		list.getAdapter().getView(row, null, list).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(Podcast39391_Episode.class.getName(), intent.getComponent().getClassName());
		return support.open(Podcast39391_Episode.class, intent);
	}

	/**
	 * Asserts the view is visible before reading it, so a hidden field fails the test instead of
	 * matching leftover text.
	 */
	private static String text(View view) {
		assertEquals(View.VISIBLE, view.getVisibility());
		return ((TextView) view).getText().toString();
	}

	@Test
	public void listsTheEpisodesOfItsFeedThenItsAssetWithItsOwnManagerAndFiles() {
		// Three rows: the two feed episodes in the order shown, then the asset's item last.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Episode 2: Up a Step", title(0));
		assertEquals("Episode 1: Middle C", title(1));
		assertEquals("Welcome to Morning Tones", title(2));

		Playlist playlist = support.audioService.getPlaylist();
		// The audio service and the page's own playlist manager must hold the same Playlist
		// instance, and it must be saved to the page's own JSON file in app storage.
		assertSame(playlist, Podcast39391_PlaylistManager.getCurrentPlaylist());
		assertEquals(FOLDER, playlist.folder);
		assertTrue(page.getFileStreamPath("Podcast39391_playlist.json").exists());

		// The asset plays from the page's own folder.
		assertTrue(page.onContextItemSelected(entry(2, 15)));
		// Queued work runs before playback is checked, so the now-playing text is read after the
		// service has started.
		support.run();
		assertTrue(support.audioService.isPlaying());
		assertEquals("Welcome to Morning Tones", support.audioService.getNowPlayingText());
	}

	@Test
	public void episodePageOpenedFromTheListShowsThatEpisode() {
		// Row 1 is the second of three items, so its track text reads 2 of 3.
		Podcast39391_Episode episode = openEpisode(1);

		assertEquals("Episode 1: Middle C", text(episode.findViewById(R.id.title_text)));
		assertEquals("2 of 3", text(episode.findViewById(R.id.track_text)));
		assertEquals("The first episode: a plain middle C and a cup of coffee.", text(episode.findViewById(R.id.description_text)));
	}

	@Test
	public void shareOnTheEpisodePageSendsTheEpisodesText() {
		Podcast39391_Episode episode = openEpisode(0);
		AudioItem item = support.audioService.getPlaylist().getItem(0);
		// The expected date is computed from the item's own date string with abbreviated,
		// date-only formatting, so the assertion does not hard-code a locale-dependent form.
		String date = DateUtils.formatDateTime(episode, DateParser.parse(item.date).getTime(),
				DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

		assertTrue(shadowOf(episode).clickMenuItem(R.id.share));

		Intent send = shadowOf(episode).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Share text is the title, then the artist, "Morning Tones" and the formatted date in
		// parentheses, then the episode's URL.
		assertEquals("Listening to Episode 2: Up a Step (Ada Brennan, Morning Tones, " + date + ") "
				+ "http://127.0.0.1:18080/audio/tone_294.wav", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfTheAssetShowsItsTagsUnderTheItemsTitle() throws Exception {
		// Keys descriptor sources by offset alone, so the key built here from one descriptor
		// matches whichever descriptor the page opens on the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = page.getAssets().openFd(FOLDER + "/welcome.wav");
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// Only the offset went into the key, so the descriptor can be closed as soon as the
		// DataSource is built.
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "welcome");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada Brennan");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

		// The group 6 entry of the asset row starts the track-info lookup; the dialog is checked
		// only after support.run().
		assertTrue(page.onContextItemSelected(entry(2, 6)));
		support.run();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The title shows the playlist item's title, not the "welcome" title tag registered above.
		assertEquals("Welcome to Morning Tones", text(dialog.findViewById(R.id.title_text)));
		assertEquals("Ada Brennan", text(dialog.findViewById(R.id.artist_text)));
		// No album tag was registered, so the album line must be hidden rather than shown blank.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("2026", text(dialog.findViewById(R.id.year_text)));
		assertEquals("A one-second hello that comes with the app.", text(dialog.findViewById(R.id.description_text)));
	}
}
