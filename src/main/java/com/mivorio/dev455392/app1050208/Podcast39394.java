/*
 * Drives a podcast episode list screen: it shows a Playlist in a RecyclerView through
 * EpisodeListAdapter, binds to AudioService for playback and to AudioCacheService for downloaded
 * files, and turns taps, menus and play controls into calls or intents for those services. The
 * list is either built from resource arrays in onCreate or loaded, expanded and saved by
 * Podcast39394_PlaylistManager, which returns it through its static current playlist plus a local
 * broadcast. The playlist, audioService and cacheService fields are shared by the receivers, the
 * service connections, CacheSyncTask and the menus. onStart binds both services and registers four
 * local receivers, and onStop undoes all of it, so every callback must cope with those fields
 * being null.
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
 * Receives play-control taps through onClick, row taps through onItemClick and row long-presses
 * through onCreateItemContextMenu from the adapter. Each path ends in the same few actions:
 * handing the playlist to the bound audio service, starting a service intent, or opening the
 * episode screen.
 */
public class Podcast39394 extends MivorioActivity
    implements View.OnClickListener, EpisodeListAdapter.ItemClickListener,
        EpisodeListAdapter.ContextMenuListener {

    /**
     * Text shown by the track-info dialog. showTrackInfo or the DialogCallback in onPrepareDialog
     * fills these fields, onPrepareDialog reads them, and they are saved and restored through the
     * instance Bundle. A null or empty value hides that section of the dialog.
     */
    String trackInfoYear, trackInfoAlbum, trackInfoArtist, trackInfoTitle, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. Context group 6 sets it before
     * showDialog(DIALOG_GET_TRACK_INFO), and onPrepareDialog reads it to pick a task. It is
     * cleared once a task reports back or is cancelled. It is saved as a Parcelable so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Task currently fetching track info. Cancelling the progress dialog cancels it, and so does
     * onDestroy. It is set to null when its callback reports a result.
     */
    MetadataTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata request reported invalid data. isNotLastBadHtml
     * compares against it so that a second info request for the same stream skips the online
     * fetch. It is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Listens for the two result actions of SetRingtoneService, which setTrackAsSoundType starts.
     * It is registered in onStart and unregistered in onStop through the local broadcast manager.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1050208.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app1050208.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True while the track-info dialog is meant to be visible. It is set just before
     * showDialog(DIALOG_TRACK_INFO) and cleared by OK or cancel. onPrepareDialog fills the views
     * only while it is true, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Ids for the managed dialogs. They are passed to showDialog and removeDialog and switched on
     * in onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Static, so it is shared by every instance of this screen. It gates the "download" and
     * "download and play" entries that onCreateItemContextMenu adds for remote files.
     */
    private static boolean downloadMenuEnabled = true;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Mirrors AudioService broadcasts into this screen: state changes redraw the rows, position
     * changes move the seek bar and time, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service broadcasts for whatever list it is playing. Rows, seek bar and title
            // here describe this list only, so broadcasts about another list are dropped.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 0);
                // A full redraw lets each row pick up its new play or pause indicator from the
                // shared playlist and cache states.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev455392.app1050208.broadcast.ERROR".equals(action)) {
                // setTrackTitle also stores the message in statusText, so the error text survives
                // recreation through onSaveInstanceState.
                String errMsg = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the cache service: status changes redraw, a deletion of one of
     * this list's files shows a toast, and a finished cache-file load starts a new CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Row labels such as downloaded, queued or streaming come from cache states, so
                // any status change redraws every row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(fromUri);
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // indexOfUrl returns -1 when the deleted file belongs to another list, so the
                    // toast appears only for this list's items.
                    int index = playlist.indexOfUrl(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast39394.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two files this screen selects react here: "audio_cache.dat", set as the
                // current file, and "Podcast39394_cache.dat", preloaded in cacheConnection and
                // onStart. Once either has loaded, the cache records are complete, so a fresh
                // reconciliation pass and redraw follow.
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39394_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
                // A null or empty message shows no toast.
                if (errMsg != null && errMsg.length() > 0) {
                    Toast.makeText(Podcast39394.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles results of the LOAD, EXPAND and SAVE requests sent to Podcast39394_PlaylistManager.
     * The list is not carried in the intent; it is read from the manager's static
     * getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // usingThisList must be computed before playlist is replaced, because matches()
                // compares against the current field. It is true when the service holds no list or
                // already holds this activity's list; only then is the service pointed at the
                // newly loaded list object, so a different list playing in the service is left
                // alone.
                boolean usingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The activity's own modes are stamped on the loaded list, so the modes stored
                // with the file do not carry over. Both getters return fixed values here: OFF and
                // SEQUENTIAL.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null from the manager leaves the current list, adapter and menu as they were.
                Playlist loadedList = Podcast39394_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before updateListAdapter so the current index copied from the service
                    // is already in the list when the rows are drawn.
                    syncWithAudioService(playlist);
                    updateListAdapter();
                    // Writes the list back through the manager's SAVE action. The expanded branch
                    // below skips this because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (usingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // goto_current_track visibility depends on the new list and the service, so
                    // the menu is rebuilt.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored list to load, the list is rebuilt from the resource arrays
                // through the manager. expandPlaylist also starts the refresh spinner, which the
                // EXPANDED or ERROR_EXPANDING broadcast stops.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded branch, computed before playlist is replaced, but
                // without savePlaylist, since the expand request carried SAVE_AFTER_EXPANDING.
                boolean usingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Podcast39394_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(playlist);
                    updateListAdapter();
                    if (usingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner that expandPlaylist or onCreate started, even when the manager
                // returned no list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name. Of the three statuses, only ERROR_EXPANDING changes the
                    // screen: it stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on disk and with the audio service's current playback. It returns a Boolean that says
     * whether any record changed. It is started after either service binds and after a cache file
     * finishes loading, and it is cancelled in onStop. It works on copies of the fields taken as it
     * begins, since onStop and onDestroy null those fields on the main thread meanwhile.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = Podcast39394.this.playlist;
            final AudioService audioService = Podcast39394.this.audioService;
            final AudioCacheService cacheService = Podcast39394.this.cacheService;
            boolean anyChanges = false;
            if (playlist != null && cacheService != null) {
                // Both checks are read once per pass, not once per item. The storage flag decides
                // whether a file check can count as success; the download flag enables the restart
                // of queued downloads.
                boolean externalStorageAvailable = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // playingThisList is true only when the service is on this activity's list.
                    // Otherwise curItem is AudioItem.empty(), and the playingThisList checks below keep
                    // any row from being treated as the current track.
                    boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    AudioItem curItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel(true) ends the
                    // pass between items and leaves later records untouched.
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurItem = item.matches(curItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A kept record means its file is held on disk. Finding the file
                                // missing, or storage unavailable, demotes the record by clearing
                                // the flag.
                                if (cacheItem.keep) {
                                    // Clear the keep flag when the cached file is gone
                                    if (!(externalStorageAvailable && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeepFlag(uri, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only while downloads are allowed.
                                // Live streams and items that are not downloadable stay queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.url, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // Reflect the playback state of the current item
                            if (playingThisList && isCurItem) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, and PAUSED while paused. A stopped
                                // current track keeps whatever state it had.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanges = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {        // Handle keep flags and status only
                    // Without a bound audio service there is no playback state to mirror, so this
                    // loop applies only the keep and DOWNLOADED rules from the branch above.
                    // Queued downloads are not restarted here, and PLAYING or STREAMING records
                    // are not reset.
                    int nTracks = playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (!(externalStorageAvailable && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeepFlag(uri, false);
                                        anyChanges = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        anyChanges = true;
                                        if (externalStorageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                            cacheService.setKeepFlag(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean goes to onPostExecute, which redraws the list only when it is true.
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object anyChanges) {
            // The redraw is skipped when the pass was cancelled, nothing changed, or the view is
            // gone.
            if (!isCancelled() && (Boolean) anyChanges && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the PendingIntent that a finished download uses to start playback. It starts
     * AudioService with the PLAY action, the track index, the player type, the list id when there
     * is a list, the manager's action prefix and an optional title. It also carries a nested
     * PendingIntent that loads "Podcast39394_playlist.json" through the manager. Context group 11
     * passes the result to the cache service's enqueueDownload or the DOWNLOAD intent.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist currentList, int index, String title, int requestCode) {
        Intent audioIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null, context, AudioService.class);
        audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", index);
        audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
        if (currentList != null) {
            audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYLIST_ID", currentList.id);
        }
        audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYLIST_MANAGER_PREFIX", Podcast39394_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.TITLE", title);
        }
        Intent loadListIntent = Podcast39394_PlaylistManager.buildLoadIntent(context, "Podcast39394_playlist.json");
        // The nested load intent gets its own request code from RequestCodes.next. PendingIntents
        // with equal intents and the same request code are reused, and extras are ignored when
        // intents are compared.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadListIntent, 0);
        audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // would be returned with its old extras. Callers therefore pass a fresh requestCode, so
        // the index and title in this call are the ones kept.
        return PendingIntent.getService(context, requestCode, audioIntent, 0);
    }

    /**
     * Builds the share text "title (album, artist, date) url" wrapped in R.string.listening_to.
     * Missing parts are left out along with their commas. For example, title "Ep 1" with artist
     * "Ann" and no album or date gives "Ep 1 (Ann) ep1.mp3". With no title, the URL alone is used.
     * With neither title nor URL, an empty string is formatted.
     */
    private String buildNowPlayingText(AudioItem item) {
        String ret = null;
        if (item != null) {
            String str = item.title;
            if (str != null && str.length() > 0) {
                String album = item.album, artist = item.artist, date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    str += " (";
                    if (hasAlbum) {
                        str += album;
                        if (hasArtist) {
                            str += ", " + artist;
                        }
                        if (hasDate) {
                            // The stored date string is parsed and shown as an abbreviated date in
                            // the device's format.
                            Date dt = DateParser.parse(date);
                            str += ", " + DateUtils.formatDateTime(Podcast39394.this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        str += artist;
                        if (hasDate) {
                            Date dt = DateParser.parse(date);
                            str += ", " + DateUtils.formatDateTime(Podcast39394.this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date dt = DateParser.parse(date);
                        str += DateUtils.formatDateTime(Podcast39394.this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    str += ")";
                }
                // str already starts with the non-empty title here, so a space separates it from
                // the URL.
                if (str.length() > 0) {
                    str += " ";
                }
                str += item.url;
                ret = str;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    ret = item.url;
                }
            }
        }
        return getString(R.string.listening_to, ret != null ? ret : "");
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     * The track-info callbacks use it to remove and show dialogs.
     */
    private final Handler mainHandler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int initialRotation = -1;
    /**
     * Row index requested through the start intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever comes first consumes it and resets it to -1: the audio service connecting, or
     * updateListAdapter with a bound service.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * needRefreshAction keeps the refresh item in the options menu. It is set when the list is
     * expandable, and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean autoPlayFirst, needRefreshAction;
    /**
     * Remembers that the spinner should run while the refresh item does not exist yet.
     * onCreateOptionsMenu applies it once the item has been inflated, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * True when the list is built by the manager from resource arrays instead of locally. It
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Last text set through setTrackTitle. onCreate puts it back after recreation.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    int podcastId = -1;
    /**
     * The pending ringtone request while a permission flow is open: type 1, 2 or 3 for ringtone,
     * notification or alarm, plus the row index. Both are -1 when no request is pending, and every
     * outcome of the flow resets them.
     */
    private int permissionType = -1;
    private int permissionItemIndex = -1;
    private AudioDataSource cacheProvider;
    private boolean blinkVisible = false;

    /**
     * The storage permission is checked first. When it is granted, the type is mapped to a
     * RingtoneManager type and handled at once. Otherwise the system request uses the type as its
     * request code, so onRequestPermissionsResult can map it back, and the row index waits in
     * permissionItemIndex.
     */
    private void setTrackAsSound(final int type, final int itemIndex) {
        permissionType = type;
        permissionItemIndex = itemIndex;
        boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogItem, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code, matching the cases 1
                                // to 3 in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast39394.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale drops the pending request, so no later
                                // result acts on it.
                                permissionType = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionType = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type other than 1, 2 or 3 does nothing, but the pending fields are still cleared.
            switch (type) {
                case 1:
                    setTrackAsSoundType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSoundType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSoundType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionType = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Label used in toasts about a sound type. Any type other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Each precondition fails with its own toast: storage must be mounted, a playlist loaded, the
     * index valid and the item not a live stream. When all hold, SetRingtoneService receives the
     * item, the playlist folder and the type. Its outcome arrives later as a local broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSoundType(int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a phone, so only a reported
                    // PHONE_TYPE_NONE blocks ringtones. Notification and alarm sounds are allowed
                    // on any device.
                    boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev455392.app1050208.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev455392.app1050208.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev455392.app1050208.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    private int lastPlayPosition = -536870913, lastPlayPositionPrev = -536870913;

    /**
     * On connection, an idle service takes this list. A service already on a matching list lends
     * its list object to this screen instead, so the service's current index and state show here
     * directly. A service on another list is left alone. Then a cache sync runs and any pending
     * auto-play starts.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();
                // An empty or missing service list is treated as idle, so this list is handed over
                // and marked active.
                if (audioList == null || audioList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.matches(audioList)) {        // Use the service's list when it matches
                        // After this, the activity and the service hold the same Playlist object,
                        // so index changes made by the service appear in the rows without copying.
                        playlist = audioList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioList);
                        }
                    }
                }

                // Playback state is known only after binding, so the reconciliation pass runs
                // again now.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Serves an auto-play request that updateListAdapter could not act on because the
                // service was not yet bound. It plays without checking what the service is
                // currently doing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The goto_current_track entry depends on audioService, which has just become
            // available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * audioBindRequested is set before bindService and cleared on unbind in onStop, while
     * audioServiceBound is set in the callback. onStart checks both so a bind still in flight is
     * not requested twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView;
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }
    private static MivorioActivity.ActivityHelper parentNavigator = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each tick shows or hides the current-time view and then flips blinkVisible. Since
     * blinkVisible starts false, the first tick hides the view and the second shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar still gets -1, and the
                    // time reads "0:00" instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling happens only while playing, so the loop ends by itself once
                    // playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast39394.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean configChanging;

    /**
     * On connection, selects the two cache files, reactivates the audio service if it is on this
     * list, gives the adapter the cache for its row states, and starts a sync. On disconnect,
     * clears every cache reference, so the adapter stops reading from a dead service.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // "audio_cache.dat" becomes the current file and "Podcast39394_cache.dat" is
            // preloaded. When either finishes loading, the LOADED broadcast starts a further sync.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast39394_cache.dat");
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
            cacheProvider = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Latest reconciliation pass. A new pass replaces the reference, and onStop cancels whatever
     * it points to.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * These three flags gate context groups 1 to 3 in onContextItemSelected; they are false as
     * declared.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean ringtoneSetAllowed = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean notificationSetAllowed = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean alarmSetAllowed = false;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * shareEnabled gates the row menu's share entry and its handler. shareMenuVisible decides in
     * onCreateOptionsMenu whether the toolbar share item is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Fixed OFF. The playlist receiver applies it to every list it loads or expands.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The view is looked up on first use and again after onStop clears references. A layout
     * without R.id.time_current makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * False for a null or empty name or no service. Otherwise it checks the file at the given
     * cache service's path.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sets up the list view, restores saved dialog and menu state, then obtains a playlist: either
     * it is built locally and shown at once, or the manager is asked to load it, or a load already
     * in progress is awaited. The rest is left to onStart's bindings and to the manager's
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39394_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Podcast39394.this);
        recyclerView.setLayoutManager(layoutManager);
        // The index identifies this screen to ActivityIds. The share handlers use it for their
        // fallback name.
        if (podcastId == -1) {
            podcastId = ActivityIds.getIndex(this);
        }

        boolean savedTrackInfo = false, savedTrackInfoPresent = false;
        // Every key read here is written by onSaveInstanceState, so renaming one side breaks
        // restoration.
        if (savedInstanceState != null) {
            savedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            savedTrackInfoPresent = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last status or error text shown in the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play the specified track by index, on a fresh start only: a recreated page leaves
        // playback as it is.
        final Intent startIntent = getIntent();
        // Only a fresh start reads the extra; a restored instance leaves autoPlayTrack at -1.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // A new request goes out only when the manager is not already loading or expanding.
        // Otherwise its broadcast will deliver the list, and a second request would only duplicate
        // work.
        if (!Podcast39394_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39394_track_types, R.array.Podcast39394_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The value goes out as MAX_AGE_MILLISECS. It is 0 when a track-info dialog was
                // showing or pending, and otherwise 86400000 ms, which is one day.
                requestPlaylistLoad(showingTrackInfo || savedTrackInfo || savedTrackInfoPresent ? 0L : 86400000L);
            } else {
                // A list that is not expandable is built here from the four resource arrays, with
                // the folder, fixed modes and the episode activity name, and is shown without
                // waiting for any service.
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.folder = "Podcast39394/podcast_playlist_1050208_455392_39394";
                Playlist.PlaylistBuilder trackBuilder = plb.addTracks(this, R.array.Podcast39394_track_files, R.array.Podcast39394_track_titles,
                        R.array.Podcast39394_track_descriptions, R.array.Podcast39394_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityName = "com.mivorio.dev455392.app1050208.Podcast39394_Episode";
                playlist = trackBuilder.build();
                updateListAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed from the resources; after recreation they
            // came from the Bundle. playlist stays null until the manager's broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39394_track_types, R.array.Podcast39394_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner for an expansion that is still running.
            if (Podcast39394_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) (getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Keeps the display rotation seen at creation.
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback position to preferences each time the screen
        // leaves the foreground.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, such as on an
            // empty list. updateListAdapter restores it under "listIndex". The list's state name
            // and current index are stored alongside.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed in the background.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39394_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Hands the new list to the audio service, keeping its current track when it is the same list
    private void syncWithAudioService(Playlist newList) {
        // Nothing happens without a bound service or a new list. A service holding no list simply
        // receives the new one.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Current-index syncing is skipped when the service's list equals the activity's
                // playlist field. A service list that matches neither that field nor newList is
                // left in place, and the method returns without handing over.
                if (!serviceList.isEqual(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the
                    // service's current item. Otherwise that item is looked up in newList, first
                    // as an item and then by URL. For example, if the playing item's URL sits at
                    // row 5 of the reloaded list, the index becomes 5. An item that cannot be
                    // found gives -1, which leaves newList's index unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The list carries the service's playback state, so the context menu can read it
                // without asking the service.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on first use; later calls swap in the current list, plus the cache when
     * one is bound. Scrolling then returns to the row saved by saveListState. Any pending
     * auto-play runs after that.
     */
    private void updateListAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, Podcast39394.this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39394));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsSameList = playlist.matches(audioService.getPlaylist());
                // A pending auto-play starts only when the service is stopped, or paused on some
                // other list. A track already playing or paused on this list is not interrupted.
                // The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean serviceIsSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSameList)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL, the value the local starts with.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True when the bound service is playing a list that matches this one. Receivers and the
     * previous and next buttons use it to choose between steering the service and only moving the
     * local index.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Removes the progress view from the refresh item and clears the pending flag.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * With no refresh item yet, because the menu has not been created, the request is remembered.
     * onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Runs the teardown in an order that matters: save, cancel the sync pass, unbind audio, detach
     * the adapter from the cache, ask the cache to save, unbind the cache, unregister receivers,
     * drop view references. The sync pass is cancelled before the services go away.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so two writes to
        // the same playlist file are not started together.
        if (playlistExpandable && !Podcast39394_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // Called while cacheService still holds the bound service, which may be null if the bind
        // never completed. The field is cleared only afterwards.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up again after the restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so its callback does not post dialogs to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Drops the audio service reference; onStop has already unbound the connection.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending item only while a fetch is running, so a restored activity can show
        // the progress dialog's item again.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll offset is saved only while the info dialog is showing.
        // onPrepareDialog scrolls back to it.
        if (showingTrackInfo && trackInfoView != null) {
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
        // Saves the spinner request so onCreateOptionsMenu can restart the spinner after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from the stopped state, an expandable list is refreshed according to the
        // status the manager recorded. EXPANDED leads to another expansion; SAVED leads to a load
        // that accepts a file up to one day old, 86400000 ms.
        if (playlistExpandable) {
            AdLoader.resumeAds();
            PlaylistStatus listStatus = Podcast39394_PlaylistManager.readStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (listStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * The manager reads the list to save from its static current playlist, so that is set before
     * the service is started.
     */
    private void savePlaylist() {
        Intent saveListIntent = new Intent("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.action.SAVE", null, this, Podcast39394_PlaylistManager.class);
        saveListIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME", "Podcast39394_playlist.json");
        Podcast39394_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveListIntent);
    }

    /**
     * Hands the manager a seed list carrying only folder, modes and activity name, plus the
     * resource ids of the four arrays. The manager fills it in and saves it, then answers with
     * PLAYLIST_EXPANDED or ERROR. The application context keeps the intent independent of this
     * activity.
     */
    private void expandPlaylist() {
        Intent expandListIntent = new Intent("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39394_PlaylistManager.class);
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.folder = "Podcast39394/podcast_playlist_1050208_455392_39394";
        plb.origin = Playlist.PlaylistOrigin.MANUAL;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = Playlist.RepeatMode.OFF;
        plb.activityName = "com.mivorio.dev455392.app1050208.Podcast39394_Episode";
        Podcast39394_PlaylistManager.setCurrentPlaylist(plb.build());
        expandListIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39394_track_files);
        expandListIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39394_track_titles);
        expandListIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39394_track_descriptions);
        expandListIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39394_track_types);
        expandListIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME", "Podcast39394_playlist.json");
        expandListIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandListIntent);
        startRefreshSpinner();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to an
     * expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent loadListIntent = new Intent("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.action.LOAD", null, this, Podcast39394_PlaylistManager.class);
        loadListIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.FILENAME", "Podcast39394_playlist.json");
        loadListIntent.putExtra("com.mivorio.dev455392.app1050208.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadListIntent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int alpha) {
        // A color of -1 leaves the previous toolbar color in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Binds the audio and cache services unless a bind is already done or pending. If the cache is
     * already bound, its two cache files are selected again. Each of the four local receivers is
     * registered once, mirroring onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            // Binding with the START action and player type 2 tells the service which player is
            // binding.
            Intent audioIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound) {
                if (cacheService != null) {
                    // On a return with the cache still bound, the same two files are selected
                    // again, matching what cacheConnection does on first binding.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.preloadFile("Podcast39394_cache.dat");
                }
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app1050208.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast39394.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app1050208.Podcast39394.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast39394.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Play hands the list to the service and plays the list's current index; pause and stop go
     * straight to the service. Previous and next move the service when it is on this list,
     * otherwise only this list's index. Repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to
     * OFF.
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
                    // getCurrentIndex is passed as is and may be -1; 0 is used only when there is
                    // no list.
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // When the service is on another list, only the local index moves, so playback
                    // elsewhere continues and the highlighted row shifts.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast39394.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast39394.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The mode goes to the service, to the list, and to the shared preferences file under
     * "REPEAT_MODE". The preferences file is one that other screens can read as well. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app1050208.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            // One Toast is kept and reused, so repeated taps replace its text rather than queue
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request starts from a freshly created one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set, which guards against a dialog
            // restored after its data was cleared.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = null;
                    // A missing title is shown as a placeholder string rather than left blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // Artist
                View header = trackInfoView.findViewById(R.id.artist_heading), line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text of each optional section appear together or disappear
                // together. An empty field removes the whole section with GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Optional shoutcast field
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posting delays the scroll until the text has been laid out.
                        // trackInfoScrollY is 0 for newly fetched info and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Each showing of the progress dialog starts exactly one fetch, based on
            // pendingTrackInfoItem. Live streams use online metadata, assets use AssetInfoTask,
            // and other items use LoadTrackInfoTask. Every outcome ends in showTrackInfo or a
            // posted removeDialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last reply was invalid skips the network and shows the basic
                    // item info at once.
                    if (isNotLastBadHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.RadioCallback callback = new MetadataTask.RadioCallback() {

                            @Override
                            public void onRadioTaskFinished(final ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onRadioTaskCanceled() {
                                showTrackInfo(item, ListenerStats.none());
                            }

                            @Override
                            public void onRadioTaskDataNotRead(Exception e) {
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                showTrackInfo(item, ListenerStats.none());
                            }

                            // The URL is recorded only when a description accompanies the invalid
                            // data. For example, after one invalid reply for a stream, the next
                            // info request for that same URL goes straight to showTrackInfo.
                            @Override
                            public void onRadioTaskInvalidData(final String descr) {
                                if (descr != null) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, ListenerStats.none());
                            }
                        };
                        OnlineMetadataTask onlineTask = new OnlineMetadataTask(callback);
                        trackInfoTask = onlineTask;
                        onlineTask.execute(item.url);
                    } else {
                        showTrackInfo(item, ListenerStats.none());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    DialogCallback callback = new DialogCallback() {

                        // A task result replaces the dialog text. An empty tag title falls back to
                        // the item's title, and missing album, artist or year become "", which
                        // hides those sections. The info dialog is then shown from the main
                        // thread.
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoAlbum = info != null && info.album != null ? info.album : "";
                                        trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                                        trackInfoYear = info != null && info.year != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfoTaskCanceled() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfoTaskDataNotRead(Exception e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            showTrackInfo(item, ListenerStats.none());
                        }
                    };
                    // The asset path is prefixed with the playlist folder when the folder is
                    // non-empty. For example, folder "audio" and uri "ep1.mp3" give
                    // "audio/ep1.mp3". If openFd fails, the progress dialog is removed, a toast
                    // tells so and no info dialog appears.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                // The error runnable is posted to the main thread.
                                mainHandler.post(new Podcast39394ErrorRunnable(Podcast39394.this));
                            }
                        }
                    } else {
                        LoadTrackInfoTask loadTask = new LoadTrackInfoTask(callback);
                        trackInfoTask = loadTask;
                        loadTask.execute(item.url);
                    }
                }
            } else {
                // With no pending item, for example after a restore that lost it, the progress
                // dialog is removed without starting any fetch.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state and posts the dialog work to the main thread. With real stats, the
     * title gains the current song after a blank line, and a status block lists online state,
     * current and unique listeners, peak, maximum and bitrate. Without stats, only title and
     * description remain. Artist, album and year are emptied.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);        // Remove so it can be shown again with data
                    String shoutcast = "";
                    // The no-stats value is recognised by comparing references with
                    // ListenerStats.none().
                    if (stats != null && stats != ListenerStats.none()) {
                        String newLine = System.getProperty("line.separator");
                        if (stats.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + stats.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcast += newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcast += newLine + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcast += newLine + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from the last one with invalid data. For example,
     * with lastBadHtml "a.mp3", "b.mp3" gives true and "a.mp3" gives false; a null URL also gives
     * false.
     */
    private boolean isNotLastBadHtml(String uri) {
        boolean ret = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Vertical scroll offset of the info dialog's description. It is saved and restored across
     * recreation and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service is playing this list and the list
        // has a current index, the same condition its handler checks.
        MenuItem navItem = menu.findItem(R.id.goto_current_track);
        if (navItem != null) {
            boolean isVisible = playlist != null && audioService != null;
            if (isVisible) {
                boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
                int curTrackIndex = playlist.getCurrentIndex();
                isVisible = isPlayingThis && curTrackIndex != -1;
            }
            navItem.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set before binding the cache service and cleared when onStop unbinds it, so onStart does not
     * bind twice.
     */
    private boolean cacheBindRequested = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being destroyed for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareItem;
        // When shown, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cases that set intent start it after the switch. Cases that leave handled false are passed
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;

        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.refresh:
                // Refresh saves the scroll position first, so the rebuilt list reopens at the same
                // row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
                    int curTrack = playlist.getCurrentIndex();
                    if (isPlayingThis && curTrack != -1) {
                        intent = new Intent(this, Podcast39394_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", curTrack);
                        // The episode screen receives only the index; the list travels through the
                        // manager's static current playlist.
                        Podcast39394_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                // Shuffle choices are left to the base class.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                String shareBody = "";
                // When the service is active, the text is its now-playing line, unless that line
                // is the "no track" string, followed by the current item's URL. Otherwise the
                // list's current item is formatted, and an empty result falls back to the screen's
                // name.
                if (audioService != null && audioService.isActive()) {
                    // If we are currently playing, get the currently playing text, then add the file URI to the end
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += nowItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBody = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, ActivityIds.getName(this, podcastId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        } else if (intent != null) {
            startActivity(intent);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds a row's long-press menu. The group id says which action was chosen and the item id
     * carries the row index, which onContextItemSelected reads back. Cache-dependent entries
     * appear only while the cache service is bound; track info and share are added in every case.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            String key;
            if (cacheService != null) {
                boolean isCurList;
                // Remote files not yet on disk get download, cancel, stream, pause, stop and
                // rewind entries, chosen by cache state. Local or already downloaded files take
                // the other branch.
                if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.hasFile(item.url)) {
                    // Remote file that is not downloaded yet
                    boolean showLabel;
                    if (downloadMenuEnabled) {
                        key = item.url;
                        showLabel = false;
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getStatus(key);
                            // Download entries appear unless the file is already queued,
                            // downloading, downloaded or playing. "Download and play" is also
                            // hidden while streaming. For example, a streaming item offers only
                            // "Download".
                            showLabel = cacheState != CacheItem.CacheState.QUEUED &&
                                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                                    cacheState != CacheItem.CacheState.PLAYING;
                        }
                        if (showLabel) {
                            if (cacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    key = item.url;
                    showLabel = false;
                    if (cacheService != null) {
                        // Cancel appears only while a download is running.
                        showLabel = cacheService.getStatus(key) == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (showLabel) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    key = item.url;
                    showLabel = false;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(key);
                        // Stream is hidden while the item is streaming, downloading, downloaded or
                        // playing.
                        showLabel = cacheState != CacheItem.CacheState.STREAMING &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (showLabel) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop are offered only for the row the service is currently on in
                    // this list.
                    isCurList = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurList && audioService.isPlaying()) {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind appears for the current row when the service position is past 0, and
                    // for other rows when a saved progress above 0 exists.
                    if (isCurList && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.url) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurList = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    // This branch reads the state stored on the list, which syncWithAudioService
                    // copies from the service. For example, when the current row is Paused, Play,
                    // Stop and possibly Rewind appear, but not Pause.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurList || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurList) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.url) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a file for this URL.
                    if (item != null && cacheService.hasFile(item.url)) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(6, itemIndex, 0, R.string.track_info_dialog_title);
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row index set by
     * onCreateItemContextMenu. Recognised groups return true even when a precondition stops the
     * action; other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {      // Cancelled
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case 1:     // Ringtone
                if (ringtoneSetAllowed) {
                    // Setting a sound needs the system write-settings right first; without it, the
                    // settings screen is opened. The storage permission is checked later, inside
                    // setTrackAsSound.
                    if (canWriteSettings()) {
                        setTrackAsSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:     // Notification sound
                if (notificationSetAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:     // Alarm sound
                if (alarmSetAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:     // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareBody = buildNowPlayingText(audioItem);
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to, ActivityIds.getName(this, podcastId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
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
            case 6:     // Track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        // The progress dialog's onPrepareDialog reads this item to choose and
                        // start the fetch.
                        pendingTrackInfoItem = infoItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per download keeps each PendingIntent distinct, so
                        // each one plays its own track index.
                        int requestCode = RequestCodes.next();
                        PendingIntent onlinePlayIntent = buildPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (onlinePlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.url, false, true, onlinePlayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY_INTENT", onlinePlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:    // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url, false);
                        } else {
                            intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:    // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:    // Stream
            case 15:    // Play
                // Streaming and playing share playTrack; the service decides whether to stream or
                // read a local file.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause
                // Pause and stop act only when the row is the service's current track in this
                // list; otherwise nothing is sent.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:    // Stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:    // Rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // Rewinding the current track seeks the service to 0 and also clears the saved
                    // progress. For any other row, only the saved progress is cleared, so the next
                    // play starts at 0.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:    // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The cache service's DELETED broadcast later shows a toast through
                        // AudioCacheServiceReceiver.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument. Dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClickListener)
            .setNegativeButton(android.R.string.cancel, buttonClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by setTrackAsSound, and the row comes from
        // permissionItemIndex. A denial does nothing, and the pending request is cleared after any
        // result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSoundType(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSoundType(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSoundType(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionType = -1;
        permissionItemIndex = -1;
    }

    /**
     * Before API 23 the right comes with installation, so the check passes there.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Stores the pending request, then explains why the right is needed. OK opens the system
     * write-settings screen for this package with request code 50; cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        permissionType = type;
        permissionItemIndex = index;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogItem, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app1050208"));
                                Podcast39394.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionType = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The right is checked again rather than trusting resultCode. If it is now granted,
        // setTrackAsSound resumes the pending request, which may still ask for the storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionItemIndex != -1) {
                    setTrackAsSound(permissionType, permissionItemIndex);
                }
            } else {
                permissionType = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the row current, then hands the list to the service and starts playing that index.
     * Saved progress is passed as SEEK_TO when it is 0 or more, so -1 gives no seek. An unbound
     * service is bound again with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing is played when the adapter is not set yet.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.url);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", progress);
                }
            }

            startService(intent);
            // Clears the cached title view reference, so setTrackTitle looks it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        Intent episodeIntent = new Intent(Podcast39394.this, Podcast39394_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        // The episode screen finds the list through the manager's static current playlist, not in
        // the intent.
        Podcast39394_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.launchActivity(this, new ActivityLauncher(this, episodeIntent));
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText before the view is touched, so it is saved even when the
        // view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayMode streamMode = PlayMode.STREAM;

}
