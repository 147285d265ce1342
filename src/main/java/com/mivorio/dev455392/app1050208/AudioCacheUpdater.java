package com.mivorio.dev455392.app1050208;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map in memory
 * under that name, else the file, else a new map. It is started as a foreground service. The
 * SAVED or ERROR broadcast carries all the request's extras, the autoplay ones included.
 */
public class AudioCacheUpdater extends IntentService {

    static final String BROADCAST_SAVED = "com.mivorio.dev455392.app1050208.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1050208.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev455392.app1050208.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev455392.app1050208.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev455392.app1050208.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent result = new Intent(BROADCAST_SAVED);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, name);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, name);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result.setAction(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
