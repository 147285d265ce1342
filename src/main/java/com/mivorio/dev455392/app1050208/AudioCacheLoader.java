/*
 * Loads one cache file on the IntentService worker thread and reports the outcome by local
 * broadcast. On success the parsed map is handed to AudioCacheService under the file's name before
 * LOADED is sent, so a receiver can fetch it at once. A missing file turns the action into
 * FILE_NOT_FOUND, and a damaged one into ERROR.
 */
package com.mivorio.dev455392.app1050208;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and publishes its map under the file name before it broadcasts LOADED;
 * otherwise FILE_NOT_FOUND or ERROR. Every broadcast carries the name and the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1050208.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app1050208.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The action starts as LOADED and only the catch blocks overwrite it, so any run that
        // throws nothing reports success.
        Intent result = new Intent(BROADCAST_LOADED);
        try {
            // putCacheMap runs only when load returns; if load throws, this call publishes
            // nothing.
            AudioCacheService.putCacheMap(name, AudioCacheMap.load(this, name));
        } catch (FileNotFoundException e) {
            result.setAction(BROADCAST_FILE_NOT_FOUND);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result.setAction(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        // Echoes the request's flag, false when the request lacked it, so the receiver gets it
        // with the result.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
