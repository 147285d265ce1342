/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and persists a progress status in shared
 * preferences, so other components can query it through the static helpers. onHandleIntent
 * dispatches on the action: load reads a file with an optional age limit, expand rebuilds the
 * loaded playlist with tracks from string-array resources and can then save it, and save writes
 * the loaded playlist out. Cancel requests are caught in onStartCommand on the main thread, where
 * they flag the running job instead of waiting in the queue.
 */
package com.mivorio.dev455392.app1050208;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39392_PlaylistManager extends IntentService
{
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Status is stored under this key in the preferences file named by PREFS_NAME, which is how
	 * readStatus sees it from any Context.
	 */
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager";
	/**
	 * Static, so the playlist set by a load or expand outlives a single service instance and is
	 * what a later expand or save works on.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These four fields are written on the worker thread and read or written in onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Podcast39392_PlaylistManager() { super("Podcast39392_PlaylistManager"); }

	/**
	 * Passes a maximum age of 0, which turns off the staleness check; an intent without this extra
	 * gets the 86400000 ms default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39392_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file opens, the loader reports neither cancellation nor
	 * failure, and the age check passes. Every other path returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or with the status left as the caller set it when the loader
	 * reports cancellation or failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist returnValue = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.open(this, fileName);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: now 1000 and lastModified 400 give age 600, which is stale under a
					// 500 limit; a lastModified later than now gives a negative age, which is also
					// stale.
					long age = currentTimeMillisecs - playlistLoader.lastModified;

					// A non-positive maximum age disables the staleness check
					if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						returnValue = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(returnValue);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return returnValue;
	}

	/**
	 * Matches the start of the action and broadcast names and of PREFS_NAME plus a dot, but not
	 * the extra keys, which use a shorter prefix.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev455392.app1050208.Podcast39392.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing is stored; setStatus stores the enum name, so valueOf maps it
	 * back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ((preferences != null) && (preferences.contains(PREF_STATUS))) {
			returnValue = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return returnValue;
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * These checks read the persisted status rather than the instance field, so they work from any
	 * component without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Null or empty input becomes ERROR_SAVING plus an error broadcast. Otherwise status goes
	 * SAVING and then SAVED with a saved broadcast, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the writer in playlistLoader makes it visible to onDestroy, which leaves it
			// alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try
			{
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * The field feeds broadcastError. commit writes the preference synchronously, so a readStatus
	 * right after sees the new value; blocking is acceptable because every caller runs inside
	 * onHandleIntent on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status is sent as the failure reason, so setStatus must be called first. For
	 * example, a load with file name "" sends ERROR_LOADING with that name, while a null name or
	 * id is left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled, except while saving, so teardown does not
		// interrupt a save; a pending or running expansion is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// A cancel that arrives while loadPlaylist runs overrides its result: status
					// becomes CANCELLED_LOADING and neither the loaded nor the not-loaded
					// broadcast is sent.
					if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getLoadedPlaylist get this playlist.
							loadedPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, fileName);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader reported failure without an exception.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static loaded playlist, so a load or setLoadedPlaylist
				// must come first; otherwise it ends with ERROR_EXPANDING and an error broadcast
				// carrying no id.
				Playlist toExpand = loadedPlaylist;

				if (toExpand != null) {
					String playlistId = toExpand.id;

					// All four resource ids default to 0, so the expand intent must carry each of
					// them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name disables the save; a null name with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources resources = getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);

							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Playback state is copied over so the expanded playlist keeps the
								// current track, position, shuffle and repeat settings.
								playlistExpander.currentIndex = toExpand.currentIndex;
								playlistExpander.shuffleMode = toExpand.shuffleMode;
								playlistExpander.currentPosition = toExpand.currentPosition;
								playlistExpander.repeatMode = toExpand.repeatMode;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel from the main thread while building wins over any result.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before loadedPlaylist is
						// replaced and the expanded broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}

						// The save runs after the expanded broadcast and moves status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, fileName);
			} else if (!ACTION_CANCEL.equals(action));
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job in progress
	 * instead of waiting behind it. The cancel intent is still handed to super, and onHandleIntent
	 * does nothing with that action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
