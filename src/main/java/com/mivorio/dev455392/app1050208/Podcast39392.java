/*
 * Shows a podcast's episodes in a list and drives playback through AudioService and downloads
 * through AudioCacheService. The playlist comes from one of two places. It is built directly from
 * resource arrays, or it is loaded or expanded by the Podcast39392_PlaylistManager service, which
 * hands back a static loaded playlist and announces it with a local broadcast. onStart binds both
 * services and registers the broadcast receivers, and onStop saves the playlist, cancels the cache
 * sync, unbinds and unregisters, so the shared fields player, cacheService and playlist are only
 * live between those calls. Row context menus encode the action in the group id and the row in the
 * item id. Track info is fetched by metadata tasks behind managed dialogs 3 (progress) and 2
 * (result).
 */
package com.mivorio.dev455392.app1050208;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the transport buttons, the row click listener and the row context
 * menu builder for its own adapter, which refreshList passes `this` to.
 */
public class Podcast39392 extends MivorioActivity
	implements View.OnClickListener,
		EpisodeListAdapter.ItemClickListener,
		EpisodeListAdapter.ContextMenuListener {

	/**
	 * Holds the EpisodeListAdapter only after refreshList has run once, so every caller
	 * null-checks getAdapter() before casting or notifying.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate asks ActivityIds for it, and is then used to name the page in the
	 * fallback share text.
	 */
	int podcastId = -1;

	/**
	 * Gates the download entries (groups 11 and 12) in onCreateItemContextMenu; shared by all
	 * instances because it is static.
	 */
	private static boolean downloadEnabled = true;
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Carries the context-menu group (1 ringtone, 2 notification, 3 alarm) and its row across the
	 * rationale dialog, the system settings screen and the permission result; -1 in both means
	 * nothing is pending, and every outcome resets them.
	 */
	private int pendingGroup = -1;
	private int pendingItemIndex = -1;
	private PlayMode streamType = PlayMode.STREAM;
	private Toast toast = null;
	private int lastSeekPosition = -536870913;
	private int lastPlayedPosition = -536870913;

	/**
	 * Set from the binder's service reference in onServiceConnected and cleared only in onDestroy,
	 * so it can outlive the binding; isPlayingThisPlaylist and most handlers guard on it being
	 * non-null.
	 */
	private AudioService player;
	private boolean playerBound = false;
	/**
	 * True from the moment bindService is called in onStart or playTrack, which is earlier than
	 * playerBound; onStop keys its unbindService on this flag so a bind still in flight is also
	 * undone.
	 */
	private boolean playerStarting = false;
	private AudioServiceReceiver playerReceiver;

	/**
	 * All three start false, so groups 1–3 are ignored in onContextItemSelected, and
	 * onCreateItemContextMenu adds no entries for them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * shareEnabled adds the per-row share entry (group 4); shareMenuEnabled keeps or removes the
	 * toolbar share action in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = true, shareMenuEnabled = true;

	private AudioCacheService cacheService;
	/**
	 * cacheStarted is set before binding in onStart and is what onStop tests before unbinding;
	 * cacheBound only becomes true once the connection callback runs.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheServiceReceiver cacheReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by the playlist manager's result and by the service's own instance when the two
	 * match, so code must read the field afresh rather than keep an old reference.
	 */
	private Playlist playlist;
	private AudioDataSource dataSource;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private boolean timeVisible = false;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;

	/**
	 * Created with the activity on the main thread; metadata task callbacks post dialog and toast
	 * work through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private CacheSyncTask syncTask;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; whichever of refreshList or the
	 * player connection first sees both a playlist and a player plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	/**
	 * needRefreshAction decides whether the refresh menu item exists; refreshSpinning remembers a
	 * spinner request made before that item was available.
	 */
	private boolean needRefreshAction;
	private boolean autoPlayPending;
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean retainingInstance;

	/**
	 * The track-info fields below are what dialog 2 displays; onSaveInstanceState stores and
	 * onCreate restores them so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem pendingItem;
	MetadataTask currentTask;
	/**
	 * Volatile because metadata task callbacks write it and isNotLastBadHtml reads it; it holds
	 * the last live-stream URL whose page failed to load.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Each tick applies the current timeVisible flag and then flips it, so the time label
	 * alternates between shown and hidden on successive ticks.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Copies the player's position into the seek bar and time label, then reschedules itself one
	 * second later only while the player is playing, so a pause or stop ends the loop after one
	 * more update.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (player == null) return;
			if (seekBar == null) return;
			int pos = player.getPosition();
			// A position of -1 shows "0:00" in the label, although the seek bar still receives -1.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setTimeText(TimeFormatter.formatTime(pos));
			} else {
				seekBar.setProgress(pos);
				setTimeText("0:00");
			}
			if (player.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/** broadcast receivers */

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this page's playlist.
		 * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time label, and
		 * ERROR puts the message in the title view through setStatusText.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter trackAdapter = trackList.getAdapter();
				if (trackAdapter != null) {
					trackAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.formatTime(seekPos));
				}
			} else if ("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev455392.app1050208.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Redraws rows on status changes. On DELETED it toasts only when the URL belongs to this
		 * playlist. On LOADED it restarts the cache sync, and on ERROR it toasts a non-empty
		 * message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter trackAdapter = trackList.getAdapter();
				if (trackAdapter != null) {
					trackAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUrl(fromUri);
				}
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUrl(fromUri);
					if (trackIndex != -1) {
						Toast.makeText(Podcast39392.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILENAME");
				// Only the shared cache file and this podcast's file count; these are the two
				// names the cache connection and onStart select and preload.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39392_cache.dat"))) {
					startCacheSync();
					final RecyclerView.Adapter trackAdapter = trackList.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast39392.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app1050208.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev455392.app1050208.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's static loaded playlist,
		 * reapply this page's repeat and shuffle modes, hand it to the player through
		 * attachPlaylist and redraw. Only the loaded case saves it again, and only the expanded
		 * case stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so the match is against the list
				// the page showed before loading; a player with no playlist also receives the new
				// one.
				boolean attachPlaylist = (player != null
						&& (player.getPlaylist() == null || player.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast39392_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					savePlaylist();
					if (attachPlaylist) {
						player.setPlaylist(playlist);
						player.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachPlaylist = (player != null
						&& (player.getPlaylist() == null || player.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast39392_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					if (attachPlaylist) {
						player.setPlaylist(playlist);
						player.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for any string that is not a
					// PlaylistStatus constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/** Asynctasks */

	final class CacheSyncTask extends AsyncTask<Void, File, Boolean> {
		/**
		 * Runs on a worker thread on copies of the activity's fields taken as it begins, since
		 * onStop and onDestroy null those fields on the main thread meanwhile. The loop checks
		 * isCancelled() for every item, so the cancel in onStop stops it between items.
		 */
		protected Boolean doInBackground(Void... list) {
			final Playlist playlist = Podcast39392.this.playlist;
			final AudioService player = Podcast39392.this.player;
			final AudioCacheService cacheService = Podcast39392.this.cacheService;

			// Set whenever a keep flag or cache state is written, so onPostExecute redraws only
			// after real updates.
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				// When storage is unavailable every file check below yields false, so kept items
				// lose their keep flag and downloaded items fall back to NONE.
				boolean keepFiles = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (player != null) {
					boolean playing = playlist.matches(player.getPlaylist());
					// When the service is on another playlist, an empty item is used so that no
					// row matches the playing item.
					AudioItem playingItem = (playing) ? player.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i=0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isPlayingItem = item.matches(playingItem);
							if (cacheService.isCached(uri)) {
								final CacheItem cacheItem = cacheService.getCacheItem(uri);
								// A kept item whose file has gone loses its keep flag; one whose
								// file still exists is left as it is.
								if (cacheItem.keep) {
									boolean fileExists = false;
									if (keepFiles) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										cacheService.setKeepFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (keepFiles) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (fileExists) {
										cacheService.setKeepFlag(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state comes from the cacheItem fetched earlier in this pass,
								// before the writes above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when automatic download is
								// allowed and the item is a downloadable, non-live file.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.url, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playing || !isPlayingItem) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current row is overwritten from the live player:
							// STREAMING or PLAYING while playing, PAUSED while paused. Any other
							// player state skips the row without setting changed.
							if (playing && isPlayingItem) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (player.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a player only file repair is done. The continue statements skip rows
					// that need no write, so changed is set only for a cleared keep flag, a new
					// keep flag or a reset to NONE.
					int size = playlist.size();
					for (int i=0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (cacheService.isCached(uri)) {
								final CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.keep) {
									boolean fileExists = false;
									if (keepFiles) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										cacheService.setKeepFlag(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (keepFiles) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (fileExists) {
										cacheService.setKeepFlag(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		protected void onCancelled() {
		}

		protected void onPostExecute(Boolean changed) {
			// A cancelled task never touches the list, even if it finished its loop.
			if (!isCancelled() && changed.booleanValue()) {
				if (trackList != null) {
					final RecyclerView.Adapter trackAdapter = trackList.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/** connections */

	private ServiceConnection playerConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// If the service already holds a non-empty playlist matching this one, the page adopts
			// the service's instance so both share one current index and state. If the service
			// holds none or an empty one, it is given this page's list. A non-matching, non-empty
			// service playlist is left untouched.
			player = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			playerBound = true;
			Playlist loadedPlaylist;
			if (playlist != null && player != null) {
				loadedPlaylist = player.getPlaylist();
				if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
					boolean match = playlist.matches(loadedPlaylist);
					if (match) {
						playlist = loadedPlaylist;
						player.playerType = 2;
						player.setActive(true);
						EpisodeListAdapter trackAdapter = (EpisodeListAdapter) trackList.getAdapter();
						if (trackAdapter != null) {
							trackAdapter.setPlaylist(loadedPlaylist);
						}
					}
				} else {
					player.setPlaylist(playlist);
					player.playerType = 2;
					player.setActive(true);
				}
				startCacheSync();
				// The launch track takes priority over autoPlayPending; both are cleared so a
				// later refreshList does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		// Only the flag is cleared; the player field keeps its reference until onDestroy.
		public final void onServiceDisconnected(ComponentName name) {
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The shared cache file becomes current and this podcast's file is preloaded; the
			// resulting LOADED broadcasts restart the sync in AudioCacheServiceReceiver.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast39392_cache.dat");
			if (player != null && playlist != null) {
				boolean match = playlist.matches(player.getPlaylist());
				if (match) {
					player.setActive(true);
				}
			}
			// The adapter may not exist yet if the playlist is still loading; refreshList passes
			// cacheService when it later creates the adapter.
			EpisodeListAdapter trackAdapter = (EpisodeListAdapter) trackList.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setCache(cacheService);
			}
			startCacheSync();
		}

		public final void onServiceDisconnected(ComponentName name) {
			// The adapter drops its cache reference too, so rows stop reading a service that is
			// gone.
			cacheBound = false;
			cacheService = null;
			dataSource = null;
			EpisodeListAdapter trackAdapter = (EpisodeListAdapter) trackList.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setCache(null);
			}
		}
	};

	/** requests */

	static PendingIntent createPlayIntent(final Context context, final Playlist playlist,
			final int trackIndex, final String title, final int requestCode) {
		// Builds a PendingIntent that makes AudioService play the given track with player type 2.
		// It carries the playlist id, the manager prefix and an optional title, plus a nested
		// PendingIntent that reloads the saved playlist JSON so the service can restore the list
		// when this one fires later. Extras are not part of PendingIntent matching, so each caller
		// needs its own request code; onContextItemSelected passes RequestCodes.next() for this
		// reason.
		Intent playIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY",
					null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast39392_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev455392.app1050208.extra.TITLE", title);
		}
		Intent loadIntent = Podcast39392_PlaylistManager.createLoadIntent(context, "Podcast39392_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	private void requestStoragePermission(final int itemId, final int position) {
		// The pending pair is stored first because the dialog, the system prompt and
		// onRequestPermissionsResult all resume from it rather than from these parameters.
		pendingGroup = itemId;
		pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(Podcast39392.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast39392.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The group id doubles as the permission request code, which
								// onRequestPermissionsResult maps back to a ringtone type: 1
								// ringtone, 2 notification, 3 alarm.
								ActivityCompat.requestPermissions(Podcast39392.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroup = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						pendingGroup = -1;
						pendingItemIndex = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(Podcast39392.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						itemId);
			}
		} else {
			// With storage already granted the action runs at once, for example group 2 at row 4
			// sets row 4 as the notification sound, and nothing stays pending.
			switch (itemId) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingGroup = -1;
			pendingItemIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// WRITE_SETTINGS is a special grant from API 23 on; earlier versions treat it as held.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestWriteSettingsPermission(final int itemId, final int position) {
		pendingGroup = itemId;
		pendingItemIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings screen for this package; request code 50
						// makes onActivityResult recheck and continue with the storage permission
						// for the saved group and row.
						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev455392.app1050208"));
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingGroup = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				pendingGroup = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener clickListener,
									  final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One listener serves both buttons and tells them apart by `which`; the cancel listener
		// covers back and outside taps, which call neither button.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void loadPlaylist(final long maxAge) {
		// Asks the manager service to load the saved JSON with the given maximum age in
		// milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.action.LOAD",
									  null, this, Podcast39392_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME",
				"Podcast39392_playlist.json");
		loadIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.action.EXPAND",
									  null, getApplicationContext(), Podcast39392_PlaylistManager.class);
		// The default playlist is built without addTracks, unlike the non-expandable path in
		// onCreate. It is stored as the manager's loaded playlist, and the manager fills it from
		// the four resource arrays sent below, saves it and answers with PLAYLIST_EXPANDED.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast39392/podcast_playlist_1050208_455392_39392";
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = Podcast39392.this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityName = "com.mivorio.dev455392.app1050208.Podcast39392_Episode";
		Playlist defaultPlaylist = builder.build();
		Podcast39392_PlaylistManager.setLoadedPlaylist(defaultPlaylist);
		expandIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39392_track_files);
		expandIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39392_track_titles);
		expandIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39392_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39392_track_types);
		expandIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME",
				"Podcast39392_playlist.json");
		expandIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.action.SAVE",
									  null, this, Podcast39392_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME", "Podcast39392_playlist.json");
		// The manager saves its static loaded playlist, so the current list must be placed there
		// before the start command is sent.
		Podcast39392_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startCacheSync() {
		// Each call replaces syncTask, so onStop can cancel only the latest one. Tasks started
		// with execute run one after another on AsyncTask's serial executor, so overlapping
		// requests queue rather than run together.
		syncTask = new CacheSyncTask();
		if (syncTask != null) {
			syncTask.execute();
		}
	}

	private void startRefreshAnimation() {
		// Before the menu is created there is no refreshItem, so the request is remembered in
		// refreshSpinning; onCreateOptionsMenu replays it, and the flag is also kept in the saved
		// state.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshSpinning = false;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Starts from SEQUENTIAL; the builders in onCreate and expandPlaylist, the playlist
		// receiver and the shuffle indicator all take their mode from here.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if( shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (player != null) {
				shuffleMode = player.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both objects exist and the service's playlist matches this page's; the
		// receivers and the prev and next buttons use it to decide between commanding the service
		// and editing the list locally.
		return (player != null) && (playlist != null) && playlist.matches(player.getPlaylist());
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible (-1), and
			// refreshList scrolls back to it; commit writes synchronously before onPause returns.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private String ringtoneTypeName(int type) {
		int resId = 0;

		// Every caller passes one of these three RingtoneManager types; any other value throws.
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Handing the item to SetRingtoneService requires mounted external storage, a valid row, a
	 * non-live item and, for the ringtone type only, a phone radio. Each failed check shows its
	 * own toast and stops. Notification and alarm sounds are still allowed without a radio.
	 */
	private void setAsRingtone(final int position, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else {
						// a ringtone can't be set on a device without a phone radio
						boolean useCellular = true;
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							useCellular = false;
						}
						if (!useCellular && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						} else {
							final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev455392.app1050208.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev455392.app1050208.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev455392.app1050208.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The current index moves even when the player or the adapter is missing, so the row
			// is marked as current before any playback starts.
			playlist.setCurrentIndex(position);
		}
		EpisodeListAdapter trackAdapter = (EpisodeListAdapter) trackList.getAdapter();
		AudioItem item = (trackAdapter != null) ? (AudioItem) trackAdapter.getItem(position) : null;
		if (item == null || player==null) {
			return;
		}
		// The service gets the whole playlist and is made active before the play command, so the
		// track index in the intent refers to this list.
		player.setPlaylist(playlist);
		player.playerType = 2;
		player.setActive(true);
		Intent intent = new Intent(player.getPlayAction(),
								   null, this, player.getClass());
		intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", position);
		if (cacheService!=null) {
			// A saved position from the cache, for example 42000, is sent as SEEK_TO so playback
			// resumes there; a negative value means none is stored and nothing is sent.
			int seekPosition = cacheService.getProgress(item.url);
			if (seekPosition >= 0) {
				intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekPosition);
			}
		}
		startService(intent);
		// Cleared so the next setStatusText looks the view up again.
		trackTitleView = null;
		// If no connection exists yet, binding starts one, and onServiceConnected then adopts or
		// hands over the playlist.
		if (!playerBound) {
			playerStarting = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private static String getAnalyticsEvent() {
		// Lower-casing gives the fixed string "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (artist, album, date) url", dropping missing parts and the parentheses when
	 * all three are missing; the date is formatted with an abbreviated month. For example, a title
	 * "Ep 1" with only an album "S1" gives "Ep 1 (S1) " followed by the URL. Without a title only
	 * the URL is used, and with neither the empty string is passed to the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String yearString = item.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (yearString != null && yearString.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String line = title + " (";
					Date date;
					if (hasArtist) {
						line += artist;
						if (hasAlbum) {
							line += ", " + album;
						}
						if (hasYear) {
							date = DateParser.parse(yearString);
							line += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasAlbum) {
						line += album;
						if (hasYear) {
							date = DateParser.parse(yearString);
							line += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasYear) {
						date = DateParser.parse(yearString);
						line += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
					}
					line += ")";
					title = line;
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.url;
				desc = title;
			} else {
				if (item.url != null && item.url.length() > 0) {
					desc = item.url;
				}
			}
		}
		desc = getString(R.string.listening_to, desc);
		return desc;
	}

	/**
	 * Callers can be metadata task callbacks, so the dialog work is posted to the main thread. The
	 * progress dialog 3 is removed, the fields are filled and dialog 2 is shown starting at the
	 * top.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(item.url);
				}
			});
		}
	}

	/** event callbacks */

	public boolean onContextItemSelected(MenuItem item) {
		// Only groups added by onCreateItemContextMenu are handled; any other group falls through
		// to the superclass.
		Intent intent = null;
		boolean itemHandled = false;
		// The item id carries the list position and the group id carries the action. Group ids
		// must match the menu.add calls in onCreateItemContextMenu.
		int position = item.getItemId();
		// An item id of -1 is not a row position, so it goes straight to the superclass.
		if( position != -1 ) {
			itemHandled = true;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// Setting a sound needs the system write-settings grant first and then storage
					// permission; without the first, the chain goes through the settings screen
					// and onActivityResult.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(groupId, position);
						} else {
							requestWriteSettingsPermission(groupId, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(groupId, position);
						} else {
							requestWriteSettingsPermission(groupId, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(groupId, position);
						} else {
							requestWriteSettingsPermission(groupId, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// If describeItem's text comes out empty, the page's own name is
								// shared instead.
								String title = describeItem(audioItem);
								if (title.length() == 0) {
									String activityTitle = ActivityIds.getName(this, podcastId);
									title = getString(R.string.listening_to, activityTitle);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						// Download-and-play is only for downloadable, non-live items. The play
						// PendingIntent is handed to the cache service, through the bound instance
						// or a DOWNLOAD start command, so playback can start once the file
						// arrives.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = Podcast39392.createPlayIntent(this, playlist,
									position, audioItem.title, requestCode);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
								} else {
									final Intent downloadIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download only; with no bound service the same DOWNLOAD command is
							// sent with AUTOPLAY false.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.url, false);
							} else {
								final Intent downloadIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound service; without it the choice does nothing.
					if (playlist != null && cacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only on the row the service is currently playing from
					// this playlist; for any other row they are ignored.
					if (player == null || playlist == null ||
							!(playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(position))) {
						break;
					} else {
						player.playerType = 2;
						player.setActive(true);
						intent = new Intent(player.getPauseAction(), null, Podcast39392.this, player.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (player == null || playlist == null ||
							!(playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(position))) {
						break;
					} else {
						player.playerType = 2;
						player.setActive(true);
						intent = new Intent(player.getStopAction(), null, Podcast39392.this, player.getClass());
						startService(intent);
					}
					break;
				case 18:
					if (player == null || playlist == null) {
						break;
					} else {
						boolean rewound = false;
						// For the current track the player seeks to 0 and the saved progress is
						// reset. For any other row only the saved progress is reset, which makes
						// the next playTrack start from the beginning. The rows are redrawn when
						// either happened.
						boolean sameAsCurrent = (playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(position));
						if (sameAsCurrent) {
							player.playerType = 2;
							player.setActive(true);
							player.seekTo(0);
							if (cacheService != null) {
								String uri = playlist.getUrl(position);
								cacheService.setProgress(uri, 0);
							}
							rewound = true;
						} else if (cacheService != null) {
							String uri = playlist.getUrl(position);
							cacheService.setProgress(uri, 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter trackAdapter = trackList.getAdapter();
							if (trackAdapter != null) {
								trackAdapter.notifyDataSetChanged();
							}
						}
						break;
					}
				case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							} else {
								final Intent deleteIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The row is stored for onPrepareDialog of dialog 3, which starts the
							// metadata fetch for it.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
				} break;
				default:
					itemHandled = false;
					break;
			}
		}
		// Unhandled groups, including 1–3 while their flags are off, reach the superclass only
		// through the default case, because those groups set itemHandled before checking their
		// flags.
		return (itemHandled) ? true : super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored. The playlist reaches the episode screen through the
		// manager's static slot, not the intent, and the launch goes through AdLoader.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast39392_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast39392_PlaylistManager.setLoadedPlaylist(playlist);

		ActivityLauncher launcher = new ActivityLauncher(Podcast39392.this, intent);
		AdLoader.launchActivity(this, launcher);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the action as its group id and the row as its item id, matching
		// onContextItemSelected. Without a bound cache service only share and track info are
		// offered.
		if (playlist != null && playlist.isValidIndex(position) ) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				boolean playNow = (player != null && playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(position));
				AudioService.PlaybackState playerState = playlist.playbackState;
				// This branch covers remote downloadable items with no local file. Download
				// entries are offered unless the item is queued, downloading, downloaded or
				// playing, and download-and-play is also hidden while it streams.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal()
						&& !cacheService.hasFile(audioItem.url)) {
					if (downloadEnabled) {
						String uri = audioItem.url;
						boolean canDownload = false;
						if (cacheService != null) {
							CacheItem.CacheState state = cacheService.getStatus(uri);
							canDownload = (state != CacheItem.CacheState.QUEUED &&
									state != CacheItem.CacheState.DOWNLOADING &&
									state != CacheItem.CacheState.DOWNLOADED &&
									state != CacheItem.CacheState.PLAYING);
						}
						if (canDownload) {
							if (cacheService.getStatus(audioItem.url) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					// show the cancel download option only if it is downloading
					String uri = audioItem.url;
					boolean isDownloading = false;
					if (cacheService != null) {
						CacheItem.CacheState state = cacheService.getStatus(uri);
						isDownloading = (state == CacheItem.CacheState.DOWNLOADING);
					}
					if (isDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					String currentUri = audioItem.url;
					boolean canStream = false;
					if (cacheService != null) {
						CacheItem.CacheState currentState = cacheService.getStatus(currentUri);
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						canStream = (currentState != CacheItem.CacheState.STREAMING &&
								currentState != CacheItem.CacheState.DOWNLOADING &&
								currentState != CacheItem.CacheState.DOWNLOADED &&
								currentState != CacheItem.CacheState.PLAYING);
					}
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					if (playNow && player.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// For the service's current row, stop appears while playing or paused and
					// rewind only past position 0. For other rows rewind appears when the cache
					// holds progress, for example a paused track at 30 seconds.
					if (playNow && (player.isPlaying() || player.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (player == null || player.getPosition() <= 0) {
						} else {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local, non-downloadable or already-downloaded items use the state copied
					// into the playlist by attachPlaylist rather than querying the service. Play
					// is hidden only while the current row is playing.
					if (playNow && playerState == AudioService.PlaybackState.Playing) {
					} else {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (playNow) {
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (player == null || player.getPosition() <= 0) {
						} else {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache has a file for this URL.
					if (audioItem != null && cacheService.hasFile(audioItem.url)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, position, 0, R.string.track_info_dialog_title);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39392_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// The parent class names come straight from a string-array resource.
		String[] classes = res.getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
			// Request code 50 comes from requestWriteSettingsPermission. With the grant, the saved
			// group and row continue to the storage step; without it, the pending pair is dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingGroup != -1 && pendingItemIndex != -1) {
						requestStoragePermission(pendingGroup, pendingItemIndex);
					}
				} else {
					pendingGroup = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the whole playlist to the service and plays its current index, or track 0
			// when there is no playlist.
			if (viewId == R.id.play) {
				Intent intent;
				if (player != null) {
					player.setPlaylist(playlist);
					player.playerType = 2;
					intent = new Intent(player.getPlayAction(),
										null, Podcast39392.this, player.getClass());
					final int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				Intent intent;
				if (player != null) {
					intent = new Intent(player.getPauseAction(),
										null, Podcast39392.this, player.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				Intent intent;
				if (player != null) {
					intent = new Intent(player.getStopAction(),
										null, Podcast39392.this, player.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this list, prev and next are sent to it. Otherwise only
				// the playlist's current index moves locally and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(player.getPreviousAction(),
										null, Podcast39392.this, player.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter trackAdapter = trackList.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(player.getNextAction(),
										null, Podcast39392.this, player.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter trackAdapter = trackList.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = Podcast39392.this.getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = Podcast39392.this.getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message = null;
				// Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
				// to OFF, and shows the matching message.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
				}
				setRepeatMode(repeatMode, message);
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39392_activity_title);
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (podcastId == -1) {
			podcastId = ActivityIds.getIndex(this);
		}

		// Set when a track-info fetch was in progress at save time; together with showingTrackInfo
		// it makes onCreate load with a maximum age of 0.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys here must match those written in onSaveInstanceState, including
			// "LastBad7Html" as spelled.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The launch track plays on a fresh start only; a recreated page leaves playback as it is.
		final Intent intent = getIntent();
		// The extra is read only on a fresh start, so a recreated page does not replay the launch
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded through the manager and a
		// fixed one is built here and shown at once. When the manager is already busy, its result
		// arrives later through PlaylistManagerReceiver.
		if (!Podcast39392_PlaylistManager.isLoadingOrExpanding(this)) {
			// check if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39392_track_types, R.array.Podcast39392_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean forceRefresh = (showingTrackInfo || trackInfoPending);
				// a saved playlist is reused for up to one day
				long maxAge = (forceRefresh) ? 0 : 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast39392/podcast_playlist_1050208_455392_39392";
				builder = builder.addTracks(this, R.array.Podcast39392_track_files, R.array.Podcast39392_track_titles,
						R.array.Podcast39392_track_descriptions, R.array.Podcast39392_track_types);
				builder.origin = Playlist.PlaylistOrigin.MANUAL;
				builder.shuffleMode = Podcast39392.this.getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityName = "com.mivorio.dev455392.app1050208.Podcast39392_Episode";
				playlist = builder.build();
				refreshList();
			}
		} else {
			// After recreation these flags came from the bundle; on a fresh start they are
			// computed here, and a running expansion restarts the spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast39392_track_types, R.array.Podcast39392_track_files);
			}
			if (Podcast39392_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialogs created here are managed and reused until removeDialog, so per-show content is
		// filled in onPrepareDialog. The inflated view is kept in trackInfoView for that method
		// and for onSaveInstanceState.
		switch(id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int whichButton) {
								   showingTrackInfo = false;
							   }
						   }
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							   public void onCancel(DialogInterface dialog) {
								   showingTrackInfo = false;
							   }
						   }
						);
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running metadata task and removes the
				// dialog so the next request builds a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	protected void onDestroy() {
		// Cancels any metadata fetch so its callbacks do not run against a destroyed page.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		player = null;
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt, so refreshList
				// returns to the same row afterwards.
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.goto_current_track:
				boolean playlistIsPlaying = false;
				int currentIndex = -1;
				if (playlist != null && player != null) {
					playlistIsPlaying = playlist.matches(player.getPlaylist());
					currentIndex = playlist.getCurrentIndex();
				}
				// Opens the episode screen for the current track only while the service plays this
				// playlist; otherwise it shows a toast.
				if (playlistIsPlaying && currentIndex != -1) {
					intent = new Intent(this, Podcast39392_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast39392_PlaylistManager.setLoadedPlaylist(playlist);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.shuffle_mode_on:
				itemHandled = false;
				break;
			case R.id.shuffle_mode_off:
				itemHandled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.stop:
				if (player != null) {
					Intent stopIntent = new Intent(player.getStopAction(),
										null, Podcast39392.this, player.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.share:
				String title = "";
				// An active player supplies the now-playing text (unless it is the no_track
				// placeholder) followed by its item's URL. Otherwise the playlist's current item
				// is described, and the page name is the last fallback.
				if (player != null && player.isActive()) {
					String message = player.getNowPlayingText();
					if (message != null && message.length() > 0 &&
							!message.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, message);
					}
					AudioItem audioItem = player.getCurrentItem();
					if (audioItem != null) {
						if (title.length() > 0) {
							title += " ";
						}
						title += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem audioItem = playlist.getCurrentItem();
					title = describeItem(audioItem);
				}
				if (title.length() == 0) {
					String activityTitle = ActivityIds.getName(this, podcastId);
					title = getString(R.string.listening_to, activityTitle);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				break;
			default:
				itemHandled = false;
				break;
		}
		// Any case that produced an intent starts it and counts as handled, including preferences,
		// which sets no flag itself.
		if (intent != null) {
			startActivity(intent);
			itemHandled = true;
		}
		return (itemHandled) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving the scroll position on every pause lets refreshList restore it after a reload or
		// recreation.
		saveListState();
		retainingInstance = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional row (artist, album, year, listener stats, description) is shown
				// with its heading and divider only when its text is non-empty and is hidden
				// completely otherwise. A missing title shows the track_has_no_title string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out the
								// text; otherwise scrollTo would clamp against an empty view.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// pendingItem comes from the context menu or from onCreate's restore. Live streams
				// query their page for listener stats, assets are read through a file descriptor,
				// and other items are read by URL.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						String uri = item.url;
						// A URL whose page failed last time is not fetched again; the info is
						// shown without stats instead.
						if (isNotLastBadHtml(uri)) {
							pendingItem = item;
							MetadataTaskListener listener = new MetadataTaskListener() {
								@Override
								public final void notifyTrackReady(AudioItem item) {
								}

								@Override
								public final void notifyTrackReady(AudioItem streamItem, ListenerStats stats) {
									currentTask = null;
									if (stats != null) {
										// The item shown is the pending one captured above, not
										// the streamItem passed in.
										showTrackInfo(item, stats);
									} else {
										currentTask = null;
										pendingItem = null;
										if (handler != null) {
											handler.post(new Runnable() {
												public void run() {
													removeDialog(3);
													Toast.makeText(Podcast39392.this, R.string.could_not_load_shoutcast_metadata, Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								}

								@Override
								public final void notifyHtmlLoadError(String uri) {
									// Recorded so that a second request for the same stream skips
									// the fetch.
									lastBadHtml = uri;
									currentTask = null;
									pendingItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(3);
												Toast.makeText(Podcast39392.this, R.string.could_not_load_shoutcast_metadata, Toast.LENGTH_LONG).show();
											}
										});
									}
								}

								@Override
								public final void notifyLoadError(String description) {
									currentTask = null;
									pendingItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(3);
												Toast.makeText(Podcast39392.this, R.string.could_not_load_shoutcast_metadata, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};
							OnlineMetadataTask onlineTask = new OnlineMetadataTask(listener);
							currentTask = onlineTask;
							onlineTask.execute(new String[]{item.url});
						} else {
							// this page failed to load before, show the info without listener stats
							showTrackInfo(item, ListenerStats.none());
						}
					} else {
						pendingItem = item;
						MetadataTaskListener listener = new MetadataTaskListener() {
							@Override
							public final void notifyTrackReady(AudioItem tags) {
								currentTask = null;
								if (tags != null) {
									// The tags fill artist, album and year; title and description
									// stay the item's own.
									removeDialog(3);
									pendingItem = null;
									trackInfoTitle = item.title;
									trackInfoArtist = tags.artist;
									trackInfoAlbum = tags.album;
									trackInfoYear = tags.date;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								} else {
									currentTask = null;
									pendingItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(3);
												Toast.makeText(Podcast39392.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}

							@Override
							public final void notifyTrackReady(AudioItem item, ListenerStats stats) {
							}

							@Override
							public final void notifyHtmlLoadError(String uri) {
							}

							@Override
							public final void notifyLoadError(String description) {
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											Toast.makeText(Podcast39392.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							currentTask = assetTask;
							try {
								String assetFilename = item.url;
								String folder = playlist.folder;
								// An empty folder means the asset sits at the root; otherwise the
								// folder is prefixed, so "a.mp3" in folder "f" opens "f/a.mp3".
								if (folder == null || "".equals(folder)) {
								} else {
									assetFilename = folder + "/" + assetFilename;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetFilename);
								assetTask.execute(new AssetFileDescriptor[]{afd});
								// The task now owns the descriptor; returning here skips the
								// URL-based task below.
								return;
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											Toast.makeText(Podcast39392.this,
													getString(R.string.could_not_get_file_info, item.url), Toast.LENGTH_LONG).show();
										}
									});
								}
								return;
							}
						} else {
							LoadTrackInfoTask metadataTask = new LoadTrackInfoTask(listener);
							currentTask = metadataTask;
							metadataTask.execute(new String[]{item.url});
						}
					}
				} else {
					// A progress dialog with no item, for example after the pending item was
					// cleared, is dismissed with a toast.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
								Toast.makeText(Podcast39392.this, R.string.no_track_to_get_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same test as the goto_current_track action, so the item is visible exactly when
		// selecting it would open a track.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if(playlist!=null && player!=null) {
				boolean playlistIsPlaying = playlist.matches(player.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (playlistIsPlaying && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
		// Request codes 1–3 are the group ids sent by requestStoragePermission, and the row comes
		// from pendingItemIndex. The pending pair is cleared after any result, including a denial.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroup = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable page, the manager's last status decides what happens:
		// EXPANDED rebuilds from resources, and SAVED reloads the file if it is under a day old.
		if (playlistExpandable) {
			AdLoader.resumeAds();
			PlaylistStatus status = Podcast39392_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause sets
		// the flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view so the restored dialog reopens at the same
		// place.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onStart() {
		super.onStart();
		Intent serviceIntent;

		// The default play mode is reread on every start so a change made in preferences applies
		// on return.
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// The player service is only bound here; playTrack or a play command starts it. The guard
		// prevents a second bind while one is pending.
		if (!playerBound && !playerStarting) {
			playerStarting = true;
			serviceIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.START",
										null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it survives onStop's unbind. An
		// instance that is still bound just gets its files reselected.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			serviceIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.START",
										null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection,
						Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService!=null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast39392_cache.dat");
		}

		// Each receiver is registered only if its field is null, and onStop nulls them, so there
		// is one registration per start and stop cycle.
		if (cacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
			}
		}

		if (playerReceiver == null) {
			IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.ERROR");
			playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				broadcastManager.registerReceiver(playerReceiver, playerIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev455392.app1050208.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev455392.app1050208.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

	}

	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding, which
		// would write the same file.
		if (playlistExpandable && !Podcast39392_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task works on its own copy of cacheService; the cancel stops it between items.
		if (syncTask != null) {
			// Cancelled before the cache service reference is dropped below.
			syncTask.cancel(true);
			syncTask = null;
		}

		if (playerStarting) {
			unbindService(playerConnection);
			playerBound = false;
			playerStarting = false;
		}

		// The adapter loses its cache before the service is unbound, so no row is drawn from an
		// unbound service.
		final EpisodeListAdapter trackAdapter = (EpisodeListAdapter) trackList.getAdapter();
		if (trackAdapter != null) {
			trackAdapter.setCache(null);
		}

		// Receives the cacheService reference before it is nulled a few lines below.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (playerReceiver != null) {
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	protected void onToolbarSwatchReady(int swatchColor, int index) {
		// -1 means no colour was found, and the previous toolbar colour is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The mode goes to the service, the playlist and the shared preference "REPEAT_MODE" as its
	 * enum name. A single toast is reused so rapid taps replace its text instead of stacking
	 * toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(player != null) {
			player.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app1050208.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping its current track. Both callers assign the
	 * field first, so playlist and newPlaylist are the same object here. When the service's list
	 * is not equal but matches, the service's current item is located in the new list, by its old
	 * index if that still points at the item and otherwise by item and then by URL. For example,
	 * an item found at index 5 becomes current even if it was at index 3 before.
	 */
	private void attachPlaylist(Playlist newPlaylist) {
		if (player == null || newPlaylist == null) {
		}
		else {
			Playlist oldPlaylist = player.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isEqual(playlist)) {
					// A service playlist that neither equals nor matches is left untouched, and
					// the new list is not attached.
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					int position = oldPlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(position), player.getCurrentItem())) {
						AudioItem item = player.getCurrentItem();
						if (item != null) {
							position = newPlaylist.indexOf(item);
							if (position == -1) {
								position = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The playback state is copied into the playlist because onCreateItemContextMenu reads
				// playlist.playerState, not the service, when it decides which items to offer.
				newPlaylist.playbackState = player.getPlaybackState();
			}
			player.setPlaylist(newPlaylist);
			player.playerType = 2;
		}
	}

	private void setStatusText(final String message) {
		// The text is kept in statusText so onSaveInstanceState can restore it; the view is looked
		// up lazily because playTrack and onStop clear it.
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void setTimeText(final String message) {
		// Looked up on first use; a missing view makes the call a no-op.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(message);
		}
	}

	private void refreshList() {
		if (trackList == null) {
			return;
		}
		// The first call creates the adapter with the current playlist and cache, which may still
		// be null until the cache connection fills it. Later calls swap in the new playlist and a
		// cache that has since connected.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new EpisodeListAdapter(this, this, this, playlist,
					cacheService, R.layout.podcast_list_row_podcast39392));
		} else {
			EpisodeListAdapter trackAdapter = (EpisodeListAdapter) trackList.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setPlaylist(playlist);
				if (cacheService != null) {
					trackAdapter.setCache(cacheService);
				}
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && player != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAs = playlist.matches(player.getPlaylist());
				// Auto-play starts only when the player is stopped, or paused on another playlist,
				// so playback already running from this list is not restarted. The launch track is
				// cleared either way.
				if (player.isStopped() || (player.isPaused() && !sameAs)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameAs = playlist.matches(player.getPlaylist());
				if (player.isStopped() || (player.isPaused() && !sameAs)) {
					playTrack(0);
				}
			} else {
				// With nothing to auto-play, the method returns before clearing autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void setTrackInfo(final AudioItem item, final ListenerStats stats) {
		String description;
		// This is a reference comparison, so only the exact instance returned by none() counts as
		// having no stats.
		if (stats != null && stats != ListenerStats.none()) {
			String lineSeparator = System.getProperty("line.separator");
			// With stats, the title gains the current song after a blank line, for example
			// "Title", blank line, "Song". Five lines of status, listeners, peak, maximum and
			// bitrate go into the listener-stats field.
			trackInfoTitle = (stats.getCurrentSong().length() > 0)
					? item.title + lineSeparator + lineSeparator + stats.getCurrentSong()
					: item.title;
			String status = (stats.online != 0)
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);
			String current = getString(R.string.metadata_current_listeners,
						Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners));
			String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners));
			String max = getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners));
			String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
			description = status + lineSeparator
					+ current + lineSeparator
					+ peak + lineSeparator
					+ max + lineSeparator
					+ bitrate;
		} else {
			trackInfoTitle = item.title;
			description = "";
		}
		trackInfoShoutcast = description;
		// Artist, album and year are cleared, because the live-stream path supplies none of them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNotLastBadHtml(String uri) {
		// False for a null URL, so a missing URL is never fetched.
		return (uri != null && !uri.equals(lastBadHtml));
	}
}
