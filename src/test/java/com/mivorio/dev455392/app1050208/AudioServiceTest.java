/*
 * Drives AudioService under Robolectric by calling onStartCommand with play, pause, stop, next,
 * previous and play-with-load intents, then runs the main looper so queued work and simulated
 * media callbacks take place. setUp registers each tone URL, the packaged asset and a broken
 * stream with ShadowMediaPlayer, so the players get known durations and scheduled errors. It also
 * registers one receiver that records the service's local broadcasts in order. Assertions check
 * the service's getters, the playlist's state, and the last or counted broadcast of an action.
 * tearDown unregisters the receiver and destroys the service before the next test builds its own.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The runner gives each test an application context, MediaPlayer shadows and a main looper that
 * the tests advance by hand with idle and idleFor.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Common prefix of the service's actions and extras: broadcasts add "broadcast." to it and
	 * extras add "extra.".
	 */
	private static final String PREFIX = "com.mivorio.dev455392.app1050208.";
	/**
	 * Serves both as a playlist id and as the asset folder that setUp opens welcome.wav from.
	 */
	private static final String FOLDER = "Podcast39394/podcast_playlist_1050208_455392_39394";
	/**
	 * ShadowMediaPlayer looks these urls up by data source in the MediaInfo registered in setUp,
	 * so no server is contacted.
	 */
	private static final String TONE_1 = "http://127.0.0.1:18080/audio/tone_262.wav";
	private static final String TONE_2 = "http://127.0.0.1:18080/audio/tone_294.wav";
	/**
	 * BROKEN fails only because of the error that setUp schedules for it.
	 */
	private static final String BROKEN = "http://127.0.0.1:18080/audio/tone_330.wav";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver gets, in arrival order; last and countOf search it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		// MediaInfo(1000, 0) is a 1000 ms track that prepares with no delay.
		// streamIsPreparingUntilPrepared registers TONE_1 again with a delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE_1), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE_2), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// Playback of BROKEN fails 300 ms in, which is the point aMediaErrorBroadcastsError idles
		// up to.
		broken.scheduleErrorAtOffset(300, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BROKEN), broken);
		// The service opens the asset itself: the media is known by the asset's offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The key is built from the same descriptor, start offset and length the service uses, so
		// the transform above gives both the same "asset@offset" source.
		try (AssetFileDescriptor afd = context.getAssets().openFd(FOLDER + "/welcome.wav")) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		IntentFilter filter = new IntentFilter();
		// Only these five actions reach the receiver. The filter also lists DEFAULT, because an
		// intent carrying that category only matches filters that list it.
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// create() runs only onCreate; commands arrive later through send.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		// Destroying the service here ends each test's service before the next setUp builds a new
		// one.
		service.onDestroy();
	}

	/**
	 * Builds a playlist that passes each name as three of the track fields. A name starting with
	 * "http" becomes an episode and any other name an asset, so playlist(FOLDER, "welcome.wav",
	 * TONE_1) holds one asset followed by one episode.
	 */
	private static Playlist playlist(String id, String... files) {
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			types[i] = files[i].startsWith("http") ? "episode" : "asset";
		}
		return new Playlist.PlaylistBuilder(id, "Tones").addTracks(files, files, files, types).build();
	}

	/**
	 * Delivers an action the way the system would, with a track index and a player type. It then
	 * idles the looper so the resulting broadcasts are in broadcasts before the caller asserts.
	 * The tests pass -1 when they choose no track.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		// The STATE_CHANGED broadcast carries this player type back, and
		// playOfAnIndexPlaysThatItemAndBroadcastsPlaying checks it.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	/**
	 * Runs everything already due on the main looper without moving its clock; tests that need
	 * time to pass call idleFor.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches from the end, so it returns the latest broadcast of the action, or null when none
	 * came.
	 */
	private Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if ((PREFIX + "broadcast." + action).equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	@Test
	public void playOfAnIndexPlaysThatItemAndBroadcastsPlaying() {
		Playlist list = playlist(FOLDER, TONE_1, TONE_2);
		service.setPlaylist(list);
		send(service.getPlayAction(), 1);

		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals(1, service.currentTrackIndex);
		assertEquals(TONE_2, service.getCurrentItem().url);
		assertSame(AudioService.PlaybackState.Playing, list.playbackState);
		Intent state = last("STATE_CHANGED");
		assertEquals("Playing", state.getStringExtra(PREFIX + "extra.STATE"));
		assertEquals(2, state.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		assertEquals(TONE_2, ((AudioItem) state.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")).url);
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		assertEquals(TONE_2, last("POSITION_CHANGED").getStringExtra(PREFIX + "extra.FILE"));
		assertEquals(TONE_2, service.getNowPlayingText());
	}

	@Test
	public void playWithoutACurrentTrackStartsTheListAtItsFirst() {
		service.setPlaylist(playlist(FOLDER, TONE_1, TONE_2));
		send(service.getPlayAction(), -1);

		assertTrue(service.isPlaying());
		assertEquals(0, service.currentTrackIndex);
	}

	@Test
	public void anAssetPlaysFromThePackage() {
		service.setPlaylist(playlist(FOLDER, "welcome.wav", TONE_1));
		send(service.getPlayAction(), 0);

		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(1000, service.getDuration());
	}

	@Test
	public void aDownloadedCopyPlaysWhenTheCacheHasTheFile() {
		String path = context.getFilesDir() + "/tone_262.wav";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		cacheMap.setFilePath(TONE_1, path);
		cacheMap.setDownloaded(TONE_1, true);
		AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
		try {
			service.setPlaylist(playlist(FOLDER, TONE_1));
			send(service.getPlayAction(), 0);
		} finally {
			AudioCacheService.putCacheMap("audio_cache.dat", null);
		}

		assertTrue(service.isPlaying());
		assertTrue(service.isPlayingCachedFile());
		assertFalse(service.isStreaming());
	}

	@Test
	public void streamIsPreparingUntilPrepared() {
		// This registers TONE_1 again with a 200 ms preparation delay. Until idleFor lets those
		// 200 ms pass, the state is Preparing and getPosition returns -1.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE_1), new ShadowMediaPlayer.MediaInfo(1000, 200));
		service.setPlaylist(playlist(FOLDER, TONE_1));
		send(service.getPlayAction(), 0);

		assertSame(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		assertFalse(service.isPrepared());
		assertEquals(-1, service.getPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(service.isPlaying());
	}

	@Test
	public void pauseAndStopChangeTheState() {
		service.setPlaylist(playlist(FOLDER, TONE_1));
		send(service.getPlayAction(), 0);

		send(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		assertEquals("Paused", last("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));

		send(service.getStopAction(), 0);
		assertTrue(service.isStopped());
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
		assertEquals(-1, service.getPosition());
		assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void playAfterPauseResumesTheTrackWhereItWas() {
		service.setPlaylist(playlist(FOLDER, TONE_1));
		send(service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		send(service.getPauseAction(), 0);
		int trackChanges = countOf("TRACK_CHANGED");

		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(300, service.getPosition());
		assertEquals(trackChanges, countOf("TRACK_CHANGED"));
	}

	/**
	 * Counts every recorded broadcast of the action, not only the latest.
	 */
	private int countOf(String action) {
		int count = 0;
		for (Intent intent : broadcasts) {
			if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void atTheEndOfATrackTheNextPlaysUnderRepeatAll() {
		Playlist list = playlist(FOLDER, TONE_1, TONE_2);
		service.setPlaylist(list);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		idle();
		assertTrue(service.isPlaying());
		assertEquals(0, service.currentTrackIndex);
		assertEquals(0, list.getCurrentIndex());
		assertEquals(TONE_1, service.getCurrentItem().url);
	}

	@Test
	public void atTheEndOfTheLastTrackPlaybackStopsUnderRepeatOff() {
		service.setPlaylist(playlist(FOLDER, TONE_1, TONE_2));
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 1);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		idle();
		assertTrue(service.isStopped());
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
	}

	@Test
	public void nextAndPreviousMoveToTheOtherTrack() {
		service.setPlaylist(playlist(FOLDER, TONE_1, TONE_2));
		send(service.getPlayAction(), 0);

		send(service.getNextAction(), 0);
		assertEquals(TONE_2, service.getCurrentItem().url);
		send(service.getPreviousAction(), 0);
		assertEquals(TONE_1, service.getCurrentItem().url);
		assertTrue(service.isPlaying());
	}

	@Test
	public void seekToMovesThePosition() {
		service.setPlaylist(playlist(FOLDER, TONE_1));
		send(service.getPlayAction(), 0);

		service.seekTo(600);
		idle();
		assertEquals(600, service.getPosition());
	}

	@Test
	public void playWithALoadIntentForAnotherListPlaysAfterTheListIsHandedOver() {
		service.setPlaylist(playlist(FOLDER, TONE_1));
		Intent load = new Intent("load", null, context, AudioService.class);
		Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
		intent.putExtra(PREFIX + "extra.PLAYLIST_ID", "Podcast39393/list");
		intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(intent, 0, 1);
		idle();

		assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertTrue(service.isStopped());
		AudioService.onPlaylistLoaded(playlist("Podcast39395/list", TONE_1, TONE_2));
		idle();
		assertTrue(service.isStopped());

		Playlist loaded = playlist("Podcast39393/list", TONE_1, TONE_2);
		AudioService.onPlaylistLoaded(loaded);
		idle();
		assertSame(loaded, service.getPlaylist());
		assertTrue(service.isPlaying());
		assertEquals(TONE_2, service.getCurrentItem().url);
	}

	@Test
	public void aMediaErrorBroadcastsError() {
		service.setPlaylist(playlist(FOLDER, BROKEN));
		send(service.getPlayAction(), 0);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(context.getString(R.string.audio_error_playing, BROKEN),
				last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}
}
