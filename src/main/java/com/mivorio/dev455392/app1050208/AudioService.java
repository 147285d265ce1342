/*
 * Plays the tracks of one Playlist with a single MediaPlayer, driven by PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents to onStartCommand, and reports state, track, position and errors to the
 * pages by local broadcasts. A PLAY for a list the service does not hold stores the request and
 * sends the list's load PendingIntent. The playlist managers later hand the loaded list over on
 * the main thread through the static instance, and the stored track starts if the ids match. play
 * picks each track's source: an asset descriptor, the downloaded copy in the shared
 * audio_cache.dat map, or the url. Each state change is mirrored into that cache map and into the
 * playlist's playbackState.
 */
package com.mivorio.dev455392.app1050208;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player. Plays the tracks of one playlist with a MediaPlayer: a packaged asset from its
 * file descriptor, a downloaded copy when the cache has one, else the url streamed. Tells the pages
 * what it does through local broadcasts.
 */
public class AudioService extends Service {

	/**
	 * Preparing spans the time from prepareAsync to onPrepared; a PAUSE in that time turns it into
	 * Paused, and the prepared track then waits.
	 */
	public enum PlaybackState {
		Playing,
		Paused,
		Stopped,
		Preparing
	}

	private static final String ACTION_PLAY = "com.mivorio.dev455392.app1050208.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev455392.app1050208.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev455392.app1050208.audio.action.STOP";
	private static final String ACTION_NEXT = "com.mivorio.dev455392.app1050208.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev455392.app1050208.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev455392.app1050208.extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_TO = "com.mivorio.dev455392.app1050208.extra.SEEK_TO";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app1050208.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev455392.app1050208.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.mivorio.dev455392.app1050208.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev455392.app1050208.extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = "com.mivorio.dev455392.app1050208.extra.FILE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev455392.app1050208.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1050208.broadcast.ERROR";

	/**
	 * Period of the POSITION_CHANGED broadcasts while the state is Playing.
	 */
	private static final long POSITION_INTERVAL_MILLIS = 500;
	/** The cache file the pages point AudioCacheService at. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** The running service, which the playlist managers' hand-over reaches on the main thread. */
	private static AudioService instance;

	/**
	 * Taken from each PLAY intent and kept when the extra is absent; every STATE_CHANGED carries
	 * it.
	 */
	public int playerType;
	/**
	 * -1 when no track of the held playlist matches currentItem.
	 */
	public int currentTrackIndex = -1;
	public PlaybackState playbackState = PlaybackState.Stopped;

	private Playlist playlist;
	private AudioItem currentItem = AudioItem.empty();
	private MediaPlayer mediaPlayer;
	/**
	 * True only between onPrepared and releasePlayer; getPosition, getDuration and seekTo touch
	 * mediaPlayer only when it is set.
	 */
	private boolean prepared;
	private boolean streaming;
	private boolean playingCachedFile;
	/**
	 * Milliseconds to seek to once prepared; onPrepared seeks only when the value is above 0, so
	 * -1 and 0 both start from the beginning.
	 */
	private int pendingSeek = -1;
	private boolean active;

	/** A PLAY for a list the service does not hold waits here until the list is handed over. */
	private String pendingPlaylistId;
	/**
	 * pendingTrackIndex and pendingSeekTo mean something only while pendingPlaylistId is non-null.
	 */
	private int pendingTrackIndex;
	private int pendingSeekTo;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reposts itself every 500 ms. start removes any queued copy before posting so that only one
	 * chain runs, and both releasePlayer and setState for any other state cancel it.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_FILE, currentItem.url);
			intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
			broadcastManager.sendBroadcast(intent);
			handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
		}
	};

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			prepared = true;
			if (pendingSeek > 0) {
				mp.seekTo(pendingSeek);
			}
			pendingSeek = -1;
			// A PAUSE while preparing leaves the prepared track paused.
			if (playbackState == PlaybackState.Preparing) {
				start();
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// When playlist.next reports no following track, or there is no list, playback stops
			// and the service stops itself.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
				play(playlist.getCurrentIndex(), 0);
			} else {
				stop();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			fail();
			return true;
		}
	};

	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/** Called on a playlist manager's worker thread; the service takes the list on the main thread. */
	private static void handOver(final Playlist playlist) {
		// instance is checked on the main thread when the runnable runs, so a list handed over
		// after the service is destroyed is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.adoptPendingPlaylist(playlist);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Without a TRACK_INDEX extra the current index is asked for again, and play treats
			// the same track as a resume.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
			// A list page whose playlist has no current track yet asks for -1: the list plays from its first.
			if (index < 0) {
				index = 0;
			}
			int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY naming another list, or arriving before any list is held, is deferred; one
			// with no id, or for the held list, plays at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				requestPlaylist(playlistId, index, seekTo, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			} else {
				play(index, seekTo);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// seekTo 0 rewinds rather than reloads when the next item has the current url.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex(), 0);
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				play(playlist.getCurrentIndex(), 0);
			}
		}
		// START_NOT_STICKY: a killed service is not restarted just to receive a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Clears only its own reference, so a newer instance keeps receiving hand-overs.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The track playing keeps playing; its index is looked up in the new list, whose cursor moves to it. */
	public void setPlaylist(Playlist playlist) {
		// Example: if the current item sits at index 3 of the new list while Paused, both
		// currentTrackIndex and the cursor become 3. While Stopped the cursor is left alone, and
		// when the item is absent the index becomes -1.
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = playbackState;
			currentTrackIndex = playlist.indexOf(currentItem);
			if (currentTrackIndex >= 0 && playbackState != PlaybackState.Stopped) {
				playlist.setCurrentIndex(currentTrackIndex);
			}
		} else {
			currentTrackIndex = -1;
		}
	}

	public int getPlayerType() {
		return playerType;
	}

	/** Set by a page that hands the service its playlist. */
	public void setActive(boolean active) {
		this.active = active;
	}

	/** A page uses the service and it has a track playing, paused or preparing. */
	public boolean isActive() {
		return active && playbackState != PlaybackState.Stopped;
	}

	/** The track playing or last played; AudioItem.empty() before any. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		// An identity check is enough because AudioItem.empty() returns one shared instance.
		if (playbackState == PlaybackState.Stopped || currentItem == AudioItem.empty()) {
			return getString(R.string.no_track);
		}
		return currentItem.title;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		return mediaPlayer != null && streaming;
	}

	public boolean isPlayingCachedFile() {
		return mediaPlayer != null && playingCachedFile;
	}

	/** In ms; -1 when no track is prepared. */
	public int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** In ms; 0 when no track is prepared. */
	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	/**
	 * Before prepare the seek is stored for onPrepared; with no player at all it is dropped.
	 */
	public void seekTo(int millis) {
		if (prepared) {
			mediaPlayer.seekTo(millis);
		} else if (mediaPlayer != null) {
			pendingSeek = millis;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Only the latest request is kept: a second PLAY for another list overwrites the pending id,
	 * index and seek. With no load intent the service just waits for a hand-over; a cancelled
	 * intent drops the request and broadcasts the exception's text.
	 */
	private void requestPlaylist(String playlistId, int index, int seekTo, PendingIntent loadIntent) {
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingSeekTo = seekTo;
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException x) {
				pendingPlaylistId = null;
				broadcastError(x.toString());
			}
		}
	}

	/**
	 * A hand-over for another id, or one that fails isValidIndex, leaves the request pending, so a
	 * later onPlaylistExpanded can still adopt the list.
	 */
	private void adoptPendingPlaylist(Playlist loaded) {
		if (loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)
				&& loaded.isValidIndex(pendingTrackIndex)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(pendingTrackIndex, pendingSeekTo);
		}
	}

	/** Plays the playlist's track at index from seekTo ms (-1: from where it is); the same track resumes. */
	private void play(int index, int seekTo) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// No list, or no item at that index, returns without any broadcast.
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// Same url with a live player: the track is resumed, not reloaded.
		if (mediaPlayer != null && item.matches(currentItem)) {
			currentTrackIndex = index;
			if (prepared) {
				if (seekTo >= 0) {
					mediaPlayer.seekTo(seekTo);
				}
				start();
			} else {
				if (seekTo >= 0) {
					pendingSeek = seekTo;
				}
				setState(PlaybackState.Preparing);
			}
			return;
		}
		// Marks the outgoing item STOPPED in the cache while currentItem still names it. This
		// calls setCacheState directly, so no STATE_CHANGED is sent for that stop.
		setCacheState(PlaybackState.Stopped);
		releasePlayer();
		currentItem = item;
		currentTrackIndex = index;
		pendingSeek = seekTo;
		Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		broadcastManager.sendBroadcast(trackChanged);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
		String cachedPath = cachedFilePath(item);
		try {
			if (item.isAsset()) {
				// MediaPlayer copies the descriptor, so the caller may close afd as soon as
				// setDataSource returns.
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (cachedPath != null) {
				mediaPlayer.setDataSource(cachedPath);
				playingCachedFile = true;
			} else {
				mediaPlayer.setDataSource(item.url);
				// A local path that is not cached sets neither streaming nor playingCachedFile.
				streaming = !item.isLocal();
			}
			mediaPlayer.prepareAsync();
		} catch (IOException x) {
			// IOException from openFd or setDataSource broadcasts ERROR and stops; the state never
			// reaches Preparing.
			fail();
			return;
		}
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	/** The downloaded copy of the item in the pages' cache file, or null. */
	private static String cachedFilePath(AudioItem item) {
		// With no map loaded under this name, the item is played from its url.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		return cacheMap != null && cacheMap.hasFile(item.url) ? cacheMap.getFilePath(item.url) : null;
	}

	/**
	 * Both callers reach this only with a prepared player.
	 */
	private void start() {
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	/**
	 * While Preparing the player has not started, so only the state changes; Paused and Stopped
	 * are ignored.
	 */
	private void pause() {
		if (playbackState == PlaybackState.Playing) {
			mediaPlayer.pause();
			setState(PlaybackState.Paused);
		} else if (playbackState == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		stopSelf();
	}

	/** The track can't be played: the pages get ERROR, and playback stops. */
	private void fail() {
		broadcastError(getString(R.string.audio_error_playing, currentItem.title));
		stop();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
		streaming = false;
		playingCachedFile = false;
		pendingSeek = -1;
	}

	/**
	 * Writes the player's state of the current item into the pages' cache, as the list pages' sync
	 * does: STREAMING or PLAYING, PAUSED, and STOPPED for a played item that stopped.
	 */
	private void setCacheState(PlaybackState state) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		// Only items already in the map are updated, and Preparing changes nothing. Example:
		// Stopped over PAUSED writes STOPPED, while Stopped over DOWNLOADED leaves it unchanged.
		if (cacheMap == null || !cacheMap.contains(currentItem.url)) {
			return;
		}
		CacheItem.CacheState cacheState = cacheMap.getStatus(currentItem.url);
		if (state == PlaybackState.Playing) {
			cacheMap.setStatus(currentItem.url, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		} else if (state == PlaybackState.Paused) {
			cacheMap.setStatus(currentItem.url, CacheItem.CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped && (cacheState == CacheItem.CacheState.PLAYING
				|| cacheState == CacheItem.CacheState.STREAMING || cacheState == CacheItem.CacheState.PAUSED)) {
			cacheMap.setStatus(currentItem.url, CacheItem.CacheState.STOPPED);
		}
	}

	private void setState(PlaybackState state) {
		// Any state other than Playing cancels the position updates; start reposts them after this
		// call.
		if (state != PlaybackState.Playing) {
			handler.removeCallbacks(positionUpdater);
		}
		playbackState = state;
		setCacheState(state);
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
