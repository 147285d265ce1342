/*
 * Tests the background tasks that read track metadata, and the service that sets an asset as a
 * ringtone, under Robolectric. setUp routes ShadowPausedAsyncTask through a PausedExecutorService,
 * so execute only queues the work; finish runs it and then idles the main looper so results are
 * delivered. The two listeners append each result to reported, letting the tests check what
 * arrived and in what order. PodcastHost supplies the status page URL for the online task.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Asset folder and file given to the ringtone service; WELCOME is what the stored copy is
	 * compared with.
	 */
	private static final String FOLDER = "Podcast39393/podcast_playlist_1050208_455392_39393";
	private static final String WELCOME = FOLDER + "/welcome.wav";
	/**
	 * Prefix shared by the service's action and extra names.
	 */
	private static final String RINGTONE = "com.mivorio.dev455392.app1050208.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Holds the tasks' background work until finish runs it.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	/** What the listeners were told, in order. */
	private final List<Object> reported = new ArrayList<>();

	@Before
	public void setUp() {
		// Must happen before any task executes, or the tasks would not run on the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		PodcastHost.start();
	}

	@After
	public void tearDown() {
		executor.shutdownNow();
	}

	/** Runs the task's background work, then its report on the main thread. */
	private void finish() {
		// The background part runs first; idling the main looper then delivers the results to the
		// listeners.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private final DialogCallback dialogCallback = new DialogCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			reported.add(info);
		}
	};

	/** As the list pages implement it: each result comes to its own method. */
	private final MetadataTaskListener itemListener = new MetadataTaskListener() {
		@Override
		public void notifyTrackReady(AudioItem item) {
			reported.add(item);
		}

		@Override
		public void notifyTrackReady(AudioItem item, ListenerStats stats) {
			// Records only the stats, so a test can tell this overload from the one taking an item
			// alone.
			reported.add(stats);
		}

		@Override
		public void notifyHtmlLoadError(String uri) {
			// The prefixes let the tests tell the two error callbacks apart.
			reported.add("invalid " + uri);
		}

		@Override
		public void notifyLoadError(String description) {
			reported.add("not read " + description);
		}
	};

	private static void tag(DataSource source, int key, String value) {
		// The shadow retriever returns this value for the key whenever the source is read.
		ShadowMediaMetadataRetriever.addMetadata(source, key, value);
	}

	@Test
	public void fileTagsComeAsAnItem() {
		String path = "/sdcard/Podcasts/episode.mp3";
		tag(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode 1");
		tag(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");

		// The item listener must receive exactly one AudioItem, with the title tag as title and
		// the year tag as date.
		new LoadTrackInfoTask(itemListener).execute(path);
		finish();

		AudioItem item = (AudioItem) reported.get(0);
		assertEquals("Episode 1", item.title);
		assertEquals("2023", item.date);
		assertEquals(1, reported.size());
	}

	@Test
	public void fileThatCannotBeOpenedIsReportedWithoutTags() {
		String path = "/sdcard/Podcasts/missing.mp3";
		// Registering an exception for the source makes the retriever fail when the task opens it.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("no such file"));

		new LoadTrackInfoTask(dialogCallback).execute(path);
		finish();

		// The dialog callback gets exactly one call, with null as the info.
		assertEquals(1, reported.size());
		assertNull(reported.get(0));
	}

	@Test
	public void statusPageThatCannotBeReadGivesNoStats() {
		// The host has no status page at this URL, so reading it throws FileNotFoundException and
		// notifyLoadError gets one description starting with that class name.
		new OnlineMetadataTask(itemListener).execute(PodcastHost.BASE_URL + "/nostream");
		finish();

		assertEquals(1, reported.size());
		assertTrue(((String) reported.get(0)).startsWith("not read java.io.FileNotFoundException"));
	}

	@Test
	public void assetBecomesTheAlarmSound() throws Exception {
		// Both outcome actions with the DEFAULT category are registered, so success and error
		// alike are recorded.
		IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
		filter.addAction(RINGTONE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				reported.add(intent.getAction());
			}
		}, filter);
		AudioItem item = new AudioItem();
		item.title = "Welcome";
		item.url = "welcome.wav";
		item.type = AudioItem.TrackType.ASSET;
		// The item is an ASSET whose url is resolved under FOLDER, and the ringtone type asks for
		// the alarm sound.
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(RINGTONE + "AUDIO_ITEM", item)
				.putExtra(RINGTONE + "AUDIO_FOLDER", FOLDER)
				.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		// handleIntent runs the service's work synchronously, and the idle then delivers its local
		// broadcast.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(RINGTONE + "RINGTONE_SET", reported.get(0));
		// The ALARM_ALERT setting holds the URI of the new media row, which must be flagged
		// IS_ALARM and titled Welcome.
		Uri alarm = Uri.parse(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
		try (Cursor cursor = context.getContentResolver().query(alarm, null, null, null, null)) {
			cursor.moveToFirst();
			assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
			assertEquals("Welcome", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
		}
		try (InputStream copy = context.getContentResolver().openInputStream(alarm);
				InputStream asset = context.getAssets().open(WELCOME)) {
			// The stored copy must equal the asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}
}
