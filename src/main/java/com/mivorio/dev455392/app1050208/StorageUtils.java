package com.mivorio.dev455392.app1050208;

import android.os.Environment;

/**
 * Checks of the external storage, where downloaded episodes are kept.
 */
public class StorageUtils {

    /** Downloads, deletes and kept files can be used. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads left queued may be started again. */
    public static boolean isDownloadAllowed() {
        return isStorageAvailable();
    }
}
