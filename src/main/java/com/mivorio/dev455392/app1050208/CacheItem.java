package com.mivorio.dev455392.app1050208;

import android.content.Context;

/**
 * One entry of the audio cache: the download or playback state of a uri, whether its file is
 * kept, the file's path and the play position.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    /** The downloaded file is kept. */
    public boolean keep;
    /** The absolute path of the file, "" for none. */
    public String fileName = "";
    /** The play position, -1 for none. */
    int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
