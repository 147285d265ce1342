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

/**
 * Serves as the row click and row context-menu listener of EpisodeListAdapter; updateListView
 * passes this activity to the adapter's constructor, so onItemClick opens an episode and
 * onCreateItemContextMenu builds the per-row menu that onContextItemSelected later acts on.
 */
public class Podcast39395 extends MivorioActivity implements View.OnClickListener,
        EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {
    /**
     * Extra holding the row index handed to Podcast39395_Episode; onItemClick and the
     * go-to-current-track menu item both set it together with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static final String PLAY_INDEX_EXTRA = "TRACK_INDEX";
    public static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * Extra read only on a fresh start into autoPlayTrack; a value of 0 or more is played once the
     * playlist and the audio service are both available, and the default -1 means nothing is
     * played.
     */
    public static final String AUTO_PLAY_EXTRA = "AutoPlayTrack";
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult reacts only to this code and then resumes the pending ringtone request.
     */
    public static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog
     * fills the dialog for each id.
     */
    public static final int TRACK_INFO_DLG = 2;
    public static final int PROGRESS_DLG = 3;
    /**
     * Maximum age of the saved playlist file in milliseconds, 86,400,000 = 24 × 60 × 60 × 1000,
     * sent to the manager as MAX_AGE_MILLISECS; onCreate and onRestart pass it to loadPlaylist,
     * while onCreate passes 0 instead when track info was being shown or fetched.
     */
    private static final long CACHE_FILE_MAX_AGE = 86400000L;
    /**
     * File names sent to the cache service on every connect and on restart while bound; a
     * CACHE_FILE_LOADED broadcast starts a new CacheSyncTask only when its filename equals one of
     * these two.
     */
    private static final String CURRENT_CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast39395_cache.dat";
    /**
     * Playlist file name used by every LOAD, SAVE and EXPAND request and by the load intent nested
     * in buildPlayPendingIntent, so all of them refer to the same file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast39395_playlist.json";
    /**
     * Folder stored on each playlist built here; onPrepareDialog prefixes it to asset URLs when
     * opening an asset for track info.
     */
    private static final String PLAYLIST_PATH = "Podcast39395/podcast_playlist_1050208_455392_39395";
    /**
     * Class name recorded as the playlist's activityName whenever the playlist is built here or by
     * expandPlaylist.
     */
    private static final String EPISODE_ACTIVITY_CLASS_NAME = "com.mivorio.dev455392.app1050208.Podcast39395_Episode";
    /**
     * Prefixes joined with a suffix such as "LOAD", "DOWNLOAD" or "AUDIO_ITEM" to form the full
     * action and extra names put on service intents; changing one changes every name built from
     * it.
     */
    private static final String AUDIO_CACHE_ACTION_PREFIX = "com.mivorio.dev455392.app1050208.AudioCache.action.";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager.action.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev455392.app1050208.PlaylistManager.extra.";
    private static final String AUDIO_PLAYER_ACTION_PREFIX = "com.mivorio.dev455392.app1050208.audio.action.";
    private static final String RINGTONE_SERVICE_PREFIX = "com.mivorio.dev455392.app1050208.SetRingtoneService.";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value has to be written and
     * read under the same key for the track info dialog, the refresh state and the status line to
     * survive recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BAD_HTML_NO_TRACK_INFO = "LastBad7Html";
    private static final String SCROLL_Y_EXTRA = "TrackInfoScrollY";
    private static final String TRACK_TITLE = "TrackInfoTitle";
    private static final String TRACK_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_ARTIST = "TrackInfoArtist";
    private static final String TRACK_YEAR = "TrackInfoYear";
    private static final String SHOUTCAST_INFO = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String REFRESH_WHEN_READY_SAVE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Keys in this activity's private preferences: savePlaylistState writes all three, and
     * updateListView reads listIndex to scroll back to the saved row.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Name of the shared preferences file in which setRepeatMode stores the repeat mode under
     * KEY_REPEAT_MODE, separate from the activity preferences that hold the list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app1050208.SoundBoardActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Audio service broadcasts; onStart registers AudioServiceReceiver for all five.
     */
    private static final String AUDIO_STATE_CHANGED = "com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED";
    private static final String AUDIO_SERVICE_ERROR = "com.mivorio.dev455392.app1050208.broadcast.ERROR";
    private static final String PLAYING_TRACK_CHANGED = "com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED";
    private static final String TEXT_CHANGED = "com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED";
    /**
     * Audio cache broadcasts; onStart registers AudioCacheServiceReceiver for all seven.
     */
    private static final String DOWNLOADED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED";
    private static final String STATUS_CHANGED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ALREADY_CACHED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String CANCELLED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED";
    private static final String ERROR = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR";
    private static final String DELETED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED";
    private static final String CACHE_FILE_LOADED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED";
    private static final String RINGTONE_SET = "com.mivorio.dev455392.app1050208.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev455392.app1050208.SetRingtoneService.ERROR";
    /**
     * Playlist manager broadcasts, all five registered for PlaylistManagerReceiver in onStart; the
     * LOADED, NOT_LOADED, EXPANDED and ERROR cases drive the playlist and the refresh spinner.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev455392.app1050208.Podcast39395.PlaylistManager.broadcast.ERROR";
    /**
     * Extra names this class writes on service intents and reads from service broadcasts; they are
     * matched as exact strings.
     */
    private static final String SEEK_POSITION = "com.mivorio.dev455392.app1050208.extra.SEEK_POSITION";
    private static final String STATE = "com.mivorio.dev455392.app1050208.extra.STATE";
    private static final String PLAYER_TYPE = "com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE";
    private static final String ERROR_MESSAGE = "com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE";
    private static final String TRACK_INDEX = "com.mivorio.dev455392.app1050208.extra.TRACK_INDEX";
    private static final String AUTOPLAY = "com.mivorio.dev455392.app1050208.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.mivorio.dev455392.app1050208.extra.AUTOPLAY_INTENT";
    private static final String SEEK_TO = "com.mivorio.dev455392.app1050208.extra.SEEK_TO";
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev455392.app1050208.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String PLAYLIST_ID = "com.mivorio.dev455392.app1050208.extra.PLAYLIST_ID";
    private static final String TITLE = "com.mivorio.dev455392.app1050208.extra.TITLE";
    private static final String PLAYLIST_LOAD_INTENT = "com.mivorio.dev455392.app1050208.extra.PLAYLIST_LOAD_INTENT";
    private static final String FROM_URI = "com.mivorio.dev455392.app1050208.extra.FROM_URI";
    private static final String FILENAME = "com.mivorio.dev455392.app1050208.extra.FILENAME";

    /**
     * When false, the download and download-and-play entries are left out of the row menu; being
     * static, it applies to every instance.
     */
    private static boolean downloadEnabled = true;
    /**
     * One helper shared by all instances and consulted by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set from the binder in audioConnection and set to null only in onDestroy; playback actions
     * check it for null first and do nothing, or show a toast, while it is missing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * audioCacheBindRequested is set as bindService is called and audioCacheBound once the
     * connection arrives; onStop unbinds when the request flag is set, so the pair prevents a
     * second bind and ensures the unbind.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started CacheSyncTask, which onStop cancels.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Last vertical scroll of the track info text; reset to 0 for new info, saved with the
     * instance state and applied again by onPrepareDialog.
     */
    int scrollY;
    /**
     * Track info texts filled by fillTrackInfo or restored from the bundle; onPrepareDialog hides
     * a section whenever its text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String shoutcastInfo;
    String trackDescription;
    /**
     * Item whose info is being fetched: set before the progress dialog is shown, cleared when info
     * arrives or the fetch is cancelled, and saved with the instance state so a recreated activity
     * counts the fetch as pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    MetadataTask currentTask;
    /**
     * URL compared by isNotLastBadHtml; while a live stream's URL equals it, onPrepareDialog shows
     * that stream's info without the online fetch, and the value is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the track arrays; only then are the manager's load,
     * expand and save requests used and the refresh menu item kept.
     */
    private boolean playlistExpandable;
    private boolean startPlayOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item while the menu holds it; refreshSpinning records a spin asked for before
     * the item existed, and refreshEnabled decides whether the item stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshEnabled;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancel, and saved with the instance state.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private AudioDataSource cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Index of this screen from ActivityIds, looked up once in onCreate; the share actions use it
     * to name the podcast when there is no track text.
     */
    int podcastId = -1;
    /**
     * Ringtone request kept across the permission dialogs and the settings screen: the code 1, 2
     * or 3 picks ringtone, notification or alarm, the index picks the row, and -1 in either means
     * none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Single toast reused by setRepeatMode, so quick repeated changes replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int lastPlayedPosition = -536870913;
    private int lastRequestedPosition = -536870913;
    /**
     * audioServiceConnected follows the connection callbacks, while audioServiceBindRequested is
     * set whenever bindService is called and tells onStop to unbind.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Gate the ringtone, notification and alarm row commands in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds and handles the per-row share entry; showShareAction decides whether the
     * options-menu share item is shown as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity;
     * showTrackInfo and the track info error path run their dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index to play once the service connects or the list is shown; -1 means none, and both
     * places reset it after use so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service holds, starts a cache sync and performs any pending auto-play, then rebuilds the
     * options menu so the go-to-current-track item reflects the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service object is taken from the binder's serviceRef; the cast expects the
            // binder to be a ServiceBinder.
            Podcast39395.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Podcast39395.this.audioServiceConnected = true;
            Podcast39395.isAudioDebug();
            // Nothing is reconciled until this screen has a playlist; when it arrives later,
            // PlaylistManagerReceiver hands it to the service instead.
            if (Podcast39395.this.playlist != null && Podcast39395.this.audioService != null) {
                Playlist servicePlaylist = Podcast39395.this.audioService.getPlaylist();
                // A service with a non-empty playlist keeps it: when it matches this screen's
                // playlist the service's own instance is adopted, so the list shows its current
                // index and state, and when it does not match neither side changes. An empty or
                // missing service playlist is replaced by this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast39395.this.playlist.matches(servicePlaylist)) {
                        Podcast39395.this.playlist = servicePlaylist;
                        Podcast39395.this.audioService.playerType = 2;
                        Podcast39395.this.audioService.setActive(Podcast39395.isCachingEnabled());
                        Podcast39395.isCachingEnabled();
                        EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) Podcast39395.this.recyclerView.getAdapter();
                        if (episodeListAdapter != null) {
                            episodeListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast39395.this.audioService.setPlaylist(Podcast39395.this.playlist);
                    Podcast39395.this.audioService.playerType = 2;
                    Podcast39395.this.audioService.setActive(Podcast39395.isCachingEnabled());
                }
                Podcast39395.isCachingEnabled();
                // The sync runs after the service is known so the current item's playing,
                // streaming or paused state can be written into the cache.
                Podcast39395.this.startCacheSyncTask();
                // autoPlayTrack wins over startPlayOnLoad, and both are cleared so a later
                // reconnect does not start playback again.
                if (Podcast39395.this.autoPlayTrack >= 0) {
                    Podcast39395.this.playTrack(Podcast39395.this.autoPlayTrack);
                    Podcast39395.this.autoPlayTrack = -1;
                    Podcast39395.this.startPlayOnLoad = false;
                } else if (Podcast39395.this.startPlayOnLoad) {
                    Podcast39395.this.playTrack(0);
                    Podcast39395.this.startPlayOnLoad = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu reevaluate the go-to-current-track
            // item.
            Podcast39395.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference, which is why playTrack
            // can still find it while the flag is false and then binds again.
            Podcast39395.this.audioServiceConnected = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it names the cache files, activates the player
     * when it plays this playlist, gives the cache to the list adapter and starts a cache sync; on
     * disconnect it drops every cache reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Podcast39395.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast39395.this.audioCacheBound = true;
            // The same two file names are sent again from onStart when the service is still bound.
            Podcast39395.this.audioCacheService.setCurrentFile(CURRENT_CACHE_FILE);
            Podcast39395.this.audioCacheService.preloadFile(CACHE_FILENAME);
            Podcast39395.isCachingEnabled();
            // setActive(true) is applied only when the player is playing this screen's playlist,
            // so playback of another playlist is left alone.
            if (Podcast39395.this.audioService != null && Podcast39395.this.playlist != null
                    && Podcast39395.this.playlist.matches(Podcast39395.this.audioService.getPlaylist())) {
                Podcast39395.this.audioService.setActive(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast39395.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Podcast39395.this.audioCacheService);
            }
            Podcast39395.this.startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The adapter loses its cache as well, so rows stop showing cache state until the
            // service connects again.
            Podcast39395.this.audioCacheBound = false;
            Podcast39395.this.audioCacheService = null;
            Podcast39395.this.cacheSource = null;
            Podcast39395.isCachingEnabled();
            EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast39395.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Timer task that alternates the current-time view between shown and hidden; each run flips
     * blinkVisible, so starting from false the first run hides the view and the second shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast39395.this.currentTimeView != null) {
                // INVISIBLE keeps the time view's layout space while blinking, so nearby views do
                // not move.
                Podcast39395.this.currentTimeView.setVisibility(Podcast39395.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast39395.this.blinkVisible = !Podcast39395.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service once a second. It reposts itself only
     * while the service reports playing, so it stops after a pause or stop and must be posted
     * again to resume; nothing happens while the service or the seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast39395.this.audioService != null) {
                if (Podcast39395.this.seekBar != null) {
                    int position = Podcast39395.this.audioService.getPosition();
                    // A position of -1 means the service has none; the bar receives -1 and the
                    // text reads 0:00 instead of a formatted time.
                    if (position != -1) {
                        Podcast39395.this.seekBar.setProgress(position);
                        Podcast39395.this.setCurrentTimeText(Podcast39395.formatTime(position));
                    } else {
                        Podcast39395.this.seekBar.setProgress(position);
                        Podcast39395.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast39395.this.audioService.isPlaying()) {
                        Podcast39395.this.seekBar.postDelayed(Podcast39395.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Podcast39395.isAudioDebug();
            }
        }
    };

    /**
     * Builds the PendingIntent that starts AudioService playing trackIndex of playlist, with the
     * player type, the playlist id when there is a playlist, the manager prefix and a non-empty
     * title as extras; the caller's requestCode keeps it apart from other pending play intents.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent(AUDIO_PLAYER_ACTION_PREFIX + "PLAY", null, context, AudioService.class);
        intent.putExtra(TRACK_INDEX, trackIndex);
        intent.putExtra(PLAYER_TYPE, 2);
        if (playlist != null) {
            intent.putExtra(PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(PLAYLIST_MANAGER_PREFIX, Podcast39395_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra(TITLE, title);
        }
        Intent loadIntent = Podcast39395_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        // The nested PendingIntent lets the service ask the playlist manager to load
        // PLAYLIST_FILENAME; it takes its own code from RequestCodes.next() so the system does not
        // treat it as the same PendingIntent as another with an equal intent.
        intent.putExtra(PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the share text for one item as the listening_to string around "title (details) url".
     * Details appear only with a non-empty title, in the order artist, album, date, joined by ",
     * ". For title "Ep 1", artist "A", no album and a date, the inner text is "Ep 1 (A, <formatted
     * date>) " followed by the URL. With no title only the URL is used, and a null item gives the
     * string around empty text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String str = audioItem.title;
            if (str != null && str.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = str + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            details = details + ", " + formatDate(date);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            details = details + formatDate(date);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + formatDate(date);
                        }
                    }
                    str = details + ")";
                }
                text = (str.length() > 0 ? str + " " : str) + audioItem.url;
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                text = audioItem.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Parses the stored date text with DateParser and formats it for the current locale showing
     * the date with an abbreviated month and no time.
     */
    private String formatDate(String date) {
        Date parsed = DateParser.parse(date);
        return DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Second step of setting a ringtone, after write-settings access. It records the request, then
     * asks for storage permission, through an explanation dialog when the platform says one should
     * be shown; when the permission is already held it sets the sound at once by code: 1 ringtone,
     * 2 notification, 3 alarm, anything else nothing.
     */
    private void requestStorageThenSetRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When the permission is already held, the ringtone is set at once and the pending values
        // are cleared below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The negative button, any other button and cancelling all drop the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast39395.this.pendingRequestCode = -1;
                                Podcast39395.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button requests the permission with the stored
                                // code. onRequestPermissionsResult then finishes the job.
                                ActivityCompat.requestPermissions(Podcast39395.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast39395.this.pendingRequestCode);
                                return;
                            default:
                                Podcast39395.this.pendingRequestCode = -1;
                                Podcast39395.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast39395.this.pendingRequestCode = -1;
                        Podcast39395.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The ringtone code doubles as the permission request code, so
            // onRequestPermissionsResult can tell which sound type to set; the pending values stay
            // set until that callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age. The reply is
     * a broadcast: PLAYLIST_LOADED installs the playlist and PLAYLIST_NOT_LOADED makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD", null, this, Podcast39395_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Switches from the progress dialog to the track info dialog. The task and pending item are
     * cleared at once, so the progress dialog's cancel listener finds no task and does nothing;
     * the dialog change is posted to uiHandler, where the info is filled, the scroll reset to the
     * top and trackInfoShowing set before showDialog so onPrepareDialog fills the view.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast39395.this.removeDialog(PROGRESS_DLG);
                    Podcast39395.this.fillTrackInfo(audioItem, listenerStats);
                    Podcast39395.this.scrollY = 0;
                    Podcast39395.this.trackInfoShowing = true;
                    Podcast39395.this.showDialog(TRACK_INFO_DLG);
                    Podcast39395.this.isNotLastBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, stores its enum name with a
     * synchronous commit, and shows message in the shared toast. A null or empty message, as from
     * the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(KEY_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Stores the texts that onPrepareDialog shows. With real listener statistics the title gains
     * the current song after two line separators when that song is non-empty, and the statistics
     * block lists status, current and unique listeners, peak, maximum and bitrate on separate
     * lines; otherwise only title and description are kept. Artist, album and year are always
     * emptied, so those sections are hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats listenerStats) {
        String info;
        // Only the exact ListenerStats.none() instance counts as no stats, because this is a
        // reference comparison.
        if (listenerStats != null && listenerStats != ListenerStats.none()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackTitle = listenerStats.getCurrentSong().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + listenerStats.getCurrentSong() : audioItem.title;
            info = new StringBuilder()
                    .append(getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(listenerStats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(listenerStats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(listenerStats.bitrate)))
                    .toString();
        } else {
            this.trackTitle = audioItem.title;
            info = "";
        }
        this.shoutcastInfo = info;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or a tap outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isAudioDebug() {
        return false;
    }

    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        // False when there is no cache service or the name is null or empty. The path comes from
        // the cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false, which
     * makes onPrepareDialog show a live stream's info without fetching.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Delegates to TimeFormatter; both the progress poll and the position broadcasts use it, so
     * the time text has one format.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * First step of setting a ringtone when the app cannot yet change system settings. It records
     * the request and asks in a dialog; OK opens the platform's write-settings screen, and
     * onActivityResult continues with the recorded values. Cancel, any other button or dismissing
     * clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast39395.this.pendingRequestCode = -1;
                        Podcast39395.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own settings page rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app1050208"));
                        Podcast39395.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        return;
                    default:
                        Podcast39395.this.pendingRequestCode = -1;
                        Podcast39395.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast39395.this.pendingRequestCode = -1;
                Podcast39395.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the selection of the new playlist in step with the track the audio service is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; when the service has no playlist,
        // the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the screen's current playlist (isEqual), the
                // selection is left alone and only the playback state is copied. A service
                // playlist that is neither that one nor a match for the new one is kept, and the
                // method returns without replacing it.
                if (!servicePlaylist.isEqual(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise the playing item is searched for in the new
                    // playlist, first as an item and then by URL. Example: if the service plays a
                    // track whose URL sits at row 4 of the new list, index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Sets the status line and keeps the text in statusText so onSaveInstanceState can restore it;
     * the view is looked up lazily because onStop and playTrack drop the cached reference.
     */
    private void setNowPlayingText(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    private static boolean isNowPlayingDebug() {
        return false;
    }

    /**
     * Selects row index and asks the service to play it. The item comes from the adapter, so
     * nothing plays before updateListView has created one, nor while audioService is null. The
     * playlist is handed over first so the index refers to this list, and a saved cache position
     * of 0 or more becomes the SEEK_TO extra so playback resumes there.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(TRACK_INDEX, index);
            if (this.audioCacheService != null) {
                int progress = this.audioCacheService.getProgress(audioItem.url);
                if (progress >= 0) {
                    intent.putExtra(SEEK_TO, progress);
                }
            }
            // The service is started before binding, so it keeps running after this screen
            // unbinds.
            startService(intent);
            this.trackTitleView = null;
            // Reached only with a non-null audioService whose connection flag is false, as after
            // onServiceDisconnected or onStop; setting audioServiceBindRequested makes onStop
            // unbind later.
            if (!this.audioServiceConnected) {
                this.audioServiceBindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks SetRingtoneService to use row index as a ringtone, notification or alarm sound. The
     * checks run in order and each failure ends with its own toast: external storage mounted, a
     * playlist present, a valid row, not a live stream, and for the ringtone type a device with a
     * phone. The outcome returns as RINGTONE_SET or RINGTONE_ERROR.
     */
    private void setAsRingtone(int index, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE
                    // blocks only the ringtone type, not notification or alarm sounds.
                    boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(RINGTONE_SERVICE_PREFIX + "AUDIO_ITEM", audioItem);
                    intent.putExtra(RINGTONE_SERVICE_PREFIX + "AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra(RINGTONE_SERVICE_PREFIX + "RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Always true, so every setActive(isCachingEnabled()) call activates the service.
     */
    private static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Repeat mode given to each playlist installed by PlaylistManagerReceiver, replacing whatever
     * mode that playlist carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Resource text for a RingtoneManager type; only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are accepted, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static boolean isPlaylistDebug() {
        return false;
    }

    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and to
     * save it to PLAYLIST_FILENAME afterwards. A template playlist without added tracks, carrying
     * folder, origin, sequential order, repeat off and activity name, is stored with
     * setCurrentPlaylist before the EXPAND intent is started. The spinner runs until
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND", null, getApplicationContext(), Podcast39395_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_PATH;
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityName = EPISODE_ACTIVITY_CLASS_NAME;
        Podcast39395_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID", R.array.Podcast39395_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID", R.array.Podcast39395_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Podcast39395_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Podcast39395_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows this.playlist, creating the adapter on the first call and swapping playlist and cache
     * on later ones, then scrolls to the row saved by savePlaylistState. With both playlist and
     * service present, a pending autoPlayTrack, or else startPlayOnLoad, may start playback; both
     * are cleared even when nothing starts, so each request is used once.
     */
    private void updateListView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, this.audioCacheService,
                    R.layout.podcast_list_row_podcast39395));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCache(this.audioCacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, since && binds tighter than ||. Example: paused on this same playlist,
                // nothing changes; paused on another, the requested row plays; playing anything,
                // nothing changes.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.startPlayOnLoad) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.startPlayOnLoad = false;
        }
    }

    /**
     * Returns SEQUENTIAL, the order given to playlists built here, by expandPlaylist and in
     * PlaylistManagerReceiver.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, with the playlist's
     * playback state name and current index. It runs in onPause and before a refresh so the list
     * can return to the same place; nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt(KEY_LIST_INDEX, listIndex);
                    if (this.playlist != null) {
                        edit.putString(KEY_PLAYER_STATE, this.playlist.playbackState.name());
                        edit.putInt(KEY_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks the time view up once and keeps it; a missing view is ignored.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * True when a service is present and plays a playlist matching this screen's; previous, next
     * and AudioServiceReceiver use it to decide whether to talk to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23 changing system settings needs Settings.System.canWrite; earlier versions grant
     * it through the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts the spinner when the menu item exists; otherwise sets refreshSpinning so
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshSpinning = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Starts a new CacheSyncTask on each call and keeps it in cacheTask, where onStop can cancel
     * it.
     */
    private void startCacheSyncTask() {
        this.cacheTask = new CacheSyncTask();
        if (this.cacheTask != null) {
            this.cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Stores this.playlist as the manager's current playlist, then asks it to save to
     * PLAYLIST_FILENAME; the SAVE intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE", null, this, Podcast39395_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        Podcast39395_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a row, passing the playlist through setCurrentPlaylist and the
     * index in PLAY_INDEX_EXTRA; negative indexes are ignored, and AdLoader.launchActivity starts
     * it through an ActivityLauncher.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast39395_Episode.class);
        // An episode screen already in the task is reused and anything above it is closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PLAY_INDEX_EXTRA, index);
        Podcast39395_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.launchActivity(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the row menu. Each entry's group id is the command number onContextItemSelected
     * switches on, and its item id is the row index. Downloadable remote items not yet cached get
     * download and stream entries; other rows get play-style entries. Cache entries need a bound
     * cache service, while track info (6) and share (4, when enabled) are offered for every valid
     * row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                // This branch is for a downloadable remote item with no cached file; a null item,
                // a local item or a cached file falls to the play branch.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal() && !this.audioCacheService.hasFile(audioItem.url)) {
                    if (downloadEnabled) {
                        String url = audioItem.url;
                        CacheItem.CacheState downloadState;
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play (11) is also left out while the
                        // item is streaming.
                        boolean canDownload = this.audioCacheService != null
                                && (downloadState = this.audioCacheService.getStatus(url)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(audioItem.url) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(audioItem.url) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUrl = audioItem.url;
                    CacheItem.CacheState streamState;
                    // Streaming (14) is offered when the item is neither streaming, downloading,
                    // downloaded nor playing.
                    boolean canStream = this.audioCacheService != null
                            && (streamState = this.audioCacheService.getStatus(streamUrl)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service's playlist matches this one and
                    // the row is its current index, so audioService is non-null wherever isCurrent
                    // is used below.
                    if (!(this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // The current row gets stop, plus rewind when the service position is past 0;
                    // any other row gets rewind only when the cache holds a saved position above
                    // 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.url) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    // This branch reads the playlist's stored playback state rather than asking
                    // the service: play (15) unless the row is current and Playing, pause when
                    // Playing or Preparing, stop unless Stopped, and delete (19) when the cache
                    // has the file.
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.url) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null && this.audioCacheService.hasFile(audioItem.url)) {
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            contextMenu.add(6, index, 0, R.string.track_info_dialog_title);
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39395_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, granted access with a pending request moves on to
     * the storage permission step, and refused access drops the pending request; super receives
     * every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStorageThenSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop need a service; play hands the playlist
     * over first and plays its current index, or row 0 without a playlist. Previous and next go to
     * the service when it plays this playlist, otherwise they move only this playlist's selection
     * and redraw the list. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
     * toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra(TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE, 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the mode is read as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Carries out a row command: the group id names it and the item id is the row index. Ringtone
     * commands 1 to 3 run only when allowed and pass through write-settings access, then storage
     * permission. Any group the switch handles ends with true even when its conditions fail; only
     * unknown groups and an item id of -1 reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        // Share (4) sends the item's text with ACTION_SEND, falling back to the
                        // podcast name from ActivityIds when the text is empty; a missing playlist
                        // or item shows a toast instead.
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String mainText = buildNowPlayingText(audioItem);
                                String shareText = mainText.length() == 0
                                        ? getString(R.string.listening_to, ActivityIds.getName(this, this.podcastId)) : mainText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem has to be set before showDialog, because onPrepareDialog
                            // for PROGRESS_DLG reads it to start the fetch.
                            this.pendingItem = audioItem;
                            showDialog(PROGRESS_DLG);
                        }
                    }
                    return true;
                // Download and play (11): a play PendingIntent is passed with the download, either
                // straight to the bound cache service or as extras of a DOWNLOAD start intent.
                // Live streams and items that are not downloadable are refused, and a null
                // PendingIntent ends in an error toast.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per download keeps each download's play intent
                            // distinct.
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent = buildPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                            if (playPendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(FROM_URI, audioItem.url);
                                    intent.putExtra(AUTOPLAY, true);
                                    intent.putExtra(AUTOPLAY_INTENT, playPendingIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Download only (12): the bound service downloads directly; without one, a
                // DOWNLOAD intent with AUTOPLAY false starts the service.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.url, false);
                                return true;
                            }
                            Intent intent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FROM_URI, audioItem.url);
                            intent.putExtra(AUTOPLAY, false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                // Stream (14) and play (15) both go through playTrack, which resumes from any
                // saved cache position.
                case 14:
                case 15:
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause (16) and stop (17) act only when the row is the current one of the
                // playlist the service plays.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                // Rewind (18): for the row the service is playing, the player seeks to 0 and the
                // saved position is reset; for any other row only the saved position in the cache
                // is reset. The list is then redrawn so the row's progress shows the change.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                            }
                            rewound = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Delete (19) removes the cached file through the bound service, or through a
                // DELETE intent when it is not bound; the later DELETED broadcast triggers a
                // toast.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.url);
                                return true;
                            }
                            Intent intent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FROM_URI, audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores dialog, status and refresh state from bundle, and gets or builds
     * the playlist. When the manager is idle, an expandable track set is loaded from file and
     * arrives later by broadcast, while a plain one is built here from the four resource arrays
     * and shown at once. When the manager is busy, its coming broadcast supplies the playlist and
     * only the spinner is restored.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39395_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // podcastId starts at -1 and is looked up once from ActivityIds.
        if (this.podcastId == -1) {
            this.podcastId = ActivityIds.getIndex(this);
        }
        // True when the track info dialog was showing or its fetch was in progress before
        // recreation; it makes loadPlaylist ask for a maximum age of 0.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean(SHOWING_TRACK_INFO);
            this.trackInfoShowing = trackInfoPending;
            this.lastBadHtml = bundle.getString(BAD_HTML_NO_TRACK_INFO);
            this.pendingItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackTitle = bundle.getString(TRACK_TITLE);
            this.trackAlbum = bundle.getString(TRACK_ALBUM);
            this.trackArtist = bundle.getString(TRACK_ARTIST);
            this.trackYear = bundle.getString(TRACK_YEAR);
            this.shoutcastInfo = bundle.getString(SHOUTCAST_INFO);
            this.trackDescription = bundle.getString(TRACK_DESCRIPTION);
            this.scrollY = bundle.getInt(SCROLL_Y_EXTRA, 0);
            this.statusText = bundle.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setNowPlayingText(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean(REFRESH_WHEN_READY_SAVE_KEY);
            this.refreshEnabled = bundle.getBoolean(NEED_REFRESH);
            this.playlistExpandable = bundle.getBoolean(EXPANDABLE_PLAYLIST);
        } else {
            trackInfoPending = false;
        }
        // The launch track plays on a fresh start only; a recreated page leaves playback as it is.
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        this.startPlayOnLoad = false;
        // isLoadingOrExpanding prevents starting a second load while the manager is still working.
        if (!Podcast39395_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39395_track_types, R.array.Podcast39395_track_files);
            if (this.playlistExpandable) {
                this.refreshEnabled = true;
                // Example: a fresh start passes CACHE_FILE_MAX_AGE (24 hours); recreation with the
                // info dialog open or a fetch pending passes 0.
                loadPlaylist(!this.trackInfoShowing && !trackInfoPending ? CACHE_FILE_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_PATH;
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Podcast39395_track_files,
                        R.array.Podcast39395_track_titles, R.array.Podcast39395_track_descriptions,
                        R.array.Podcast39395_track_types);
                loaded.origin = Playlist.PlaylistOrigin.MANUAL;
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.activityName = EPISODE_ACTIVITY_CLASS_NAME;
                this.playlist = loaded.build();
                updateListView();
            }
        } else {
            // On a fresh start expandability is computed here because no bundle holds it; after
            // recreation the restored values are kept.
            if (bundle == null) {
                this.refreshEnabled = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39395_track_types,
                        R.array.Podcast39395_track_files);
            }
            // Only an expansion restores the spinner; a load in progress shows none.
            if (Podcast39395_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the managed dialogs. The info dialog keeps its view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clears trackInfoShowing. The
     * progress dialog is indeterminate; cancelled while a fetch runs, it stops the fetch, clears
     * pendingItem and removes itself so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DLG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast39395.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast39395.this.trackInfoShowing = false;
                    }
                }).create();
            case PROGRESS_DLG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast39395.this.currentTask != null) {
                            Podcast39395.this.currentTask.cancel(true);
                            Podcast39395.this.currentTask = null;
                            Podcast39395.this.pendingItem = null;
                            Podcast39395.this.removeDialog(PROGRESS_DLG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share item is shown as an action when showShareAction is set
     * and removed otherwise; the refresh item is kept only when refreshEnabled, and a spin asked
     * for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.refreshEnabled) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the service reference; the bindings themselves
     * were released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Go-to-current-track opens the episode screen only when the service
     * plays this playlist and a row is current, else it toasts. Refresh saves the list position,
     * then rebuilds the playlist. The repeat items set the mode without a toast. Share uses the
     * service's now-playing text and URL while the service is active, else the playlist's current
     * item, and finally the podcast name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast39395_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(PLAY_INDEX_EXTRA, currentIndex);
                        Podcast39395_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
                String mainText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is skipped, leaving only the
                    // URL.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        mainText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (mainText.length() > 0) {
                            mainText = mainText + " ";
                        }
                        mainText = mainText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    mainText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = mainText.length() == 0
                        ? getString(R.string.listening_to, ActivityIds.getName(this, this.podcastId)) : mainText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen loses focus, so updateListView can scroll back
     * to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs just before they appear. For the info dialog each section is shown
     * only when its text is non-empty; for the progress dialog the fetch for pendingItem starts
     * here, and showing PROGRESS_DLG without a pending item posts the error runnable instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DLG) {
            // Each section's heading, line and text are shown together or removed together.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title is replaced by the track_has_no_title text.
                    textView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.shoutcastInfo != null && this.shoutcastInfo.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.shoutcastInfo);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted to the ScrollView's queue so it runs after the
                            // new text is laid out; the method returns right after, once the
                            // description is set.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast39395.this.scrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == PROGRESS_DLG) {
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams fetch online metadata unless their URL equals lastBadHtml, in which
                // case the info is shown at once without statistics.
                if (audioItem.type.isLiveStream()) {
                    if (isNotLastBadHtml(audioItem.url)) {
                        this.pendingItem = audioItem;
                        PodcastDownloadListener listener = new PodcastDownloadListener(this, audioItem);
                        OnlineMetadataTask onlineMetadataTask = new OnlineMetadataTask(listener);
                        this.currentTask = onlineMetadataTask;
                        onlineMetadataTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.none());
                    return;
                }
                this.pendingItem = audioItem;
                PodcastTrackInfoCallback callback = new PodcastTrackInfoCallback(this, audioItem);
                // Asset items are read from the app assets through a file descriptor; every other
                // item is fetched by URL with LoadTrackInfoTask.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.currentTask = assetInfoTask;
                    try {
                        String url = audioItem.url;
                        String folder = this.playlist.folder;
                        // Example: folder "f" and URL "a.mp3" give "f/a.mp3"; a null or empty
                        // folder leaves the URL as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new PodcastTrackInfoErrorRunnable(this));
                        }
                        return;
                    }
                }
                LoadTrackInfoTask loadTrackInfoTask = new LoadTrackInfoTask(callback);
                this.currentTask = loadTrackInfoTask;
                loadTrackInfoTask.execute(new String[]{audioItem.url});
                return;
            }
            if (this.uiHandler != null) {
                this.uiHandler.post(new PodcastTrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Shows the go-to-current-track item under the same test its handler uses: the service plays
     * this playlist and a row is current.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            currentTrackItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request made for a ringtone: codes 1, 2 and 3 set a
     * ringtone, notification or alarm sound for the pending row when the first result is granted,
     * and other codes go to super. The pending request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On coming back to the screen with an expandable playlist, the manager's saved status picks
     * the next step: EXPANDED runs the expansion again, SAVED reloads the file with the 24-hour
     * maximum age, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resumeAds();
            PlaylistStatus status = Podcast39395_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_FILE_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the last bad URL, the refresh flags and the status line. The
     * scroll position is read from the live dialog view only while the dialog is showing;
     * otherwise it is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }
        bundle.putString(BAD_HTML_NO_TRACK_INFO, this.lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                bundle.putInt(SCROLL_Y_EXTRA, this.scrollY);
            }
        }
        bundle.putString(TRACK_TITLE, this.trackTitle);
        bundle.putString(TRACK_ALBUM, this.trackAlbum);
        bundle.putString(TRACK_ARTIST, this.trackArtist);
        bundle.putString(TRACK_YEAR, this.trackYear);
        bundle.putString(SHOUTCAST_INFO, this.shoutcastInfo);
        bundle.putString(TRACK_DESCRIPTION, this.trackDescription);
        bundle.putBoolean(REFRESH_WHEN_READY_SAVE_KEY, this.refreshSpinning);
        bundle.putBoolean(NEED_REFRESH, this.refreshEnabled);
        bundle.putBoolean(EXPANDABLE_PLAYLIST, this.playlistExpandable);
        bundle.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Binds AudioService and AudioCacheService unless already bound or requested, and registers
     * the four local receivers, each only when not already registered. If the cache service is
     * still bound from earlier, its two file names are sent again instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioServiceConnected && !this.audioServiceBindRequested) {
            this.audioServiceBindRequested = true;
            // The START intent carries the same player type as the other audio intents;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent(AUDIO_PLAYER_ACTION_PREFIX + "START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound && !this.audioCacheBindRequested) {
            this.audioCacheBindRequested = true;
            Intent cacheIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it outlives the unbind in onStop.
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile(CURRENT_CACHE_FILE);
            this.audioCacheService.preloadFile(CACHE_FILENAME);
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADED);
            intentFilter.addAction(STATUS_CHANGED);
            intentFilter.addAction(ALREADY_CACHED);
            intentFilter.addAction(DELETED);
            intentFilter.addAction(CACHE_FILE_LOADED);
            intentFilter.addAction(CANCELLED);
            intentFilter.addAction(ERROR);
            // Adding CATEGORY_DEFAULT still matches broadcasts sent without categories, since an
            // intent matches when all of its categories are in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(AUDIO_STATE_CHANGED);
            audioFilter.addAction(TEXT_CHANGED);
            audioFilter.addAction(POSITION_CHANGED);
            audioFilter.addAction(PLAYING_TRACK_CHANGED);
            audioFilter.addAction(AUDIO_SERVICE_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(RINGTONE_SET);
            ringtoneFilter.addAction(RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(PLAYLIST_LOADED);
            playlistFilter.addAction(PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PLAYLIST_SAVED);
            playlistFilter.addAction(PLAYLIST_EXPANDED);
            playlistFilter.addAction(PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist when the manager is not already saving or
     * expanding, cancels the cache sync, unbinds the audio service, detaches the cache from the
     * adapter, asks the cache to save, unbinds the cache service and unregisters all four
     * receivers. The cached title view and seek bar are dropped and the spinner stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast39395_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.audioServiceBindRequested) {
            unbindService(this.audioConnection);
            this.audioServiceConnected = false;
            this.audioServiceBindRequested = false;
        }
        EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        if (episodeListAdapter != null) {
            episodeListAdapter.setCache(null);
        }
        // The save request is made while audioCacheService still holds the bound service, because
        // the unbind below sets it to null.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.audioCacheBindRequested) {
            unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A color of -1 is ignored and the previous toolbar color kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int i) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with default repeat and sequential order, reconcile it with the service and show it; LOADED
     * also saves it, and EXPANDED also stops the spinner. NOT_LOADED starts an expansion instead,
     * and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean usingThisPlaylist = false;
            if (PLAYLIST_LOADED.equals(action)) {
                // Whether the service should follow the new playlist is decided before
                // this.playlist is replaced: true when the service has no playlist or one matching
                // the old one.
                if (Podcast39395.this.audioService != null
                        && (Podcast39395.this.audioService.getPlaylist() == null
                        || Podcast39395.this.audioService.getPlaylist().matches(Podcast39395.this.playlist))) {
                    usingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Podcast39395.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast39395.this.getPlaybackOrder();
                Playlist loaded = Podcast39395_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Repeat and shuffle are overwritten here, so whatever modes the manager's
                    // playlist carried are replaced.
                    Podcast39395.this.playlist = loaded;
                    Podcast39395.this.playlist.repeatMode = repeatMode;
                    Podcast39395.this.playlist.shuffleMode = shuffleMode;
                    Podcast39395.this.syncPlaylistWithService(Podcast39395.this.playlist);
                    Podcast39395.this.updateListView();
                    Podcast39395.this.savePlaylist();
                    if (usingThisPlaylist) {
                        Podcast39395.this.audioService.setPlaylist(Podcast39395.this.playlist);
                        Podcast39395.this.audioService.playerType = 2;
                    }
                    Podcast39395.isPlaylistDebug();
                    Podcast39395.isAudioDebug();
                    Podcast39395.isCachingEnabled();
                    Podcast39395.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if (PLAYLIST_NOT_LOADED.equals(action)) {
                Podcast39395.this.expandPlaylist();
                return;
            }
            if (PLAYLIST_EXPANDED.equals(action)) {
                if (Podcast39395.this.audioService != null
                        && (Podcast39395.this.audioService.getPlaylist() == null
                        || Podcast39395.this.audioService.getPlaylist().matches(Podcast39395.this.playlist))) {
                    usingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Podcast39395.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast39395.this.getPlaybackOrder();
                Playlist expanded = Podcast39395_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Podcast39395.this.playlist = expanded;
                    Podcast39395.this.playlist.repeatMode = repeatMode;
                    Podcast39395.this.playlist.shuffleMode = shuffleMode;
                    Podcast39395.this.syncPlaylistWithService(Podcast39395.this.playlist);
                    Podcast39395.this.updateListView();
                    if (usingThisPlaylist) {
                        Podcast39395.this.audioService.setPlaylist(Podcast39395.this.playlist);
                        Podcast39395.this.audioService.playerType = 2;
                    }
                    Podcast39395.isCachingEnabled();
                    Podcast39395.this.supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager had no playlist to return.
                Podcast39395.this.stopRefreshAnimation();
                return;
            }
            if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Podcast39395.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, a deleted file belonging to this
     * playlist shows a toast, a load of one of this screen's two cache files reruns the sync and
     * redraws, and an error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Podcast39395.isCachingEnabled();
            String action = intent.getAction();
            if (STATUS_CHANGED.equals(action)) {
                RecyclerView.Adapter adapter = Podcast39395.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!DOWNLOADED.equals(action) && !ALREADY_CACHED.equals(action)) {
                // Deletions of URLs outside this playlist are ignored, so they cause no toast
                // here.
                if (DELETED.equals(action)) {
                    String fromUri = intent.getStringExtra(FROM_URI);
                    if (fromUri != null && fromUri.length() > 0 && Podcast39395.this.playlist != null
                            && Podcast39395.this.playlist.indexOfUrl(fromUri) != -1) {
                        Toast.makeText(Podcast39395.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (CACHE_FILE_LOADED.equals(action)) {
                    String filename = intent.getStringExtra(FILENAME);
                    if (filename != null && (filename.equals(CURRENT_CACHE_FILE) || filename.equals(CACHE_FILENAME))) {
                        Podcast39395.this.startCacheSyncTask();
                        RecyclerView.Adapter adapter = Podcast39395.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!CANCELLED.equals(action) && ERROR.equals(action)) {
                    String message = intent.getStringExtra(ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast39395.this, message, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String fromUri = intent.getStringExtra(FROM_URI);
            if (fromUri != null && fromUri.length() > 0 && Podcast39395.this.playlist != null) {
                Podcast39395.this.playlist.indexOfUrl(fromUri);
            }
        }
    }

    /**
     * Follows audio service broadcasts only while the service plays this playlist; others are
     * dropped at once. State changes redraw the list, position changes move the seek bar and time
     * text, and errors replace the status line with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast39395.this.isPlayingThisPlaylist()) {
                return;
            }
            if (AUDIO_STATE_CHANGED.equals(action)) {
                intent.getStringExtra(STATE);
                intent.getIntExtra(PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = Podcast39395.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (POSITION_CHANGED.equals(action)) {
                if (Podcast39395.this.seekBar != null) {
                    int position = intent.getIntExtra(SEEK_POSITION, 0);
                    Podcast39395.this.seekBar.setProgress(position);
                    Podcast39395.this.setCurrentTimeText(Podcast39395.formatTime(position));
                    return;
                }
                Podcast39395.isAudioDebug();
                return;
            }
            if (TEXT_CHANGED.equals(action)) {
                Podcast39395.isNowPlayingDebug();
                return;
            }
            if (!PLAYING_TRACK_CHANGED.equals(action) && AUDIO_SERVICE_ERROR.equals(action)) {
                String message = intent.getStringExtra(ERROR_MESSAGE);
                if (message != null) {
                    Podcast39395.this.setNowPlayingText(message);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on storage and the player state.
    // It works on copies of the fields taken as it begins, since onStop and onDestroy null them meanwhile.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread over copies of the playlist, player and cache references. With
         * a player, each cached item is first checked against storage, queued items are downloaded
         * when storage allows, playing or streaming entries of other items become STOPPED, and the
         * current item then takes STREAMING, PLAYING or PAUSED from the player. Without a player
         * only the storage check runs. The result tells whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = Podcast39395.this.playlist;
            AudioService currentPlayer = Podcast39395.this.audioService;
            AudioCacheService currentCache = Podcast39395.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && currentCache != null) {
                // readable gates the file-existence checks and writable gates starting queued
                // downloads; both are sampled once per run.
                boolean readable = StorageUtils.isStorageAvailable();
                boolean writable = StorageUtils.isDownloadAllowed();
                if (currentPlayer != null) {
                    boolean playingThisPlaylist = currentPlaylist.matches(currentPlayer.getPlaylist());
                    // When the player is on another playlist AudioItem.empty() is used as the
                    // current item, and isCurrent is combined with playingThisPlaylist below, so
                    // no row is treated as current then.
                    AudioItem currentItem = playingThisPlaylist ? currentPlayer.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // A cancel ends the loop early; the flag for the rows already done is still
                    // returned.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (currentCache.isCached(url)) {
                                CacheItem cacheItem = currentCache.getCacheItem(url);
                                // Example: a kept entry whose file was removed has keep cleared; a
                                // DOWNLOADED entry without keep gains keep when its file exists
                                // and is reset to NONE when it does not.
                                if (cacheItem.keep) {
                                    if (!(readable && Podcast39395.this.cachedFileExists(currentCache, cacheItem.fileName))) {
                                        currentCache.setKeepFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (readable && Podcast39395.this.cachedFileExists(currentCache, cacheItem.fileName)) {
                                        currentCache.setKeepFlag(url, true);
                                    } else {
                                        currentCache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (writable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        currentCache.downloadFile(audioItem.url, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    currentCache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (currentPlayer.isPlaying()) {
                                    if (currentPlayer.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current item's cache state as it
                                    // is.
                                    if (!currentPlayer.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                currentCache.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the storage check runs, and rows that need no change
                    // are skipped with continue.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (currentCache.isCached(url)) {
                                CacheItem cacheItem = currentCache.getCacheItem(url);
                                if (cacheItem.keep) {
                                    if (readable && Podcast39395.this.cachedFileExists(currentCache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    currentCache.setKeepFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && Podcast39395.this.cachedFileExists(currentCache, cacheItem.fileName)) {
                                        currentCache.setKeepFlag(url, true);
                                    } else {
                                        currentCache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast39395.this.playlist != null) {
                AudioCacheService service = Podcast39395.this.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass; the list is redrawn only when the
         * task was not cancelled, something changed and the view still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && Podcast39395.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast39395.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
