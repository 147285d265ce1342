/*
 * Tests the Podcast39393 list page, whose rows are its feed's episodes, then a live stream, then a
 * bundled asset, together with its episode page. Each test opens the page from home through
 * PageTestSupport and closes the harness afterwards. Besides the list and the episode page, it
 * checks the repeat entries and control with their saved preference, that shuffle is not handled,
 * that a download offers delete, and the asset's track-info dialog built from tags registered on
 * Robolectric's metadata retriever shadow. The text helpers assert visibility before returning a
 * TextView's text.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The list page Podcast39393 (a feed, a live stream and an asset) and its episode page, opened from the home page. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39393Test {

	private PageTestSupport support;
	private Podcast39393 page;
	private RecyclerView list;

	@Before
	public void setUp() {
		support = new PageTestSupport();
		page = support.openFromHome(Podcast39393.class);
		list = (RecyclerView) page.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		support.close();
	}

	private String title(int row) {
		return ((AudioItem) list.getAdapter().getItem(row)).title;
	}

	@Test
	public void listsTheEpisodesOfItsFeedThenTheLiveStreamAndTheAsset() {
		// Four rows: two feed episodes, the live stream, then the asset.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Hour Two: The Bakers", title(0));
		assertEquals("Hour One: The Drivers", title(1));
		assertEquals("Night Shift Radio Live", title(2));
		assertEquals("Welcome to Night Shift Radio", title(3));
		// Also checks that the row view binds the title, not only that the adapter item holds it.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Hour One: The Drivers", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void repeatEntriesAndControlSetTheModeAndShuffleStaysSequential() {
		Playlist playlist = support.audioService.getPlaylist();

		// Selecting the entry sets the mode on the shared Playlist and stores its enum name under
		// REPEAT_MODE in the preferences file named after SoundBoardActivity.
		assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals("ALL_TRACKS", page.getSharedPreferences("com.mivorio.dev455392.app1050208.SoundBoardActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

		// The control steps on from the playlist's mode: all tracks, off, the current track.
		page.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
		assertEquals(page.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		// The page has no shuffle: its entries are left unhandled and the control changes nothing.
		assertFalse(page.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on)));
		page.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		// Only the two repeat toasts were shown; the shuffle entry and control added none.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void episodePageOpenedFromTheListShowsThatEpisode() {
		list.getAdapter().getView(1, null, list).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		// The row position travels as TRACK_INDEX; row 1 gives 1 and shows as 2 of 4.
		assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));

		Podcast39393_Episode episode = support.open(Podcast39393_Episode.class, intent);

		assertEquals("Hour One: The Drivers", text(episode, R.id.title_text));
		assertEquals("2 of 4", text(episode, R.id.track_text));
		assertEquals("Night-bus drivers tell us about the last run.", text(episode, R.id.description_text));
	}

	@Test
	public void downloadedEpisodeOffersDeleteOnItsPage() {
		// Storage is mounted only in this test, before the download is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		list.getAdapter().getView(1, null, list).performClick();
		Podcast39393_Episode episode = support.open(Podcast39393_Episode.class, shadowOf(page).getNextStartedActivity());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
		support.run();

		// The cache is keyed by the playlist's URL for row 1.
		assertTrue(support.cacheService.hasFile(support.audioService.getPlaylist().getUrl(1)));
		Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		// Menu visibility is recomputed by calling onPrepareOptionsMenu on the toolbar's menu
		// after the download.
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.download).isVisible());
	}

	@Test
	public void trackInfoOfTheAssetShowsItsTags() throws Exception {
		// The retriever's tags are keyed by the asset's offset in the package, whichever descriptor reads it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = page.getAssets().openFd("Podcast39393/podcast_playlist_1050208_455392_39393/welcome.wav");
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "June Okafor");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station IDs");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list.getAdapter().getView(3, null, list).createContextMenu(menu);
		// Track info is expected as the last entry of the asset row's context menu, with group 6
		// and the track-info dialog title.
		MenuItem trackInfo = menu.getItem(menu.size() - 1);
		assertEquals(6, trackInfo.getGroupId());
		assertEquals(page.getString(R.string.track_info_dialog_title), trackInfo.getTitle().toString());
		assertTrue(page.onContextItemSelected(trackInfo));
		// Before queued work runs, the latest dialog is a ProgressDialog; after support.run() the
		// latest is the track-info dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		support.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The title comes from the playlist item, as no title tag was registered for the asset.
		assertEquals("Welcome to Night Shift Radio", text(dialog.findViewById(R.id.title_text)));
		assertEquals("June Okafor", text(dialog.findViewById(R.id.artist_text)));
		assertEquals("Station IDs", text(dialog.findViewById(R.id.album_text)));
		assertEquals("2026", text(dialog.findViewById(R.id.year_text)));
		assertEquals("A one-second hello that comes with the app.", text(dialog.findViewById(R.id.description_text)));
		// The shoutcast line is hidden for the asset.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/**
	 * Looks the view up by id on the activity and reads it through the visibility-checking helper.
	 */
	private static String text(android.app.Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static String text(View view) {
		assertEquals(View.VISIBLE, view.getVisibility());
		return ((TextView) view).getText().toString();
	}
}
