/*
 * Shows one podcast episode and controls its playback and offline download. In onStart it binds an
 * audio playback service and an audio cache service, and registers three local broadcast
 * receivers; onStop undoes all of this. The receivers turn service events into changes to the seek
 * bar, the status label, the play/pause buttons and the menu items. The shown episode is
 * trackIndex within playlist. Most handlers compare that index, the playlist or the episode URL
 * with what the services report, and ignore events for other episodes. User actions send intents
 * or make direct service calls, then wait for broadcasts to update the screen.
 */
package com.mivorio.dev455392.app1050208;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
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

import java.util.Date;

public class Podcast39396_Episode extends MivorioActivity
{
    /**
     * Static, so it is shared by every instance. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out the two download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * The four menu item fields are assigned in onCreateOptionsMenu and stay null until the menu
     * is inflated. For that reason every method that touches them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * View references are looked up lazily with findViewById by the setter helpers. onStop clears
     * statusText and seekBar so they are found again after the activity restarts.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private ProgressBar downloadProgressBar;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;

    /**
     * Stays null until onStart or onNewIntent fetches it from the playlist manager. It may be
     * swapped for the audio service's own instance when the two match, so both then share the same
     * current index and playback state.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate resolves it from the podcast class name. loadTrack uses it to look up a
     * display name.
     */
    int podcastId = -1;
    /**
     * -1 means no episode is shown. Only loadTrack sets this, and only when the index names an
     * existing item, so a bad index leaves the previous episode in place. onSaveInstanceState
     * saves it under "Track".
     */
    private int trackIndex = -1;
    private AudioService audioService;
    /**
     * Used to post the delayed status restore that follows a cache DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * The bound flag becomes true when the connection arrives; the binding flag becomes true as
     * soon as bindService is requested. onStop unbinds if either is set, so a bind still in
     * progress is released too. Clearing both afterwards lets the next onStart bind again.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Each receiver is created and registered only while its field is null, and onStop unregisters
     * it and nulls it again. This keeps each receiver registered once per start/stop cycle.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService audioCache;
    private int toolbarColor;
    /**
     * Starting tint only. onCreate calls applyToolbarColor, which replaces it from the theme or
     * from a toolbar swatch.
     */
    private int toolbarTint = Color.TRANSPARENT - 0x20000001;
    /**
     * True makes the share item always show as an action with an icon; false removes it from the
     * options menu.
     */
    private boolean showShareOption = true;
    /**
     * Overwritten in onStart from the podcast preferences. The play button and context item 15
     * pass it to playItem; context item 14 always forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Set in onCreate. onStart and onStop register and unregister all three receivers through it,
     * so onCreate must run before them, which the activity lifecycle guarantees.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to the play button in onCreate. setPlayPauseVisibility also puts it on the buttons
     * container whenever the episode is not playing.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        public final void onClick(View view)
        {
            playItem(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Attached to the pause button, and to the buttons container while this episode is playing.
     * The pause only takes effect when this episode is the one the service is on.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Handles playback-service broadcasts: state, position, track and error. Each branch first
     * checks that the event concerns the episode on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev455392.app1050208.extra.CURRENT_ITEM");
                // The event counts as being about this screen only if the player type is 2, a
                // playlist is loaded, the item is present, the playlist's current index equals
                // trackIndex and the item matches the current entry. For example, if the service
                // is playing track 3 while track 5 is shown, 3 != 5 fails, so the bar is reset to
                // 0:00 and the play button is shown.
                if (playerType != 2 || playlist == null ||
                        item == null || playlist.getCurrentIndex() != trackIndex ||
                        !item.matches(playlist.getCurrentItem()))
                {
                    resetSeekBar();
                    setPlayPauseVisibility(false);

                    startBlinking();
                }
                else
                {
                    // stateName must be the exact name of a PlaybackState constant. Enum.valueOf
                    // throws for any other value, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        refreshPlaybackUi();

                        startBlinking();

                        // The cache status takes priority over the default. An episode already
                        // cached as DOWNLOADED keeps that label while playing; an uncached one,
                        // whose status is NONE, shows PLAYING.
                        String fileName = getCurrentFile();
                        CacheItem.CacheState status = getCacheStatus(fileName, CacheItem.CacheState.PLAYING);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();

                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();

                        startBlinking();

                        String fileName = getCurrentFile();
                        CacheItem.CacheState status = getCacheStatus(fileName, CacheItem.CacheState.STOPPED);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();

                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isDownloadable() && (audioCache == null || !audioCache.hasFile(currentItem.url)))
                            {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Once this episode is playing, the "go to current track" item is
                    // re-evaluated; it hides itself when the playing track is the one shown.
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackItem();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position events are matched by episode URL rather than by index. The position is
                // also written to the cache, so a later visit or playItem can resume from it.
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILE");
                if (isCurrentFile(fileName))
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the seekBar field if it is missing, which is why the field
                    // can be used directly inside this block.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCache != null)
                    {
                        audioCache.setProgress(fileName, seekPosition);
                    }
                }
                return;
            }
            else if ("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // nothing on this screen shows the now-playing text
            }
            else if ("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED".equals(action))
            {
                // The screen follows the service to a new track, but reloads only when the index
                // differs from the one shown. loadTrack ignores an index with no item.
                int newIndex = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex)
                {
                    loadTrack(newIndex);
                }
                return;
            }
            else if ("com.mivorio.dev455392.app1050208.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the playback service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts. Most branches act only when the FROM_URI extra equals the
     * shown episode's URL. The length check matters because getCurrentFile returns "" when nothing
     * is shown, so an empty extra would otherwise match.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED can arrive for any cache data file. Only the two files this screen selects
            // and preloads trigger a menu refresh, because hasFile answers can change once they
            // load.
            if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILENAME");
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast39396_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // A download starting only changes which menu items apply, for example download to
                // cancel, so the status label is left alone.
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    // The finished download's progress bar is hidden before the status is set to
                    // DOWNLOADED. The delete item appears through updateMenuItems because hasFile
                    // is now true.
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    if (fileName != null && audioCache != null && playlist != null)
                    {
                        // A position of -1 means the service is not bound or is on another
                        // track. In that case only the status is stored, and the saved progress
                        // is kept.
                        int position = -1;
                        // isCurrentTrackActive being true also guarantees audioService is
                        // non-null, so the getPosition call cannot run without a bound service.
                        if (isCurrentTrackActive())
                        {
                            position = audioService.getPosition();
                        }

                        if (position != -1)
                        {
                            audioCache.setProgressAndStatus(fileName, position, CacheItem.CacheState.DOWNLOADED);
                        }
                        else
                        {
                            audioCache.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    // The "deleted" message stays for 4500 ms. The posted runnable then picks the
                    // label from the state at that moment: playing or paused from the service if
                    // bound, otherwise the cache status. The menu is refreshed in every case, so
                    // the delete item disappears and download reappears.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                // audioService and audioCache are read when the runnable runs, not
                                // when it is posted. If onStop cleared them meanwhile, only
                                // updateMenuItems does anything.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCache != null)
                                    {
                                        setStatusText(audioCache.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCache != null)
                                {
                                    setStatusText(audioCache.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast39396_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    // A cancelled download shows CANCELLED and lets updateMenuItems swap the
                    // cancel item back to download.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    String reason = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
                    // A non-empty reason is shown as formatted text; otherwise the generic ERROR
                    // label is used. Either way the menu is refreshed, since the file is no longer
                    // queued.
                    if (reason != null && reason.length() > 0)
                    {
                        showStatusMessage(context.getString(R.string.error_message, reason));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action carries the file in the FILE extra rather than FROM_URI. Its status
                // string is parsed with valueOf, so it must be a CacheState constant name.
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    String statusText = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATUS");
                    if (statusText != null)
                    {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles byte-level progress from the file downloader for the shown episode: status text,
     * progress bar and menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.TOTAL_BYTES", 0);
                    // With a known total, the label reads "x of y" and the progress bar is driven.
                    // Without one, for example when the total extra is missing and defaults to 0,
                    // only the byte count so far is shown and the bar is left as it was.
                    if (totalBytes > 0)
                    {
                        String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(status);

                        // ProgressBar takes int values, so both long byte counts go through the
                        // same toProgressUnits helper before being set as max and progress.
                        int current = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgressBar == null)
                        {
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(total);
                            downloadProgressBar.setProgress(current);
                            // The bar hides itself once current reaches total. For example, equal
                            // converted values of 5 and 5 give GONE, while 3 of 5 keeps it
                            // visible.
                            downloadProgressBar.setVisibility(current < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String status = TimeFormatter.formatSize(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(status);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    // Cancellation clears the label, hides the bar and restores the download item,
                    // in that order.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    String reason = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
                    if (reason != null && reason.length() > 0)
                    {
                        showStatusMessage(context.getString(R.string.error_message, reason));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Connection to the playback service. On connect it reconciles this screen's playlist with the
     * service's; on disconnect it drops the reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service. If that reference is gone, the method
            // returns without marking the service bound; serviceBinding stays true, so onStart
            // will not request another bind until onStop clears it.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            if (audioService == null)
            {
                return;
            }

            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so it uses the playlist
            // this screen already holds.
            refreshPlaybackUi();

            // Reconciliation rules: an empty service playlist is replaced with ours; a matching
            // one is adopted so both share index and state; a different one is replaced only when
            // the service is not preparing, playing or paused. That way another playlist's active
            // playback is never interrupted.
            if (playlist != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks the service as driven by this kind of screen. The state
                    // receiver ignores events whose PLAYER_TYPE is not 2.
                    audioService.playerType = 2;
                }
                else if (playlist.matches(currentPlaylist))
                {
                    playlist = currentPlaylist;
                }
                else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        currentPlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Invalidating the menu makes onPrepareOptionsMenu recompute visibility now that
                // the service is known.
                supportInvalidateOptionsMenu();

                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    // If the service is already paused on this episode, blinking is stopped so the
                    // paused time shows steadily from the moment the screen appears.
                    if (audioService.playbackState == AudioService.PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.matches(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                }
            }
            else
            {
                // Opened without a playlist, the screen adopts the service's playlist only if it
                // is non-empty, its player type is 2 and the playlist names this activity by class
                // name or class key. It then shows that playlist's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0)
                {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2)
                    {
                        String className = getClass().getName();
                        if (className.equals(currentPlaylist.activityName) ||
                                className.contains(currentPlaylist.classKey))
                        {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service process goes away unexpectedly. serviceBinding is left as it is,
        // so onStop still unbinds.
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache files, then restores the
     * shown episode's status, saved progress and menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCache = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            // Marked bound even when the binder's reference is empty, so onStop still unbinds this
            // connection.
            cacheBound = true;

            if (audioCache != null)
            {
                // The same two calls run in onStart when the cache is already bound, so each start
                // selects the cache file and preloads this podcast's cache.
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.preloadFile("Podcast39396_cache.dat");
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        // The label comes from the cache first. Saved progress is applied only
                        // when the service is not on this playlist and track, because otherwise
                        // the live position set by refreshPlaybackUi and progressUpdater must not
                        // be overwritten.
                        updateCacheStatus(currentItem.url);

                        boolean playlistActive = false;
                        if (audioService != null)
                        {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (playlist.matches(currentPlaylist) && audioService.currentTrackIndex == trackIndex)
                            {
                                playlistActive = true;
                            }
                        }
                        if (!playlistActive)
                        {
                            updateProgressFromCache(currentItem.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCache = null;
        }
    };

    // Toggles the current time label on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Starts false, so the first tick hides the label and the next one shows it again. Ticks
        // do nothing until timeCurrentText has been looked up.
        private boolean visible;

        public void run()
        {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }
        }
    });

    /**
     * Polls the service position once a second while this screen's episode plays. It reposts
     * itself only while the service is playing, so after a pause it runs one last time and stops.
     * It also stops once the bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean playlistActive = false;
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist))
                    {
                        playlistActive = true;
                    }
                }
                boolean trackActive = false;
                // The position is copied only when the service is on this playlist and this track.
                // Otherwise the bar keeps its saved value while the loop keeps running.
                if (playlistActive && audioService.currentTrackIndex == trackIndex)
                {
                    trackActive = true;
                }

                if (trackActive)
                {
                    int progress = audioService.getPosition();
                    // Zero or negative positions show as 0:00 with the bar at its start.
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Lazily finds the seek bar and caches it. It returns null if the layout has none, and callers
     * check for that.
     */
    private SeekBar getSeekBar()
    {
        if (this.seekBar == null)
        {
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
            this.seekBar = seekBar;
        }
        return this.seekBar;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast39396_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity class names come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        String[] parents = resources.getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return  parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed()
    {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Returns the cache's status unless it is NONE or the cache is unbound. In those cases it
     * returns defaultState. Example: cache unbound with default STOPPED gives STOPPED; cached
     * DOWNLOADED gives DOWNLOADED.
     */
    private CacheItem.CacheState getCacheStatus(String fileName, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState status = (audioCache != null) ?
                audioCache.getStatus(fileName) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.NONE)
        {
            return status;
        }
        return defaultState;
    }

    /**
     * Fills every episode view for the given index and then syncs the controls with the playback
     * service. It does nothing when there is no playlist or no item at that index, so trackIndex
     * changes only on success.
     */
    private void loadTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;

                String dateText = "";
                // A parsable date is shown relative to now, abbreviated to minute resolution. An
                // unparsable one is shown as the raw string, and an empty one hides the date view.
                if (item.date != null && item.date.length() > 0)
                {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null)
                    {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateText = item.date;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null)
                {
                    // The label is 1-based: index 0 in a 12-item playlist shows as 1 of 12.
                    String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackText != null)
                {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0)
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null)
                {
                    // Only a null description gets the placeholder text; an empty string is shown
                    // as it is.
                    if (description == null)
                    {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                // The artist heading, divider line and text are shown or hidden together as one
                // group.
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The label is set from the cache. The progress bar is hidden unless this episode
                // is itself DOWNLOADING, so switching away from a downloading episode does not
                // leave its bar on screen.
                updateCacheStatus(item.url);

                if (getCacheStatus(item.url, CacheItem.CacheState.NONE) != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // Only a positive saved position is applied to the bar and time label.
                updateProgressFromCache(item.url);

                if (item.duration > 0)
                {
                    // The seek bar counts in units 1000 times item.duration. For example, a
                    // duration of 1800 gives a max of 1800000. refreshPlaybackUi later replaces
                    // the max with the service's own duration when this track is prepared.
                    String totalTimeString = TimeFormatter.formatDuration(item.duration);
                    setTotalTime(totalTimeString);

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoTrackItem();
                updateMenuItems();

                // The same state handling as the STATE_CHANGED receiver, so a newly loaded episode
                // shows the service's current state without waiting for a broadcast.
                if (audioService != null)
                {
                    boolean playing = audioService.isPlaying();
                    setPlayPauseVisibility(playing);

                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        refreshPlaybackUi();

                        startBlinking();

                        String fileName = getCurrentFile();
                        CacheItem.CacheState status = getCacheStatus(fileName, CacheItem.CacheState.PLAYING);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();

                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();

                        startBlinking();

                        String fileName = getCurrentFile();
                        CacheItem.CacheState status = getCacheStatus(fileName, CacheItem.CacheState.STOPPED);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();

                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(this.trackIndex);
                            if (currentItem != null && currentItem.isDownloadable() && (audioCache == null || !audioCache.hasFile(currentItem.url)))
                            {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();

                StringBuilder sb = new StringBuilder();
                sb.append("Podcast ");
                sb.append("(");
                sb.append(ActivityIds.getName(this, podcastId));
                sb.append(")");
            }
        }
    }

    /**
     * The lazy-lookup setters share one pattern: find the view once, then update it only if it
     * exists.
     */
    private void setTotalTime(String text)
    {
        if (timeTotalText == null)
        {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null)
        {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null)
        {
            timeCurrentText.setText(text);
        }
    }

    /**
     * STOPPED and READY show an empty label; every other state shows its own label. status must
     * not be null because getLabel is called on it.
     */
    private void setStatusText(CacheItem.CacheState status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if (status == CacheItem.CacheState.STOPPED ||
                    status == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Writes free text into the same view setStatusText uses, so the next state change overwrites
     * the message.
     */
    private void showStatusMessage(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. The container's click listener is switched to
     * match, so a tap on it pauses while playing and plays otherwise.
     */
    private void setPlayPauseVisibility(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the shown episode's URL, or "" when there is no playlist or item. Broadcast handlers
     * compare incoming file extras against this value.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.url;
            }
        }
        return "";
    }

    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The item is visible only when the service is bound, an episode is shown, this playlist is
     * the service's, and the playlist's current track is a different one. The menu is invalidated
     * only when the visibility actually changes.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean visible = gotoTrackItem.isVisible();
            boolean enabled = (audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex));

            if (visible != enabled)
            {
                gotoTrackItem.setVisible(enabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items and invalidates the menu once, only if any
     * visibility changed. With no cache or playlist all three are hidden. Otherwise download needs
     * an uncached downloadable file in a downloadable state, cancel needs it queued or
     * downloading, and delete needs it cached.
     */
    private void updateMenuItems()
    {
        boolean refreshMenu = false;

        if (audioCache == null || playlist == null)
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }
        else
        {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isNetworkFile = (item != null && item.isDownloadable() &&
                    !audioCache.hasFile(file));
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean enabled = isNetworkFile && canDownload(file);
                if (visible != enabled)
                {
                    downloadItem.setVisible(enabled);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean enabled = isNetworkFile && isQueued(file);
                if (visible != enabled)
                {
                    cancelDownloadItem.setVisible(enabled);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean enabled = item != null && item.isDownloadable() && audioCache.hasFile(getCurrentFile());
                if (visible != enabled)
                {
                    deleteItem.setVisible(enabled);
                    refreshMenu = true;
                }
            }
        }

        if (refreshMenu)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Unbound cache means no download. Otherwise a download is allowed unless the file is queued,
     * downloading, downloaded or playing; for example NONE, CANCELLED and ERROR allow a new
     * attempt.
     */
    private boolean canDownload(String fileName)
    {
        if (audioCache == null)
        {
            return false;
        }
        CacheItem.CacheState status = audioCache.getStatus(fileName);
        return (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING);
    }

    private void resetSeekBar()
    {
        if (getSeekBar() != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A saved position of 0 or less leaves the bar and label untouched.
     */
    private void updateProgressFromCache(String fileName)
    {
        if (audioCache != null)
        {
            int progress = audioCache.getProgress(fileName);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    private void updateCacheStatus(String fileName)
    {
        if (audioCache != null)
        {
            CacheItem.CacheState status = audioCache.getStatus(fileName);
            setStatusText(status);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Re-finds the seek bar on every call, because onStop clears the field. When the service is
     * prepared on this playlist and track, it uses live duration and position and starts polling
     * if playing. Otherwise it falls back to the cache's saved progress. It then attaches the drag
     * listener and sets play/pause.
     */
    private void refreshPlaybackUi()
    {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        this.seekBar = seekBar;

        if (seekBar != null && audioService != null)
        {
            boolean playlistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
            boolean trackActive = (playlistActive && audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && trackActive)
            {
                // The service's duration replaces the item-based max set in loadTrack, so seekTo
                // values from dragging use the player's own scale.
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);

                    String timeText = TimeFormatter.formatTime(currentPosition);
                    setCurrentTime(timeText);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                String totalTimeText = (totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");
                setTotalTime(totalTimeText);

                // Polling starts only while playing. A paused track shows its position once and is
                // not polled.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCache != null && item != null)
                {
                    int progress = audioCache.getProgress(item.url);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);

                        String timeText = TimeFormatter.formatTime(progress);
                        setCurrentTime(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // Without a cache or item, only the bar is zeroed; the time label keeps its
                    // text.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // Only user drags count. The service seeks only if it is on this track. The time
                // label and the cache progress are always updated, so a later playItem starts from
                // the dragged point through getSeekPosition.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean playlistActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
                        boolean trackActive = (playlistActive && audioService.currentTrackIndex == trackIndex);
                        if (trackActive)
                        {
                            audioService.seekTo(progress);
                        }
                        String timeText = TimeFormatter.formatTime(progress);
                        setCurrentTime(timeText);
                        if (audioCache != null)
                        {
                            audioCache.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Pause is shown only when the service is playing this exact track, not some other
            // episode.
            setPlayPauseVisibility(audioService.isPlaying() && trackActive);
        }
    }

    /**
     * Checks the playlist only, not the track. Rewind and stop use it, so they act on whatever
     * track of this playlist the service is on.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private boolean isQueued(String fileName)
    {
        if (audioCache == null)
        {
            return false;
        }
        CacheItem.CacheState status = audioCache.getStatus(fileName);
        return (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * An empty or null name never matches, even when getCurrentFile also returns "".
     */
    private boolean isCurrentFile(String fileName)
    {
        return (fileName != null && fileName.length() > 0 &&
                fileName.equals(getCurrentFile()));
    }

    /**
     * The timer can leave the label invisible mid-blink, so it is forced visible after stopping.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (timeCurrentText != null)
        {
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs timeCurrentText to have been looked up already; before that no blinking starts.
     */
    private void startBlinking()
    {
        if (blinkTimer != null && timeCurrentText != null)
        {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing plays unless the track is in the playlist. The bar position is
     * sent as the start point and also saved to the cache, so playback resumes where the bar
     * shows. Remote files already cached, or STREAM mode, start the service. A remote file in
     * download mode is downloaded instead, with the second argument set to true. A live stream
     * takes no branch here.
     */
    private void playItem(PlayMode mode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // The service gets this playlist and player type before the PLAY intent arrives, so
            // the track index in the intent refers to this playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Local and asset files always play directly, whatever the play mode.
                if (item.isLocal() || item.isAsset())
                {
                    Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);

                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", position);

                    if (audioCache != null)
                    {
                        audioCache.setProgress(item.url, position);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);

                    startAndBind(intent);
                }
                else if (!item.type.isLiveStream() && item.isDownloadable())
                {
                    if (audioCache == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (audioCache.hasFile(item.url))
                    {
                        Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);

                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", position);

                        audioCache.setProgress(item.url, position);

                        CacheItem.CacheState status;
                        // A cached file is labelled STREAMING only if the service is currently
                        // streaming this same file; otherwise PLAYING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming())
                        {
                            status = CacheItem.CacheState.STREAMING;
                        }
                        else
                        {
                            status = CacheItem.CacheState.PLAYING;
                        }
                        setStatusText(status);

                        startAndBind(intent);
                    }
                    else if (mode == PlayMode.STREAM)
                    {
                        Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);

                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", position);

                        audioCache.setProgress(item.url, position);

                        CacheItem.CacheState status;
                        // In STREAM mode the label is PLAYING only if the service is already
                        // playing this file from cache; otherwise STREAMING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingCachedFile())
                        {
                            status = CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                            status = CacheItem.CacheState.STREAMING;
                        }
                        setStatusText(status);

                        startAndBind(intent);
                    }
                    else if (canDownload(item.url))
                    {
                        String url = item.url;
                        if (url != null && url.length() > 0)
                        {
                            if (StorageUtils.isStorageAvailable())
                            {
                                // The bar position is saved before the download starts, so
                                // playback after the download can resume from it.
                                audioCache.setProgress(item.url, getSeekPosition());
                                if (!audioCache.downloadFile(url, true))
                                {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * startService keeps the playback service running after this screen unbinds in onStop. If it
     * is already bound, no new connection callback will come, so the UI is refreshed here instead.
     */
    private void startAndBind(Intent serviceIntent)
    {
        startService(serviceIntent);
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * Acts only when the service is on this playlist and track. The cache status becomes PAUSED
     * before the PAUSE intent is sent. The buttons and label then change when the STATE_CHANGED
     * broadcast arrives.
     */
    private void pausePlayback()
    {
        boolean isActive = false;
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
        {
            isActive = true;
        }

        if (isActive)
        {
            if (audioCache != null)
            {
                audioCache.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private boolean isCurrentTrackActive()
    {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Order matters: the playlist is fetched and the episode loaded first, then the play mode is
     * read, the services bound, the receivers registered, and finally the UI refreshed. The track
     * comes from the saved trackIndex if set, otherwise from the intent's TRACK_INDEX extra.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast39396_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1)
                    {
                        loadTrack(newIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, not started; playback start goes through
        // startAndBind. The binding flag stops a second bind while the first is still pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running between screens. If
        // it is already bound from an earlier start, only the cache files are reselected.
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            if (audioCache != null)
            {
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.preloadFile("Podcast39396_cache.dat");
            }
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1050208.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Usually no service is bound yet at this point. In that case this call only shows cache
        // progress, and onServiceConnected refreshes again later.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A cache save is requested while the reference is still set, before unbinding clears it.
        AudioCacheService.requestSaveCache(this, audioCache);

        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Keeps references to the four menu items that updateMenuItems and onPrepareOptionsMenu
     * toggle. The share item is forced to always show as an action with an icon, or removed when
     * showShareOption is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Built for the play, pause and buttons views registered in onCreate, and only when both the
     * cache and the playlist are available. Item ids 11 to 19 are handled in
     * onContextItemSelected. An uncached downloadable file gets download, cancel and stream
     * choices; other files get play, pause and stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCache.hasFile(getCurrentFile()))
            {
                if (downloadsEnabled && canDownload(getCurrentFile()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueued(getCurrentFile()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                CacheItem.CacheState status;
                String fileName = getCurrentFile();
                if (audioCache != null)
                {
                    status = audioCache.getStatus(fileName);
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = (status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING &&
                            status != CacheItem.CacheState.PAUSED);
                }
                if (canStream)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive being true guarantees a bound service, so isPlaying is only
                // reached with one.
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (audioService == null)
                {
                    // With no service bound isCurrentTrackActive is false, so the first test
                    // passes and Play is always offered.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() &&
                            (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the bar is past the start; delete only when the file is
            // cached.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCache.hasFile(getCurrentFile()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so an id added from two branches
     * appears once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemTextId)
    {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null)
        {
            menu.add(Menu.NONE, itemId, Menu.NONE, itemTextId);
        }
    }

    /**
     * Cases that break out of the switch (15, 14 and a successful 11) fall through to the
     * analytics call; cases that return skip it. Each download, delete and download-and-play
     * action uses the bound cache service if present, or else sends an intent to start it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        Intent intent;
        switch (itemId)
        {
            case 15:
                playItem(playMode);
                break;
            case 18:
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item, which may not be the shown episode. The bar is reset only when the
                // shown episode is the active one.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCache.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 16:
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Each download-and-play request gets a fresh request code, so its pending
                        // intent does not replace an earlier one.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast39396.buildPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCache != null)
                        {
                            audioCache.enqueueDownload(getCurrentFile(), false, true, playIntent);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 14:
                playItem(PlayMode.STREAM);
                break;
            case 12:
                if (audioCache != null)
                {
                    audioCache.downloadFile(getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 19:
                if (audioCache != null)
                {
                    audioCache.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        Intent intent;
        switch (itemId)
        {
            // Jumps the screen to the track the playlist currently points at. A toast explains
            // when there is none or when there is no playlist.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        loadTrack(currentTrack);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // The same rewind logic as context item 18.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCache.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.stop:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.download:
                if (audioCache != null)
                {
                    audioCache.downloadFile(getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.delete:
                if (audioCache != null)
                {
                    audioCache.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            // Builds "title (artist, album, date) url" from whichever parts exist. For example,
            // title "Ep 1" with artist "A", no album and a parsable date gives "Ep 1 (A,
            // <formatted date>) <url>". Without a playlist the activity title is shared; with a
            // playlist but no item the text is empty.
            case R.id.share:
                String fullText = "";

                String shareText = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String titleWithArtistAndAlbum = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publicationDate = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (publicationDate != null && publicationDate.length() > 0);
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            titleWithArtistAndAlbum += " (";
                            if (hasArtist)
                            {
                                titleWithArtistAndAlbum += artist;
                                if (hasAlbum)
                                {
                                    titleWithArtistAndAlbum += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(publicationDate);
                                    if (date != null)
                                    {
                                        titleWithArtistAndAlbum += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                titleWithArtistAndAlbum += album;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(publicationDate);
                                    if (date != null)
                                    {
                                        titleWithArtistAndAlbum += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(publicationDate);
                                if (date != null)
                                {
                                    titleWithArtistAndAlbum += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            titleWithArtistAndAlbum += ")";
                        }
                        fullText = titleWithArtistAndAlbum + " ";

                        String link = audioItem.url;
                        fullText += link;
                    }
                    shareText = fullText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Runs on every menu invalidate. Goto is visible when the service plays this playlist and its
     * current track is set and differs from the shown one. Download items follow the same rules as
     * updateMenuItems, but are also hidden when downloadsEnabled is false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (!(playlist != null && audioService != null))
            {
                gotoTrackItem.setVisible(false);
            }
            else
            {
                boolean playlistActive = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != this.trackIndex);
            }
        }

        if (!downloadsEnabled || audioCache == null || playlist == null)
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        else
        {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isNetworkFile = (item != null && item.isDownloadable() &&
                    !audioCache.hasFile(file));
            if (downloadItem != null)
            {
                downloadItem.setVisible(isNetworkFile && canDownload(file));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isNetworkFile && isQueued(file));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.hasFile(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A swatch color of -1 means none, so the control and header backgrounds keep their layout
     * colors. The text tint is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            musicControlsLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTitleTextColor);
    }

    /**
     * A title color of -1 means the tint is resolved from the toolbar theme attribute. If that
     * attribute resolves to 0, the previous toolbarTint is kept. The tint is applied to the play
     * and pause icons and to the five header labels.
     */
    private void applyToolbarColor(int swatchTitleTextColor)
    {
        if (swatchTitleTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int textColor = ThemeUtils.resolveColor(this, toolbarTheme);
                toolbarTint = ThemeUtils.getTintColor(textColor);
            }
        }
        else
        {
            toolbarTint = swatchTitleTextColor;
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView)findViewById(R.id.time_current);
        if (label != null)
        {
            label.setTextColor(toolbarTint);
        }
        label = (TextView)findViewById(R.id.status_text);
        if (label != null)
        {
            label.setTextColor(toolbarTint);
        }
        label = (TextView)findViewById(R.id.time_total);
        if (label != null)
        {
            label.setTextColor(toolbarTint);
        }
        label = (TextView)findViewById(R.id.track_text);
        if (label != null)
        {
            label.setTextColor(toolbarTint);
        }
        label = (TextView)findViewById(R.id.date_text);
        if (label != null)
        {
            label.setTextColor(toolbarTint);
        }
    }

    /**
     * Sets up the broadcast manager, inflates the control bar into its stub, wires the buttons and
     * their context menus, resolves the podcast id and restores the saved index. Services,
     * receivers and the playlist are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39396_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1)
        {
            podcastId = ActivityIds.getIndex(this, "com.mivorio.dev455392.app1050208.Podcast39396");
        }

        if (savedInstanceState != null)
        {
            // The restored index is loaded by onStart, once the playlist has been fetched from the
            // playlist manager.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && this.trackIndex != -1)
            {
                loadTrack(this.trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast39396_PlaylistManager.getCurrentPlaylist();
                loadTrack(newIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes the initial tint come from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the blink timer so it no longer ticks after the activity is gone.
        stopBlinking();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A new intent replaces the stored one, so a later onStart sees it. The playlist is
     * re-fetched, and the new index is loaded unless it is -1, which keeps the current episode.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist newPlaylist = Podcast39396_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                this.playlist = newPlaylist;
            }

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1)
            {
                loadTrack(newIndex);
            }
        }
    }
}
