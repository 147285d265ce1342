/*
 * An Android screen that shows one episode of a podcast playlist and lets the user play, pause,
 * seek, stream, download or delete it. onStart binds an audio service and an audio cache service
 * and registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. The two ServiceConnection callbacks reconcile this screen's playlist
 * with the service's playlist. showTrack renders the selected item, and the receivers keep the
 * seek bar, status text, play/pause buttons and menu items in step with service broadcasts. Most
 * playback updates apply only when the service's playlist matches this playlist and the service's
 * track index equals trackIndex.
 */
package com.mivorio.dev455392.app1050208;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev455392.app1050208.AudioService.PlaybackState;
import com.mivorio.dev455392.app1050208.CacheItem.CacheState;

import java.util.Date;

public class Podcast39394_Episode extends MivorioActivity {
	/**
	 * Gate checked before download entries are offered in both the context menu and the options
	 * menu; static, so it applies to every instance of this screen.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Stays -1 until onCreate looks it up with ActivityIds.getIndex; showTrack reads it back
	 * through ActivityIds.getName.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown item in playlist, with -1 meaning none. showTrack sets it only after the
	 * item lookup succeeds, and onCreate restores it from the "Track" key of the saved bundle.
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;
	/**
	 * Overwritten in onStart with the user's default play mode; the play button and the context
	 * "play" entry (id 15) pass it to playEpisode, while the "stream" entry (id 14) forces STREAM.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status refresh that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cached in onCreateOptionsMenu so that updateDownloadMenuItems and updateGotoMenuItem can
	 * change their visibility outside onPrepareOptionsMenu; each stays null until the menu is
	 * created.
	 */
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;

	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText, totalTimeText, statusText;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	/**
	 * Swatch background applied to the controls and the header; it is kept only when the swatch is
	 * not -1.
	 */
	private int toolbarColor;
	/**
	 * Default tint until applyToolbarTint resolves one from the swatch or from the toolbar theme.
	 */
	private int tintColor = 0xDFFFFFFF;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver; 
	/**
	 * serviceStarting covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind twice. blinkOn decides the visibility the blink runnable applies next.
	 */
	private boolean serviceBound, serviceStarting, blinkOn;
	/**
	 * Same bound/starting pair as above, but for the cache service.
	 */
	private boolean cacheServiceBound, cacheServiceStarting;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Runs once the audio service bind completes. It makes the service and this screen share one
	 * playlist when that is possible, and otherwise adopts the service's playlist when this screen
	 * has none.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// If the binder's reference yields no service, nothing is marked bound and the
			// playlist is not reconciled.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			// Set here and not at bind time, so onStop can tell a completed bind from a pending
			// one only through serviceStarting.
			serviceBound = true;
			updateSeekBar();
			if (playlist != null) {
				// An empty or missing service playlist is simply replaced with ours; playerType 2
				// marks it as owned by this kind of screen, which the else branch below and the
				// STATE_CHANGED receiver check for.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
				} else if (serviceList.playbackState != PlaybackState.Preparing
						&& serviceList.playbackState != PlaybackState.Playing
						&& serviceList.playbackState != PlaybackState.Paused) {
					// A different playlist replaces the service's only while the service is not
					// preparing, playing or paused; a busy service keeps its own playlist and this
					// screen shows its episode without taking over playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so the goto-current-track entry reflects the
				// reconciled playlist.
				supportInvalidateOptionsMenu();
				// Restarts the time blink when the service is paused on this very item, because a
				// fresh screen would otherwise show a steady time.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.playbackState == PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							AudioItem serviceItem = audioService.getCurrentItem();
							if (currentItem.matches(serviceItem)) {
								startBlink();
							}
						}
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's playlist only when
				// that playlist was set by player type 2 and names this activity. The match is
				// either the exact class name or a class name containing classKey. It then shows
				// the service's current track.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
					String activityName = Podcast39394_Episode.this.getClass().getName();
					if (activityName.equals(serviceList.activityName) || activityName.contains(serviceList.classKey)) {
						playlist = serviceList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};
	/**
	 * Runs once the cache service bind completes. It points the service at the shared cache file
	 * and preloads this podcast's file, then refreshes the status and download menu items for the
	 * shown track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Marked bound even when the reference yields null, so onStop still unbinds this
			// connection.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast39394_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.url);
						// Stored progress is restored only when the audio service is not already
						// on this track; otherwise the live position drawn by updateSeekBar is
						// kept.
						boolean trackActive = false;
						if (audioService != null
								&& playlist.matches(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex) {
							trackActive = true;
						}
						if (!trackActive) {
							restoreProgress(item.url);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	// toggles the current time text so that it blinks
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(
						blinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
				// The flag is flipped after it is applied, so successive ticks alternate between
				// visible and invisible.
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Refreshes the seek bar from the service position while this track is active. It re-posts
	 * itself every 1000 ms only while the service is playing, so a pause or stop ends the loop
	 * after one last update.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean match = playlist != null && playlist.matches(audioService.getPlaylist());
					if (match && audioService.currentTrackIndex == trackIndex) {
						int position = audioService.getPosition();
						// A position of zero or less is drawn as 0:00 rather than being formatted.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					// The repost is tied to the service playing and not to this track being
					// active, so the loop keeps running after the service moves to another track,
					// and it simply stops updating the bar.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39394_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return Podcast39394_Episode.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * finish is called before super, so the screen closes even if the base class would handle back
	 * differently.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. Cases that break fall through to the
	 * shared return true after the switch; the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Download and play. If there is no playlist or no item, it returns true without doing
		// anything.
		case 11: {
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// A new request code from RequestCodes.next() is used for each PendingIntent,
					// so it is not matched with an earlier one. That PendingIntent is what the
					// cache service fires to start playback once the download finishes.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast39394.buildPlayIntent(this,
							playlist, trackIndex, currentItem.title,
							requestCode);
					// When the cache service is not yet bound, the same download request is sent
					// as a start intent with extras, so the action works before the bind
					// completes.
					if (cacheService != null) {
						cacheService.enqueueDownload(getCurrentFile(), false,
								true, pendingIntent);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD",
								null, Podcast39394_Episode.this.getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
						cacheIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY_INTENT",
								pendingIntent);
						startService(cacheIntent);
					}
					break;
				}
			}
			return true;
		}
		// Streams regardless of the preferred play mode.
		case 14: {
			playEpisode(PlayMode.STREAM);
			break;
		}
		case 12: {
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFile(), false);
			} else {
				Intent cacheIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
				cacheIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
				Podcast39394_Episode.this.startService(cacheIntent);
			}
			return true;
		}
		case 13: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}
		// Plays using the user's preferred mode, which can download first rather than stream.
		case 15: {
			playEpisode(playbackMode);
			break;
		}
		// Pauses only when the service is on this playlist and this track.
		case 16: {
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		}
		// A stop is sent as a start intent to the service, and only when the service holds this
		// playlist.
		case 17: {
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		// Rewinds the service's current track, clears its stored progress so a later play starts
		// at zero, and zeroes the bar only when the shown track is the active one.
		case 18: {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				// Because the playlists match here, playlist.getCurrentItem() is the service's
				// item, which can differ from the shown track.
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.url, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		// Deletes the cached copy, falling back to a start intent when the cache service is
		// unbound.
		case 19: {
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent cacheIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE",
						null, Podcast39394_Episode.this.getApplicationContext(),
						AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
				Podcast39394_Episode.this.startService(cacheIntent);
			}
			return true;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}
		// Reached only by the cases that break (11, 14 and 15).
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the controls stub, then wires the play, pause and buttons-container clicks and
	 * context menus, resolves podcastId and restores trackIndex. onStart does the actual track
	 * rendering once the playlist is known.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39394_activity_title);
		// The stub may be absent from the layout; if inflation returns null the stub is hidden.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID leaves the inflated root with the id declared in its own layout.
			musicStub.setInflatedId(View.NO_ID);
			if (musicStub.inflate() == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		// The null checks let later calls from updatePlayPauseButtons reuse these views instead of
		// looking them up again.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Resolved only once per instance, since onCreate runs before any other code could set it.
		if (podcastId == -1) {
			podcastId = ActivityIds.getIndex(this, "com.mivorio.dev455392.app1050208.Podcast39394");
		}
		// trackIndex comes back from onSaveInstanceState; onStart then calls showTrack with it.
		if (bundle != null) {
			trackIndex = bundle.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		// Intent fallback: when no index was restored, the TRACK_INDEX extra chooses the track,
		// with -1 as its default.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39394_PlaylistManager.getCurrentPlaylist();
				showTrack(requestedIndex);
			}
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyToolbarTint to take its tint from the toolbar theme until a swatch arrives.
		applyToolbarTint(-1);
	}

	/**
	 * Builds the long-press menu for the play, pause and container views. A downloadable, uncached
	 * item gets download, cancel, stream, pause and stop entries by cache and playback state. Any
	 * other item gets play, pause and stop. Rewind and delete are added when they apply, and
	 * addMenuItem skips ids already present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a bound cache service and a playlist, the menu gets only its header title.
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() &&
					!cacheService.hasFile(getCurrentFile())) {
				// Download entries need the global gate and a cache state that is not already
				// queued, downloading, downloaded or playing.
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String filename = getCurrentFile();
				CacheState state = cacheService != null ? cacheService.getStatus(filename) : CacheState.NONE;
				// The stream entry is hidden whenever the file is already streaming, downloading,
				// downloaded, playing or paused in the cache service.
				boolean isStreaming = (state == CacheState.STREAMING
						|| state == CacheState.DOWNLOADING
						|| state == CacheState.DOWNLOADED
						|| state == CacheState.PLAYING
						|| state == CacheState.PAUSED);
				if (!isStreaming) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// Pause and stop appear only when the service is on this exact track; pause needs
				// it playing, while stop also accepts paused.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// This branch covers local, asset, non-downloadable or already cached items, which
				// play directly rather than through download choices.
				if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			// Rewind is offered only when the bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete needs a cached copy of the shown file.
			if (cacheService.hasFile(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Inflates the menu and keeps the four item references for later visibility changes. When
	 * sharing is enabled, the share item is pinned to the toolbar with an icon; otherwise it is
	 * removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (this.showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Retries the content ad in the same layout once the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
	}

	/**
	 * Stops the blink timer once the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkTimer.stop();
	}

	/**
	 * Handles a new launch of the existing instance. setIntent makes a later getIntent in onStart
	 * see the new extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// The playlist is replaced only when the manager has one, and the track changes only
			// for an explicit TRACK_INDEX.
			Playlist requestedPlaylist = Podcast39394_PlaylistManager.getCurrentPlaylist();
			if (requestedPlaylist != null) {
				playlist = requestedPlaylist;
			}
			int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (requestedIndex != -1) {
				showTrack(requestedIndex);
			}
		}
	}

	/**
	 * Share and preferences build an intent and break to the single startActivity at the end;
	 * every other case returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.STOP", null,
							Podcast39394_Episode.this.getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.download: {
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null,
							Podcast39394_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
					Podcast39394_Episode.this.startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE", null,
							Podcast39394_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
					Podcast39394_Episode.this.startService(intent);
				}
				return true;
			}
			// Jumps to the track the playlist marks as current, or toasts whether the problem is
			// no current track or no playlist.
			case R.id.goto_current_track: {
				int error;
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
						return true;
					}
					error = R.string.no_current_track;
				} else {
					error = R.string.error_no_playlist;
				}
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				return true;
			}
			// Builds "title (artist, album, date) url", keeping only the parts present. For
			// example, title "Ep 5", artist "Ann", no album and a date that parses gives "Ep 5
			// (Ann, <abbreviated date>) <url>". With none of the three it is just "Ep 5 <url>".
			case R.id.share: {
				String contentToShare = "";
				String shareText = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String dateText = currentItem.date;
						// A part counts as present only when it is non-null and non-empty.
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateText != null && dateText.length() > 0;
						// A date that fails to parse is left out, while its separator logic stays
						// as written.
						if (hasArtist || hasAlbum || hasDate) {
							contentToShare = title + " (";
							if (hasArtist) {
								contentToShare = contentToShare + artist;
								if (hasAlbum) {
									contentToShare = contentToShare + ", " + album;
								}
								if (hasDate) {
									Date datePublished = DateParser.parse(dateText);
									if (datePublished != null) {
										contentToShare = contentToShare + ", " +
												DateUtils.formatDateTime(this,
														datePublished.getTime(),
														DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								contentToShare = contentToShare + album;
								if (hasDate) {
									Date datePublished = DateParser.parse(dateText);
									if (datePublished != null) {
										contentToShare = contentToShare + ", " +
												DateUtils.formatDateTime(this,
														datePublished.getTime(),
														DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date datePublished = DateParser.parse(dateText);
								if (datePublished != null) {
									contentToShare = contentToShare +
											DateUtils.formatDateTime(this,
													datePublished.getTime(),
													DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = contentToShare + ")";
						}
						// The URL is always appended after a space, whether or not the
						// parenthesised details were added.
						contentToShare = title + " ";
						contentToShare = contentToShare + currentItem.url;
					}
					// With a playlist but no item at trackIndex, shareText becomes the empty
					// contentToShare. Without a playlist it stays the activity title.
					shareText = contentToShare;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string resource before sending as plain
				// text.
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, shareText));
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		// Reached only from the share and preferences cases, which are the only ones that leave
		// intent assigned.
		startActivity(intent);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is shown, using the same rules as
	 * updateDownloadMenuItems and similar ones to updateGotoMenuItem.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			// Goto is shown only when the service holds this playlist and its current track is a
			// valid index other than the one on screen.
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.matches(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistActive &&
						currentTrackIndex != -1 &&
						currentTrackIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Download needs a downloadable, uncached item and a state canDownload allows. Cancel
		// needs a queued or downloading state. Delete needs a cached copy.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isStreamable = item != null && item.isDownloadable() &&
					!cacheService.hasFile(filename);
			if (downloadItem != null) {
				downloadItem.setVisible(isStreamable &&
						canDownload(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isStreamable &&
						isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() &&
						cacheService.hasFile(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * trackIndex is saved under "Track" so onCreate can restore the shown episode after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Takes the playlist from the manager when none is held, renders the track (saved index first,
	 * then the intent extra), binds both services, registers the receivers and refreshes the seek
	 * bar. At this point the services are usually not bound yet, so the connection callbacks
	 * repeat the service-dependent parts.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Kept when already set, so a playlist adopted from the service survives a stop and start.
		if (playlist == null) {
			playlist = Podcast39394_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int requestedIndex = -1;
			// A restored or previously shown index takes priority over the launch intent's
			// TRACK_INDEX extra.
			if (trackIndex != -1) {
				requestedIndex = trackIndex;
				showTrack(requestedIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (requestedIndex != -1) {
						showTrack(requestedIndex);
					}
				}
			}
		}
		// Read on every start, so a preference change takes effect when the user returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Bound only, without startService; BIND_AUTO_CREATE creates the service, and playEpisode
		// starts it explicitly when playback begins.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
			// PLAYER_TYPE 2 is the same value this screen assigns to audioService.playerType and
			// checks in broadcasts.
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStarting) {
			cacheServiceStarting = true;
			Intent cacheIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			// Already bound, so no connect callback will come; the cache files are pointed at here
			// instead.
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast39394_cache.dat");
			}
		}
		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so there is one registration per start.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Draws the bar from whatever is already known; it returns without changes until the audio
		// service is bound.
		updateSeekBar();
	}

	/**
	 * Saves cache state, unbinds both services, unregisters all three receivers and drops the
	 * cached seek bar and status views so onStart looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Called before cacheService is nulled below; cacheService can already be null here if the
		// bind never completed.
		AudioCacheService.requestSaveCache(this, cacheService);
		// A pending bind (serviceStarting) is unbound too, which cancels it before
		// onServiceConnected can arrive.
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarting) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarting = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so the next lookup finds the current view rather than a stale one.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int background, int textColor) {
		// 0xFFFFFFFF (-1) means no swatch, which leaves the music controls and header at their
		// default background.
		if (background != 0xFFFFFFFF)  {
			// Kept so the controls and header share the toolbar's background.
			toolbarColor = background;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		// The text colour is passed on; a textColor of -1 makes applyToolbarTint fall back to the
		// theme tint.
		applyToolbarTint(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Shows exactly one of play or pause, and points the container's click at the action that
	 * matches the shown button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		// Tapping the container while playing pauses, otherwise it plays.
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener :
					playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows the cache service's state label for the file; without a bound cache service the text
	 * is left unchanged.
	 */
	private void updateCacheStatus(String filename) {
		if (cacheService != null) {
			CacheState state = cacheService.getStatus(filename);
			setStatusText(state);
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu, but invalidates the menu only
	 * when a visibility actually changed. Frequent broadcasts such as download progress therefore
	 * do not rebuild the menu each time.
	 */
	private void updateDownloadMenuItems() {
		boolean refreshNeeded = false;
		if (cacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isStreamable = item != null && item.isDownloadable() &&
					!cacheService.hasFile(filename);
			if (downloadItem != null) {
				boolean visible = isStreamable && canDownload(filename);
				// The invalidation re-runs onPrepareOptionsMenu, which computes the same values,
				// so it does not cause further changes.
				if (visible != downloadItem.isVisible()) {
					downloadItem.setVisible(visible);
					refreshNeeded = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = isStreamable &&
						isQueuedOrDownloading(filename);
				if (visible != cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(visible);
					refreshNeeded = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = item != null && item.isDownloadable() &&
						cacheService.hasFile(getCurrentFile());
				if (visible != deleteItem.isVisible()) {
					deleteItem.setVisible(visible);
					refreshNeeded = true;
				}
			}
		} else {
			// Without a cache service or playlist, all three items are hidden, and the menu is
			// refreshed only if one was visible.
			if (downloadItem != null && downloadItem.isVisible()) {
				refreshNeeded = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				refreshNeeded = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshNeeded = true;
			}
		}
		// supportInvalidateOptionsMenu makes the toolbar redraw the menu.
		if (refreshNeeded) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows goto when the service is bound, a track is shown, playlists match, and the playlist's
	 * current index differs from the shown one. For example, it is visible while showing track 3
	 * and the service plays track 5, and hidden when both are 5.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean oldVisibility = gotoTrackItem.isVisible();
			// Evaluated in full before comparing, so the menu is invalidated only on a real
			// change.
			boolean newVisibility = audioService != null &&
					trackIndex != -1 &&
					isPlaylistActive() &&
					!(playlist != null &&
							playlist.getCurrentIndex() == trackIndex);
			if (oldVisibility != newVisibility) {
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Draws the bar for the shown track. When the service is prepared on this track it uses the
	 * live duration and position and starts progressUpdater if playing; otherwise it shows the
	 * progress stored in the cache service. It also reinstalls the drag listener and the
	 * play/pause state. Without a bound audio service nothing changes.
	 */
	private void updateSeekBar() {
		// Looked up again on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean playlistActive = playlist != null && playlist.matches(audioService.getPlaylist());
				boolean trackActive = playlistActive && audioService.currentTrackIndex == trackIndex;
				// The live path is taken only when the service is prepared and on this playlist
				// and track.
				if (audioService.isPrepared() && trackActive) {
					seekBar.setMax(audioService.getDuration());
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTime(TimeFormatter.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the 1000 ms refresh loop; progressUpdater re-posts itself while
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// The service is bound but on another track or not prepared, so the stored
					// position for this item is shown instead.
					AudioItem currentItem = null;
					if (playlist != null) {
						currentItem = playlist.getItem(trackIndex);
					}
					if (cacheService != null && currentItem != null) {
						int position = cacheService.getProgress(currentItem.url);
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}
				// Installed on every call, replacing the previous listener.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act. They seek the live service only when it is on this
						// track, but always update the time text and the stored progress, so a
						// later play starts from the dragged point.
						if (fromUser && audioService != null) {
							boolean playlistActive = playlist != null && playlist.matches(audioService.getPlaylist());
							if (playlistActive && audioService.currentTrackIndex == trackIndex) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if (cacheService != null) {
								cacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The pause button shows only when the service is playing this exact track.
				updatePlayPauseButtons(audioService.isPlaying() && trackActive);
			}
		}
	}

	/**
	 * Lazily finds the seek bar, which onStop clears.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns 0 when the layout has no seek bar, so play then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns the shown item's URL, which is the key used for cache status and progress, or an
	 * empty string when there is no playlist or item.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}
		// isCurrentFile rejects empty names, so this empty result never matches a broadcast's
		// file.
		return "";
	}

	/**
	 * Zeroes the bar and the time text, used when playback stops or another track takes over.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		int position = 0;
		if (seekBar != null) {
			seekBar.setProgress(position);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Lazily caches the view, so it works before and after layout lookups.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Matches only non-empty names equal to the shown item's URL.
	 */
	private boolean isCurrentFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (fileName.equals(getCurrentFile())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the command with startService, so the service keeps running after unbinding, and binds
	 * if not already bound.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceStarting = true;
			bindService(intent, this.audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			return;
		}
		// Already bound, so no connect callback will come; the bar is refreshed directly instead.
		updateSeekBar();
	}

	/**
	 * Restores visibility after stopping, because the blink may have left the text hidden; it does
	 * nothing until the time text has been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Shows free text such as progress, buffering or error messages, in place of a state label.
	 */
	private void setStatusMessage(String msg) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(msg);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void setStatusText(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * A swatch tint other than -1 is used as given. For -1, the tint comes from the toolbar theme
	 * attribute, and the previous tintColor is kept if that attribute does not resolve (0). The
	 * tint is then applied to the play and pause icons and the time, status, track and date texts.
	 */
	private void applyToolbarTint(int swatchTint) {
		if (swatchTint != 0xFFFFFFFF) {
			tintColor = swatchTint;
		} else {
			int tintStyleId = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (tintStyleId != 0) {
				tintColor = ThemeUtils.getTintColor(ThemeUtils.resolveColor(this,
						tintStyleId));
			}
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN draws the tint colour only where the icon has pixels, so the icon's shape
			// keeps its transparency.
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}

	/**
	 * Marks the file PAUSED in the cache service, then sends a PAUSE command. Both happen only
	 * when the service is on this playlist and track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
			boolean isCurrentTrackActive = audioService.currentTrackIndex == trackIndex;
			boolean canPause = isPlaylistActive && isCurrentTrackActive;
			if (canPause) {
				if (cacheService != null) {
					cacheService.setStatus(
							getCurrentFile(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Starts the shown track. Local and asset items play at once. Non-live downloadable items play
	 * from cache when a copy exists; otherwise STREAM mode plays them over the network and any
	 * other mode downloads them with autoplay. Every path that plays passes the seek bar position
	 * as SEEK_TO.
	 */
	private void playEpisode(PlayMode playMode) {
		// An out-of-range trackIndex, including -1, does nothing.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The service takes this playlist before the PLAY command, so TRACK_INDEX refers to this
		// list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem != null) {
			// Local and asset items play directly without cache checks; the status shows PLAYING
			// at once.
			if (currentItem.isLocal() ||
					currentItem.isAsset()) {
				Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
				// The bar's position is also written to the cache so a restored screen shows the
				// same resume point.
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekPosition);
				if (cacheService != null) {
					cacheService.setProgress(currentItem.url, seekPosition);
				}
				setStatusText(CacheState.PLAYING);
				startAudioService(intent);
			} else if (!currentItem.type.isLiveStream() &&
					currentItem.isDownloadable()) {
				// Downloadable items need the cache service, even to check for a cached copy.
				if (cacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				} else if (cacheService.hasFile(currentItem.url)) {
					// A cached copy plays through the normal PLAY command; the status shows
					// STREAMING only when the service is already streaming this same file.
					Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekPosition);
					cacheService.setProgress(currentItem.url, seekPosition);
					// audioService.getCurrentItem() is dereferenced directly whenever the service
					// is bound.
					boolean streaming = audioService != null &&
							isCurrentFile(audioService.getCurrentItem().url) &&
							audioService.isStreaming();
					setStatusText(streaming ? CacheState.STREAMING : CacheState.PLAYING);
					startAudioService(intent);
				} else if (playMode == PlayMode.STREAM) {
					// Stream mode: the status shows PLAYING if the service is already playing this
					// file from cache, otherwise STREAMING.
					Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekPosition);
					cacheService.setProgress(currentItem.url, seekPosition);
					boolean alreadyPlaying = audioService != null &&
							isCurrentFile(audioService.getCurrentItem().url) &&
							audioService.isPlayingCachedFile();
					setStatusText(alreadyPlaying ? CacheState.PLAYING : CacheState.STREAMING);
					startAudioService(intent);
				} else {
					// Download mode returns without feedback when the file is already queued,
					// downloading, downloaded or playing.
					if (!canDownload(currentItem.url)) {
						return;
					}
					String filename = currentItem.url;
					if (filename != null && filename.length() > 0) {
						boolean storageAvailable = StorageUtils.isStorageAvailable();
						if (storageAvailable) {
							cacheService.setProgress(currentItem.url, getSeekPosition());
							// downloadFile with true asks the cache service to play when the
							// download completes, starting from the progress stored just above.
							boolean downloading = cacheService.downloadFile(filename, true);
							if (!downloading) {
								Toast.makeText(this, R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * True only when the service holds this playlist and its track index is the shown one.
	 */
	private boolean isCurrentTrackActive() {
		if (audioService != null && playlist != null) {
			boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
			boolean isCurrentTrackActive = audioService.currentTrackIndex == trackIndex;
			if (isPlaylistActive && isCurrentTrackActive) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the service holds a playlist matching this one, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Allows a download unless the cache service is unbound or the file is already queued,
	 * downloading, downloaded or playing; NONE and other states are allowed.
	 */
	private boolean canDownload(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheState state = cacheService.getStatus(filename);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING
				&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}

	/**
	 * False when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheState status = cacheService.getStatus(filename);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * Lazily finds the download bar and hides it.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive stored position is applied; zero or a missing value leaves the bar as it is.
	 */
	private void restoreProgress(String filename) {
		if (cacheService != null) {
			int position = cacheService.getProgress(filename);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
		}
	}

	/**
	 * Prefers the cache service's state and uses fallbackState when that state is NONE or the
	 * service is unbound. For example, NONE with fallback PLAYING gives PLAYING.
	 */
	private CacheState resolveCacheState(String filename, CacheState fallbackState) {
		CacheState status = CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(filename);
		}
		if (status == CacheState.NONE) {
			status = fallbackState;
		}
		return status;
	}

	/**
	 * Renders an item: title, "x of y" position, relative date, description, cache status, stored
	 * progress and duration. It then refreshes the menu items and mirrors the service's playback
	 * state the same way the STATE_CHANGED broadcast does.
	 */
	private void showTrack(int requestedIndex) {
		if (playlist == null) {
			return;
		}
		// An index with no item leaves trackIndex and the screen unchanged.
		AudioItem item = playlist.getItem(requestedIndex);
		if (item == null) {
			return;
		}
		// Assigned before the helpers below run, because they all read trackIndex through
		// getCurrentFile or getItem.
		trackIndex = requestedIndex;
		String trackTitle = item.title;
		String trackDescription = item.description;
		String dateText = "";
		// A parsed date is shown relative to now with abbreviated units; a date that fails to
		// parse is shown as raw text, and an empty one hides the date view.
		if (item.date != null && item.date.length() > 0) {
			Date datePublished = DateParser.parse(item.date);
			Date currentDate = new Date();
			if (datePublished != null) {
				CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(datePublished.getTime(),
						currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				dateText = relativeDate.toString();
			} else {
				dateText = item.date;
			}
		}
		TextView trackTitleText = (TextView) findViewById(R.id.title_text);
		if (trackTitleText != null) {
			trackTitleText.setText(trackTitle);
		}
		int length = 0;
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			length = playlist.size();
			// Shown as one-based; index 0 in a 12-item list reads as 1 of 12.
			String trackIndexText = getString(R.string.x_of_y, trackIndex + 1, length);
			if (trackText != null) {
				trackText.setText(trackIndexText);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else if (dateTextView != null) {
			dateTextView.setVisibility(View.GONE);
		}
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(trackDescription != null ? trackDescription
					: getString(R.string.no_description));
		}
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		length = "".length();
		if (length > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		// Each cache lookup here does nothing while the cache service is unbound;
		// cacheServiceConnection repeats them once it binds.
		updateCacheStatus(item.url);
		CacheState status = CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(item.url);
		}
		// The download bar stays visible only while this file is still downloading.
		if (status != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreProgress(item.url);
		// The item's own duration sets the total time and the bar maximum, with the maximum scaled
		// by 1000. updateSeekBar replaces both with the service's duration once this track is
		// active.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// The goto and download menu items depend on the new trackIndex, so they are recomputed
		// after it changes.
		updateGotoMenuItem();
		updateDownloadMenuItems();
		// The branches below follow the service's overall state and do not check that the service
		// is on this track.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				CacheState newState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
				setStatusText(newState);
			} else if (playbackState == PlaybackState.Paused) {
				startBlink();
				setStatusText(CacheState.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				CacheState newState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
				setStatusText(newState);
			} else if (playbackState == PlaybackState.Preparing) {
				stopBlink();
				boolean isCached = false;
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					boolean isStreamable = currentItem != null && currentItem.isDownloadable();
					if (isStreamable) {
						isCached = cacheService != null &&
								cacheService.hasFile(currentItem.url);
					}
					if (isStreamable && !isCached) {
						String preparingText = getString(R.string.buffering);
						setStatusMessage(preparingText);
					}
				}
			}
		}
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
	}

	/**
	 * Adds an entry only when its id is not already present, so repeated rules cannot duplicate an
	 * entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}

	/**
	 * Reacts to audio service broadcasts: state changes, position ticks, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev455392.app1050208.extra.CURRENT_ITEM");
				// Handled only for this screen's player type, with the playlist's current index on
				// the shown track and the broadcast item equal to that current item. Any other
				// state change resets this screen's bar, shows play and stops the blink.
				boolean match = playerType == 2 &&
						playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.matches(playlist.getCurrentItem());
				if (match) {
					// stateName must be the name of a PlaybackState constant for valueOf to
					// succeed.
					PlaybackState state = PlaybackState.valueOf(stateName);
					boolean isPlaying = state == PlaybackState.Playing;
					updatePlayPauseButtons(isPlaying);
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						CacheState fallbackState = CacheState.PLAYING;
						CacheState newState = resolveCacheState(getCurrentFile(), fallbackState);
						setStatusText(newState);
					} else if (state == PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						CacheState newState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
						setStatusText(newState);
					} else if (state == PlaybackState.Preparing) {
						stopBlink();
						boolean isCached = false;
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							boolean isStreamable = item != null && item.isDownloadable();
							if (isStreamable) {
								isCached = cacheService != null &&
										cacheService.hasFile(item.url);
							}
							if (isStreamable && !isCached) {
								String preparingText = getString(R.string.buffering);
								setStatusMessage(preparingText);
							}
						}
					}
					// Returns early unless playing; the goto menu item is refreshed only for a
					// Playing state.
					isPlaying = PlaybackState.valueOf(stateName) == PlaybackState.Playing;
					if (!isPlaying) {
						return;
					}
					updateGotoMenuItem();
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED".equals(action)) {
				// A position tick for the shown file moves the bar and stores the position, so
				// stopping and returning resumes there.
				String file = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILE");
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now-playing text changes need no update here
			} else if ("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track unless that track is already shown.
				int trackIndexValue = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", -1);
				if (trackIndexValue != trackIndex) {
					showTrack(trackIndexValue);
				}
			} else if ("com.mivorio.dev455392.app1050208.broadcast.ERROR".equals(action) && audioService != null) {
				setStatusText(CacheState.ERROR);
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts for the shown file and to loading of this screen's two
	 * cache files. It keeps the status line and the download menu items in step.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILENAME");
				// Only loads of the two files set in the connection callbacks refresh the menu.
				if (fileName != null &&
						(fileName.equals("audio_cache.dat") || fileName.equals("Podcast39394_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Every per-file action below ignores broadcasts whose FROM_URI is empty or is not
				// the shown file.
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are treated alike: a cached copy now exists.
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					// The position is stored together with DOWNLOADED so a later play resumes
					// there. -1 means the service is unbound or on another track, and only the
					// status is set.
					if (cacheService != null && playlist != null) {
						int currentPosition = -1;
						if (isCurrentTrackActive()) {
							currentPosition = audioService.getPosition();
						}
						if (currentPosition != -1) {
							cacheService.setProgressAndStatus(fromUri,
									currentPosition, CacheState.DOWNLOADED);
						} else {
							cacheService.setStatus(fromUri,
									CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a "deleted" message, then after 4500 ms replaces it with the playback
				// state if the service is playing or paused, or with the cache state otherwise.
				// The menu items are refreshed at that point.
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					String text = context.getString(R.string.status_deleted);
					setStatusMessage(text);
					if (handler != null) {
						// Delay in milliseconds.
						final int delay = 4500;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									CacheState newState;
									if (audioService.isPlaying()) {
										newState = CacheState.PLAYING;
										setStatusText(newState);
									} else if (audioService.isPaused()) {
										newState = CacheState.PAUSED;
										setStatusText(newState);
									} else if (cacheService != null) {
										newState = cacheService.getStatus(getCurrentFile());
										setStatusText(newState);
									}
								} else if (cacheService != null) {
									CacheState newState = cacheService.getStatus(getCurrentFile());
									setStatusText(newState);
								}
								updateDownloadMenuItems();
							}
						}, delay);
					}
					Toast.makeText(Podcast39394_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE uses the FILE extra, not FROM_URI, to name the file.
				String file = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILE");
				if (file != null && file.length() > 0 &&
						file.equals(getCurrentFile())) {
					String statusText = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATUS");
					if (statusText != null) {
						// The STATUS extra must name a CacheState constant.
						CacheState state = CacheState.valueOf(statusText);
						setStatusText(state);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to download progress, cancellation and errors for the shown file, updating the status
	 * line, the download bar and the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					// Both extras default to 0 when missing; a total of 0 takes the size-only
					// branch.
					long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.TOTAL_BYTES", 0);
					if (totalBytes > 0) {
						String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);
						// Both values are converted with the same helper, so the bar's max and
						// progress use the same units.
						int progressKB = TimeFormatter.toProgressUnits(progressBytes);
						int totalKB = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(progressKB);
							// The bar hides itself once progress reaches the total.
							int newVisibility = progressKB < totalKB ?
									View.VISIBLE : View.GONE;
							downloadProgress.setVisibility(newVisibility);
						}
					} else {
						// With the total unknown, only the bytes so far are shown, and the
						// download bar is left untouched.
						String messageText = context.getString(R.string.downloading_x_bytesize);
						String message = TimeFormatter.formatSize(context, progressBytes,
								messageText);
						setStatusMessage(message);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Play-button click: plays the shown track in the preferred mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pause-button click: pauses only if the service is on this track.
	 */
	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
}
