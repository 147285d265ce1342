/*
 * Shows one item of a playlist, with its title, date, position, duration and description, and lets
 * the user play, pause, stream, rewind, stop, download, cancel or delete it from a button row, an
 * options menu and a long-press context menu. onStart binds AudioService for playback and
 * AudioCacheService for downloaded files and stored positions, and registers three local broadcast
 * receivers. onStop undoes all of this and nulls both service references, so code that touches
 * either service checks it for null first. trackIndex chooses the shown item, and getCurrentFile
 * turns it into the item URL that keys every cache call and filters every broadcast. The seek bar
 * follows the player only while the service holds a matching playlist on the same index; otherwise
 * it shows the position stored in the cache.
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

/**
 * The overrides that follow answer questions the MivorioActivity base class asks, such as toolbar
 * use, parent reachability and analytics labels. The lifecycle callbacks further down wire up
 * services, receivers and views.
 */
public class Podcast39391_Episode extends MivorioActivity {
/* --- StartPrivateFields --- */
    private int swatchColor;
    // used for Podcast
    int podcastId = -1;
    /**
     * Static, so every instance shares it. When it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Set in onCreate and used in onStart and onStop to register and unregister the receivers, so
     * onCreate must run before either of them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by audioConnection.onServiceConnected, and cleared on disconnect and in onStop. Any
     * method may run while it is null.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop or on disconnect. When it is null, download and
     * delete fall back to sending intents to the service, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * A receiver field that is not null means the receiver is registered. onStart creates one only
     * when the field is null, and onStop unregisters it and sets it back to null, so no receiver
     * is ever registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The playlist the screen shows, from Podcast39391_PlaylistManager. When the service holds a
     * matching playlist, audioConnection swaps in the service's own object.
     */
    private Playlist playlist;
    /**
     * Looked up lazily and nulled in onStop. refreshProgress always looks it up again, and other
     * code reaches it through getSeekBar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    /**
     * Found on first use by hideDownloadProgress or the progress broadcast, then kept.
     */
    private ProgressBar downloadProgress;
    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the menu exists.
     * Every method that updates them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // current track index in playlist
    private int trackIndex = -1;
    /**
     * When true, the share item is pinned to the action bar with a Material icon. When false, it
     * is removed from the menu.
     */
    private boolean showShareAction = true;
    // cached value for play mode
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * A single listener instance, shared by the play button and by buttonsView while nothing
     * plays. updatePlayPauseButtons swaps buttonsView's listener between this one and
     * pauseListener.
     */
    private PlayListener playListener = new PlayListener();
    private PauseListener pauseListener = new PauseListener();
    /**
     * Set true only once onServiceConnected has a non-null AudioService. audioBindRequested is set
     * before bindService is called. onStop unbinds when either flag is true, so a bind still
     * pending is released as well.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Same pattern as the audio flags, applied to the AudioCacheService binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * The row holding the play and pause buttons. A click on it plays or pauses according to the
     * last state passed to updatePlayPauseButtons.
     */
    private View buttonsView;
    // toggles the visibility of the current time while blinking
    private boolean blinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the thread that builds the activity. Used only to post the delayed status restore
     * after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * The tint used until applyColorScheme stores a theme or swatch text color. Every button and
     * header text reads this field.
     */
    private int toolbarTint = 0xdfffffff;
    /**
     * Static helper shared by all instances. isParentReachable passes it this activity and the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
/* --- EndPrivateFields --- */

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class receives the candidate parent activity class names from the
        // activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The fixed type label for analytics. The title comes from the activity title string
        // below.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39391_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lazy lookup that also assigns the field. Callers test getSeekBar() != null and then use
     * seekBar directly, which works only because this call has just filled the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A cache state other than NONE takes precedence over the player state. For example, a
     * downloaded file that is playing shows DOWNLOADED. With no cache service bound, or a NONE
     * state, playerState is returned.
     */
    private CacheItem.CacheState resolveCacheStatus(String fromUri, CacheItem.CacheState playerState) {
        CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return playerState;
    }

    /**
     * Tints the player buttons and header texts with mainTextColor. For -1 it uses the color
     * resolved from the toolbar_theme attribute. If that attribute is absent, toolbarTint keeps
     * its previous value.
     */
    private void applyColorScheme(int mainTextColor) {
        if (mainTextColor == -1) {
            int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                // The attribute holds a style id, so the color is resolved from that style first,
                // and getTintColor then derives a text tint from it.
                mainTextColor = ThemeUtils.getTintColor(ThemeUtils.resolveColor(this, toolbarStyleId));
                toolbarTint = mainTextColor;
            }
        } else {
            toolbarTint = mainTextColor;
        }

        // The casts to ImageView also cover the ImageButtons found under these ids in onCreate.
        // Each view is optional, so a layout that leaves one out is skipped instead of failing.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
			playImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
		TextView textTimeCurrent = (TextView) findViewById(R.id.time_current);
		if (textTimeCurrent != null) {
			textTimeCurrent.setTextColor(toolbarTint);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarTint);
		}
		TextView textTimeTotal = (TextView) findViewById(R.id.time_total);
		if (textTimeTotal != null) {
			textTimeTotal.setTextColor(toolbarTint);
		}
		TextView textTrack = (TextView) findViewById(R.id.track_text);
		if (textTrack != null) {
			textTrack.setTextColor(toolbarTint);
		}
		TextView textDate = (TextView) findViewById(R.id.date_text);
		if (textDate != null) {
			textDate.setTextColor(toolbarTint);
		}
    }

    @Override
    protected void onToolbarSwatchReady(int color, int mainTextColor) {
        // A -1 color leaves the backgrounds unchanged, but the text tint below is still applied.
        if (color != -1) {
            swatchColor = color;

            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(swatchColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(swatchColor);
            }
        }
        // Always runs, so a mainTextColor of -1 still re-applies the toolbar theme tint or the
        // tint kept from before.
        applyColorScheme(mainTextColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base class. onCreate expects the music_controls stub and the
        // button ids to be findable once content is set.
        setContentView(R.layout.audio_episode_main);
    }

/* --- StartCallbackFunctions --- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39391_activity_title);

        // Replaces the stub with episode_controls. NO_ID keeps the id from the inflated layout's
        // root instead of giving it the stub's id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub has been inflated, so views that come from
        // the controls layout can be found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering for the context menu makes a long press on the button open the menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Filled once from the class-name string. showTrack uses it to look up a name through
        // ActivityIds.getName.
        if (podcastId == -1) {
            podcastId = ActivityIds.getIndex(this, "com.mivorio.dev455392.app1050208.Podcast39391");
        }

        if (savedInstanceState != null) {
            // Reads the index that onSaveInstanceState stored under "Track". It is shown here only
            // if a playlist already exists; otherwise onStart shows it after loading one.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent activityIntent = getIntent();
            if (activityIntent != null) {
                int index = activityIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39391_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Puts an ad into contentAdLayout. onDelayedAdLoad repeats the call when the base class
        // asks for a later load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // While this screen is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the toolbar theme tint until onToolbarSwatchReady supplies a swatch color.
        applyColorScheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is requested before the cache binding is dropped, because audioCacheService is
        // nulled a few lines below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Clearing both flags lets the next onStart bind again. Nulling the reference makes every
        // later call take its null branch.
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
            audioCacheService = null;
        }
        // Unregistering stops broadcasts from reaching the stopped screen. Nulling the field lets
        // onStart register a fresh receiver.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both views are looked up again on next use: statusText by setStatusText or
        // setStatusMessage, and seekBar by getSeekBar or refreshProgress.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink runnable so it no longer toggles timeCurrentText once the activity is
        // gone.
        stopStatusBlink();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads the playlist on the first start, or after onCreate found none. Later starts keep
        // the existing object.
        if (playlist == null) {
            playlist = Podcast39391_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // Make sure the episode description and track progress reflect the current track
            int currentTrack;
            // A trackIndex kept from an earlier start or from saved state takes precedence.
            // Otherwise the TRACK_INDEX extra of the launching intent is used, and -1 shows
            // nothing.
            if (trackIndex != -1) {
                currentTrack = trackIndex;
                showTrack(currentTrack);
            } else {
                Intent activityIntent = getIntent();
                if (activityIntent != null) {
                    currentTrack = activityIntent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                }
            }

        }

        // Read again on each start so a preference change applies to the play button and the play
        // context entry.
        playMode = PodcastPreferences.getDefaultPlayMode(this);


        // Binds with the START action and player type 2. Elsewhere this activity treats type 2 as
        // its own playback, when filtering state broadcasts and when adopting the service's
        // playlist.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev455392.app1050208.audio.action.START");
            startIntent.setClass(getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startCache = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.START");
            startCache.setClass(getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after this screen
            // unbinds. BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this activity's
            // visibility.
            startService(startCache);
            bindService(startCache, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast39391_cache.dat");
        }

        if (audioReceiver == null) {
            // Listens for playback state, now-playing text, position, track change and error
            // broadcasts from AudioService.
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

        if (fileDownloadReceiver == null) {
            // Listens for download progress, cancel and error broadcasts about direct file
            // downloads.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // Listens for cache broadcasts about loading, downloading, status changes, deletes,
            // cancels and errors.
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

        // This call returns early until the audio service is bound. audioConnection calls it again
        // once the service connects.
        refreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the shown index so onCreate can restore the same episode after the activity is
        // recreated.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These item references are kept so later updates can show or hide them without rebuilding
        // the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

    	// When shown, the share item is pinned to the action bar and given the Material share
    	// icon.
    	if (showShareAction) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Apply Material icon
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only when the service holds this playlist, has a current index, and that index
        // differs from the one shown. For example, with the service on 4 and the screen on 2 it
        // shows; with both on 4 it hides.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean matchesCurrent = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(matchesCurrent && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // With downloads disabled, no cache service or no playlist, the download, cancel and
        // delete items are all hidden.
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            // The item URL, or "" when trackIndex names no item.
            String cacheName = getCurrentFile();

            // Item is downloadable if it is cacheable and not yet cached
            AudioItem track = playlist.getItem(trackIndex);
            boolean isDownloadable = track != null && track.isDownloadable() && !audioCacheService.hasFile(cacheName);

            if (downloadItem != null) {
                // canDownload is false for QUEUED and DOWNLOADING, and isDownloadPending is true
                // only for those two states, so download and cancel are never visible together.
                downloadItem.setVisible(isDownloadable && canDownload(cacheName));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(cacheName));
            }

            if (deleteItem != null) {
                // Delete depends only on the file being cached, not on any download state.
                deleteItem.setVisible(track != null && track.isDownloadable() && audioCacheService.hasFile(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            // Main Options
            case R.id.download:
                // When the cache service is bound it is called directly. Otherwise an intent
                // carrying FROM_URI and AUTOPLAY false goes to the service.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD");
                    intent.setClass(getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                // Same split as download. The fallback intent carries only the file URL.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE");
                    intent.setClass(getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel works only through a bound cache service. Without one the item is
                // consumed and nothing happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Jumps to the playlist's current index. Otherwise a toast explains the failure: no
            // playlist, or no current track.
            case R.id.goto_current_track:
                int errorResId = 0;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        errorResId = R.string.no_current_track;
                    }
                } else {
                    errorResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.rewind:
                // Acts only when the service holds this playlist. It seeks the player to 0 and
                // stores 0 for the playlist's current item, and clears the seek bar only when that
                // item is the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Stopping goes through a STOP intent delivered by startService, not through the
                // bound reference.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.STOP");
                    intent.setClass(getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share:
                // The activity title is the fallback. With a playlist but no item at trackIndex,
                // the text becomes "". Worked example: title "T", author "A", no album, and a date
                // that parses gives "T (A, <abbreviated date>) <url>".
                String shareText = getTitle().toString();
                String line = "";
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        line = currentTrack.title;
                        String author = currentTrack.artist;
                        String album = currentTrack.album;
                        String date = currentTrack.date;
                        boolean haveAuthor = author != null && author.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        if (haveAuthor || haveAlbum || haveDate) {
                            line += " (";
                            if (haveAuthor) {
                                line += author;
                                if (haveAlbum) {
                                    line += ", " + album;
                                }
                                if (haveDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        // FORMAT_ABBREV_ALL with FORMAT_SHOW_DATE produces an
                                        // abbreviated date without a time. A date that DateParser
                                        // cannot parse is left out.
                                        line += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveAlbum) {
                                line += album;
                                if (haveDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        line += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (haveDate)
                            {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                {
                                    line += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            line += ")";
                        }
                        line += " " + currentTrack.url;
                    }
                    shareText = line;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is wrapped by the listening_to string resource before an
                // ACTION_SEND chooser receives it.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, v, menuInfo);
        // Without a menu there is nothing to fill. Without both a cache service and a playlist,
        // the menu keeps only its header.
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            // Uses the same downloadable rule as the options menu: the item allows downloads and
            // is not cached yet.
            boolean isDownloadable = (track != null && track.isDownloadable() && !audioCacheService.hasFile(getCurrentFile()));

            // For a downloadable item, streaming takes the place of a plain play entry. Download
            // and download-and-play are offered only while canDownload holds.
            if (isDownloadable) {
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
                }

                if (isDownloadPending(getCurrentFile())) {
                    addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }

                final String fromUri = getCurrentFile();

                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused. For example, NONE or QUEUED still allows it.
                boolean canStream = false;
                CacheItem.CacheState state;
                if (audioCacheService != null) {
                    state = audioCacheService.getStatus(fromUri);
                    if (state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs this track to be active and playing. Stop needs it to be active and
                // either playing or paused.
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying()) {
                        addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying()) {
                        addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered once the seek bar has moved past 0. It reads the field directly,
            // so a bar not looked up since onStop hides the entry.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, whatever branch ran above.
            if (audioCacheService.hasFile(getCurrentFile())) {
                addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id already present, for example one added by super.onCreateContextMenu. The ids 11
     * to 19 must match the cases in onContextItemSelected.
     */
    private static void addMenuItemIfAbsent(ContextMenu contextMenu, int id, int stringResId) {
        MenuItem addItem = contextMenu.findItem(id);
        if (addItem == null) {
            contextMenu.add(Menu.NONE, id, Menu.NONE, stringResId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            // play
            case 15:
                // Plays with the mode read from preferences in onStart.
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;

            // download and play
            case 11:
                // Builds a PendingIntent that plays this track once the download finishes. The
                // request code from RequestCodes.next() is part of the PendingIntent identity, so
                // a different code keeps an earlier play intent from being reused.
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast39391.createPlayIntent(this, playlist, trackIndex, playItem.title, requestCode);
                        if (audioCacheService != null) {
                            // When the cache service is not bound, the same request is sent as a
                            // DOWNLOAD intent with AUTOPLAY true and the play intent attached.
                            audioCacheService.enqueueDownload(getCurrentFile(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // download
            case 12:
                if (audioCacheService != null) {
                    // Plain download with no autoplay, the same as the options-menu item.
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD");
                    intent.setClass(getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // delete
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE");
                    intent.setClass(getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            // cancel download
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // stream
            case 14:
                // Forces streaming whatever play mode the preferences hold.
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            // pause
            case 16:
                // Checks again that the shown track is the active one, since playback may have
                // moved on after the menu opened.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            // stop
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.STOP");
                    intent.setClass(getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // rewind
            case 18:
                if (isPlaylistActive()) {
                    // Same steps as the options-menu rewind: seek to 0, store 0 for the playlist's
                    // current item, and clear the bar only for the active track.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Looks the bar up on first use, then hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service holds this playlist, on any track. isCurrentTrackActive also requires
     * the same index.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the intent lets a later onStart read its TRACK_INDEX. The playlist is
            // replaced only when the manager returns one.
            setIntent(intent);

            // Check if a new playlist was set
            Playlist newList = Podcast39391_PlaylistManager.getCurrentPlaylist();
            if (newList != null)
            {
                playlist = newList;
            }

            // Show the specified track index, if any
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

/* --- EndCallbackFunctions --- */

    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshProgress();
        }
    }

    /**
     * The shown track is active when the service's playlist matches and its currentTrackIndex
     * equals trackIndex.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Marks the file PAUSED in the cache before the PAUSE intent goes out, so the cache status is
     * already set when the state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PAUSE");
            intent.setClass(getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Looks the text view up on first use. This is also what makes timeCurrentText available to
     * the blink methods.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Clears the bar and writes "0:00", the idle display used when playback leaves this track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCurrentFile(String file) {
        // Null or empty never matches, so broadcasts without a file cannot match the "" that
        // getCurrentFile returns when there is no item.
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its label from getLabel.
     */
    private void setStatusText(CacheItem.CacheState status) {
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

    /**
     * Each tick shows or hides the current time and then flips the flag. Nothing happens while the
     * text view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Starts only once timeCurrentText is known, and begins from the visible state.
     */
    private void startStatusBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always leaves the time visible, so stopping between ticks cannot leave it hidden.
     */
    private void stopStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentText != null) {
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bar's progress is the start position passed as SEEK_TO when playback begins, so a
     * position dragged while idle takes effect on play. It is 0 when no bar is found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu, but invalidates the menu only
     * when a visibility actually changed, so repeated broadcasts do not redraw it each time.
     */
    private void updateCacheMenuItems() {
        boolean needInvalidate = false;

        if (audioCacheService != null && playlist != null) {
            String cacheFile = getCurrentFile();

            // Item is downloadable if it is cacheable and not yet cached
            AudioItem track = playlist.getItem(trackIndex);
            boolean isDownloadable = track != null && track.isDownloadable() && !audioCacheService.hasFile(cacheFile);

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && canDownload(cacheFile);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    needInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloadPending(cacheFile);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    needInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = track != null && track.isDownloadable() && audioCacheService.hasFile(getCurrentFile());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    needInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                needInvalidate = true;
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                needInvalidate = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                needInvalidate = true;
                deleteItem.setVisible(false);
            }
        }

        // Invalidating makes the framework call onPrepareOptionsMenu, which computes the items
        // once more.
        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean canDownload(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
        // Any other state allows a download. For example, NONE, CANCELLED or ERROR returns true,
        // and QUEUED returns false.
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloadPending(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
        // True only while the file waits in the queue or is downloading. This is what allows the
        // cancel entries.
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private String getCurrentFile() {
        // Starts as "" so callers get an empty key when there is no playlist or no item at
        // trackIndex.
        String result = "";
        if (playlist != null) {
            AudioItem current = playlist.getItem(trackIndex);
            if (current != null) {
                result = current.url;
            }
        }
        return result;
    }

    private void refreshProgress() {
        // Always looks the bar up again, because onStop nulls it. It returns before the listener
        // and buttons are set while the service is unbound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean matches = playlist != null && playlist.matches(audioService.getPlaylist());
        boolean isCurrentTrack = matches && audioService.currentTrackIndex == trackIndex;
        // For the active, prepared track, the bar's maximum and position both come from the
        // service, so they share its unit.
        if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int newPosition = audioService.getPosition();
            String positionTime;
            if (newPosition > 0) {
                seekBar.setProgress(newPosition);
                positionTime = TimeFormatter.formatTime(newPosition);
            } else {
                seekBar.setProgress(0);
                positionTime = "0:00";
            }
            setCurrentTime(positionTime);
            int trackDuration = audioService.getDuration();
            String durationTime = trackDuration > 0 ? TimeFormatter.formatTime(trackDuration) : "0:00";
            setTotalTime(durationTime);
            if (audioService.isPlaying()) {
                // The once-per-second updater is scheduled only while playing. It keeps re-posting
                // itself after that.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // When the shown track is not active, the bar shows the position the cache stored for
            // its URL. With no cache or no item it goes to 0.
            AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && currentItem != null) {
                int position = audioCacheService.getProgress(currentItem.url);
                String positionTime;
                if (position > 0) {
                    seekBar.setProgress(position);
                    positionTime = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    positionTime = "0:00";
                }
                setCurrentTime(positionTime);
            } else {
                seekBar.setProgress(0);
            }
        }

        // Installed on every refresh. The new listener replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // The fromUser check keeps programmatic updates from the updater and from
                // broadcasts from seeking the player again.
                if (fromUser && audioService != null) {
                    boolean isCurrentTrack = playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        // Only the active track is seeked. For an idle track the position is just
                        // stored, and the next play starts there through getSeekPosition.
                        audioService.seekTo(position);
                    }
                    setCurrentTime(TimeFormatter.formatTime(position));

                    // Store the position for the shown episode
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), position);
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button shows only when the service is playing and the shown track is the one
        // playing.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Runs while the service is playing or paused. A paused service still gets one update,
            // but the updater re-posts itself only while playing, so the loop ends after a pause
            // or stop.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean matches = playlist != null && playlist.matches(audioService.getPlaylist());
                boolean isCurrentTrack = matches && audioService.currentTrackIndex == trackIndex;
                // For a track that is not active, the bar is left alone, but the updater keeps
                // ticking while the service plays.
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible. The row's click is set to the opposite action of
     * the current state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the cache's status label for the URL. It does nothing while the cache service is
     * unbound.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCacheService == null) {
            return;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        setStatusText(status);
    }

    private void startPlayback(PlayMode mode) {
        // Needs a playlist and a valid trackIndex. It hands the playlist to the service first, so
        // the TRACK_INDEX sent below refers to this playlist.
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            // make sure this is our playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem currentItem = this.playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        // Local and asset items play straight away. The seek position is stored in the cache as
        // well, so the cache and the player agree.
        if (currentItem.isLocal() || currentItem.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY");
            intent.setClass(getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
            final int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setProgress(currentItem.url, position);
            }

            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        } else if (!currentItem.type.isLiveStream() && currentItem.isDownloadable()) {
            // Downloadable items other than live streams need the cache service. Without one, a
            // toast appears and nothing plays.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else if (audioCacheService.hasFile(currentItem.url)) {
                Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY");
                intent.setClass(getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
                final int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", position);
                audioCacheService.setProgress(currentItem.url, position);

                boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming();
                setStatusText(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            } else if (mode == PlayMode.STREAM) {
                Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY");
                intent.setClass(getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
                final int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", position);
                audioCacheService.setProgress(currentItem.url, position);

                boolean localPlayback = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingCachedFile();
                setStatusText(localPlayback ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAudioService(intent);
            } else if (canDownload(currentItem.url)) {
                String fromUri = currentItem.url;
                if (fromUri != null && fromUri.length() > 0) {
                    if (StorageUtils.isStorageAvailable()) {
                        audioCacheService.setProgress(currentItem.url, getSeekPosition());
                        if (!audioCacheService.downloadFile(fromUri, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a missing playlist or an index with no item, so trackIndex stays unchanged.
     * Otherwise it sets trackIndex and refreshes every part of the screen from the item.
     */
    private void showTrack(int index) {
        String title;
        String artist = "";
        String date = "";
        String description;

        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        title = item.title;
        description = item.description;

        if (item.date != null && item.date.length() > 0) {
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (parsedDate != null)
            {
                // Builds a relative, abbreviated span with minute resolution, for example "5 min.
                // ago". A date that cannot be parsed is shown as the raw string.
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView viewText = (TextView) findViewById(R.id.title_text);
        if (viewText != null) {
            viewText.setText(title);
        }
        TextView viewTrack = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is one-based. For example, index 0 in a playlist of 12 passes 1 and 12
            // to the x_of_y string.
            String trackPosition = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (viewTrack != null) {
                viewTrack.setText(trackPosition);
                viewTrack.setVisibility(View.VISIBLE);
            }
        } else {
            if (viewTrack != null) {
                viewTrack.setVisibility(View.GONE);
            }
        }
        TextView viewDate = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (viewDate != null) {
                viewDate.setText(date);
                viewDate.setVisibility(View.VISIBLE);
            }
        } else {
            if (viewDate != null) {
                viewDate.setVisibility(View.GONE);
            }
        }
        viewText = (TextView) findViewById(R.id.description_text);
        if (viewText != null) {
            // A null description shows the no_description string. An empty description is shown as
            // empty.
            viewText.setText(description == null ? getString(R.string.no_description) : description);
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        viewText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (viewText != null) {
                viewText.setText(artist);
                viewText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (viewText != null) {
                viewText.setVisibility(View.GONE);
            }
        }

        // The status line first gets the cache state of the new item. The playback state below may
        // overwrite it.
        updateCacheStatus(item.url);

        // Only hide the download progress if we are NOT downloading
        String uri = item.url;
        // A NONE state without a cache service also hides the bar.
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Applies the stored position only when it is greater than 0.
        restoreCachedProgress(item.url);

        // The duration is multiplied by 1000 for the bar's maximum, so 1800 becomes 1,800,000. The
        // total-time text is formatted from the unscaled value.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Both menu refreshes depend on trackIndex, so they run after it has changed.
        updateGotoTrackItem();
        updateCacheMenuItems();

        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            // The time blinks while playing, stopped or preparing, and stays steady while paused.
            // The same mapping appears in AudioServiceReceiver.
            if (state == AudioService.PlaybackState.Playing) {
                refreshProgress();
                startStatusBlink();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startStatusBlink();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                // While preparing, the buffering message appears only for downloadable items that
                // are not cached yet.
                startStatusBlink();
                // Show a buffering message while a track that is not cached is being prepared
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null && currentTrack.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.hasFile(currentTrack.url)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
    }

    private void restoreCachedProgress(String currentFile) {
        if (audioCacheService != null) {
            // Restores the position for the given URL. A stored position of 0 or less leaves the
            // bar unchanged.
            int position = audioCacheService.getProgress(currentFile);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    private void updateGotoTrackItem() {
        // Show current track item
        if (gotoCurrentTrackItem != null) {
            // The item shows while the service plays this playlist on an index other than the
            // shown one. The menu is invalidated only when that visibility flips.
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Click handler for the play button and the idle row. It plays in the preferred mode.
     */
    private final class PlayListener implements View.OnClickListener {
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click handler for the pause button and the playing row.
     */
    private final class PauseListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Acts only on broadcasts whose FROM_URI equals the shown item's URL. Downloads of other
     * episodes are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.TOTAL_BYTES", 0);



                    // Progress
                    if (totalBytes > 0) {
                        // With a known total, the status reads as "x of y" and the progress bar is
                        // shown. With an unknown total, only the byte count is shown.
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion, so the maximum and the
                        // progress share units.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches the maximum.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty error message is shown inside the error_message string.
                    // Otherwise the generic ERROR label is used.
                    String statusMessage = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");

                    if (statusMessage != null && statusMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, statusMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
    /**
     * Applies AudioService broadcasts to the screen, using the same state handling as the end of
     * showTrack.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 0);

                // Get the current item involved in the playlist-level status change event
                AudioItem statusItem = null;
                // The item the service reports as current, compared below with this playlist's
                // current item.
                statusItem = intent.getParcelableExtra("com.mivorio.dev455392.app1050208.extra.CURRENT_ITEM");

                // Any state change from another player type, another index or another item resets
                // the screen to idle. For example, with the service on track 5 while track 3 is
                // shown, 5 differs from 3, so the bar is cleared and play is shown.
                if (playerType != 2 || playlist == null ||
                        statusItem == null || playlist.getCurrentIndex() != trackIndex ||
                        !statusItem.matches(playlist.getCurrentItem())) {

                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startStatusBlink();

                } else {
                    // The STATE extra must be the exact name of a PlaybackState constant, because
                    // valueOf throws for any other string.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

                    if (newState == AudioService.PlaybackState.Playing) {
                        refreshProgress();
                        startStatusBlink();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startStatusBlink();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        // Show a buffering message while a track that is not cached is being prepared
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null && currentTrack.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.hasFile(currentTrack.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The goto item is recomputed when playback starts, since the service's
                    // current index may now differ from the shown one.
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }

            } else if ("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file move the bar. They are also stored in the
                // cache, so the same position appears when the screen returns.
                String file = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for now-playing text
            } else if ("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track unless that track is already shown.
                int newIndex = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex) {
                    showTrack(newIndex);
                }
            } else if ("com.mivorio.dev455392.app1050208.broadcast.ERROR".equals(action)) {
                // The ERROR label is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies AudioCacheService broadcasts to the status line and the cache menu items. Every
     * branch except LOADED is filtered by the shown item's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILENAME");
                // After either cache file named here finishes loading, the hasFile answers may
                // change, so the menu items are recomputed.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39391_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the bar is hidden, the
                // menu is refreshed and the status becomes DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // With no audio service, or one on another track, the position is -1,
                        // and only the status is recorded.
                        int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        // A real position is stored together with the DOWNLOADED status. The -1
                        // marker stores the status alone.
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms. The runnable then replaces it with
                    // PLAYING or PAUSED from the service, or else with the cache state, and
                    // refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                CacheItem.CacheState state;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        state = audioCacheService.getStatus(getCurrentFile());
                                        setStatusText(state);
                                    }
                                } else if (audioCacheService != null) {
                                    state = audioCacheService.getStatus(getCurrentFile());
                                    setStatusText(state);
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // A toast confirms the delete right away, while the status line waits for the
                    // delayed restore.
                    Toast.makeText(Podcast39391_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String statusMessage = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");

                    if (statusMessage != null && statusMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, statusMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    // STATUS must be the exact name of a CacheState constant. Once it is parsed,
                    // both the status line and the menu items follow it.
                    String status = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                        setStatusText(cacheStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
    /**
     * Gets the service through the serviceRef of the ServiceBinder. A null reference leaves
     * audioBound false and skips all the steps below.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            if (audioService == null) {
               return;
            }

            audioBound = true;

            // Progress is refreshed before the playlists are reconciled, so it uses this screen's
            // current playlist object.
            refreshProgress();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist. A matching one replaces the local object.
                // A different one is replaced only when it is not preparing, playing or paused, so
                // other playback is not cut off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.matches(servicePlaylist)) {
                    // Use the service's copy of the same playlist
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // We are likely to need to enable/disable the 'goto current track' item
                supportInvalidateOptionsMenu();

                // When the shown track is the service's current item and is paused, blinking stops
                // so the paused time stays steady.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    // Get AudioItem and check if it's the same track that's currently playing, but paused
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null && track.matches(audioService.getCurrentItem())) {
                        stopStatusBlink();
                    }
                }
            } else {
                Playlist serviceList = audioService.getPlaylist();
                // Adopt the service's playlist if it belongs to this activity
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    // With no local playlist, the service's playlist is adopted only for player
                    // type 2, and only when its activityName equals this class name or this class
                    // name contains its classKey. The service's current track is then shown.
                    String className = getClass().getName();
                    if (className.equals(serviceList.activityName) || className.contains(serviceList.classKey)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                   }
                }
            }
        }

        // audioBindRequested stays true, so onStart does not bind again until onStop has unbound
        // and reset both flags.
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // cacheBound is set even when the reference is null, which lets onStop still unbind.
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Selects audio_cache.dat and preloads Podcast39391_cache.dat. The LOADED branch
                // of the cache receiver watches for these two names.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast39391_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        updateCacheStatus(track.url);

                        boolean matchesCurrent = audioService != null && playlist.matches(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        // The stored position is restored only for a track that is not active. The
                        // active track's position comes from the service through refreshProgress.
                        if (!matchesCurrent)
                            restoreCachedProgress(track.url);

                    }
                    // The menu is refreshed once the cache can answer hasFile and getStatus.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference sends later cache actions to their intent fallbacks or their
            // null branches.
            cacheBound = false;
            audioCacheService = null;
        }
    };

}
