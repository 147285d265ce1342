/*
 * Exercises the Podcast39392 list page, which lists its feed's episodes followed by a remote
 * episode, plus the episode page that downloads and deletes that episode's file. setUp marks
 * external storage as mounted before opening the page from home, and every test closes the harness
 * afterwards. Rows are reached through the ListView adapter: play selects a row's group 14 context
 * entries and then runs queued work, while the episode tests open the page from the intent the row
 * click started.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The list page Podcast39392 (a feed and a remote episode) and its episode page, opened from the home page. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39392Test {

	/**
	 * URL of the remote episode in row 3; the cache service files its download under this key.
	 */
	private static final String BONUS_URL = "http://127.0.0.1:18080/audio/tone_494.wav";

	private PageTestSupport support;
	private Podcast39392 page;
	private ListView list;

	@Before
	public void setUp() {
		// Set before the page is built, so the page and cache service start with external storage
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		support = new PageTestSupport();
		page = support.openFromHome(Podcast39392.class);
		// The list is a ListView here, found under the same recycler id the other pages use for
		// their RecyclerView.
		list = (ListView) page.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		support.close();
	}

	private String title(int row) {
		return ((AudioItem) list.getAdapter().getItem(row)).title;
	}

	@Test
	public void listsTheEpisodesOfItsFeedThenTheRemoteEpisode() {
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Bread & Patience", title(0));
		assertEquals("Soup for a Crowd", title(1));
		assertEquals("Grandma's Recipe Box", title(2));
		assertEquals("Bonus: The Leftovers Show", title(3));
		// Its own manager holds the list, saved under the page's own file name.
		assertSame(support.audioService.getPlaylist(), Podcast39392_PlaylistManager.getLoadedPlaylist());
		assertTrue(page.getFileStreamPath("Podcast39392_playlist.json").exists());
	}

	/** Plays the row through its context menu's Play entry. */
	private void play(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list.getAdapter().getView(row, null, list).createContextMenu(menu);
		// Every entry of group 14 is selected, not only the first; queued work runs once after the
		// loop.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 14) {
				assertTrue(page.onContextItemSelected(menu.getItem(i)));
			}
		}
		support.run();
	}

	@Test
	public void comingBackWhileAnotherRowPlaysPutsTheCursorOnIt() {
		play(1);
		assertEquals("Soup for a Crowd", support.audioService.getCurrentItem().title);

		// After leaving the page and idling the main looper for one second, playback is expected
		// to have moved on from row 1 to row 2 without the page.
		support.leave(page);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		support.run();
		assertEquals("Grandma's Recipe Box", support.audioService.getCurrentItem().title);

		// Reopening from home must put the playlist's cursor on the playing row, index 2, so Next
		// then moves to row 3.
		page = support.openFromHome(Podcast39392.class);
		assertEquals(2, support.audioService.getPlaylist().getCurrentIndex());
		page.findViewById(R.id.next).performClick();
		support.run();
		assertEquals("Bonus: The Leftovers Show", support.audioService.getCurrentItem().title);
	}

	@Test
	public void deleteOnTheEpisodePageRemovesTheDownloadedFile() {
		list.getAdapter().getView(3, null, list).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		Podcast39392_Episode episode = support.open(Podcast39392_Episode.class, intent);
		TextView status = (TextView) episode.findViewById(R.id.status_text);
		assertEquals("Bonus: The Leftovers Show", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
		// Row 3 is the last of four rows, so the track text reads 4 of 4.
		assertEquals("4 of 4", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
		support.run();
		// The cache service maps the URL to a local path, which is then checked on disk directly.
		File file = new File(support.cacheService.getFilePath(BONUS_URL));
		assertTrue(file.exists());
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), status.getText().toString());

		// The page's toolbar holds its options menu.
		Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		// onPrepareOptionsMenu is called by hand on the toolbar's menu to recompute visibility
		// after the download: delete shown, download hidden.
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.download).isVisible());
		assertTrue(episode.onOptionsItemSelected(menu.findItem(R.id.delete)));
		support.run();

		// Deleting must remove both the file on disk and the cache entry, set the status text to
		// deleted and show the deleted toast.
		assertFalse(file.exists());
		assertFalse(support.cacheService.hasFile(BONUS_URL));
		assertEquals(episode.getString(R.string.status_deleted), status.getText().toString());
		assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void episodeDownloadedWhileAnotherRowPlaysKeepsNoPositionOfThatRow() {
		// Row 1 plays while row 3 is downloaded from its episode page.
		play(1);
		list.getAdapter().getView(3, null, list).performClick();
		Podcast39392_Episode episode = support.open(Podcast39392_Episode.class, shadowOf(page).getNextStartedActivity());

		assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
		support.run();

		assertTrue(support.cacheService.hasFile(BONUS_URL));
		// A progress of -1 for the downloaded URL means no playback position was stored for it,
		// even though another row was playing.
		assertEquals(-1, support.cacheService.getProgress(BONUS_URL));
	}
}
