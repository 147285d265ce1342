package com.mivorio.dev455392.app1050208;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by uri. It is used from the main thread, the list pages'
 * sync tasks and the saver, so every access holds the map's lock, and readers get copies of the
 * entries. load and save are the file format that AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater share.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean valid);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Set by AudioCacheService; the download folder is found through it. */
    static Context appContext;

    public FileDeleteListener deleteListener;
    /** Told of every status change. */
    public volatile AudioDataSource.CacheStatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** Never null: an unknown uri gives an empty item. */
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    /** The file is kept and has a path; whether it is on disk is not checked. */
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.keep && item.fileName.length() > 0;
    }

    /**
     * The path stored for uri. The pages also pass a CacheItem.fileName, which is the path itself.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item != null) {
            return item.fileName;
        }
        return uri != null && new File(uri).isAbsolute() ? uri : "";
    }

    public String getFolderPath() {
        File folder = appContext != null ? appContext.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) : null;
        return folder != null ? folder.getAbsolutePath() : "";
    }

    /** The same path for the same uri; the hash keeps equal file names of other uris apart. */
    public String createFilePath(String uri) {
        return getFolderPath() + File.separator + Integer.toHexString(uri.hashCode()) + "_"
                + URLUtil.guessFileName(uri, null, null);
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        statusChanged(uri, state);
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.state = state;
        }
        statusChanged(uri, state);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).keep = downloaded;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).fileName = path;
    }

    /**
     * Takes in the entries of other, which are newer: their state (with the keep flag that goes
     * with it) unless NONE, their play position when set and their path when set.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> newer = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem to = items.get(entry.getKey());
                if (to == null) {
                    items.put(entry.getKey(), from);
                    continue;
                }
                if (from.state != CacheItem.CacheState.NONE) {
                    to.state = from.state;
                    to.keep = from.keep;
                }
                if (from.progress >= 0) {
                    to.progress = from.progress;
                }
                if (from.fileName.length() > 0) {
                    to.fileName = from.fileName;
                }
            }
        }
    }

    /**
     * Reads the file name from the app's files. A download that was running when the file was
     * saved is read as queued, so it is started again. A missing file throws
     * FileNotFoundException; a damaged one IOException or IllegalArgumentException.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.keep = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        }
        return map;
    }

    /** Writes the map to the file name in the app's files, through a temporary file. */
    void save(Context context, String name) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        String temp = name + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(temp, Context.MODE_PRIVATE)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.keep);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(name))) {
            throw new IOException("Unable to write " + name);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copies = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), copy(entry.getValue()));
        }
        return copies;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheState state) {
        AudioDataSource.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.state = from.state;
        item.keep = from.keep;
        item.fileName = from.fileName;
        item.progress = from.progress;
        return item;
    }
}
