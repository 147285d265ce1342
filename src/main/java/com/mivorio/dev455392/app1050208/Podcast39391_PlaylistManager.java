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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast39391_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives this service instance. It is replaced only after a
     * successful, uncancelled load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder playlistExpander;


    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread and read on the worker thread. Nothing here resets it, so it
     * stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status. Static callers read the persisted copy through getStatus
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // volatile for thread safety

    public Podcast39391_PlaylistManager() {
        super("Podcast39391_PlaylistManager");
    }

    /**
     * Creates an intent for this service that loads the given playlist file
     * without a maximum age.
     *
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Podcast39391_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns off the age check. Without this extra, onHandleIntent would apply
        // its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file into memory. Sets the status to STALE, FRESH, NOT_FOUND or ERROR_LOADING.
     *
     * @param filename - file to load
     * @param maxAgeMillis - max age of the file, or 0 for no limit
     * @return the loaded playlist, or null if the file is stale, loading was cancelled or failed
     *
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long startTime;
            try {
                // Age is measured from before the file is opened, not after.
                startTime = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns without changing the status, so it stays LOADING as set by
                // onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // we have been cancelled or loading failed, so return immediately
                    return playlist;
                }
                long age = startTime - loader.lastModified;
                // A negative age (a modification time later than startTime) also counts as stale.
                // Example: with maxAgeMillis 86400000, a file modified 25 hours earlier gives age
                // 90000000, so the result is STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // file is stale so set status to stale and return a null Playlist
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // The status is already FRESH when AudioService is told about the new playlist.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException notFoundX) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the most recent status of this PlaylistManager service (or
     * PlaylistStatus.UNKNOWN if unknown).
     *
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                // valueOf throws if the stored name no longer matches a constant, so renaming a
                // PlaylistStatus constant breaks reading statuses saved earlier.
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }


        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast39391_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist and broadcasts SAVED. A null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and broadcasts an error instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // broadcastError broadcasts the current status, so the status must be set to ERROR_SAVING before
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field so onDestroy sees the saving loader. onDestroy leaves it running
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast that the playlist has saved successfully
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Keeps the status in memory and also persists it, so getStatus works from any context even
     * when this service is not running.
     */
    private void setStatus(PlaylistStatus s) {
        status = s; // save status to local field for quick reads
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, s.name());
                // commit() writes synchronously, so the value is stored before any broadcast that
                // follows. Blocking is acceptable because callers run on the worker thread.
                editor.commit();
            }
        }

    }

    /**
     * Sends the current status, so callers must call setStatus first. A null filename or playlist
     * id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Nothing is cancelled while SAVING, so a save in progress is allowed to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // request cancellation of loader in case it was running
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                // stop expander if it is running (or not yet started)
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service regardless of queued requests.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the intent holding the action to handle and its extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 h (24 × 60 × 60 × 1000). It is used only when the extra is absent.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // max age defaults to 1 day
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis); // status will be STALE, FRESH, NOT_FOUND or ERROR_LOADING

                // a cancel request may have arrived while loading, so check for cancellation here
                if (cancelled || (loader != null && loader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // notify any interested receivers that we have loaded successfully
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // notify any interested receivers that we have not loaded successfully
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                    // loader was cancelled or failed.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist basePlaylist = getCurrentPlaylist();

            Playlist playlist = null;
            if (basePlaylist != null) {
                final String playlistId = basePlaylist.id;
                // Each resource id extra must be supplied, because 0 is not a valid resource id
                // for getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so a save requested without a filename ends in
                // savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // a cancel request may have arrived before expanding, so check for cancellation here
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {

                    final Resources res = getResources();

                    if (res != null) {
                        // The expanded playlist keeps the base playlist's id and title.
                        playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // copy the playlist details into the builder before adding the tracks
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.link = basePlaylist.link;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.imageUrl = basePlaylist.imageUrl;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                }

                // a cancel request may have arrived while expanding, so check for cancellation here
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // notify any interested receivers that we have expanded OK
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // EXPANDED is broadcast before saving, so receivers get it even if the save
                    // then fails.
                    if (saveAfterExpanding) {
                        // save the expanded playlist if requested
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else {
                // cannot find current playlist so cannot expand it!
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    // actions
    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app1050208.Podcast39391.PlaylistManager.";
    private static final String LOAD = ACTION_PREFIX + "action.LOAD"; // load a playlist file into memory
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND"; // add the tracks to the current playlist
    private static final String SAVE = ACTION_PREFIX + "action.SAVE"; // save current playlist to a file
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL"; // cancel a running loading, expanding or saving action

    // broadcast actions (notifications) - these are sent by this service to interested receivers
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.STATUS";

    // shared preferences - the STATUS key provides the status even when the service is not running
    private static final String PREFS_NAME = "com.mivorio.dev455392.app1050208.Podcast39391.PlaylistManager";

    // shared preferences key for the last status
    private static final String STATUS = "STATUS";

}
