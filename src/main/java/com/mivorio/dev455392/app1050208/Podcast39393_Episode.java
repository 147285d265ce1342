/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete and share it. onStart binds a playback service and a cache service and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so service fields are null outside that window and calls on them are
 * guarded by null checks. The playlist and trackIndex fields select the shown track; getCurrentUri
 * turns them into the url that keys every cache call and broadcast match, and loadTrack refreshes
 * the views whenever the track changes. Play, pause and stop go out as intents tagged with player
 * type 2, and broadcasts from both services drive the seek bar, the play/pause buttons, the status
 * text and menu visibility.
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
 * Most view references are looked up lazily with findViewById and cached in fields. onStop clears
 * statusText and seekBar, so those two are looked up again after a restart.
 */
public class Podcast39393_Episode extends MivorioActivity
{
/* This section provides shared user interface support */

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast39393_activity_title); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	/**
	 * The reachability check is delegated to the shared static helper with the key "material".
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_episode_main); }

	/**
	 * -1 means not yet resolved. onCreate looks it up once through ActivityIds.getIndex, and
	 * loadTrack passes it to ActivityIds.getName.
	 */
	int podcastId = -1;
	/**
	 * Static, so one helper instance is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Comes from Podcast39393_PlaylistManager, or is replaced by the playback service's own
	 * playlist object when the two match on connect, so both sides then share current index and
	 * state.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is loaded. Only loadTrack changes it, and only when the playlist has an
	 * item at the requested index.
	 */
	private int trackIndex = -1;

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * When false, onCreateOptionsMenu removes the share item entirely instead of pinning it to the
	 * toolbar.
	 */
	private boolean shareEnabled = true;

	/**
	 * These stay null until onCreateOptionsMenu runs, so every method that toggles their
	 * visibility checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up on first use by the download progress handler or hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The references are kept so that onPrepareOptionsMenu, updateMenuItems and
		// updateGotoMenuItem can toggle visibility later without inflating the menu again.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
// Handle item selection
		Intent intent;
		switch(item.getItemId())
		{
			case R.id.share:
				// Builds "title (artist, album, date) url". The parts inside the parentheses are
				// joined with ", " only when an earlier part exists. Example: title "Ep 5", artist
				// "Ann", no album, a parseable date gives "Ep 5 (Ann, <formatted date>) <url>". A
				// date that does not parse is dropped, but the parentheses stay.
				String itemText = "";
				// Without a playlist, the activity title is shared instead of track details.
				String shareText = getTitle().toString();
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						itemText = audioItem.title;
						String artistName = audioItem.artist;
						String albumTitle = audioItem.album;
						String publishedDate = audioItem.date;
						boolean hasArtistName = artistName != null && artistName.length() > 0;
						boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
						boolean hasPublishedDate = publishedDate != null && publishedDate.length() > 0;
						if(hasArtistName || hasAlbumTitle || hasPublishedDate)
						{
							itemText += " (";
							if(hasArtistName)
							{
								itemText += artistName;
								if(hasAlbumTitle)
								{
									itemText += ", " + albumTitle;
								}
								if(hasPublishedDate)
								{
									Date dateValue = DateParser.parse(publishedDate);
									if(dateValue != null)
									{
										// Shows the date only, with abbreviated names. The same
										// flags are used in all three branches, so every shared
										// date looks alike.
										int options = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
										itemText += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), options);
									}
								}
							}
							else if(hasAlbumTitle)
							{
								itemText += albumTitle;
								if(hasPublishedDate)
								{
									Date dateValue = DateParser.parse(publishedDate);
									if(dateValue != null)
									{
										int options = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
										itemText += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), options);
									}
								}
							}
							else if(hasPublishedDate)
							{
								Date dateValue = DateParser.parse(publishedDate);
								if(dateValue != null)
								{
									int options = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
									itemText += DateUtils.formatDateTime(this, dateValue.getTime(), options);
								}
							}
							itemText += ")";
						}
						itemText += " ";
						itemText += audioItem.url;
					}
					// With a playlist but no item at trackIndex, itemText is still empty here and
					// becomes the shared text.
					shareText = itemText;
				}
				// The listening_to format string receives the assembled text as its argument.
				String shareMessage = getString(R.string.listening_to, shareText);
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);
				return true;
			case R.id.download:
				// When the cache service is bound, the download is requested directly. Otherwise a
				// DOWNLOAD intent starts the service with the same uri and autoplay set to false.
				if(cacheService != null)
				{
					cacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				// Cancelling works only through a bound cache service; there is no intent fallback
				// as there is for download and delete.
				if(cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if(cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Acts only when this activity's playlist is the one loaded in the playback
				// service. Any other playback is left alone.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(cacheService != null && playlist != null)
					{
						// The saved progress is reset for the playlist's current item, which can
						// differ from the shown track at trackIndex.
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							cacheService.setProgress(currentItem.url, 0);
						}
					}
					// The seek bar is zeroed only when the shown track is the one the service is
					// playing. Otherwise it keeps the shown track's own saved position.
					if(getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.goto_current_track:
				int messageId;
				// Loads the playlist's current track. Example: shown index 1, current index 3
				// gives loadTrack(3). An index of -1 gives the no_current_track toast, and a
				// missing playlist gives error_no_playlist.
				if(playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if(currentIndex != -1)
					{
						loadTrack(currentIndex);
						return true;
					}
					messageId = R.string.no_current_track;
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.stop:
				// STOP is sent only when the service holds this playlist, so playback started from
				// another screen is not stopped from here.
				if(isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.preferences:
				// Opens the podcast preferences. The play mode chosen there is read back in
				// onStart.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shown only when both playlists match, the playlist has a current track, and it is not
		// the one shown. Example: playing index 3 while showing index 1 makes it visible; showing
		// index 3 hides it.
		if(gotoTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
		// needsCache is true for a downloadable item that is not yet cached. Download shows when
		// canDownload also allows it, cancel shows when the file is queued or downloading, and
		// delete shows only when the file is cached.
		if(showDownloadOptions && cacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean needsCache = audioItem != null && audioItem.isDownloadable() && !cacheService.hasFile(currentUri);
			if(downloadItem != null)
			{
				downloadItem.setVisible(needsCache && canDownload(currentUri));
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(needsCache && isCacheQueued(currentUri));
			}
			if(deleteItem != null)
			{
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && cacheService.hasFile(getCurrentUri()));
			}
		}
		else
		{
			if(downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Adds the entry only when no item with that id exists, so repeated calls never duplicate an
	 * entry.
	 */
	private static void addMenuItem(final ContextMenu menu, final int itemId, final int stringId)
	{
		MenuItem item = menu.findItem(itemId);
		if(item == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu == null)
		{
// This is an error condition -- Nothing to do
			return;
		}
		// Entries are added only when the cache service is bound and a playlist is loaded.
		// Otherwise the menu holds just the header title.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(cacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Not-yet-cached items get download, stream and transport entries. Cached items get
			// play, pause and stop entries.
			boolean needsCache = audioItem != null && audioItem.isDownloadable() && !cacheService.hasFile(getCurrentUri());
			if(needsCache)
			{
				if(showDownloadOptions && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, MenuDownloadAndPlay, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MenuDownload, R.string.audio_context_menu_download);
				}
				if(isCacheQueued(getCurrentUri()))
				{
					addMenuItem(menu, MenuCancelDownload, R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentUri();
				boolean canStream = false;
				if(cacheService != null)
				{
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused. For example, QUEUED or NONE allow it.
					CacheItem.CacheState cacheState = cacheService.getStatus(uri);
					canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
							&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING
							&& cacheState != CacheItem.CacheState.PAUSED;
				}
				if(canStream)
				{
					addMenuItem(menu, MenuStream, R.string.audio_context_menu_stream);
				}
				if(isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItem(menu, MenuPause, R.string.audio_context_menu_pause);
				}
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, MenuStop, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no playback service, isCurrentTrackActive is false, so the condition
				// short-circuits before audioService is used and Play is always added.
				if(audioService == null)
				{
					if(!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, MenuPlay, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if(!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, MenuPlay, R.string.audio_context_menu_play);
					}
					if(isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItem(menu, MenuPause, R.string.audio_context_menu_pause);
					}
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, MenuStop, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears whenever the seek bar shows progress above zero, including a position
			// restored from the cache for a track that is not playing.
			if(seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, MenuRewind, R.string.audio_context_menu_rewind);
			}
			if(cacheService.hasFile(getCurrentUri()))
			{
				addMenuItem(menu, MenuDelete, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * True only when the service is bound, holds a playlist that matches this one, and its current
	 * index equals the shown trackIndex. isPlaylistActive below drops the last condition.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * "Queued" covers both QUEUED and DOWNLOADING. An unbound cache service always answers false.
	 */
	private boolean isCacheQueued(final String uri)
	{
		if(cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState cacheState = cacheService.getStatus(uri);
		return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Returns the url of the item at trackIndex, or "" when there is no playlist or no item.
	 * isCurrentFile rejects empty names, so "" never matches a broadcast.
	 */
	private String getCurrentUri()
	{
		if(playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				return audioItem.url;
			}
		}
		return "";
	}

	/**
	 * Ids for items added in code to the context menu. onContextItemSelected switches on them, so
	 * they must stay distinct from each other.
	 */
	private static final int MenuPlay = 15;
	private static final int MenuPause = 16;
	private static final int MenuStop = 17;

	private static final int MenuRewind = 18;
	private static final int MenuDownload = 12;
	private static final int MenuCancelDownload = 13;
	private static final int MenuDownloadAndPlay = 11;
	private static final int MenuDelete = 19;
	private static final int MenuStream = 14;

	/**
	 * Static flag that gates the download entries in both the options menu and the context menu.
	 */
	private static boolean showDownloadOptions = true;

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		Intent intent;
		switch(item.getItemId())
		{
			case MenuStream:
				// Stream forces PlayMode.STREAM whatever the preference says, while MenuPlay below
				// uses the playMode read in onStart.
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case MenuPlay:
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			case MenuPause:
				// Pausing is limited to the shown track; pausePlayback repeats the same check
				// before it sends PAUSE.
				if(isCurrentTrackActive())
				{
					pausePlayback();
				}
				return true;
			case MenuStop:
				if(isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case MenuRewind:
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							cacheService.setProgress(currentItem.url, 0);
						}
					}
					if(getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case MenuDownload:
				if(cacheService != null)
				{
					cacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case MenuDownloadAndPlay:
				// Builds a pending play intent for this track with a fresh code from
				// RequestCodes.next(). It is handed to the cache service either directly through
				// enqueueDownload or as the AUTOPLAY_INTENT extra, and both paths request
				// autoplay.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = Podcast39393.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if(cacheService != null)
						{
							cacheService.enqueueDownload(getCurrentUri(), false, true, playPendingIntent);
						}
						else
						{
							intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev455392.app1050208.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case MenuCancelDownload:
				if(cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case MenuDelete:
				if(cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39393_activity_title);

		// Inflates the episode controls into the stub. NO_ID lets the inflated root keep the id
		// from its own layout. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if(stub.inflate() == null)
			{
// There is a problem with the layout
				stub.setVisibility(View.GONE);
			}
		}

		// Long-pressing the play button, the pause button or the button container opens the
		// context menu built in onCreateContextMenu.
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if(podcastId == -1)
		{
			podcastId = ActivityIds.getIndex(this, "com.mivorio.dev455392.app1050208.Podcast39393");
		}

		// The restored index is kept in trackIndex, and onStart loads it once the playlist has
		// been fetched.
		if(savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt(SAVE_TRACK);
			if(playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39393_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adView);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor take the tint from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		// The activity is reused. The manager's current playlist replaces the held one when it
		// exists, and a TRACK_INDEX of -1 keeps the track already shown.
		if(intent != null)
		{
// Called when a new Intent is received by the activity
			setIntent(intent);
			Playlist currentPlaylist = Podcast39393_PlaylistManager.getCurrentPlaylist();
			if(currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if(index != -1)
			{
				loadTrack(index);
			}
		}
	}

/* This section handles services bound by this activity */

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			// Clears the service reference so guarded calls skip it until the next bind in
			// onStart.
			serviceBound = false;
			audioService = null;
		}

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
// Called when the connection with the Service is established
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if(audioService == null)
			{
				return;
			}
			serviceBound = true;
			updateSeekBar();
			// Reconciles playlists. An empty service playlist is replaced by ours. A matching one
			// is adopted, so index and state are shared. A different one is replaced only when it
			// is not preparing, playing or paused, so other playback is never interrupted.
			if(playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if(playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						boolean serviceStopped = servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused;
						if(serviceStopped)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				supportInvalidateOptionsMenu();
				// When the shown track is the paused current item, blinking stops so the time text
				// stays visible.
				if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if(audioItem != null && audioItem.matches(audioService.getCurrentItem()))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// With no playlist yet, the service's playlist is adopted only if a type 2 player
				// set it and it belongs to this activity class, either by exact class name or
				// because the class name contains its classKey.
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String activityClassName = Podcast39393_Episode.this.getClass().getName();
					if(activityClassName.equals(servicePlaylist.activityName) || activityClassName.contains(servicePlaylist.classKey))
					{
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	};

	private boolean serviceBound;
	private boolean bindPending;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			// Clears the cache reference so menu and status updates fall back to hidden or
			// unchanged.
			cacheBound = false;
			cacheService = null;
		}

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
// Called when the connection with the Service is established
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if(cacheService != null)
			{
				// Selects the shared cache data file and preloads the podcast's own one. The
				// LOADED broadcast handler checks for the same two names, and onStart repeats
				// these calls when the service is already bound.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast39393_cache.dat");
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						updateCacheStatus(audioItem.url);
						// The saved seek position is restored only when the playback service is
						// not on this track, because then updateSeekBar shows the live position
						// instead.
						boolean sameTrack = false;
						if(audioService != null)
						{
							sameTrack = playlist.matches(audioService.getPlaylist());
							sameTrack = sameTrack && audioService.currentTrackIndex == trackIndex;
						}
						if(!sameTrack)
						{
// Playback is not in progress, get any seek position saved in the cache
							restoreSeekPosition(audioItem.url);
						}
					}
					// Refreshes menu visibility now that hasFile and getStatus can be answered.
					updateMenuItems();
				}
			}
		}
	};

	private boolean cacheBound;
	/**
	 * Set before the bind completes, like bindPending, so onStart does not start a second bind and
	 * onStop still unbinds a pending one.
	 */
	private boolean cacheStartRequested;
	private AudioCacheService cacheService;

	/* This section registers and unregisters for broadcast Intents */

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Handles playback state, position, track and error broadcasts. It is registered in onStart
	 * and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev455392.app1050208.extra.CURRENT_ITEM");
				// Broadcasts count only when they come from a type 2 player, the shown track is
				// the playlist's current one, and the broadcast item matches it. Anything else
				// resets the controls to the idle look.
				if(playerType != 2 || playlist == null || audioItem == null || playlist.getCurrentIndex() != trackIndex || !audioItem.matches(playlist.getCurrentItem()))
				{
// Intent for another activity or track
					resetSeekBar();
					updateControls(false);
					startBlinking();
					return;
				}
				// state must be the name of a PlaybackState, because valueOf throws on any other
				// string.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				updateControls(playbackState == AudioService.PlaybackState.Playing);
				CacheItem.CacheState cacheState;
				// Playing keeps the cached state if there is one, else shows PLAYING. Paused shows
				// PAUSED. Stopped keeps the cached state, else shows STOPPED, which clears the
				// text. Preparing shows buffering only for a downloadable, uncached item and
				// returns before the status is set.
				if(playbackState == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();
					startBlinking();
					cacheState = getCacheStateOr(getCurrentUri(), CacheItem.CacheState.PLAYING);
				}
				else if(playbackState == AudioService.PlaybackState.Paused)
				{
					stopBlinking();
					cacheState = CacheItem.CacheState.PAUSED;
				}
				else if(playbackState == AudioService.PlaybackState.Stopped)
				{
					resetSeekBar();
					startBlinking();
					cacheState = getCacheStateOr(getCurrentUri(), CacheItem.CacheState.STOPPED);
				}
				else if(playbackState == AudioService.PlaybackState.Preparing)
				{
					startBlinking();
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasFile(item.url)))
						{
							showStatusText(getString(R.string.buffering));
						}
					}
					return;
				}
				else
				{
					return;
				}
				showCacheStatus(cacheState);
				// The goto entry is re-evaluated only when playback starts, since that is when the
				// current index can move away from the shown track.
				if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
				{
					updateGotoMenuItem();
				}
			}
			else if("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILE");
				// Position updates apply only to the shown file. Each one moves the seek bar and
				// is also saved in the cache, so the position survives a restart.
				if(isCurrentFile(fileName))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					if(cacheService != null)
					{
						cacheService.setProgress(fileName, seekPosition);
					}
				}
			}
			else if("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
// Nothing to do
			}
			else if("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED".equals(action))
			{
				int currentTrackIndex = intent.getIntExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", -1);
				// A track change in the service moves this screen to the new index, unless it is
				// already showing it.
				if(currentTrackIndex != trackIndex)
				{
					loadTrack(currentTrackIndex);
				}
			}
			else if("com.mivorio.dev455392.app1050208.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the playback service is bound.
				if(audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the downloader's progress, cancel and error broadcasts, each filtered to the shown
	 * url.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows "x of y" and the progress bar. With a
					// total of 0, only the downloaded size is shown.
					if(totalBytes > 0)
					{
						showStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts go through the same conversion, so max and progress stay in
						// the same unit.
						int progressValue = TimeFormatter.toProgressUnits(progressBytes);
						int totalValue = TimeFormatter.toProgressUnits(totalBytes);
						if(downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if(downloadProgress != null)
						{
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							// The bar stays visible while progress is below the total. Example: 50
							// of 100 units shows it; 100 of 100 hides it.
							downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						showStatusText(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						showStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache service events. Each one refreshes menu visibility, and most are filtered to
	 * the shown url.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILENAME");
				// Either of the two cache files set in the cache connection finishing its load can
				// change hasFile answers, so the menu is rebuilt.
				if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39393_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentUri()))
					{
						// A finished or already cached download hides the progress bar and
						// switches the menu from download to delete.
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						if(cacheService != null && playlist != null)
						{
							// -1 marks that no audio service was bound or that it is on another
							// track, in which case only the status is stored and the saved seek
							// position is left alone.
							int progress = -1;
							if(isCurrentTrackActive())
							{
								progress = audioService.getPosition();
							}
							if(progress != -1)
							{
								cacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentUri()))
					{
						showStatusText(context.getString(R.string.status_deleted));
						if(handler != null)
						{
// Show the current state again after a short delay
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// Runs 4500 ms after the deleted message. Playing takes
									// priority over paused, and only when neither applies is the
									// cache status shown.
									if(audioService != null)
									{
										if(audioService.isPlaying())
										{
											showCacheStatus(CacheItem.CacheState.PLAYING);
										}
										else if(audioService.isPaused())
										{
											showCacheStatus(CacheItem.CacheState.PAUSED);
										}
										else if(cacheService != null)
										{
											showCacheStatus(cacheService.getStatus(getCurrentUri()));
										}
									}
									else if(cacheService != null)
									{
										showCacheStatus(cacheService.getStatus(getCurrentUri()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						// Uses the activity as the context because the toast belongs to this
						// screen.
						Toast.makeText(Podcast39393_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentUri()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0)
						{
							showStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.FILE");
				// This event names the file in the FILE extra rather than FROM_URI, and it applies
				// only to the shown url.
				if(fileName == null || fileName.length() == 0 || !fileName.equals(getCurrentUri()))
				{
					return;
				}
				String statusText = intent.getStringExtra("com.mivorio.dev455392.app1050208.extra.STATUS");
				if(statusText != null)
				{
					// The STATUS extra must be the name of a CacheState, because valueOf throws on
					// any other string.
					CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusText);
					showCacheStatus(cacheState);
					updateMenuItems();
				}
			}
		}
	}

	/* This section monitors button clicks */

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			// Uses the preferred playMode, so a tap on an uncached item either streams it or
			// starts a download.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Pauses only the shown track. The cache entry is marked PAUSED before the PAUSE intent is
	 * sent, so status readers see it at once.
	 */
	private void pausePlayback()
	{
		if(audioService != null)
		{
			boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
			if(samePlaylist && audioService.currentTrackIndex == trackIndex)
			{
				if(cacheService != null)
				{
					cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Local and asset items play directly. A downloadable item needs the cache service: a cached
	 * file plays, an uncached one streams in STREAM mode, and otherwise a download starts when
	 * canDownload and storage allow it.
	 */
	private void startPlayback(final PlayMode playMode)
	{
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service gets this playlist, player type 2 and the active flag before PLAY is
			// sent, so the TRACK_INDEX extra refers to this playlist.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				Intent intent;
				if(audioItem.isLocal() || audioItem.isAsset())
				{
					intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
					// The start position is the seek bar's value, which may come from the cache or
					// a user drag. It is also saved as the item's progress.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekPosition);
					if(cacheService != null)
					{
						cacheService.setProgress(audioItem.url, seekPosition);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
				else
				{
					if(!audioItem.type.isLiveStream() && audioItem.isDownloadable())
					{
						if(cacheService == null)
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}
						if(cacheService.hasFile(audioItem.url))
						{
							intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(audioItem.url, seekPosition);
							CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
							// Shows STREAMING instead of PLAYING when the service is already
							// streaming this same file.
							if(audioService != null)
							{
								if(isCurrentFile(audioService.getCurrentItem().url))
								{
									if(audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
								}
							}
							showCacheStatus(newState);
							startAudioService(intent);
						}
						else
						{
							// STREAM mode plays from the url at once. The label switches to
							// PLAYING only if the service is already playing this file from its
							// cached copy.
							if(playMode == PlayMode.STREAM)
							{
								intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev455392.app1050208.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev455392.app1050208.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(audioItem.url, seekPosition);
								CacheItem.CacheState newState = CacheItem.CacheState.STREAMING;
								if(audioService != null)
								{
									if(isCurrentFile(audioService.getCurrentItem().url))
									{
										if(audioService.isPlayingCachedFile())
										{
											newState = CacheItem.CacheState.PLAYING;
										}
									}
								}
								showCacheStatus(newState);
								startAudioService(intent);
							}
							else
							{
								// Non-stream mode downloads instead of playing, but only when the
								// cache state allows a download and the url is non-empty.
								if(canDownload(audioItem.url))
								{
									String fromUri = audioItem.url;
									if(fromUri != null && fromUri.length() > 0)
									{
										if(StorageUtils.isStorageAvailable())
										{
											cacheService.setProgress(audioItem.url, getSeekPosition());
											// The second argument is the overwrite flag; no
											// playback starts when the download completes. The
											// seek position is saved so that playback picks it up.
											boolean downloadStarted = cacheService.downloadFile(fromUri, true);
											if(!downloadStarted)
											{
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
										{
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
	}

	/**
	 * Sends the intent as a start request, then either refreshes the seek bar from the bound
	 * service or binds with the same intent, flagging the bind as pending.
	 */
	private void startAudioService(Intent serviceIntent)
	{
		startService(serviceIntent);
		if(serviceBound)
		{
			updateSeekBar();
		}
		else
		{
			bindPending = true;
			// Binding is only needed when not yet bound. startService above keeps the service
			// running after onStop unbinds.
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

/* This section manages components of the user interface */

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;

	@Override
	protected void onStop()
	{
		super.onStop();

		// Must run before cacheService is set to null below, because it receives the current
		// reference.
		AudioCacheService.requestSaveCache(this, cacheService);

		// A bind still pending is unbound too, so a connection that arrives late is not leaked.
		if(serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
			audioService = null;
		}
		if(cacheBound || cacheStartRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			cacheService = null;
		}

		// Receivers are dropped so broadcasts stop reaching a stopped screen. onStart registers
		// them again only while the fields are null.
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing seekBar also ends the progressUpdater loop, which stops at a null seekBar.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the blink timer so it does not keep running after the screen is gone.
		stopBlinking();
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the ad into the same layout that onCreate used.
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adView);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The playlist is fetched lazily. A saved trackIndex wins, and the TRACK_INDEX extra is
		// used only when none was set.
		if(playlist == null)
		{
			playlist = Podcast39393_PlaylistManager.getCurrentPlaylist();
		}
		if(playlist != null)
		{
			if(trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1)
					{
						loadTrack(index);
					}
				}
			}
		}

		// Read on every start, so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bound with a START intent and player type 2. Binding only creates the service, while
		// startAudioService issues the start request when playback begins.
		if(!serviceBound)
		{
			if(!bindPending)
			{
				bindPending = true;
				Intent intent;
				intent = new Intent("com.mivorio.dev455392.app1050208.audio.action.START", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev455392.app1050208.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while this screen is bound.
		if(!cacheBound)
		{
			if(!cacheStartRequested)
			{
				cacheStartRequested = true;
				Intent intent;
				intent = new Intent("com.mivorio.dev455392.app1050208.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(intent);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else
		{
			if(cacheService != null)
			{
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast39393_cache.dat");
			}
		}

		// Each receiver is registered only while its field is null, so repeated onStart calls
		// never register twice.
		if(audioReceiver == null)
		{
			/* Register self as receiver of broadcast events */
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app1050208.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if(downloadReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if(downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}
		if(cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Syncs the seek bar with the service if it is already bound; otherwise the service
		// connection does it later.
		updateSeekBar();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int titleColor)
	{
		// -1 means no background color was given, so the layout backgrounds are left as they are.
		if(backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
			if(episodeHeaderLayout != null)
			{
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	private int toolbarColor;
	/**
	 * Default tint, kept whenever the theme attribute resolves to 0.
	 */
	private int toolbarTint = 0xdfffffff;

	/**
	 * titleColor -1 takes the tint from the toolbar theme; any other value is used as given. The
	 * tint is applied to both buttons and to the time, status, track and date text.
	 */
	private void applyToolbarColor(final int titleColor)
	{
		if(titleColor == -1)
		{
// No color given: take it from the toolbar theme
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				int themeColor = ThemeUtils.resolveColor(this, themeId);
				toolbarTint = ThemeUtils.getTintColor(themeColor);
			}
		}
		else
		{
			toolbarTint = titleColor;
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if(button != null)
		{
			button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if(button != null)
		{
			button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if(textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if(textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if(textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
	}

	private AudioService audioService;

	/**
	 * Finds the seek bar once and caches it. onStop clears the field, so it is found again
	 * afterwards.
	 */
	private SeekBar getSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Zeros the bar and sets the time text to "0:00" even when no seek bar is found.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Shown when the service holds this playlist, a track is shown, and the current index differs
	 * from it. The menu is invalidated only when visibility actually changes, which avoids
	 * needless rebuilds.
	 */
	private void updateGotoMenuItem()
	{
		if(gotoTrackItem != null)
		{
			boolean itemVisible = gotoTrackItem.isVisible();
			boolean setVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if(itemVisible != setVisible)
			{
				gotoTrackItem.setVisible(setVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the onPrepareOptionsMenu visibility rules, apart from the showDownloadOptions flag,
	 * straight to the stored items. The options menu is invalidated only when at least one item
	 * changed.
	 */
	private void updateMenuItems()
	{
		boolean visibilityChanged = false;
		if(cacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean needsCache = audioItem != null && audioItem.isDownloadable() && !cacheService.hasFile(currentUri);
			if(downloadItem != null)
			{
				boolean itemVisible = downloadItem.isVisible();
				boolean setVisible = needsCache && canDownload(currentUri);
				if(itemVisible != setVisible)
				{
					downloadItem.setVisible(setVisible);
					visibilityChanged = true;
				}
			}
			if(cancelDownloadItem != null)
			{
				boolean itemVisible = cancelDownloadItem.isVisible();
				boolean setVisible = needsCache && isCacheQueued(currentUri);
				if(itemVisible != setVisible)
				{
					cancelDownloadItem.setVisible(setVisible);
					visibilityChanged = true;
				}
			}
			if(deleteItem != null)
			{
				boolean itemVisible = deleteItem.isVisible();
				boolean setVisible = audioItem != null && audioItem.isDownloadable() && cacheService.hasFile(getCurrentUri());
				if(itemVisible != setVisible)
				{
					deleteItem.setVisible(setVisible);
					visibilityChanged = true;
				}
			}
		}
		else
		{
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				visibilityChanged = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				visibilityChanged = true;
			}
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				visibilityChanged = true;
			}
		}
		if(visibilityChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void updateSeekBar()
	{
		// Always looks the seek bar up again rather than trusting the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null)
		{
			boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
			boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
			// For the shown track with a prepared player, max and progress come from the service's
			// duration and position, and the total time is set. Otherwise the position comes from
			// the cache, and max is left as loadTrack set it.
			if(audioService.isPrepared() && sameTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				String timeMarker;
				if(position > 0)
				{
					seekBar.setProgress(position);
					timeMarker = TimeFormatter.formatTime(position);
				}
				else
				{
					seekBar.setProgress(0);
					timeMarker = "0:00";
				}
				setCurrentTimeText(timeMarker);
				int duration = audioService.getDuration();
				if(duration > 0)
				{
					timeMarker = TimeFormatter.formatTime(duration);
				}
				else
				{
					timeMarker = "0:00";
				}
				setTotalTimeText(timeMarker);
				if(audioService.isPlaying())
				{
					// Starts the progress loop one second later. progressUpdater keeps reposting
					// itself while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem audioItem = null;
				if(playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if(cacheService != null && audioItem != null)
				{
// Playback is not in progress, get any seek position saved in the cache
					int progress = cacheService.getProgress(audioItem.url);
					String timeMarker;
					if(progress > 0)
					{
						seekBar.setProgress(progress);
						timeMarker = TimeFormatter.formatTime(progress);
					}
					else
					{
						seekBar.setProgress(0);
						timeMarker = "0:00";
					}
					setCurrentTimeText(timeMarker);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar v)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar v)
				{
				}

				@Override
				public void onProgressChanged(SeekBar v, int progress, boolean fromUser)
				{
					// The fromUser flag is true only for user drags, so programmatic setProgress
					// calls from the updater never seek. For a track that is not playing, the drag
					// only stores the position for the next PLAY.
					if(fromUser && audioService != null)
					{
						boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
						if(samePlaylist && audioService.currentTrackIndex == trackIndex)
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if(cacheService != null)
						{
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});
			// The buttons show pause only when the service is playing this exact track.
			boolean isPlaying = audioService.isPlaying() && samePlaylist && audioService.currentTrackIndex == trackIndex;
			updateControls(isPlaying);
		}
	}

	/**
	 * Shows exactly one of play or pause. A click on the button container pauses while playing and
	 * plays otherwise.
	 */
	private void updateControls(final boolean isPlaying)
	{
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null)
		{
			View.OnClickListener newListener = isPlaying? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(newListener);
		}
		if(playButton != null)
		{
			playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if(getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	private void setCurrentTimeText(String timeMarker)
	{
		if(currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeText != null)
		{
			currentTimeText.setText(timeMarker);
		}
	}

	private void setTotalTimeText(String timeMarker)
	{
		if(totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeText != null)
		{
			totalTimeText.setText(timeMarker);
		}
	}

	/**
	 * Returns the cache state unless it is NONE or the cache service is unbound. Example:
	 * DOWNLOADED returns DOWNLOADED, while NONE with default PLAYING returns PLAYING.
	 */
	private CacheItem.CacheState getCacheStateOr(final String uri, final CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if(cacheService != null)
		{
			cacheState = cacheService.getStatus(uri);
		}
		if(cacheState != CacheItem.CacheState.NONE)
		{
			return cacheState;
		}
		return defaultState;
	}

	/**
	 * An empty or null name never matches, even though getCurrentUri returns "" when no track is
	 * loaded.
	 */
	private boolean isCurrentFile(final String fileName)
	{
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri());
	}

	/**
	 * Allows a download unless the file is queued, downloading, downloaded or playing. Example:
	 * CANCELLED or ERROR returns true. An unbound cache service always returns false.
	 */
	private boolean canDownload(final String fileName)
	{
		if(cacheService == null)
		{
			return false;
		}
		CacheItem.CacheState cacheState = cacheService.getStatus(fileName);
		return cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
				&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
	}

	/**
	 * When no positive progress is stored, the seek bar and time text are left as they are.
	 */
	private void restoreSeekPosition(final String uri)
	{
		if(cacheService != null)
		{
			int progress = cacheService.getProgress(uri);
			if(progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}

	private void showCacheStatus(CacheItem.CacheState cacheState)
	{
		if(statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if(statusText != null)
		{
			// STOPPED and READY clear the text; every other state shows its label.
			if(cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	private void showStatusText(final String text)
	{
		if(statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if(statusText != null)
		{
			statusText.setText(text);
		}
	}

	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if(downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void loadTrack(final int index)
	{
		// An index with no item, such as -1, changes nothing, and trackIndex keeps its old value.
		if(playlist != null)
		{
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null)
			{
				trackIndex = index;
				String titleText = audioItem.title;
				String descriptionText = audioItem.description;
				String dateText = "";
				if(audioItem.date != null && audioItem.date.length() > 0)
				{
					Date dateValue = DateParser.parse(audioItem.date);
					Date now = new Date();
					if(dateValue != null)
					{
						// A parseable date becomes an abbreviated relative span measured to the
						// minute. A date that does not parse is shown as the raw string.
						CharSequence ago = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateText = ago.toString();
					}
					else
					{
						dateText = audioItem.date;
					}
				}
				TextView textView = (TextView) findViewById(R.id.title_text);
				if(textView != null)
				{
					textView.setText(titleText);
				}
				textView = (TextView) findViewById(R.id.track_text);
				String trackMessage = null;
				if(trackIndex != -1 && playlist != null)
				{
					// Shows a 1-based position. Example: trackIndex 2 in a 10-item playlist
					// formats x_of_y with 3 and 10.
					trackMessage = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				}
				if(trackMessage != null)
				{
					if(textView != null)
					{
						textView.setText(trackMessage);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.date_text);
				if(dateText != null && dateText.length() > 0)
				{
					if(textView != null)
					{
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.description_text);
				if(textView != null)
				{
					textView.setText(descriptionText != null? descriptionText : getString(R.string.no_description));
				}
				textView = (TextView) findViewById(R.id.artist_heading);
				View dividerView = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				if(artistName.length() > 0)
				{
					if(textView != null)
					{
						textView.setVisibility(View.VISIBLE);
					}
					if(dividerView != null)
					{
						dividerView.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
					if(dividerView != null)
					{
						dividerView.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				updateCacheStatus(audioItem.url);
				String fileName = audioItem.url;
				CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
				if(cacheService != null)
				{
					cacheState = cacheService.getStatus(fileName);
				}
				// Hides a download bar left over from another track unless this track is
				// downloading.
				if(cacheState != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				restoreSeekPosition(audioItem.url);
				// The stored duration is multiplied by 1000 for the seek bar max. Example: 1800
				// gives a max of 1,800,000. The total time text is formatted from the unscaled
				// value.
				if(audioItem.duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
					if(getSeekBar() != null)
					{
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// Both menu updates must run after trackIndex is set, because they compare against
				// it.
				updateGotoMenuItem();
				updateMenuItems();
				// Mirrors the state handling of the playback broadcast receiver, so a newly loaded
				// track shows the service's current state without waiting for a broadcast.
				if(audioService != null)
				{
					boolean isPlaying = audioService.isPlaying();
					updateControls(isPlaying);
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if(playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlinking();
						showCacheStatus(getCacheStateOr(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if(playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if(playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						showCacheStatus(getCacheStateOr(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if(playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if(playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if(item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasFile(item.url)))
							{
								showStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				String categoryTitle = "Podcast (" + ActivityIds.getName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateCacheStatus(final String fileName)
	{
		if(cacheService != null)
		{
			showCacheStatus(cacheService.getStatus(fileName));
		}
	}

	/* This section manages progress updates */

	private final Handler handler = new Handler();

	/**
	 * Posted through seekBar.postDelayed. It reposts itself every second only while playing, and
	 * it ends when onStop has cleared seekBar or when playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(seekBar != null)
			{
				if(audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
					boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
					if(sameTrack)
					{
						// The position is refreshed only for the shown track. The loop still
						// reposts while another track plays.
						int position = audioService.getPosition();
						String timeMarker;
						if(position > 0)
						{
							seekBar.setProgress(position);
							timeMarker = TimeFormatter.formatTime(position);
						}
						else
						{
							seekBar.setProgress(0);
							timeMarker = "0:00";
						}
						setCurrentTimeText(timeMarker);
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Toggles the current time text on and off while playback is not running
	private Runnable blinkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeText != null)
			{
				// Each run flips blinkOn, so successive runs alternate between visible and
				// invisible.
				currentTimeText.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

	private boolean blinkOn;

	/**
	 * Does nothing until currentTimeText has been looked up by setCurrentTimeText. The text is
	 * made visible when blinking starts.
	 */
	private void startBlinking()
	{
		if(blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Leaves the time text visible, whatever phase the blink was in.
	 */
	private void stopBlinking()
	{
		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if(currentTimeText != null)
		{
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Only the track index is saved. onCreate reads it back under the same key, and the
		// playlist itself is fetched again from the manager.
		bundle.putInt(SAVE_TRACK, trackIndex);
	}

	private static final String SAVE_TRACK = "Track";

	/**
	 * Default until onStart reads the preferred play mode.
	 */
	private PlayMode playMode = PlayMode.STREAM;
}
