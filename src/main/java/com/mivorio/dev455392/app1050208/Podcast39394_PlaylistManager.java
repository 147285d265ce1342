/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The current step is kept in the volatile status
 * field and also written to SharedPreferences by setStatus, so readStatus and the is... helpers
 * can query it from other components without a service instance. A load reads a file through
 * PlaylistLoader, checks its age against maxAge and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources through PlaylistBuilder, replaces currentPlaylist and may save it, so it needs an
 * earlier load or setCurrentPlaylist. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the active loader and builder that the worker thread checks after
 * each step.
 */
package com.mivorio.dev455392.app1050208;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev455392.app1050208.Playlist.PlaylistBuilder;
import com.mivorio.dev455392.app1050208.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39394_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcastError and the not-loaded broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String ACTION_CANCEL =
            "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
            "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.action.SAVE";

    public static final String BROADCAST_ERROR =
            "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev455392.app1050208.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev455392.app1050208.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev455392.app1050208.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev455392.app1050208.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev455392.app1050208.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev455392.app1050208.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev455392.app1050208.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the SharedPreferences file in which setStatus stores the status name under
     * PREF_STATUS and from which readStatus reads it.
     */
    private static final String PREF_FILENAME =
            "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager";
    private static final String PREF_STATUS =
            "STATUS";

    /**
     * Static, so it is shared across service instances; a successful load or expand replaces it,
     * and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy read it from the main
     * thread to cancel the work in progress.
     */
    private volatile PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL and never cleared in this class.
     */
    private volatile boolean cancelled;

    public Podcast39394_PlaylistManager() {
        super("Podcast39394_PlaylistManager");
    }

    /**
     * Matches the ACTION_ and BROADCAST_ constants, which all start with this string; the EXTRA_
     * keys use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string must be a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, it reads the persisted status rather than the field, so it
     * reflects the last setStatus call of any service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    /**
     * A maxAge of 0 turns off the age check in loadPlaylist, so a file of any age is read; without
     * this extra the default would be 24 hours.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast39394_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent by this class goes through this manager, so it has to be set before
        // the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * that is still running on the worker thread; the cancel intent is still passed to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a save that is under way can finish; a
        // pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING  &&  loader != null) {
            if (loader.isRunning()  ||  loader.isPending()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding is already true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is 24 hours; buildLoadIntent always sends 0
                // instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename != null  &&  !"".equals(filename)) {
                    // Try to load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Either cancel path wins over the result: the status becomes
                    // CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled  &&
                            (loader == null  ||  !loader.isCancelled())  &&
                            (expander == null  ||  !expander.isCancelled())) {
                        if (playlist != null) {
                            // Notify client of results.
                            if (playlist != null) {
                                Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only after a load succeeds; a
                                // failed or stale load leaves the previous one in place.
                                currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(loaded);
                            }
                        } else {
                            // Notify client we were not able to load
                            Intent notLoaded = new Intent();
                            // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING, or still LOADING when the loader failed without
                            // throwing.
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoaded);
                        }
                    } else {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported without any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Keeps its ID for error broadcasts after playlist may have been set to null.
                    String playlistID = playlist.id;
                    // A missing extra reads as 0, which Resources.getStringArray rejects with
                    // NotFoundException, so all four IDs must be supplied.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a filename other than ""; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Attempt to expand the playlist.
                    if (cancelled) {
                        // A cancel received before building starts ends the request here without
                        // creating a builder.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        if (resources != null) {
                            // The new builder takes the current playlist's ID and title and its
                            // folder and author, and addTracks(...).build() returns a new Playlist
                            // built from the four resource arrays.
                            expander = new PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                trackTypes = resources.getStringArray(trackTypesResID);
                                // The volatile field is read once into a local, so every builder
                                // call below uses the same object even if the field is reassigned.
                                PlaylistBuilder builder = expander;
                                builder.folder = playlist.folder;
                                builder.author = playlist.author;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel from onStartCommand during addTracks() wins over any result, even a
                    // non-null playlist.
                    if (expander != null  &&  expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before any client receives
                            // the broadcast.
                            AudioService.onPlaylistExpanded(playlist);

                            // Notify client of results.
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // A later ACTION_SAVE writes this expanded playlist, not the one
                                // that was loaded.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Try to save the playlist.
                            if (saveAfterExpanding) {
                                // The save runs on the same worker thread, so the status goes
                                // EXPANDED, SAVING and then SAVED or ERROR_SAVING before the next
                                // intent is handled.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // No playlist has been loaded or set yet, so there is no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, or a null or empty filename, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file opened, was not cancelled or failed, and passed the
     * age check; in every other case it returns null and the status shows why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new PlaylistLoader();
        PlaylistStatus errStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before open(), so a slow read does not make the file look
                // older. With maxAge 86,400,000 and lastModified 25 h ago, age is 90,000,000, so
                // the result is STALE and null is returned. A negative age, from a timestamp in
                // the future, is also stale unless maxAge <= 0.
                long now = System.currentTimeMillis();
                // May throw FileNotFoundException, which becomes NOT_FOUND, or another
                // IOException, which becomes ERROR_LOADING.
                loader.open(this, filename);
                if (!loader.isCancelled()  &&  !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    // A maxAge of 0 or less accepts any age; otherwise the age must be between 0
                    // and maxAge inclusive, so a file exactly maxAge old is still fresh.
                    if (maxAge <= 0  ||  (age >= 0  &&  age <= maxAge)) {
                        // The file is parsed only after the age check, so a stale file is never
                        // read.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be told apart.
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // errStatus stays UNKNOWN when nothing was thrown, so the FRESH or STALE status set
            // above is kept.
            if (errStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errStatus);
            }
        }
        return playlist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED and returns on success; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; because the status is SAVING, onDestroy
            // does not cancel it.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify client of results.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * EXTRA_STATUS is taken from the field, so callers call setStatus before this; the filename
     * and playlist ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field is set first, then the name is written with commit, which stores it synchronously
     * so readStatus in another component sees it at once; every caller runs on the worker thread,
     * so the blocking write does not stall the UI.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

}
