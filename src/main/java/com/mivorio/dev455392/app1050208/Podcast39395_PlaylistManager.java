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

/**
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread. Each
 * status change is also written to shared preferences, so other components can read it through
 * readStatus without binding to the service.
 */
public class Podcast39395_PlaylistManager extends IntentService {

	public static class Actions {
		public static final String PREFIX = "com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager.action.";
		public static final String LOAD = PREFIX + "LOAD";
		public static final String SAVE = PREFIX + "SAVE";
		public static final String EXPAND = PREFIX + "EXPAND";
		public static final String CANCEL = PREFIX + "CANCEL";
	}

	public static class Extras {
		public static final String PREFIX = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.";
		public static final String FILENAME = PREFIX + "FILENAME";
		public static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
		public static final String STATUS = PREFIX + "STATUS";
		public static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
		public static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
		public static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
		public static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
	}

	public static class Broadcasts {
		public static final String PREFIX = "com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager.broadcast.";
		public static final String ERROR = PREFIX + "ERROR";
		public static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
		public static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
	}

	
	// the status of the current loading or expanding operations.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// the playlist most recently loaded, expanded or set.
	private static Playlist currentPlaylist;
	
	// the task used to load the playlist from a local file.
	private volatile Playlist.PlaylistLoader loader;
	
	// the task used to create the dynamic playlist if this is a two-stage operation.
	private volatile Playlist.PlaylistBuilder builder;
	
	// for broadcasting back status info
	private LocalBroadcastManager broadcastManager;
	
	// so we can cancel work in the middle of loading & saving.
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * would instead get the one-day default in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Actions.LOAD, null, context, Podcast39395_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		// no age limit
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// load a saved playlist from the given filename.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// record current timestamp so we can detect if playlist is stale.
				long timestamp = System.currentTimeMillis();
				
				// load the playlist and make sure it finished loading and wasn't
				// cancelled before the operation completed. if so, check if it's
				// stale and either return the playlist or return null so we
				// don't use the stale playlist.
				loader.open(this, filename);
				// A cancelled or failed load leaves the playlist null and the status unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timestamp - loader.lastModified;
					// Staleness applies only when maxAgeMillis > 0, and a modification time in the
					// future (negative age) also counts as stale. Example: a limit of 86400000
					// with a file written 25 hours ago gives an age of 90000000, so the result is
					// STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the PLAYLIST_LOADED
						// broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	

	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name is not a current enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name, mode and "STATUS" key must match the ones used in setStatus.
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			String name = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains("STATUS")) {
				name = prefs.getString("STATUS", name);
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;			
	}
		
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast39395_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylistTo(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// build a new save task from the current playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			
			// save the current playlist to the given filename.
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// success. send a broadcast announcing the status of our save operation.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Broadcasts.PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Extras.FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here keeps a successful save from falling through to the error
					// path.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					// will be set to an error status below
				}
			} else {
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// broadcast the error that occurred.
		broadcastError(filename, null);
	}

	
	/**
	 * commit() writes synchronously, so the stored status is visible to readStatus callers once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Broadcasts.ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** 
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Podcast39395_PlaylistManager() {
		super("Podcast39395_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here so it exists before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy() 
	 */
	@Override
	public void onDestroy() {
		// cancel a load that is still in progress (unless a save is under way)
		// and any expansion that is still in progress.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 */	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// When the extra is missing, the limit defaults to one day (24 × 60 × 60 × 1000 =
				// 86400000 ms).
				final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);

				// check if the given filename is valid and then setup the task if so.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// The cancel flags are set on the main thread by onStartCommand, so they are
					// checked again once the load has returned.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Broadcasts.PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Extras.FILENAME, filename);
								broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Extras.STATUS, status.name());
							broadcastIntent.putExtra(Extras.FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcast the error that occurred.
						broadcastError(filename, null);
					}
				}
			} else if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist in
				// the middle of an expansion.
				final Playlist currentPlaylist = Podcast39395_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					// nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				Playlist playlist = null;
				// Callers must supply all four string-array resource ids; getStringArray is called
				// with whatever id arrives, including the default 0.
				int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// An empty filename disables saving, but a null filename passes this check and
				// then fails inside savePlaylistTo.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// shutting down. broadcast notice that the operation was cancelled.
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					// expand the items in the current playlist.
					Resources resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						if (builder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// copy the remaining attributes of the current playlist into the builder.
							builder.description = currentPlaylist.description;
							builder.link = currentPlaylist.link;
							builder.author = currentPlaylist.author;
							builder.imageUrl = currentPlaylist.imageUrl;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes)
											 .build();
						}
					}
				}
				
				if (builder != null && builder.isCancelled()) {
					// cancelled. notify listeners and don't do anything else.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast the error that occurred.
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// send broadcast notifying listeners that the playlist is done expanding.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers that call getCurrentPlaylist see it.
						Podcast39395_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						savePlaylistTo(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast the error that occurred.
					broadcastError(null, playlistId);
				}
			} else if (Actions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current at this moment; if there is none, the result
				// is ERROR_SAVING.
				savePlaylistTo(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
			} else if (Actions.CANCEL.equals(action)) {
				// We'll cancel the running tasks in onStartCommand() immediately so we 
				// don't have to wait for another intent to be removed from the queue and
				// then processed before cancelling the operation.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued. That lets CANCEL reach
	 * a running load or expansion without waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.CANCEL.equals(action)) {
				// This flag is never reset, so every later LOAD or EXPAND handled by this instance
				// reports a cancellation.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued to the worker thread, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
