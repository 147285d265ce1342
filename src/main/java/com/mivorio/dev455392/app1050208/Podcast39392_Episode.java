/*
 * Shows one episode from a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel, delete or share it. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers, so each visible period starts from a fresh set of connections. trackIndex is the key
 * every path shares: loadTrack sets it, getCurrentUri turns it into the item's url, and every
 * receiver ignores broadcasts whose url differs. Playback commands go to AudioService as intents
 * tagged with player type 2, while the cache service keeps per-url progress and status that
 * restore the seek bar and status line.
 */
package com.mivorio.dev455392.app1050208;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast39392_Episode extends MivorioActivity
{
    /**
     * Static, so every instance sees the same value; when false, onPrepareOptionsMenu hides the
     * download, cancel and delete items and the context menu drops its two download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * One helper shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentReachabilityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate looks up this activity's index through ActivityIds; loadTrack passes
     * it back to ActivityIds.getName.
     */
    int podcastId = -1;
    /**
     * Last swatch color other than 0xFFFFFFFF received by onToolbarSwatchReady, used for the
     * controls and header backgrounds.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int swatchColor;
    /**
     * This and cacheReceiver are null while unregistered: onStart creates and registers each only
     * when null, and onStop unregisters it and sets it back to null, so at most one instance of
     * each is registered at a time.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Phase for the next blink tick: true makes the current time visible, false hides it, and each
     * tick flips it.
     */
    private boolean blinkVisible;
    /**
     * Index into playlist of the displayed episode, -1 when none. Only loadTrack assigns it after
     * the item is found, besides the restore in onCreate; getCurrentUri and every receiver filter
     * go through it.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareOption = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mode used by the play button and context item 15; onStart replaces this default with
     * PodcastPreferences.getDefaultPlayMode each time the activity starts.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Posts the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Last tint applied by applyToolbarColor; starts at 0xDFFFFFFF and keeps its value when the
     * toolbar theme color can't be resolved.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Kept as single instances so updatePlayPauseButtons can point controlsView at one or the
     * other as the playback state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Set in onCreateOptionsMenu and null before the menu exists, which is why every method that
     * shows or hides them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references are filled lazily by their getters and setters; onStop clears statusText and
     * seekBar so they are found again by id on their next use.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;

    /**
     * Looks the seek bar up once and caches it; callers check the return value and then use the
     * seekBar field directly.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's state for the url and falls back only when the service is
     * unbound or reports NONE. For example, with no cache service and fallback PLAYING the result
     * is PLAYING; with the service reporting DOWNLOADED it is DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState result = cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
        if (result == CacheItem.CacheState.NONE) {
            result = fallback;
        }
        return result;
    }

    private void applyToolbarColor(int color)
    {
        // 0xFFFFFFFF (-1) means no swatch color, so the toolbar theme's text color is used. If the
        // theme attribute does not resolve, tintColor keeps its previous value (0xDFFFFFFF at first).
        if (color == 0xFFFFFFFF) {
            // Default title color. Look up default text color from the toolbar theme
            int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                int textColor = ThemeUtils.resolveColor(this, toolbarStyleId);
                tintColor = ThemeUtils.getTintColor(textColor);
            }
        } else {
            tintColor = color;
        }

        // SRC_IN paints tintColor wherever the icon has pixels, so the play and pause glyphs take
        // the tint while keeping their shape; the text views get the same tint as text color, and
        // any view missing from the layout is skipped.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(tintColor);
        }
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(tintColor);
        }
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

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast39392_activity_title);
    }

    /**
     * Names of parent activity classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachabilityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the controls, wires play and pause, and records this activity's index; track loading
     * here only runs when playlist is already set, otherwise onStart fetches the loaded playlist
     * and loads the track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39392_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated root keep the id it has in episode_controls;
        // inflation happens before the lookups below, which can only find views from that layout
        // once they are in the hierarchy.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.episode_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsViewStub.inflate();
            if (inflatedView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Install handlers for playing/pausing the track.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each control is both clickable and long-pressable; a long press opens the menu built by
        // onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        if (podcastId == -1) {
            podcastId = ActivityIds.getIndex(this, "com.mivorio.dev455392.app1050208.Podcast39392");
        }

        // See if there's a saved track index in the state bundle
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes this key, so a -1 read back means no track had
            // been loaded and nothing is reloaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // If still no track index, get track to load from starting intent
        if (playlist != null && trackIndex == -1) {
            // Handle intents
            final Intent intent = getIntent();
            if (intent != null) {
                int jumpTo = intent.getIntExtra("TRACK_INDEX", -1);
                // The playlist is taken from Podcast39392_PlaylistManager right before loading, so
                // TRACK_INDEX indexes the manager's current list.
                playlist = Podcast39392_PlaylistManager.getLoadedPlaylist();
                loadTrack(jumpTo);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme's default text tint until onToolbarSwatchReady supplies a color.
        applyToolbarColor(0xFFFFFFFF);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        // Stores trackIndex under "Track", which onCreate reads back after the activity is
        // recreated.
        super.onSaveInstanceState(saveState);

        // Save our track index for later
        saveState.putInt("Track", trackIndex);
    }

    /**
     * Called with a new intent when the activity is reused, so the intent and playlist are
     * refreshed here instead of in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null) {

            // Save the calling intent
            setIntent(intent);

            // The current playlist is kept when the manager has none loaded.
            Playlist loadedPlaylist = Podcast39392_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            // Get the track index specified in the intent.
            int jumpTo = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX reads as -1 and leaves the displayed track as it was.
            if (jumpTo != -1) {
                loadTrack(jumpTo);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the blink timer and leaves the time text visible.
        stopBlinking();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Receives the toolbar's swatch and text colors; the swatch tints the controls and header
     * backgrounds.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // 0xFFFFFFFF (-1) means no swatch, which leaves the backgrounds unchanged, but the text
        // color is still applied below.
        if (swatchColor != 0xFFFFFFFF) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The cache is asked to save before the connection is dropped, while cacheService may
        // still point at the bound service.
        AudioCacheService.requestSaveCache(this, cacheService);

        // A requested bind counts as well as a finished one, because bindService has already been
        // called and the connection must be released even if onServiceConnected never ran;
        // clearing both flags lets onStart bind again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        // Receivers are unregistered and set to null so onStart registers fresh ones next time.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * Loads the track first, then binds both services and registers the receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Reuses trackIndex from a restore or an earlier start; only when it is -1 does the
        // starting intent's TRACK_INDEX choose the track.
        if (playlist == null) {
            playlist = Podcast39392_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // Handle intents
                final Intent intent = getIntent();
                if (intent != null) {
                    int jumpTo = intent.getIntExtra("TRACK_INDEX", -1);
                    if (jumpTo != -1) {
                        loadTrack(jumpTo);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested stops a second bind while the first is still pending. Player type 2
        // is the same value the receivers and onServiceConnected check to recognize this player.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // startService before bindService keeps the cache service running after onStop unbinds,
        // since a started service lives until it is stopped. When already bound, the same two
        // cache files the connection callback selects are selected again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast39392_cache.dat");
            }
        }

        // Each receiver is created only when none is registered, matching the nulling in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1050208.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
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
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Returns at once while audioService is still null; the connection callback calls it again
        // once bound.
        updateSeekBar();
    }

    /**
     * Caches the four items whose visibility depends on cache and playback state, so
     * updateMenuItems and updateGotoTrackItem can toggle them without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Goto is shown only when the service plays this playlist, has a current index, and that
        // index is not the displayed one; e.g. current index 3 with trackIndex 1 shows it, and
        // selecting it loads track 3.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylistActive && index != -1 && index != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // Download shows when the item is downloadable, not cached, and its state is none of
        // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; cancel shows for a downloadable uncached
        // item that is QUEUED or DOWNLOADING, so the two never show together; delete shows once
        // the file is cached.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isDownloadable() && !cacheService.hasFile(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isAvailableForDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueued(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && cacheService.hasFile(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Seeks the service to 0 and stores 0 under the url of the playlist's current item,
            // which can differ from the displayed track; the seek bar is reset only when the
            // displayed track is the one playing.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Stop goes to the service as an intent and is sent only when the service holds this
            // playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track: {
                // The message becomes no_current_track when a playlist exists but has no current
                // index; with no playlist it stays error_no_playlist.
                int message = R.string.error_no_playlist;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                    message = R.string.no_current_track;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.download: {
                // With the service bound the download starts directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY false carries the url for the service to handle when it starts.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download:
                // Cancel has no intent fallback, so nothing happens while the cache service is
                // unbound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.share: {
                String currentTrack = "";
                // Without a playlist the activity title is shared; with one, the text becomes
                // "title (details) url" for the displayed item, or empty when there is no item at
                // trackIndex.
                String shareText = getTitle().toString();

                // Share current track
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // Details join with ", " in the order artist, album, date. For title Intro
                        // with artist Host, no album and a parseable date, the result is "Intro
                        // (Host, <short date>) " followed by the url; a date that DateParser can't
                        // parse is left out.
                        if (hasArtist || hasAlbum || hasPubDate) {
                            title = title + " (";
                            if (hasArtist) {
                                title = title + artist;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }
                        title = title + " ";
                        title = title + currentItem.url;
                        currentTrack = title;
                    }
                    shareText = currentTrack;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is passed as the argument of the listening_to string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the long-press menu from the same state rules as the options menu; items use ids 11
     * to 19, which onContextItemSelected maps back to actions. With no cache service or no
     * playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // This branch covers a downloadable item not yet cached; the else branch covers a
            // cached or non-downloadable item, where plain play is offered instead of download or
            // stream.
            if (audioItem != null && audioItem.isDownloadable() && !cacheService.hasFile(getCurrentUri())) {
                if (downloadEnabled && isAvailableForDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueued(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
                String uri = getCurrentUri();
                // Stream is offered unless the cache state is STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED; NONE or QUEUED, for example, shows it.
                boolean showStream = cacheService != null && ((cacheStatus = cacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
                        && cacheStatus != CacheItem.CacheState.DOWNLOADING
                        && cacheStatus != CacheItem.CacheState.DOWNLOADED
                        && cacheStatus != CacheItem.CacheState.PLAYING
                        && cacheStatus != CacheItem.CacheState.PAUSED);
                if (showStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackActive is true only with a non-null audioService, so the short
                // circuit guards these calls.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Not downloadable, or already in the cache
                if (audioService == null) {
                    // With no bound audio service the track can't be known to be playing, so play
                    // is always offered.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Uses the seekBar field as it stands; it is null after onStop until something looks
            // it up again, and then rewind is not offered.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete Cache menu item
            if (cacheService.hasFile(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Plays with the preferred mode read in onStart, unlike context item 14, which always streams.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Cases 14 and 15 break out to the shared tail; the rest return directly. Case 11 breaks only
     * after a download has been requested.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;
        switch (menuItem.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one for the same intent, since PendingIntent matching ignores extras.
                        // The cache service gets it with autoplay on, to use once the download is
                        // done.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast39392.createPlayIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.enqueueDownload(getCurrentUri(), false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12:
            {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case 13:
            {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case 14:
            {
                // Streams even when the preference says download.
                playWithMode(PlayMode.STREAM);
                break;
            }
            case 15:
                playWithMode(playMode);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // Same steps as the rewind item in the options menu.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
            {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Does nothing unless trackIndex is valid for playlist. The service gets this playlist first,
     * so the TRACK_INDEX in the PLAY intent refers to it. Local and asset items play at once;
     * downloadable items that are not live streams play from cache, stream in STREAM mode, or are
     * downloaded; any other item starts nothing.
     */
    private void playWithMode(PlayMode playMode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    Intent audioIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
                    // The start position is whatever the seek bar shows, so playback resumes where
                    // the user left off or dragged to; the same value is stored as the cache
                    // progress for the url.
                    int seekPos = getSeekPosition();
                    audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekPos);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.url, seekPos);
                    }
                    setStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(audioIntent);
                } else if (!audioItem.type.isLiveStream() && audioItem.isDownloadable()) {
                    if (cacheService == null) {
                        // Downloadable items depend on the cache service, so without it the user
                        // gets a toast and nothing starts.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (cacheService.hasFile(audioItem.url)) {
                        Intent audioIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekPos);
                        cacheService.setProgress(audioItem.url, seekPos);
                        // A cached file reads STREAMING when the service's current file is this
                        // one and it reports isStreaming; otherwise it reads PLAYING.
                        setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                        startAudioService(audioIntent);
                    } else {
                        // Uncached in STREAM mode: play from the url straight away.
                        if (playMode == PlayMode.STREAM) {
                            Intent audioIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            audioIntent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekPos);
                            cacheService.setProgress(audioItem.url, seekPos);
                            // An uncached file reads PLAYING when the service already plays a cached copy of
                            // this file; otherwise it reads STREAMING.
                            setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                            && audioService.isPlayingCachedFile()
                                            ? CacheItem.CacheState.PLAYING
                                            : CacheItem.CacheState.STREAMING);
                            startAudioService(audioIntent);
                        } else {
                            // Otherwise the file is downloaded, but only when its state allows a
                            // new download; a file already QUEUED, DOWNLOADING, DOWNLOADED or
                            // PLAYING is left alone.
                            boolean availableForDownload = isAvailableForDownload(audioItem.url);
                            if (availableForDownload) {
                                // Download file
                                String uri = audioItem.url;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isStorageAvailable()) {
                                        // The seek position is stored first so it is restored when
                                        // the episode is opened again after the download.
                                        cacheService.setProgress(audioItem.url, getSeekPosition());
                                        // true is the overwrite flag: the already-in-cache check
                                        // is skipped. It does not make playback start when the
                                        // download is done.
                                        boolean result = cacheService.downloadFile(uri, true);
                                        if (!result) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * startService delivers the command whether or not the service is bound. If not bound, it
     * binds and onServiceConnected refreshes the seek bar; if bound, the seek bar is refreshed
     * now.
     */
    private void startAudioService(Intent audioIntent)
    {
        startService(audioIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so each id is added at most once per build.
     */
    private static void addMenuItem(final ContextMenu menu, final int commandId, final int commandText)
    {
        MenuItem item = menu.findItem(commandId);
        if (item == null) {
            menu.add(Menu.NONE, commandId, Menu.NONE, commandText);
        }
    }

    /**
     * Acts only when the displayed track is the service's current one; the cache state is set to
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Shows exactly one of play and pause, and points a tap on controlsView at pause while playing
     * and at play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            View.OnClickListener clickListener = playing
                    ? pauseClickListener
                    : playClickListener;

            controlsView.setOnClickListener(clickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing
                    ? View.GONE :
                    View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null until the audio connection delivers the service and again after a disconnect;
     * audioBound is set only once that happens, while audioBindRequested is set as soon as
     * bindService is called and stays until onStop.
     */
    private AudioService audioService;
    private boolean audioBound;
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The playlist shown here; onServiceConnected may replace it with the service's own instance
     * when both describe the same list.
     */
    private Playlist playlist;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service through serviceRef; if it yields null, audioBound stays
            // false and nothing else is updated.
            final ServiceBinder wrapper = (ServiceBinder) binder;
            audioService = (AudioService) wrapper.serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();
            // Reconciles playlists: an empty service gets this playlist; a matching one is adopted
            // so current index and state come from the service; a different one is replaced only
            // while not Preparing, Playing or Paused, so other playback is not cut off.
            if (playlist != null) {
                Playlist activeList = audioService.getPlaylist();
                if (activeList == null || activeList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.matches(activeList)) {
                    playlist = activeList;
                } else if (activeList.playbackState != AudioService.PlaybackState.Preparing &&
                        activeList.playbackState != AudioService.PlaybackState.Playing &&
                        activeList.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto item depends on the service's playlist, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // This updates the episode page when resuming the app if the audio is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    // When the service is paused on the displayed track, the time text stops
                    // blinking and stays visible.
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.matches(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Look to see if we can use the loaded playlist instead.
                // We have to check the playlist activityName/activityClassName to make sure
                // the audio service is playing this page's playlist
                Playlist activeList = audioService.getPlaylist();
                // The service's list is adopted only for player type 2 and an activityName equal
                // to or contained in this class name, then the playlist's current track is loaded.
                if (activeList != null && activeList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activeClass = getClass().getName();
                        if (activeClass.equals(activeList.activityName) ||
                                activeClass.contains(activeList.activityName)) {
                            playlist = activeList;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only audioBound and audioService are cleared; audioBindRequested stays set, so onStart
        // does not bind again while the binding is still held.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Same pattern as the audio fields: cacheBindRequested is set from the bind call until onStop,
     * cacheBound once connected.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Selects audio_cache.dat as the current file and preloads Podcast39392_cache.dat, the
            // two names the LOADED broadcast is checked against.
            final ServiceBinder wrapper = (ServiceBinder) binder;
            cacheService = (AudioCacheService) wrapper.serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast39392_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.url);
                        // When the service is already on this track, the saved progress is not
                        // restored; updateSeekBar shows the live position instead.
                        boolean skipRestore = audioService != null
                                && playlist.matches(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!skipRestore) {
                            restoreProgress(audioItem.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Shows the item at index and syncs status, progress, menus and controls. An index with no
     * item returns early and leaves trackIndex unchanged; otherwise trackIndex is set first so
     * getCurrentUri and the helpers below refer to the new item.
     */
    private void loadTrack(int index)
    {
        if (playlist == null) {
            return;
        }

        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) {
            return;
        }
        trackIndex = index;
        String title = audioItem.title;
        String formattedPubDate;
        String description = audioItem.description;

        if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
            // Format the track date/time
            Date date = DateParser.parse(audioItem.date);
            Date currentDate = new Date();
            if (date != null) {
                // Relative span with minute resolution and abbreviated units, e.g. a date two days
                // before now gives a short "2 days ago" form; an unparseable date is shown as the
                // raw string.
                formattedPubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                formattedPubDate = audioItem.date;
            }
        } else {
            formattedPubDate = "";
        }
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        String trackCount = "";
        if (trackIndex != -1 && playlist != null) {
            // x_of_y is 1-based: trackIndex 0 in a 12-item playlist shows positions 1 and 12.
            trackCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackCount);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (formattedPubDate != null && formattedPubDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(formattedPubDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        String artistName = "";
        if (descriptionText != null) {
            if (description != null) {
                descriptionText.setText(description);
            } else {
                descriptionText.setText(getString(R.string.no_description));
            }
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artistName.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistName);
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
        updateCacheStatus(audioItem.url);

        // The download bar stays only while this item is DOWNLOADING; FileDownloaderReceiver keeps
        // it updated.
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(audioItem.url) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Only a stored progress above 0 changes the seek bar.
        restoreProgress(audioItem.url);

        // duration is scaled by 1000 for the seek bar range, e.g. 1800 gives a max of 1800000; a
        // duration of 0 leaves the total text and range unchanged.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();

        // Reads the service's state directly, mirroring STATE_CHANGED in AudioServiceReceiver, so
        // a track loaded while the service is already in some state shows matching controls
        // without waiting for a broadcast. Blinking runs in Playing, Stopped and Preparing; Paused
        // stops it.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                String uri = getCurrentUri();
                CacheItem.CacheState newStatus = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
                setStatus(newStatus);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatus(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                String uri = getCurrentUri();
                CacheItem.CacheState newStatus = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
                setStatus(newStatus);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);
                    if (audio != null) {
                        // Buffering is shown only for a downloadable item that is not yet in the
                        // cache.
                        if (audio.isDownloadable() && (cacheService == null || !cacheService.hasFile(audio.url))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
    }

    /**
     * True only when the service is bound and holds a playlist matching this one.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Adds the check that the service's current index is the displayed track; when true,
     * audioService is non-null, which callers rely on.
     */
    private boolean isCurrentTrackActive()
    {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * An unbound cache means false. Any state other than QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING allows a download, so after CANCELLED or ERROR the download entry comes back.
     */
    private boolean isAvailableForDownload(String uri)
    {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(uri);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isQueued(String uri)
    {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(uri);
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Empty names never match, so the "" that getCurrentUri returns without a track can't match a
     * broadcast.
     */
    private boolean isCurrentFile(String filename)
    {
        return filename != null && filename.length() > 0 &&
                filename.equals(getCurrentUri());
    }

    /**
     * Follows AudioService broadcasts. A state change applies to the page only for player type 2,
     * when the displayed track is the playlist's current one and matches the broadcast's item; any
     * other state change resets the page to not playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev455392.app1050208.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioItem.matches(playlist.getCurrentItem())) {
                    // stateText must name a PlaybackState constant; Enum.valueOf throws on an
                    // unknown name or null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String uri = getCurrentUri();
                        CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                        CacheItem.CacheState newStatus = resolveCacheState(uri, status);
                        setStatus(newStatus);
                        updateGotoTrackItem();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        String uri = getCurrentUri();
                        CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
                        CacheItem.CacheState newStatus = resolveCacheState(uri, status);
                        setStatus(newStatus);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(trackIndex);
                            if (audio != null) {
                                if (audio.isDownloadable() && (cacheService == null || !cacheService.hasFile(audio.url))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else {
                    // State change for another player or track
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file url; each one moves the seek bar and is stored as
                // the cache progress, so it survives leaving the page.
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILE");
                if (isCurrentFile(filename)) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, currentPosition);
                    }
                }
            } else if ("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update here
            } else if ("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track; an index equal to trackIndex needs no
                // reload.
                final int index = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", -1);
                if (index != trackIndex) {
                    loadTrack(index);
                }
            } else if ("com.mivorio.dev455392.app1050208.broadcast.ERROR".equals(action)) {
                // Player errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * The time text is reset even when the seek bar can't be found.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again on each call. If the service is prepared on this track it shows
     * the live duration and position and, while playing, starts progressUpdater after 1000 ms;
     * otherwise it shows the cache progress for the url, or 0.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean isCurrentTrackPlaying = playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
        if (audioService.isPrepared() && isCurrentTrackPlaying) {
            seekBar.setMax(audioService.getDuration());
            final int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            final int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && audioItem != null) {
                int cacheProgress = cacheService.getProgress(audioItem.url);
                if (cacheProgress > 0) {
                    seekBar.setProgress(cacheProgress);
                    setCurrentTimeText(TimeFormatter.formatTime(cacheProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        // A new listener replaces the previous one on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
                // Nothing needed here
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
                // Nothing needed here
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // fromUser filters out setProgress calls made by this class. Seeking reaches the
                // service only for the active track; otherwise the position is just stored, and
                // playWithMode later starts from it.
                if (fromUser && audioService != null) {
                    final boolean isCurrentTrackPlaying = playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrackPlaying) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
    }

    /**
     * Refreshes the seek bar from the service and reposts itself every 1000 ms while playing; once
     * playback pauses or stops the chain ends until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar == null || audioService == null) {
                return;
            }
            if (audioService.isPlaying() || audioService.isPaused()) {
                final boolean isCurrentTrackPlaying = playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrackPlaying) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick applies blinkVisible to the time text and flips it, so the text alternates between
     * visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Blink the current time text
        @Override
        public void run()
        {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Forces the text visible so stopping during an invisible phase doesn't leave it hidden.
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        // Needs currentTimeText, which is only found once setCurrentTimeText has run; before that,
        // no blinking starts.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows AudioCacheService broadcasts; each is matched against the displayed url from
     * FROM_URI, except LOADED, which names a cache file, and STATUS_CHANGE, which uses the FILE
     * extra.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILENAME");
                // Only the two cache files selected on connection trigger a menu refresh.
                if (filename != null &&
                        (filename.equals("audio_cache.dat")
                                || filename.equals("Podcast39392_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download, or a file that was already cached, hides the bar and stores
                // DOWNLOADED together with the service position when it is on this track.
                String fullPath = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fullPath != null && fullPath.length() > 0 && fullPath.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 means no bound audio service, or one on another track. Then only the
                        // status is stored and the saved progress is kept.
                        int currentPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        // For example, with the service bound on this track at position 42000,
                        // DOWNLOADED is stored together with progress 42000.
                        if (currentPosition != -1) {
                            cacheService.setProgressAndStatus(fullPath, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fullPath, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED".equals(action)) {
                String fullPath = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fullPath != null && fullPath.length() > 0 && fullPath.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms, then the status line is set from the
                    // audio service when playing or paused, else from the cache state, and the
                    // menu is refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (audioService != null) {
                                                        if (audioService.isPlaying()) {
                                                            setStatus(CacheItem.CacheState.PLAYING);
                                                        } else if (audioService.isPaused()) {
                                                            setStatus(CacheItem.CacheState.PAUSED);
                                                        } else {
                                                            if (cacheService != null) {
                                                                setStatus(cacheService.getStatus(getCurrentUri()));
                                                            }
                                                        }
                                                    } else {
                                                        if (cacheService != null) {
                                                            setStatus(cacheService.getStatus(getCurrentUri()));
                                                        }
                                                    }
                                                    updateMenuItems();
                                                }
                                            }, 4500
                        );
                    }
                    Toast.makeText(Podcast39392_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fullPath = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fullPath != null && fullPath.length() > 0 && fullPath.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR".equals(action)) {
                String fullPath = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fullPath != null && fullPath.length() > 0 && fullPath.equals(getCurrentUri())) {
                    // A non-empty message is wrapped in error_message; otherwise the generic ERROR
                    // label is shown.
                    String message = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fullPath = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILE");
                if (fullPath != null && fullPath.length() > 0 && fullPath.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATUS");
                    if (statusName != null) {
                        // statusName must be a CacheState constant name; valueOf throws otherwise.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu but calls
     * supportInvalidateOptionsMenu only when some item's visibility actually changed. Before the
     * menu exists all items are null and nothing happens; without a cache service or playlist all
     * three are hidden.
     */
    private void updateMenuItems()
    {
        boolean menuChanged = false;
        boolean showDownload = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Same download, cancel and delete rules as onPrepareOptionsMenu.
            boolean isDownloadable = audioItem != null && audioItem.isDownloadable() && !cacheService.hasFile(uri);
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();
                showDownload = isDownloadable && isAvailableForDownload(uri);
                if (downloadVisible != showDownload) {
                    downloadItem.setVisible(showDownload);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelVisible = cancelDownloadItem.isVisible();
                boolean showCancel = isDownloadable && isQueued(uri);
                if (cancelVisible != showCancel) {
                    cancelDownloadItem.setVisible(showCancel);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                boolean showDelete = audioItem != null && audioItem.isDownloadable() && cacheService.hasFile(getCurrentUri());
                if (deleteVisible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();
                if (downloadVisible) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelVisible = cancelDownloadItem.isVisible();
                if (cancelVisible) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                if (deleteVisible) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Shown when the service plays this playlist, trackIndex is set and the playlist's current
     * index differs from it; e.g. current 2 with trackIndex 5 shows it, current 5 hides it. The
     * menu is rebuilt only on a change.
     */
    private void updateGotoTrackItem()
    {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean desiredVisibility =
                    audioService != null &&
                            trackIndex != -1 && isPlaylistActive() &&
                            !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (visible != desiredVisibility) {
                gotoCurrentItem.setVisible(desiredVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A stored progress of 0 or less leaves the seek bar as it is.
     */
    private void restoreProgress(String uri)
    {
        if (cacheService != null) {
            int cacheProgress = cacheService.getProgress(uri);
            if (cacheProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cacheProgress);
                    setCurrentTimeText(TimeFormatter.formatTime(cacheProgress));
                }
            }
        }
    }

    /**
     * Falls back to "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUri()
    {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.url;
            }
        }
        return "";
    }

    /**
     * Shows the cache state for uri; nothing changes while the cache service is unbound.
     */
    private void updateCacheStatus(String uri)
    {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(uri);
            setStatus(status);
        }
    }

    /**
     * Writes raw text, for messages that have no CacheState label, such as download progress,
     * buffering or errors.
     */
    private void setStatusMessage(String text)
    {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns 0 when there is no seek bar.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Follows FileDownloader broadcasts for the displayed url; PROGRESS, CANCELLED and ERROR
     * change the page.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fullPath = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fullPath != null && fullPath.length() > 0 && fullPath.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text reads progress of total and the bar is set in
                    // TimeFormatter.toProgressUnits, since byte counts are long and the bar takes
                    // int; the bar hides once progress reaches total. With total 0, only the bytes
                    // so far are shown.
                    if (total > 0) {
                        String text = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(text);
                        int scaledProgress = TimeFormatter.toProgressUnits(progress);
                        int scaledTotal = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(scaledTotal);
                            downloadProgress.setProgress(scaledProgress);
                            downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String text = TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(text);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fullPath = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fullPath != null && fullPath.length() > 0 && fullPath.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR".equals(action)) {
                String fullPath = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fullPath != null && fullPath.length() > 0 && fullPath.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the line; any other state shows its label, so status must be
     * non-null for the label call.
     */
    private void setStatus(CacheItem.CacheState status)
    {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
}
