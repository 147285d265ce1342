/*
 * Shows one podcast's episodes in a RecyclerView and drives their playback and downloads through
 * two bound services: an audio service that plays a Playlist and a cache service that stores
 * downloaded files. onCreate either builds the playlist at once from resource arrays or asks the
 * playlist manager service to load or expand it. The manager's broadcasts then replace the
 * playlist field, merge it with whatever the audio service is already playing, and refresh the
 * adapter. onStart binds both services and registers four local receivers, and onStop unbinds and
 * unregisters them after saving playlist and cache state. Context menu entries carry an action
 * code as group id and the track index as item id. A background task reconciles cache entries with
 * disk and player state each time a service connects or a cache file finishes loading.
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

public class Podcast39396 extends MivorioActivity
	implements View.OnClickListener,
			EpisodeListAdapter.ItemClickListener,
			EpisodeListAdapter.ContextMenuListener {
	/**
	 * Dialog ids for the managed-dialog calls. showDialog(PROGRESS_DIALOG) starts a metadata fetch
	 * in onPrepareDialog, and its result later opens TRACK_INFO_DIALOG through showTrackInfo.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	/**
	 * Context action codes, used as the group id of each context menu entry; onContextItemSelected
	 * switches on the group id and reads the track index from the item id.
	 */
	private static final int CONTEXT_SET_RINGTONE = 1;
	private static final int CONTEXT_SET_NOTIFICATION = 2;
	private static final int CONTEXT_SET_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * Static, so it holds for every instance of the page; it gates the two download entries in
	 * onCreateItemContextMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only between the cache connection's onServiceConnected and onServiceDisconnected or
	 * onStop, so every use must allow for null.
	 */
	private AudioCacheService audioCache;
	private boolean cacheBound;
	/**
	 * Guards onStart against starting and binding the cache service twice; onStop clears it
	 * together with the unbind.
	 */
	private boolean cacheStartRequested;
	/**
	 * The four receivers are created and registered in onStart only while null, and onStop
	 * unregisters and nulls them, so each start registers each receiver once.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Holds only the most recently started reconciliation task; onStop cancels that one.
	 */
	private CacheStatusTask cacheStatusTask;

	private Playlist playlist;

	/**
	 * True when the track resources must be expanded by the playlist manager. It is kept across
	 * recreation and decides whether onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for track 0 and autoPlayTrack for a given index (-1 for none). Each is
	 * used up by the first of refreshAdapter or the audio service connection that finds both a
	 * playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean retainingConfig;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * comes from the manager.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
	 * spinner later.
	 */
	private boolean progressWhenReady;
	/**
	 * Last status line shown, saved in onSaveInstanceState and shown again in onCreate.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	private AudioDataSource dataSource;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private int toolbarSwatchColor;
	/**
	 * -1 until onCreate reads the index for this page; it names the podcast in share text.
	 */
	int podcastId = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Type code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
	 * permission dialogs and the settings screen; -1 in both means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;

	private AudioService audioService;
	/**
	 * Reloaded from the preferences on each onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;

	/**
	 * Feature switches for the share, ringtone, notification and alarm entries in the menus.
	 */
	private boolean shareOptionEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneOptionEnabled = false;
	private boolean notificationOptionEnabled = false;
	private boolean alarmOptionEnabled = false;

	/**
	 * State of the track info dialog. onSaveInstanceState stores all of it so a recreated page can
	 * show the same dialog text and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. While it is set, the progress dialog is due, and onCreate
	 * treats the info dialog as showing.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Url compared in isNotLastBadHtml; a live stream with this url skips the online lookup.
	 * Volatile because lookup tasks may read it off the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * One reused toast, so a new repeat message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast statusToast = null;

	private int lastSeekPosition = -0x20000001, lastPlayedPosition = -0x20000001;

	/**
	 * audioServiceBound follows the connection callbacks, while audioServiceBindRequested tracks
	 * bindService calls so onStop unbinds only after a bind was asked for.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;

	/**
	 * On connection the page and the service agree on one playlist. An empty service takes ours, a
	 * matching service lends us its own instance, and a service playing anything else is left
	 * alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioServiceBound = true;
			if ((playlist != null) && (audioService != null)) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// No playlist, or an empty one, in the service: ours becomes the one it plays.
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.matches(audioServicePlaylist)) {
					// Adopting the service's instance makes the list show its current index and
					// state live, since both now share one object.
					playlist = audioServicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// The task needs the service's current item to mark playing rows, so it runs again
				// now that the service is here.
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null) {
					cacheStatusTask.execute();
				}

				// An auto-play request from onCreate may arrive before the service does; it is
				// carried out here. An explicit track wins over the generic track-0 request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The go-to-current-track item depends on the service, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connection the cache selects its shared data file, preloads this podcast's file, hands
	 * itself to the adapter, and starts a reconciliation pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCache = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// onStart makes the same two calls when the cache is already bound, so the files are
			// reselected on every start.
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.preloadFile("Podcast39396_cache.dat");

			// The service is marked active again only if it is playing this page's playlist.
			if (audioService != null) {
				if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCache);
			}

			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null) {
				cacheStatusTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Rows must not keep reading from a service that is gone, so the page's and the
			// adapter's cache references are dropped too.
			audioCache = null;
			dataSource = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * True only when the service is playing a playlist that matches this page's. It filters audio
	 * broadcasts and chooses between service and local previous/next.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores its name under
	 * REPEAT_MODE. A toast appears only for a non-empty message: menu items pass null, the repeat
	 * indicator passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev455392.app1050208.SoundBoardActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			if ((statusMessage != null) && (statusMessage.length() > 0)) {
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(statusMessage);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible; blinkVisible changes only while
	 * the view exists.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time while the track is playing
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the position from the service and shows it on the seek bar and the time text.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the bar still gets -1 and the text
					// falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself every second only while playing. Once paused or stopped the
					// loop ends and has to be posted again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast39396.this.positionUpdater, 1000L);
					}
				}
			}
		}
	};

	private boolean blinkVisible = false;
	/**
	 * Built on the thread that constructs the page, so work posted here from task callbacks runs
	 * on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation at creation time, read from the default display.
	 */
	private int lastDisplayRotation = -1;

	/**
	 * Wraps a PLAY command for AudioService (track index, player type 2, playlist id, manager
	 * prefix, optional title) in a PendingIntent. It also nests a second PendingIntent that asks
	 * the playlist manager to load the saved playlist file.
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast39396_PlaylistManager.getActionPrefix());
		if ((title != null) && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev455392.app1050208.extra.TITLE", title);
		}
		Intent loadIntent = Podcast39396_PlaylistManager.createLoadIntent(context, "Podcast39396_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		// The caller's request code gives the same separation for the outer intent;
		// download-and-play passes a new RequestCodes.next() value for each request.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist and passes on an age limit in
	 * milliseconds; callers pass 86400000 (24 hours) or 0. The answer comes back as a broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.action.LOAD", null, this, Podcast39396_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME", "Podcast39396_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/**
	 * Puts a new, track-less playlist with the folder, origin and modes into the manager's static
	 * slot. It then asks the manager to fill it from the four resource arrays and save it, and
	 * shows the spinner until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39396_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast39396/podcast_playlist_1050208_455392_39396";
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityName = "com.mivorio.dev455392.app1050208.Podcast39396_Episode";
		Playlist currentPlaylist = builder.build();
		Podcast39396_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		intent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39396_track_files);
		intent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39396_track_titles);
		intent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39396_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39396_track_types);
		intent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME", "Podcast39396_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The SAVE intent carries only the file name, so the manager's static current playlist is set
	 * to ours first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.action.SAVE", null, this, Podcast39396_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME", "Podcast39396_playlist.json");
		Podcast39396_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * With no menu item yet, the request is stored in progressWhenReady and onCreateOptionsMenu
	 * replays it.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			pending = false;
		}
		else {
			// Menu not created yet, start the spinner once it is
			pending = true;
		}
		progressWhenReady = pending;
	}

	/**
	 * Also clears any deferred request, so a later menu creation does not start a stale spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Creates the adapter the first time and swaps playlist and cache afterwards. It then restores
	 * the scroll row saved by savePreferences and consumes any pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeListAdapter(
					this, this, this, playlist,
					audioCache, R.layout.podcast_list_row_podcast39396));
		}
		else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// A null cache is not passed on here, so the adapter keeps the cache it had; the
				// disconnect and onStop paths clear it themselves.
				if (audioCache != null) {
					adapter.setCache(audioCache);
				}
			}
		}

		// listIndex is written by savePreferences on each pause; 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist, so a
				// track already playing or paused on this list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The explicit request is used up even if the condition above declined to play it.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Nothing was pending, so the flag below is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, which refreshAdapter scrolls back to, plus the playback
	 * state and current index. It needs the layout manager and does nothing without it.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) appears when no row is fully visible, for example one tall row
			// taller than the screen; it is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	// Applies the playback state of the service's playlist to a newly loaded playlist
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		// Needs both a service and a new playlist; without them the service is untouched.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the service holds a playlist other than the one on this page, the new list
				// inherits its position only if it matches the service's. Otherwise the method
				// returns and the service keeps playing its own list.
				if (!oldPlaylist.isEqual(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// See if old playlist has current track
					int savedTrackIdx = oldPlaylist.getCurrentIndex();
					// The saved index is trusted only while the item at that index is the one the
					// service is playing. Otherwise the service's current item is looked up in the
					// new list, by item first and then by url.
					if ((savedTrackIdx == -1)
							|| !AudioItem.isSameItem(oldPlaylist.getItem(savedTrackIdx), audioService.getCurrentItem())) {
						AudioItem lastTrack = audioService.getCurrentItem();
						if (lastTrack != null) {
							savedTrackIdx = newPlaylist.indexOf(lastTrack);
							if (savedTrackIdx == -1) {
								savedTrackIdx = newPlaylist.indexOfUrl(lastTrack.url);
							}
						}
						else {
							savedTrackIdx = -1;
						}
					}
					// If match, restore track position
					if (newPlaylist.isValidIndex(savedTrackIdx)) {
						newPlaylist.setCurrentIndex(savedTrackIdx);
					}
				}
				// The playback state is copied whenever the service had a playlist, so the list
				// shows the same playing or paused state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// From here on the service plays the new instance as player type 2.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Reads the stream mode, binds the audio service, starts and binds the cache service, and
	 * registers the local receivers. The request flags stop a second onStart from binding again
	 * before onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.START", null, Podcast39396.this, AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds; a
			// started service lives until it is stopped.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && (audioCache != null)) {
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.preloadFile("Podcast39396_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				// localBroadcastManager is set in onCreate, which runs before onStart, so it is
				// available here.
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev455392.app1050208.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev455392.app1050208.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist, cancels the reconciliation task, unbinds both services, unregisters
	 * every receiver and drops the cached views, undoing onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, so no second save overlaps one already
		// running.
		if (playlistExpandable && !Podcast39396_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// Detaches the cache from the adapter before unbinding, so rows drawn later do not read
		// from it.
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}

		// Runs before audioCache is nulled below, so the save request still receives the cache
		// instance.
		AudioCacheService.requestSaveCache(this, audioCache);
		if (cacheStartRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStartRequested = false;
			audioCache = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are looked up again on next use through setStatusText and the seek bar code.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Cancels any running metadata fetch and forgets the pending item and the service before the
	 * page goes away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Sets up the list, restores saved dialog and status state, then obtains the playlist by one
	 * of three paths: the manager already busy, a manager load for expandable tracks, or a direct
	 * build from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before onStart, which registers every receiver through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39396_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the id has not been read yet.
		if (podcastId == -1) {
			podcastId = ActivityIds.getIndex(this);
		}

		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as a dialog being shown, which selects the 0 age limit in
			// the load below.
			if (pendingTrackInfoItem != null) {
				savedShowingTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The launch track plays on a fresh start only; a recreated page leaves playback as it is.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Check if playlist is already loading or expanding
		if (Podcast39396_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// The manager is already working, so its later broadcast delivers the playlist. A
				// fresh start computes the flags here, while a recreated page keeps its restored
				// ones.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39396_track_types, R.array.Podcast39396_track_files);
			}
			if (Podcast39396_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			// Check if playlist needs to be (re)expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39396_track_types,
					R.array.Podcast39396_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 24-hour age limit normally; 0 when the track info dialog was open or being
				// fetched.
				loadPlaylist(!showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
			}
			else {
				// Tracks need no expansion: the playlist is built right away from the four
				// resource arrays and shown without waiting for the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast39396/podcast_playlist_1050208_455392_39396";
				builder = builder.addTracks(this, R.array.Podcast39396_track_files, R.array.Podcast39396_track_titles,
						R.array.Podcast39396_track_descriptions, R.array.Podcast39396_track_types);
				builder.origin = Playlist.PlaylistOrigin.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityName = "com.mivorio.dev455392.app1050208.Podcast39396_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * On return to the page, re-runs the manager step its saved status points to: expand again
	 * after EXPANDED, or load with a 24-hour age limit after SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resumeAds();
			PlaylistStatus status = Podcast39396_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39396_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * -1 is ignored, so the previous swatch color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarSwatchColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before the superclass builds the retained object; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, fetch, spinner, refresh and status state that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is absent and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
	 * Saves the scroll row and player state on every pause, so a later refreshAdapter can return
	 * to that row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingConfig = false;
	}

	/**
	 * Builds the options menu: share pinned as an action or removed, refresh kept only while
	 * refreshNeeded, and any deferred spinner started now that its item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			// Without a refresh item, later start and stop spinner calls only update
			// progressWhenReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Shows go-to-current-track only when the service plays a playlist matching ours and that
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if ((playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (samePlaylist && (trackIndex != -1)) {
					enabled = true;
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					// Clearing the flag stops onSaveInstanceState from reopening a dialog the user
					// closed.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the spinner stops the fetch and removes the dialog, so the next
					// showDialog creates it afresh.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each of the five sections follows the same rule: non-empty text shows heading,
				// line and text, while null or empty text hides all three.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it happens after layout has measured the new
						// text; the saved offset would have nothing to scroll yet.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case PROGRESS_DIALOG:
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is looked up online unless its url is the one stored in
					// lastBadHtml. That url goes straight to showTrackInfo with
					// ListenerStats.none(), which shows the title alone.
					if (isNotLastBadHtml(item.url)) {
						pendingTrackInfoItem = item;
						OnlineMetadataTask onlineTask = new OnlineMetadataTask(new Podcast39396ResultListener(this, item));
						trackInfoTask = onlineTask;
						onlineTask.execute(new String[]{item.url});
					}
					else {
						showTrackInfo(item, ListenerStats.none());
					}
				}
				else {
					pendingTrackInfoItem = item;
					DialogCallback listener = new Podcast39396DialogCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.url;
							String pathPrefix = playlist.folder;
							// Asset path: the playlist folder and a slash when the folder is
							// non-empty, then the url. Example: folder "a/b" and url "ep1.mp3"
							// give "a/b/ep1.mp3"; an empty folder gives "ep1.mp3".
							String filePath = ((pathPrefix != null) && !"".equals(pathPrefix) ? (pathPrefix + "/") : "") + fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Podcast39396ToastTask(this));
							}
						}
					} else {
						LoadTrackInfoTask loadTask = new LoadTrackInfoTask(listener);
						trackInfoTask = loadTask;
						loadTask.execute(new String[]{item.url});
					}
				}
			}
			else {
				// No pending item, for example after the fetch was cancelled: only a toast is
				// posted.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							Toast.makeText(Podcast39396.this, R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Handles the options menu; anything not handled goes to the superclass, and false is returned
	 * only when that also declines.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if ((playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (samePlaylist && (trackIndex != -1)) {
					// Opens the episode page for the current track, with CLEAR_TOP reusing an
					// episode page already on the stack. The playlist reaches it through the
					// manager's static slot.
					Intent intent = new Intent(this, Podcast39396_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast39396_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
				}
			}
			if (!handled) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll row first, so refreshAdapter returns to it once the expanded
			// playlist arrives.
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// null message: menu changes show no toast.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share:
		{
			// Share text comes from the service when it is active, else from the local current
			// item, else the podcast name. Example: now playing "Ep 3" with url U gives
			// listening_to("Ep 3") + " " + U.
			String shareText = "";
			if ((audioService != null) && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				// The placeholder no-track text is not shared as a title; only the url is added
				// then.
				if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.url;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				shareText = buildShareText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ActivityIds.getName(this, podcastId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(shareIntent);
			handled = true;
		}
			break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hands an episode to SetRingtoneService after checking, in order: mounted external storage, a
	 * playlist, a valid index, a non-live item, and for the ringtone type a phone radio.
	 */
	private void setAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					// Check if it is a live stream
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent;
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// No TelephonyManager counts as having a phone; only an explicit
						// PHONE_TYPE_NONE blocks the ringtone type.
						boolean hasPhone = (telephonyManager == null)
								|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev455392.app1050208.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev455392.app1050208.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev455392.app1050208.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 * Callers here pass only the three TYPE constants.
	 */
	private String describeRingtoneType(int type) {
		int res;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res);
	}

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Request codes 1–3 are the type codes setRingtoneWithPermission used, mapped to ringtone,
	 * notification and alarm. The pending state is cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Before API 23 there is no write-settings check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Remembers the type and track, then acts at once if storage permission is held, or else asks
	 * for it. The request code equals the type, so type 2 comes back as code 2 and becomes a
	 * notification sound.
	 */
	private void setRingtoneWithPermission(int type, int track) {
		pendingPermissionCode = type;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String prompt = getString(R.string.file_save_permission_request);
				// The negative button shares this listener; its which value falls into the default
				// branch, which clears the pending state.
				showPermissionRationale(prompt,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast39396.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
							break;
						default:
							pendingPermissionCode = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {

			// Permission has already been granted
			switch (type) {
			case 1:
				setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50. onActivityResult picks up the stored type and track when the user returns.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingPermissionCode = type;
		pendingPermissionTrack = track;

		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionRationale(prompt,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev455392.app1050208"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Back from the settings screen: with permission granted, the flow continues in
		// setRingtoneWithPermission, which may still ask for storage. Without it, the pending
		// state is dropped.
		case 50:
			if (canWriteSettings()) {
				if ((pendingPermissionCode != -1) && (pendingPermissionTrack != -1)) {
					setRingtoneWithPermission(pendingPermissionCode, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// show dialog requesting permission
	private void showPermissionRationale(String reason,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share clickListener and are told apart by its which argument; dismissing by
		// back or outside touch goes to cancelListener.
		new AlertDialog.Builder(this)
		.setMessage(reason)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * A null url gives false, so a live item without a url skips the online lookup.
	 */
	private boolean isNotLastBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * False when there is no cache or the name is null or empty.
	 */
	private boolean cachedFileExists(AudioCacheService audioCache, String fileName) {
		return (audioCache != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCache.getFilePath(fileName)).exists();
	}

	/**
	 * Position as reported by the service and the position broadcast, formatted by TimeFormatter.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Looks the view up on first use and keeps it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Called by fetch result listeners, possibly off the UI thread. The fetch state is cleared at
	 * once, and the dialog work is posted to the main handler.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG);
					// Compared by identity with the none() sentinel. Real stats add the current
					// song under the title after a blank line, so title "Show" and song "Song A"
					// give "Show", a blank line, "Song A". The listener figures go into the status
					// field.
					if ((stats != null) && (stats != ListenerStats.none())) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = (stats.getCurrentSong().length() > 0) ? item.title + lineSeparator + lineSeparator + stats.getCurrentSong() : item.title;
						String status = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
						getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
						getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
						getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
						getString(R.string.metadata_bitrate, stats.bitrate);

						trackInfoShoutcast = status;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Fields the fetched data does not fill are blanked, so text from the previous
					// track does not remain.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which copies the fields just set into the
					// dialog views.
					showDialog(TRACK_INFO_DIALOG);
					isNotLastBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Makes index current locally, then sends the service a PLAY intent for it. The item comes
	 * from the adapter, so nothing is sent until the adapter exists and returns an item there.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", index);
				if (audioCache != null) {
					// Resumes from the position the cache stored for this url; values below 0 add
					// no seek extra.
					int seekTo = audioCache.getProgress(item.url);
					if (seekTo >= 0) {
						intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekTo);
					}
				}
				startService(intent);
				// Cleared so setStatusText looks the title view up again.
				trackTitleView = null;
				// Binding with the same play intent ensures the page gets a connection if the
				// service was not bound yet.
				if (!audioServiceBound) {
					audioServiceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast39396_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The episode page reads the playlist from the manager's static slot, so it is set before
		// launching; the launch itself goes through AdLoader.
		Podcast39396_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launchActivity(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds "title (artist, album, date) url" from whichever parts are non-empty, then wraps it
	 * in listening_to. Example: title "Ep 5" with artist "Host" and a date gives "Ep 5 (Host,
	 * <short date>) <url>".
	 */
	private String buildShareText(AudioItem item) {
		String result = "";
		if (item != null) {
			String s = item.title;
			if ((s != null) && (s.length() > 0)) {
				result = s;
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveDate = (date != null) && (date.length() > 0);
				if (haveArtist || haveAlbum || haveDate) {
					s += " (";
					if (haveArtist) {
						s += artist;
						if (haveAlbum) {
							s += ", " + album;
						}
						if (haveDate) {
							Date d = DateParser.parse(date);
							s += ", " + DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveAlbum) {
						s += album;
						if (haveDate) {
							Date d = DateParser.parse(date);
							s += ", " + DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveDate) {
						Date d = DateParser.parse(date);
						s += DateUtils.formatDateTime(this, d.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					s += ")";
					result = s;
				}
				if (result.length() > 0) {
					result += " ";
				}
				result += item.url;
			}
			else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					result = item.url;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Each entry uses the action as its group id and the track index as its item id, and
	 * onContextItemSelected depends on this. A remote, non-local track that is not cached yet gets
	 * download, cancel, stream and transport entries. Any other track gets play, pause, stop,
	 * rewind and delete. Nothing but track info and share is added while the cache is unbound.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCache != null) {
				// Download-related entries are offered only for a downloadable, non-local url that
				// the cache does not hold yet.
				if ((item != null) && item.isDownloadable() && !item.isLocal() && !audioCache.hasFile(item.url)) {
					if (downloadEnabled) {
						CacheItem.CacheState downloadState;
						// Download is offered unless the url is queued, downloading, downloaded or
						// playing; download-and-play is also held back while the url is streaming.
						boolean canDownload = (audioCache != null)
								&& ((downloadState = audioCache.getStatus(item.url)) != CacheItem.CacheState.QUEUED)
								&& (downloadState != CacheItem.CacheState.DOWNLOADING)
								&& (downloadState != CacheItem.CacheState.DOWNLOADED)
								&& (downloadState != CacheItem.CacheState.PLAYING);
						if (canDownload) {
							if (audioCache.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_DOWNLOAD_ONLY, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = (audioCache != null)
							&& (audioCache.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING);
					if (isDownloading) {
						menu.add(CONTEXT_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Stream is offered unless the url is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = (audioCache != null)
							&& ((streamState = audioCache.getStatus(item.url)) != CacheItem.CacheState.STREAMING)
							&& (streamState != CacheItem.CacheState.DOWNLOADING)
							&& (streamState != CacheItem.CacheState.DOWNLOADED)
							&& (streamState != CacheItem.CacheState.PLAYING);
					if (canStream) {
						menu.add(CONTEXT_STREAM, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
					}
					// Counts as playing when the service plays this playlist and the row is its
					// current index; pause also needs isPlaying, while stop and rewind also accept
					// paused.
					boolean isThisTrackPlaying = (audioService != null) && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (isThisTrackPlaying && audioService.isPlaying()) {
						menu.add(CONTEXT_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (isThisTrackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(CONTEXT_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCache.getProgress(item.url) > 0) {
						menu.add(CONTEXT_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean isThisTrackPlaying = (audioService != null) && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					// Uses the state copied into the playlist by mergeWithServicePlaylist, not a
					// fresh query to the service.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!isThisTrackPlaying || (playbackState != AudioService.PlaybackState.Playing)) {
						menu.add(CONTEXT_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (isThisTrackPlaying) {
						if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
							menu.add(CONTEXT_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(CONTEXT_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCache.getProgress(item.url) > 0) {
						menu.add(CONTEXT_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for a url whose file the cache holds.
					if ((item != null) && audioCache.hasFile(item.url)) {
						menu.add(CONTEXT_DELETE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
			menu.add(CONTEXT_SHOW_TRACK_INFO, trackIndex, Menu.NONE, R.string.track_info_dialog_title);
			if (shareOptionEnabled) {
				menu.add(CONTEXT_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the track index from the item id and the action from the group id. Ids of -1 and
	 * unknown groups go to the superclass. Known groups are consumed even when the action does
	 * nothing, for example with a disabled option.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case CONTEXT_SET_RINGTONE:
				if (ringtoneOptionEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				handled = true;
				break;
			case CONTEXT_SET_NOTIFICATION:
				if (notificationOptionEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				handled = true;
				break;
			case CONTEXT_SET_ALARM:
				if (alarmOptionEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				handled = true;
				break;
			case CONTEXT_SHOW_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The fetch itself starts in onPrepareDialog, which reads this field when
						// the progress dialog is shown.
						pendingTrackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				handled = true;
				break;
			case CONTEXT_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						// The play intent is handed to the cache with the download, directly or
						// through a DOWNLOAD intent marked AUTOPLAY when the cache is unbound.
						PendingIntent autoplayIntent = buildPlayIntent(this, playlist, trackIndex,
								audioItem.title, requestCode);
						if (autoplayIntent != null) {
							if (audioCache != null) {
								audioCache.enqueueDownload(audioItem.url, false, true, autoplayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCache != null) {
							// Download with no play intent, directly or through a DOWNLOAD intent
							// marked AUTOPLAY false.
							audioCache.downloadFile(audioItem.url, false);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCache != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.url);
					}
				}
				handled = true;
				break;
			case CONTEXT_PLAY:
			// Play and stream take the same path; playTrack sends no mode of its own.
			case CONTEXT_STREAM:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case CONTEXT_PAUSE:
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only on the current track of the playlist the service is
					// playing.
					boolean activePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (activePlaylist) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case CONTEXT_STOP:
				if ((audioService != null) && (playlist != null)) {
					boolean activePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (activePlaylist) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case CONTEXT_REWIND:
				if ((audioService != null) && (playlist != null)) {
					boolean rewound = false;
					// The current track is rewound in the player and in the cache's saved
					// position; any other track only in the cache, so its next playTrack starts at
					// 0.
					boolean activePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (activePlaylist) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCache != null) {
							audioCache.setProgress(playlist.getUrl(trackIndex), 0);
						}
						rewound = true;
					}
					else if (audioCache != null) {
						audioCache.setProgress(playlist.getUrl(trackIndex), 0);
						rewound = true;
					}
					if (rewound) {
						// Rows show progress, so the whole list is redrawn.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Direct deletion when bound, else a DELETE intent; the DELETED broadcast
						// then shows a toast for urls in this playlist.
						if (audioCache != null) {
							audioCache.deleteCachedFile(audioItem.url);
						}
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_SHARE:
				if (shareOptionEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityIds.getName(this, podcastId));
							}

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

							startActivity(shareIntent);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				handled = true;
				break;
			}
			if (handled) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the text for onSaveInstanceState before showing it, so it survives recreation even
	 * when the view is missing.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Handles the player buttons. Play sends the current index (0 without a playlist). Previous
	 * and next go to the service when it plays this list, or else just move the local current
	 * index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String statusMessage = "";
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					statusMessage = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					statusMessage = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a null playlist starts from OFF.
				// Example: ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String statusMessage = "";
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					statusMessage = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, statusMessage);
					break;
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					statusMessage = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, statusMessage);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					statusMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, statusMessage);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Listens for playlist manager broadcasts. Both the loaded and expanded paths compute
	 * usingThisPlaylist before replacing playlist, because the match is tested against the playlist
	 * being replaced. Moving that line below the assignment would compare the service with the new
	 * playlist instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean usingThisPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes its result through its static current playlist; repeat is
				// reset to OFF and shuffle set from getShuffleMode.
				Playlist currentPlaylist = Podcast39396_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshAdapter();
					// The loaded list is saved again right away.
					savePlaylist();
					// The service switches when it had no playlist or played the one just
					// replaced.
					if (usingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist: fall back to expanding from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean usingThisPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Podcast39396_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshAdapter();
					if (usingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Stops the spinner even when no playlist was delivered.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The extra must be a PlaylistStatus constant name; valueOf throws for any
					// other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app1050208.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev455392.app1050208.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns cache broadcasts into list redraws, reconciliation passes and toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Status changes can affect any row, so the whole list is redrawn.
			if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUrl(uri);
					}
				}
			}
			else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					// Toasts only for urls in this playlist; other podcasts' deletions are
					// ignored.
					if ((playlist != null) && (playlist.indexOfUrl(uri) != -1)) {
						Toast.makeText(Podcast39396.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILENAME");
				// Either of the two cache files selected in the connection callback triggers a new
				// reconciliation pass and a redraw.
				if ((filename != null) && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast39396_cache.dat"))) {
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null) {
						cacheStatusTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
				// Only non-empty messages are shown.
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast39396.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Applies player broadcasts to this page's list, seek bar and status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Check for messages not meant for this player
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is nulled in onStop, so position updates are skipped then; a
				// missing extra moves the bar to 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
			}
			else if ("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev455392.app1050208.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
				if (message != null) {
					// Errors appear in the track title line through setStatusText, which also
					// saves them.
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and with the player's
	 * state. It returns true when any entry changed, so the list is redrawn only then. onStop
	 * cancels it, and isCancelled is checked on every item so a long playlist stops early. It works
	 * on copies of the fields taken as it begins, since onStop and onDestroy null them meanwhile.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Takes no parameters; everything it reads is copied from the page when doInBackground
		 * starts.
		 */
		public CacheStatusTask() {
			super();
		}

		@Override
		protected final Boolean doInBackground(Void... dummy) {
			final Playlist playlist = Podcast39396.this.playlist;
			final AudioService audioService = Podcast39396.this.audioService;
			final AudioCacheService audioCache = Podcast39396.this.audioCache;
			boolean result = false;
			if ((playlist != null) && (audioCache != null)) {
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean useDownloadQueue = StorageUtils.isDownloadAllowed();
				// Without the audio service only the keep/downloaded reconciliation runs; no row
				// can be marked playing.
				if (audioService == null) {
					for (int i = 0, count = playlist.size(); (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (audioCache.isCached(url)) {
								CacheItem cacheItem = audioCache.getCacheItem(url);
								// A kept entry loses its keep flag when storage is unavailable or
								// its file is gone.
								if (cacheItem.keep) {
									if (!(storageAvailable && cachedFileExists(audioCache, cacheItem.fileName))) {
										audioCache.setKeepFlag(url, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(audioCache, cacheItem.fileName)) {
										audioCache.setKeepFlag(url, true);
									}
									else {
										audioCache.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
				else {
					boolean playlistIsPlayed = playlist.matches(audioService.getPlaylist());
					// When another playlist is playing, this placeholder is compared with each
					// item, so no row here counts as the playing one.
					AudioItem playingItem = playlistIsPlayed ? audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, count = playlist.size(); (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean trackIsPlayed = item.matches(playingItem);
							if (audioCache.isCached(url)) {
								CacheItem cacheItem = audioCache.getCacheItem(url);
								if (cacheItem.keep) {
									if (!(storageAvailable && cachedFileExists(audioCache, cacheItem.fileName))) {
										audioCache.setKeepFlag(url, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(audioCache, cacheItem.fileName)) {
										audioCache.setKeepFlag(url, true);
									}
									else {
										audioCache.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading once StorageUtils allows
								// downloads, but only for downloadable non-live items.
								if (useDownloadQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCache.downloadFile(item.url, false);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING))
										&& (!playlistIsPlayed || !trackIsPlayed)) {
									audioCache.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The playing row is marked STREAMING or PLAYING from the service, or
							// PAUSED; a stopped service leaves it as it is.
							if (playlistIsPlayed && trackIsPlayed) {
								CacheItem.CacheState statusToSet;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										statusToSet = CacheItem.CacheState.STREAMING;
									}
									else {
										statusToSet = CacheItem.CacheState.PLAYING;
									}
									audioCache.setStatus(url, statusToSet);
									result = true;
								}
								else if (audioService.isPaused()) {
									audioCache.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Boolean statusChanged) {
			// A cancelled pass draws nothing; otherwise the list is redrawn only when some entry
			// changed.
			if (!isCancelled()) {
				if (statusChanged) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
