/*
 * Loads, expands and saves a podcast playlist on the IntentService worker thread, handling one
 * queued intent at a time and choosing the job by its action string. Each step records a
 * PlaylistStatus through setStatus, which also writes it to a private SharedPreferences file so
 * the static readStatus helpers can query progress from any ContextWrapper. Results go out as
 * local broadcasts carrying the filename, the playlist id or the status name. The loaded or
 * expanded playlist sits in a static field, so EXPAND and SAVE work on whatever the last LOAD,
 * EXPAND or setCurrentPlaylist left there. A CANCEL intent is acted on in onStartCommand, which
 * flags the running loader and builder that onHandleIntent checks afterwards.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast39396_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every result broadcast from this service goes through it and so stays
     * inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The builder, flag and loader are written on the worker thread and read or cancelled from
     * onStartCommand and onDestroy on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so once set every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL is also caught earlier in
     * onStartCommand.
     */
    static final String ACTION_LOAD = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast strings, so getActionPrefix
     * does not match them.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.STATUS";

    static final String PREFS_NAME = "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager";
    static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Fallback max age for a LOAD intent without the extra: 24 * 60 * 60 * 1000 = 86400000 ms.
     */
    private static final long MILLIS_IN_A_DAY = 86400000L;

    /**
     * Static, so it outlives a stopped service instance in the same process; it is the only source
     * that EXPAND and SAVE read.
     */
    private static Playlist currentPlaylist;

    public Podcast39396_PlaylistManager() {
        super("Podcast39396_PlaylistManager");
    }

    /**
     * Max age 0 turns off the age check in loadPlaylist, so this intent reads the file however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39396_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing or unreadable file, or when the loader reports cancelled
     * or failed after open; the caller tells these apart only through status, which stays at the
     * caller's LOADING in the cancelled or failed case. Example: maxAge 86400000 with lastModified
     * two days before t0 gives age 172800000, which is greater than maxAge, so the status is STALE
     * and nothing is read. A negative age, meaning a modification time after t0, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while open or
        // read is running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            long t0 = System.currentTimeMillis();
            loader.open(this, filename);

            if (! (loader.isCancelled() || loader.hasFailed())) {
                long age = t0 - loader.lastModified;
                if (maxAgeMillisecs > 0L &&
                        (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it as
                    // current and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a string that names no constant; setStatus stores only enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string above.
     */
    public static String getActionPrefix() { return "com.mivorio.dev455392.app1050208.Podcast39396.PlaylistManager."; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast.
     * Otherwise it wraps the playlist in a new loader to write the file, then broadcasts SAVED
     * with the filename.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from a load; onDestroy does not cancel the loader while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated first, then the value is committed synchronously, so a readStatus call
     * after this returns already sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Receivers learn which step failed from the status name; the filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a service
     * instance. A LOADING or EXPANDING value stays stored until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent runs, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If during loading and it's not saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                //Cancel it
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If during expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            //Cancel it
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The framework may hand a null intent on a restart; there is nothing to do then.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit; createLoadIntent always sets 0, which means
            // no limit.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_IN_A_DAY);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked only after loadPlaylist returns, so a load cancelled
            // part-way through still ends here. A builder cancelled in an earlier EXPAND also
            // marks this load as cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return ;
            }

            // A loaded playlist becomes current before the LOADED broadcast, so receivers calling
            // getCurrentPlaylist see it. A null result sends NOT_LOADED with the status that
            // loadPlaylist left, for example STALE or NOT_FOUND.
            if (playlist != null) {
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
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else
        if (ACTION_EXPAND.equals(action)) {
            // EXPAND rebuilds the current playlist with extra tracks, so it needs a prior LOAD or
            // setCurrentPlaylist call.
            boolean save = false;
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // All four string-array ids must be supplied: missing extras default to 0, and
            // getStringArray throws Resources.NotFoundException for an id that does not exist.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty name turns saving off. A missing name still reads the flag, and
            // savePlaylist then reports ERROR_SAVING.
            if (! "".equals(filename)) {
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled == true) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new builder keeps the current id, title, author, image URL, description
                    // and link, then appends tracks from the four parallel arrays.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] filesList = res.getStringArray(filesResId);
                        String[] titlesList = res.getStringArray(titlesResId);
                        String[] descriptionsList = res.getStringArray(descriptionsResId);
                        String[] trackTypesList = res.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;
                        expander.link = playlist.link;
                        expandedPlaylist = expander
                                .addTracks(filesList, titlesList, descriptionsList, trackTypesList)
                                .build();
                    }
                }
            }

            // Checked after build, so a cancel that arrived during addTracks is reported here
            // rather than as a result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Order: the EXPANDED status, then AudioService, then the new current playlist and the
            // EXPANDED broadcast, then the optional save, which moves the status on to SAVING and
            // then SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; a null current playlist or filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else
        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * job running on the worker thread. The cancel intent is still passed to super, reaches
     * onHandleIntent, and does nothing there. stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
