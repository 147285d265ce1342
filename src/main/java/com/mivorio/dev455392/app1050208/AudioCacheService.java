/*
 * Keeps a map of cached audio items for the current cache file and coordinates helper services
 * that download, save, load and update those items, following each through local broadcasts.
 * Requests arrive as ACTION_ intents in onStartCommand or as direct calls through the binder.
 * Downloads go to FileDownloader, whose broadcasts update item status, the progress notification
 * and the activeDownloads count. The static sCacheMaps passes maps between files by name. Every
 * status change stamps lastChangeTime, and saves run when that is newer than lastSaveTime, such as
 * when the last download ends or the service is destroyed. onCreate must run first, since it sets
 * localBroadcast and registers the four receivers the rest depends on.
 */
package com.mivorio.dev455392.app1050208;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioDataSource so a client bound through ServiceBinder can query and change item
 * state directly; the ACTION_ intents reach the same methods through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioDataSource {

    /**
     * With ACTION_SAVE_CACHE, true makes the save run only when isChanged() reports unsaved
     * changes; requestSaveCache sets it when no service instance is at hand.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev455392.app1050208.extra.ONLY_IF_CHANGED";
    /**
     * Actions read by onStartCommand; an action matching none of them falls through and the call
     * only returns START_NOT_STICKY.
     */
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev455392.app1050208.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev455392.app1050208.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev455392.app1050208.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev455392.app1050208.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev455392.app1050208.AudioCache.action.DELETE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1050208.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app1050208.extra.STATUS";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev455392.app1050208.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE";

    /**
     * Local broadcasts sent to listeners in the app, each with CATEGORY_DEFAULT; the extras each
     * one carries are set where it is sent.
     */
    public static final String BROADCAST_SAVED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev455392.app1050208.AudioCache.broadcast.CANCELLED";

    /**
     * EXTRA_FROM_URI holds the item key and EXTRA_TO_PATH the local file path; FileDownloader
     * broadcasts are read back with the same two names.
     */
    public static final String EXTRA_FILE = "com.mivorio.dev455392.app1050208.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app1050208.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app1050208.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev455392.app1050208.extra.AUTOPLAY";

    /**
     * EXTRA_AUDIO_CACHE_FILENAME tags each download with the cache file that was current when it
     * began, so replies can be compared with currentFileName even after a switch.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev455392.app1050208.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app1050208.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app1050208.extra.OVERWRITE";
    private static final String EXTRA_KEY = "com.mivorio.dev455392.app1050208.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev455392.app1050208.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app1050208.extra.MERGE_AND_DELETE";

    private static final String TAG = "AudioCacheService";
    /**
     * Prefix for preference keys in the TAG preference file that mark a cache file name as not
     * found, so preloadFile skips that name.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Shared by every instance and by static callers; putCacheMap creates it lazily, so it stays
     * null until the first put and getCacheMap checks for that.
     */
    private static Map<String,AudioCacheMap> sCacheMaps;


    /**
     * Handles FileDownloader broadcasts. One belongs to the current map when its cache file tag
     * equals currentFileName or its uri is a key in cacheMap. A DOWNLOADED for another cache file
     * is also passed to AudioCacheUpdater so that file's saved cache records the result.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent ) {
            String action = intent.getAction();
            String currentFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True only when the download was started while this same cache file was current; a
            // missing tag never matches.
            boolean isCurrent = currentFile != null && currentFile.equals(currentFileName);
            if( "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
                // Ignored unless it belongs to the current map, so a download for a file that is
                // no longer current changes neither the set nor the count here.
                if( fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains( fromUri )) ) {
                    String toPath = intent.getStringExtra( EXTRA_TO_PATH );

                    // The uri goes into downloadingUrls so later DOWNLOADED, CANCELLED and ERROR
                    // broadcasts count it; the set ignores a repeat, so a second DOWNLOADING for
                    // one uri adds nothing.
                    cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
                    addDownloading(fromUri);

                    Intent i = new Intent();
                    i.setAction( BROADCAST_DOWNLOADING );
                    i.addCategory( Intent.CATEGORY_DEFAULT );
                    i.putExtra( EXTRA_FROM_URI, fromUri );
                    i.putExtra( EXTRA_TO_PATH, toPath );
                    localBroadcast.sendBroadcast( i );

                }
            }
            if( "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( isCurrent || cacheMap.contains( fromUri ) ) {
                        String toPath = intent.getStringExtra( EXTRA_TO_PATH );

                        // Records both that the file is present and its new state in the current
                        // map.
                        cacheMap.setDownloaded(fromUri,true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The caller's PendingIntent fires at once when autoplay was asked for; a
                        // cancelled PendingIntent is skipped and nothing is broadcast for it.
                        if( intent.getBooleanExtra( EXTRA_AUTOPLAY, false ) ) {
                            PendingIntent pi = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
                            if( pi != null ) try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }

                        // counted must be read before fromUri is removed from downloadingUrls below,
                        // because isDownloading() is false once it is gone and the count would
                        // then not be lowered.
                        boolean counted = isCurrent || isDownloading(fromUri);

                        // The set is dropped to null once empty, which isDownloading treats as not
                        // containing any uri.
                        if( downloadingUrls != null ) {
                            downloadingUrls.remove(fromUri);
                            if( downloadingUrls.isEmpty() ) downloadingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started, so activeDownloads is 2; the first
                        // DOWNLOADED lowers it to 1 and the notification stays; the second lowers
                        // it to 0, saves if anything changed and removes the notification. The
                        // clamp to 0 keeps extra replies from driving it negative.
                        if( counted ) {
                            --activeDownloads;
                            if( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // stopForeground(true) removes the download notification and
                                // leaves the service running.
                                stopForeground( true );
                            }

                        }
                    }
                    // A download begun under a different cache file is handed to
                    // AudioCacheUpdater, which records it in that file's cache; its SAVED, ERROR
                    // or CANCELLED reply returns to AudioCacheUpdaterReceiver. When the uri is
                    // also in the current map, both this block and the one above run.
                    if( !isCurrent ) {
                        String toPath = intent.getStringExtra( EXTRA_TO_PATH );
                        if( currentFile != null && currentFile.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0 ) {
                            Intent i = new Intent( "com.mivorio.dev455392.app1050208.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
                            if( intent != null ) {
                                // All downloader extras are copied, including the autoplay ones
                                // that the updater's SAVED broadcast later fires, unless the block
                                // above has fired them already. The three extras below then
                                // override any copies.
                                i.putExtras( intent.getExtras() );
                            }
                            // Here the uri being in the current map means the block above already
                            // fired autoplay, so the flag is removed to keep
                            // AudioCacheUpdaterReceiver from firing the PendingIntent a second
                            // time.
                            if( cacheMap.contains( fromUri ) ) i.removeExtra( EXTRA_AUTOPLAY );
                            i.putExtra( EXTRA_AUDIO_CACHE_FILENAME, currentFile );
                            i.putExtra( EXTRA_KEY, fromUri );
                            i.putExtra( EXTRA_PATH, toPath );
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService before.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            if( "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if( uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains( uri )) ) {
                    // Both sizes default to 0 when missing; the int casts below keep the low 32
                    // bits for the progress bar.
                    long bytes = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.PROGRESS_BYTES",0L);
                    long total = intent.getLongExtra("com.mivorio.dev455392.app1050208.extra.TOTAL_BYTES",0L);

                    String path = intent.getStringExtra( EXTRA_TO_PATH );
                    String text = "";
                    // Shows only the file name: for "a/b/song.mp3" the last '/' is found and text
                    // becomes "song.mp3". A backslash is tried only when no slash exists, and a
                    // path with neither is shown whole.
                    if( path != null ) {
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index >= 0) text = path.substring(index + 1);
                        else text = path;
                    }

                    // Reuses the single builder and posts under the same id that startForeground
                    // used, so each update replaces the one download notification;
                    // setOnlyAlertOnce keeps updates silent.
                    Notification n = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)total,(int)bytes,false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification,n);

                }
            }
            // The status is set first; then, only for a counted download, the uri leaves the set
            // and the count drops, saving and removing the notification at 0. Nothing is broadcast
            // from this branch.
            if( "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if( uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains( uri )) ) {
                    cacheMap.setStatus(uri,CacheItem.CacheState.CANCELLED);

                    boolean counted = isCurrent || isDownloading(uri);

                    if( counted ) {
                        if( downloadingUrls != null ) {
                            downloadingUrls.remove(uri);
                            if( downloadingUrls.isEmpty() ) downloadingUrls = null;
                        }
                        --activeDownloads;
                        if( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                }
            }
            if( "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if( uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains( uri )) ) {
                    // Read before the status change and broadcasts, so it reflects the set as it
                    // stood when the error arrived.
                    boolean counted = isCurrent || isDownloading(uri);

                    cacheMap.setStatus(uri,CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra( EXTRA_ERROR_MESSAGE );

                    // A non-empty message goes out in EXTRA_ERROR_MESSAGE with the uri. Otherwise
                    // a generic error with an empty EXTRA_FILE is sent.
                    if( errorMessage != null && errorMessage.length() > 0 ) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ERROR);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FROM_URI, uri);
                        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        localBroadcast.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }

                    if( counted ) {
                        if( downloadingUrls != null ) {
                            downloadingUrls.remove(uri);
                            if( downloadingUrls.isEmpty() ) downloadingUrls = null;
                        }
                        --activeDownloads;
                        if( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver replies. Only the reply for pendingSaveName counts, so a reply for
     * any other name is ignored. Each outcome clears pendingSaveName, which lets startSaver run
     * again for that name, and then loads pendingFileName if one is set.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( "com.mivorio.dev455392.app1050208.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                String name = intent.getStringExtra( EXTRA_FILENAME );
                if( name != null && name.equals( pendingSaveName ) ) {

                    // lastSaveTime is stamped only on SAVED, with the time the save started, so a
                    // change made while it ran is saved next time. After CANCELLED or ERROR,
                    // isChanged() stays true and a later saveIfChanged() tries again.
                    lastSaveTime = saveStartTime;

                    // Listeners get the saved file name in EXTRA_FILENAME.
                    Intent i = new Intent();
                    i.setAction( BROADCAST_SAVED );
                    i.addCategory( Intent.CATEGORY_DEFAULT );
                    i.putExtra( EXTRA_FILENAME, name );
                    localBroadcast.sendBroadcast( i );
                    pendingSaveName = "";

                    if( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
            if( "com.mivorio.dev455392.app1050208.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                String name = intent.getStringExtra( EXTRA_FILENAME );
                if( name != null && name.equals( pendingSaveName ) ) {
                    broadcastCancelled( name );
                    pendingSaveName = "";

                    if( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
            if( "com.mivorio.dev455392.app1050208.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String name = intent.getStringExtra( EXTRA_FILENAME );
                if( name != null && name.equals( pendingSaveName ) ) {
                    broadcastError();

                    pendingSaveName = "";
                    if( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies for two kinds of load: a plain load of a file started by
     * loadFile and tracked by loadingName, and a merge load started by preloadFile with
     * EXTRA_MERGE_AND_DELETE, which folds another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( "com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                String name = intent.getStringExtra( EXTRA_FILENAME );
                if( name != null && name.length() > 0 ) {
                    boolean merge = intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false );
                    // The loaded map of the other file takes over this service's listeners, has
                    // merge called on it with the current map, becomes cacheMap and is stored
                    // under currentFileName. Its source file is then deleted in the background,
                    // its name marked not found and its old sCacheMaps entry dropped.
                    if( merge ) {
                        boolean success = false;
                        if( name != null && name.length() > 0 && !name.equals( currentFileName ) ) {
                            // When sCacheMaps holds no map under name, success stays false,
                            // nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap map = AudioCacheService.getCacheMap( name );
                            if( map != null ) {
                                if( map != null ) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;
                                    if( map != cacheMap && cacheMap != null ) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    AudioCacheService.putCacheMap( currentFileName, cacheMap );
                                }
                                File file = getFileStreamPath( name );
                                final String path = file.getAbsolutePath();
                                if( file.exists() ) {
                                    // The outcome of this delete is not reported anywhere.
                                    FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted( boolean success ) {
                                            // do nothing
                                        }
                                    } );
                                    task.execute( path );
                                }
                                // Marks the merged name so preloadFile skips it from now on,
                                // whether or not the delete succeeds.
                                markNotFound(AudioCacheService.this,name);

                                if( name != null && name.length() > 0 ){
                                    if( sCacheMaps != null ) {
                                        sCacheMaps.remove( name );
                                    }
                                }

                                success = true;
                            }
                        }
                        if (success) {
                            // Stamps a change so the next saveIfChanged writes the merged map
                            // under the current file.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded( name );
                        }
                    } else {
                        // A plain LOADED for a file that is no longer current is dropped. For the
                        // current file, switchToFile picks up the loaded map and merges the map in
                        // use into it. loadingName is cleared only afterwards, so if no map is
                        // stored under name, the loadFile call inside switchToFile finds the same
                        // name still loading and starts no new load.
                        if( name.equals( currentFileName ) ) {
                            switchToFile( name, true );
                            if (name.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(name);

                            loadingName = "";
                        }
                    }
                }
            }
            // Only the load in progress is reported; merge loads from preloadFile never set
            // loadingName, so their cancellation is matched only by chance of an equal name.
            if( "com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                String name = intent.getStringExtra( EXTRA_FILENAME );
                if( name != null && name.equals( loadingName ) ) {
                    broadcastCancelled( name );
                    loadingName = "";
                }
            }
            // For a merge load the name is recorded as not found so preloadFile stops requesting
            // it; for the plain load in progress an error is broadcast and loadingName is freed.
            if( "com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                String name = intent.getStringExtra( EXTRA_FILENAME );
                boolean merge = intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false );
                if( merge ) {
                    markNotFound(AudioCacheService.this,name);
                } else {
                    if( name != null && name.equals( loadingName ) ) {
                        broadcastError();

                        loadingName = "";
                    }
                }
            }
            // Errors in merge loads are not reported; a plain load error frees loadingName so
            // loadFile can try the same name again.
            if( "com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                String name = intent.getStringExtra( EXTRA_FILENAME );
                boolean merge = intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false );
                if( !merge && name != null && name.equals( loadingName ) ) {
                    broadcastError();
                    loadingName = "";
                }

            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads forwarded by FileDownloaderReceiver because
     * they belonged to another cache file. A uri still in downloadingUrls is counted down here, so
     * a download begun before the current file was switched away still lowers activeDownloads and
     * ends the foreground notification.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();
            if( "com.mivorio.dev455392.app1050208.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if( uri != null && uri.length() > 0 ) {
                    String path = intent.getStringExtra( EXTRA_PATH );

                    // The autoplay extras arrive copied from the downloader broadcast;
                    // FileDownloaderReceiver removes EXTRA_AUTOPLAY when it has fired the
                    // PendingIntent already.
                    if( intent.getBooleanExtra(EXTRA_AUTOPLAY,false ) ) {
                        PendingIntent pi = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
                        if( pi != null ) try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }

                    // An untracked uri only gets the DOWNLOADED broadcast and leaves the count as
                    // it is.
                    if( isDownloading(uri) ) {
                        if( downloadingUrls != null ) {
                            downloadingUrls.remove(uri);
                            if( downloadingUrls.isEmpty() ) downloadingUrls = null;
                        }

                        broadcastDownloaded( uri, path );

                        --activeDownloads;
                        if( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            // ERROR and CANCELLED send no broadcast; they only undo the tracking and the count for
            // a uri still in downloadingUrls.
            if( "com.mivorio.dev455392.app1050208.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if( uri != null && uri.length() > 0 && isDownloading(uri) ) {
                    if( downloadingUrls != null ) {
                        downloadingUrls.remove(uri);
                        if( downloadingUrls.isEmpty() ) downloadingUrls = null;
                    }

                    --activeDownloads;
                    if( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }
            }
            if( "com.mivorio.dev455392.app1050208.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if( uri != null && uri.length() > 0 && isDownloading(uri) ) {
                    if( downloadingUrls != null ) {
                        downloadingUrls.remove(uri);
                        if( downloadingUrls.isEmpty() ) downloadingUrls = null;
                    }

                    --activeDownloads;
                    if( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }
            }
        }
    }


    private NotificationManager notificationManager;
    /**
     * Downloads begun by enqueueDownload and not yet ended; while above 0 the service stays in the
     * foreground with the download notification.
     */
    private int activeDownloads;
    /**
     * Created lazily by getNotificationBuilder and shared by the foreground and progress
     * notifications.
     */
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

    /**
     * Uris with a download in flight; null stands for empty, and every reader checks for it.
     */
    private Set<String> downloadingUrls;

    /**
     * Example: a change at t=100 and a save starting at t=200 set saveStartTime to 200; a change
     * at 250 during the save, then SAVED sets lastSaveTime to 200, so 250 > 200 keeps isChanged()
     * true. A fresh instance has both at 0 and reports no changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    LocalBroadcastManager localBroadcast;
    /**
     * Empty until setCurrentFile or switchToFile names a file; saves and downloads use it as the
     * cache file name.
     */
    private String currentFileName = "";
    /**
     * Name of the plain load in flight, or "" when none; loadFile will not start a second load of
     * the same name.
     */
    private String loadingName;
    private String pendingFileName = "";
    /**
     * Name of the save in flight, or "" when none; startSaver will not start a second save of the
     * same name.
     */
    private String pendingSaveName;

    /**
     * Optional outside listener that statusListener calls after each status broadcast.
     */
    private AudioDataSource.CacheStatusListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later;
     * callers change only the content text and progress before build().
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if( notificationBuilder == null ) {
            notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, matching the null-means-empty rule that the removals keep.
     */
    private void addDownloading( String uri ) {
        if( downloadingUrls == null ) downloadingUrls = new ArraySet<>();
        downloadingUrls.add(uri);
    }

    /**
     * False for a null uri or while no download is tracked.
     */
    final boolean isDownloading( String uri ) {
        return downloadingUrls != null && uri != null && downloadingUrls.contains(uri);
    }

    /**
     * With a live instance the save runs directly; otherwise an ACTION_SAVE_CACHE intent with
     * EXTRA_ONLY_IF_CHANGED starts the service, which saves the current file only if it has
     * changes. A null context does nothing.
     */
    static void requestSaveCache( Context context, AudioCacheService service ) {
        if (context == null) return;
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent i = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            i.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
            context.startService(i);
        }
    }


    /**
     * Saves under currentFileName; startSaver does nothing while that name is empty.
     */
    private void saveIfChanged() {
        if( isChanged() ) {
            startSaver( currentFileName, cacheMap );
        }
    }

    /**
     * Saves whether or not anything changed, under the given name.
     */
    private void saveFile( String name ) {
        startSaver( name, cacheMap );
    }

    /**
     * Compares timestamps instead of keeping a dirty flag, so a change stamped during a save still
     * counts after that save's SAVED.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Sets up the broadcast manager, the notification channel on Android O and later, the
     * listeners of the current map and the four local receivers. Each receiver is registered only
     * while its field is null, so it is registered once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Every AudioCacheMap reads this shared context, so it is set before any map is created
        // here.
        AudioCacheMap.appContext = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // cacheMap is normally built by its field initializer already; this replaces it when it is
        // missing or is the shared EMPTY map.
        if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attached here rather than in cacheMap's field initializer, since statusListener is
        // declared after cacheMap and is still null when that initializer runs.
        cacheMap.statusListener = statusListener;

        if( downloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction( "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED" );
            filter.addAction("com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null ) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                pendingSaveName = "";
            }
        }

        if( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver != null ) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }

        if( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1050208.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if( updaterReceiver != null ) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches the ACTION_ intents. A missing file name falls back to currentFileName.
     * START_NOT_STICKY means the system does not restart the service with an empty intent after it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId ) {
        String action = intent.getAction();

        if(action.equals(ACTION_SAVE_CACHE) ) {

            String name = intent.getStringExtra( EXTRA_FILENAME );
            if( name == null || name.length() == 0 ) {
                if( currentFileName != null && currentFileName.length() > 0 ) name = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra( EXTRA_ONLY_IF_CHANGED, false );
            // Without EXTRA_ONLY_IF_CHANGED the save is forced; startSaver ignores a null or empty
            // name.
            if( !onlyIfChanged || isChanged() ) saveFile( name );

        } else if(action.equals(ACTION_LOAD_CACHE) ) {

            String name = intent.getStringExtra( EXTRA_FILENAME );
            if( name == null || name.length() == 0 ) {
                if( currentFileName != null && currentFileName.length() > 0 ) name = currentFileName;
            }
            loadFile( name );

        } else if(action.equals(ACTION_SET_ITEM) ) {


        } else if(action.equals(ACTION_DOWNLOAD) ) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload( uri, overwrite, autoplay, pendingIntent );

        } else if(action.equals(ACTION_DELETE) ) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile( uri );

        }

        return Service.START_NOT_STICKY;
    }


    /**
     * Refuses an empty name, a null map, or a name whose save is still in flight, so a second
     * request for that name before the saver replies is dropped, not queued. The map is stored in
     * sCacheMaps under the name before the saver starts, and saveStartTime is taken just before.
     */
    private void startSaver( String filename, AudioCacheMap map ) {
        if( filename != null && filename.length() > 0 ) if( map != null ) if( !filename.equals( pendingSaveName ) ) {

            Intent i = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.putCacheMap( filename, map );

            i.putExtra( EXTRA_FILENAME, filename );
            pendingSaveName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading; AudioCacheLoaderReceiver
     * gets the result and clears loadingName.
     */
    final void loadFile( String filename ) {
        if( filename != null && filename.length() > 0 ) {
            if( !filename.equals( loadingName ) ) {

                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra( EXTRA_FILENAME, filename );
                loadingName = filename;
                startService(i);

                if( filename.equals(pendingFileName) ) {
                    pendingFileName = "";
                }

            }
        }
    }

    /**
     * Makes name the current file. A map already stored in sCacheMaps is reused with this
     * service's listeners, and with copyPrevious the outgoing map is merged into it. With none
     * stored, a blank map is stored under the name and a load is requested.
     */
    private void switchToFile( String name, boolean copyPrevious ) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap( name );
        if( newMap == null ) {
            // no map for this file yet: start a blank one and load the file
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap( name, cacheMap );
            loadFile( name );
        } else {
            // must redirect change listener
            newMap.deleteListener = mapListener;
            newMap.statusListener = statusListener;
            if( copyPrevious && cacheMap != null && newMap != cacheMap ) {
                newMap.merge( cacheMap );
            }
            cacheMap = newMap;
        }
        currentFileName = name;
    }


    //----------------------------------------------
    // The Item map
    //----------------------------------------------

    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        // Reports a deletion done by the map: a valid result goes out as BROADCAST_DELETED,
        // anything else as BROADCAST_ERROR with a message naming the path.
        @Override
        public void onFileDeleted( String uri, String path, boolean valid ) {
            if( valid ) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString( R.string.unable_to_delete_file, path ));
            }
        }
    };

    // the map of the current file
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change marks the cache unsaved. It broadcasts the state name in EXTRA_STATUS and
     * the key in EXTRA_FILE.
     */
    private AudioDataSource.CacheStatusListener statusListener = new AudioDataSource.CacheStatusListener() {

        // The outside listener is called after the broadcast, on the same thread, and only when
        // one is set.
        @Override
        public void onStatusChanged( final String key, CacheItem.CacheState status ) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction( AudioCacheService.BROADCAST_STATUS_CHANGE );
            i.addCategory( Intent.CATEGORY_DEFAULT );
            i.putExtra( AudioCacheService.EXTRA_STATUS, status.name() );
            i.putExtra( AudioCacheService.EXTRA_FILE, key );
            localBroadcast.sendBroadcast( i );

            if( listener != null ) listener.onStatusChanged( key, status );
        }

    };

    /**
     * A null map removes the entry, and a null or empty name does nothing.
     */
    public static void putCacheMap( String name, AudioCacheMap map ) {
        if( name != null && name.length() > 0 ) {
            if( sCacheMaps == null ) {
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if( sCacheMaps != null ) {
                if( map != null ) {
                    // if the map already exists, it will be replaced
                    sCacheMaps.put( name, map );
                } else {
                    sCacheMaps.remove( name );
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is stored under
     * the name.
     */
    public static AudioCacheMap getCacheMap( String name ) {
        if( name != null && name.length() > 0 ) {
            if( sCacheMaps != null ) {
                return sCacheMaps.get( name );
            }
        }
        return null;
    }


    /**
     * Uses the same preference file and key that preloadFile reads.
     */
    private static void markNotFound( Context context, String name ) {
        if( name != null && name.length() > 0 ) {
            SharedPreferences settings = context.getSharedPreferences( TAG, Context.MODE_PRIVATE );
            if( settings != null ) {
                SharedPreferences.Editor editor = settings.edit();
                if( editor != null ) {
                    // The key is NOTFOUND_PREFIX plus the name, so "a.cache" is stored as
                    // "notfound_a.cache"; apply writes it in the background.
                    editor.putBoolean( NOTFOUND_PREFIX + name, true );
                    editor.apply();
                }
            }
        }
    }


    //----------------------------------------------
    // AudioDataSource
    //----------------------------------------------

    public final void setCurrentFile( String name ) {
        // The same name returns at once. When no file was current yet, the startup map is merged
        // into the new file's map. Otherwise the outgoing map is stored under its name and saved
        // regardless of changes before the switch without merge. name must not be null.
        if( name.length() > 0 ) {
            if( cacheMap != null ) {
                // check for a repeat
                if( name.equals( currentFileName ) ) return;
                if( currentFileName == null || currentFileName.length() == 0 ) {
                    switchToFile( name, true );
                    return;
                }
                AudioCacheService.putCacheMap( currentFileName, cacheMap );
                // force save
                saveFile( currentFileName );
            }
            switchToFile( name, false ); // without merge
        }
    }

    // loads a file to merge into the current map, unless it was marked as not found
    public final void preloadFile( String name ) {
        // Merge loads are not tracked in loadingName, so several can run at once; the current file
        // and names marked not found are never loaded here.
        if( name.length() > 0 ) {
            boolean skip = false;
            if( name.length() > 0 ) {
                SharedPreferences settings = getSharedPreferences(AudioCacheService.TAG, Context.MODE_PRIVATE);
                if( settings != null ) {
                    skip = settings.getBoolean( NOTFOUND_PREFIX + name, false );
                }
            }
            if( !skip && !name.equals( currentFileName ) ) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra( EXTRA_FILENAME, name );
                i.putExtra( EXTRA_MERGE_AND_DELETE, true );
                startService(i);
            }

        }
    }


    /**
     * These lookups fall back to an empty item, false or "" after onDestroy has cleared cacheMap.
     */
    public final CacheItem getCacheItem( String uri ) {
        if( cacheMap != null ) return cacheMap.getCacheItem( uri );
        return CacheItem.empty();
    }

    public final boolean isCached( String uri ) {
        if( cacheMap != null ) return cacheMap.contains( uri );
        return false;
    }

    public final boolean hasFile( String uri ) {
        if( cacheMap != null ) return cacheMap.hasFile( uri );
        return false;
    }

    public final String getFilePath( String uri ) {
        if( cacheMap != null ) return cacheMap.getFilePath( uri );
        return "";
    }


    //----------------------------------------------
    public final boolean downloadFile( String uri, final boolean overwrite ) {
        // Same as enqueueDownload with no autoplay.
        return enqueueDownload( uri, overwrite, false, null );
    }

    /**
     * Returns true when the uri is already downloading, already on disk and not to be overwritten,
     * or a download was started; false for no map, an empty uri, or no storage. An entry whose
     * recorded file no longer exists falls through to a fresh download.
     */
    public final boolean enqueueDownload( String uri, final boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent ) {

        // Checked before the other checks, so a repeat request for a uri in flight starts nothing
        // and leaves the count alone.
        if( isDownloading(uri) ) return true;

        if( cacheMap == null || uri == null || uri.length() == 0 ) {
            return false;
        }

        if( !overwrite && cacheMap.hasFile( uri ) ) {
            String path = cacheMap.getFilePath( uri );
            File file = new File(path);
            if (file.exists()) {
                // READY together with BROADCAST_ALREADY_IN_CACHE tells listeners to use the
                // existing file at EXTRA_TO_PATH.
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                Intent i = new Intent();
                i.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, uri);
                i.putExtra(EXTRA_TO_PATH, path);
                localBroadcast.sendBroadcast(i);

                return true;
            }
        }

        if( !StorageUtils.isStorageAvailable() ) return false;

        // Counted only when a download starts, since only the end of a download lowers the
        // count and takes the notification down.
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // Called for every new download; posting under the same id replaces the one notification.
        startForeground( R.id.audio_download_notification,n);

        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

        // ensure the folder exists
        new File( cacheMap.getFolderPath() ).mkdirs();

        // The path is made and stored before the downloader starts, so getFilePath already answers
        // for a queued item.
        String path = cacheMap.createFilePath( uri );
        cacheMap.setFilePath(uri,path);

        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath( uri ));
        i.putExtra("com.mivorio.dev455392.app1050208.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the current cache file so replies can tell whether it still
        // belongs to the map in use.
        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName );
        i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis() );

        if( pendingAutoplayIntent != null ) {
            i.putExtra(EXTRA_AUTOPLAY_INTENT, pendingAutoplayIntent);
        }

        // The downloader always gets false; the caller's overwrite flag only decides whether an
        // existing file returns early above.
        i.putExtra(EXTRA_OVERWRITE, false );

        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");

        i.putStringArrayListExtra("com.mivorio.dev455392.app1050208.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(i);

        // Added after startService; the DOWNLOADING broadcast adds the uri again, which the set
        // ignores.
        addDownloading(uri);

        return true;
    }






    final void broadcastLoaded( String name ) {
        Intent i = new Intent();
        i.setAction( AudioCacheService.BROADCAST_LOADED );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( EXTRA_FILENAME, name );
        localBroadcast.sendBroadcast( i );
    }

    final void broadcastCancelled( String name ) {
        Intent i = new Intent();
        i.setAction( AudioCacheService.BROADCAST_CANCELLED );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( EXTRA_FILENAME, name );
        localBroadcast.sendBroadcast( i );
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent i = new Intent();
        i.setAction( AudioCacheService.BROADCAST_DOWNLOADED );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( EXTRA_FROM_URI, uri );
        i.putExtra( EXTRA_TO_PATH, path );
        localBroadcast.sendBroadcast( i );
    }

    final void broadcastDeleted(String uri, String path) {
        Intent i = new Intent();
        i.setAction( AudioCacheService.BROADCAST_DELETED );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( EXTRA_FROM_URI, uri );
        i.putExtra( EXTRA_TO_PATH, path );
        localBroadcast.sendBroadcast( i );
    }

    /**
     * A generic error carrying only an empty EXTRA_FILE; broadcastErrorMessage carries the uri and
     * text instead.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction( AudioCacheService.BROADCAST_ERROR );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( EXTRA_FILE, "" );
        localBroadcast.sendBroadcast( i );
    }

    final void broadcastErrorMessage( String name, String message ) {
        Intent i = new Intent();
        i.setAction( AudioCacheService.BROADCAST_ERROR );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( EXTRA_ERROR_MESSAGE, message );
        i.putExtra( EXTRA_FROM_URI, name );

        localBroadcast.sendBroadcast( i );
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved( Intent rootIntent ) {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        // Returning true has the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind( Intent intent ) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }


    /**
     * Receivers are unregistered first, so no late reply reaches the map. A final save is then
     * requested; startSaver stores the map in sCacheMaps before cacheMap is cleared below.
     * Dropping cacheMap makes the AudioDataSource methods return their fallbacks.
     */
    @Override
    public void onDestroy()
    {
        if( downloaderReceiver != null ) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if( saverReceiver != null ) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if( loaderReceiver != null ) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if( updaterReceiver != null ) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    /**
     * Returns true whenever the map has a file entry for the uri, whether the file is deleted in
     * the background, was already gone, or the recorded path is empty; false for no map, an empty
     * uri, no storage or no file entry.
     */
    public final boolean deleteCachedFile( final String uri ) {

        if( cacheMap != null && uri != null && uri.length() > 0 ) {

            if( !StorageUtils.isStorageAvailable() ) return false;

            if( cacheMap.hasFile( uri ) ) {
                final String path = cacheMap.getFilePath( uri );
                if( path != null && path.length() > 0 ) {
                    File file = new File(path);
                    if( file.exists() ) {
                        // The task can end after onDestroy has let go of cacheMap.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if( success ) {
                                    map.setDownloaded(uri,false);
                                    map.setStatus(uri, CacheItem.CacheState.READY);

                                    broadcastDeleted(uri, path);

                                } else {
                                    broadcastErrorMessage( uri, getString( R.string.unable_to_delete_file, path ));
                                }
                            }
                        } );
                        task.execute( path );
                        return true;
                    } else {
                        // A missing file counts as already deleted: the item is reset with no
                        // broadcast.
                        cacheMap.setDownloaded(uri,false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * This and the setters below do nothing after onDestroy has cleared cacheMap.
     */
    public final void setProgress(String uri, int position) {
        if( cacheMap != null ) {
            cacheMap.setProgress(uri, position);
        }
    }

    public final void setProgressAndStatus(String uri, int position, CacheItem.CacheState state) {
        if( cacheMap != null ) {
            cacheMap.setProgressAndStatus(uri, position, state);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState state) {
        if( cacheMap != null ) {
            cacheMap.setStatus(uri, state);
        }
    }

    /**
     * The keep flag is stored through the map's downloaded flag.
     */
    public final void setKeepFlag(String uri, boolean keep) {
        if( cacheMap != null ) {
            cacheMap.setDownloaded(uri, keep);
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL intent, tagged with the current cache file;
     * the count is lowered when a CANCELLED broadcast comes back.
     */
    public final void cancelDownload( String uri ) {

        if( cacheMap == null || uri == null || uri.length() == 0 ) {
            return;
        }

        CacheItem.CacheState status = cacheMap.getStatus(uri);
        if( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING ) {
            Intent i = new Intent("com.mivorio.dev455392.app1050208.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            i.putExtra(EXTRA_FROM_URI, uri);
            i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis() );
            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName );
            startService(i);
        }
    }

    @Override
    public final int getProgress( String uri ) {
        // -1 once cacheMap has been cleared.
        if( cacheMap != null ) return cacheMap.getProgress( uri );
        return -1;
    }

    @Override
    public final CacheItem.CacheState getStatus( String uri ) {
        // NONE once cacheMap has been cleared.
        if( cacheMap != null ) return cacheMap.getStatus( uri );
        return CacheItem.CacheState.NONE;
    }


}
