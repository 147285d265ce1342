package com.mivorio.dev455392.app1050208;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under a file name to that file, then
 * broadcasts SAVED or ERROR with the name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.mivorio.dev455392.app1050208.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1050208.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache services started with startForegroundService, on the channel
     * AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        Intent result = new Intent(BROADCAST_ERROR);
        if (map != null) {
            try {
                map.save(this, name);
                result.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
