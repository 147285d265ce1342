/*
 * Runs queued download requests on the IntentService worker thread. onHandleIntent reads the
 * request extras, downloadFile resolves the target file and streams the URL into it through
 * DownloadHelper, and each stage is reported as a local broadcast that copies the request's extras
 * and adds the source URI. Cancel requests are handled on the main thread in onStartCommand, which
 * checks them against the fromUri and timestamp of the running request; these are volatile fields
 * shared with the worker. A cancel, or onDestroy, sets flags that the progress listener hands back
 * to DownloadHelper. broadcastManager is set in onCreate, before any broadcast.
 */
package com.mivorio.dev455392.app1050208;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService  {

    /**
     * Request extras read by onHandleIntent; because every broadcast copies the request's extras,
     * receivers get these back too.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app1050208.extra.FROM_URI";
    public static final String EXTRA_CREATED = "com.mivorio.dev455392.app1050208.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app1050208.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app1050208.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app1050208.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app1050208.extra.OVERWRITE";

    /**
     * Extras that only broadcasts carry; requests do not supply them.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app1050208.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app1050208.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app1050208.extra.ERROR_MESSAGE";

    /**
     * Action of a start intent that cancels the matching download instead of queueing a new one.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app1050208.FileDownloader.action.CANCEL";

    /**
     * Local broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app1050208.FileDownloader.broadcast.DOWNLOADED";

    LocalBroadcastManager broadcastManager;

    /**
     * Describe the request now on the worker thread, and are read by onStartCommand on the main
     * thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a cancel request or by onDestroy and never cleared; onHandleIntent checks cancelled
     * after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * True when onStartCommand has already broadcast CANCELLED, so onHandleIntent does not send a
     * second one.
     */
    private volatile boolean cancelBroadcastSent;
    /**
     * Listener of the latest download, kept so the main thread can set its stopped flag.
     */
    BroadcastProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null for a null spec or destination, and also after an IOException, once ERROR has
     * been broadcast. It returns an existing file untouched when overwrite is false, and otherwise
     * returns the target file even when no connection was opened and nothing was written. It
     * throws IllegalArgumentException when a directory destination yields no file name.
     */
    private File downloadFile(String spec, String destination, String acceptHeader,
            Collection<String> unacceptableContentTypes, boolean overwrite, Intent requestIntent)
            throws IllegalArgumentException {

        // Check parameters.
        if (spec == null || destination == null) {
            return null;
        }

        // Determine the target file.
        File file = new File(destination);
        // A directory destination takes its file name from the URL; for example, a spec ending in
        // /files/report.pdf with destination /sdcard/Download gives /sdcard/Download/report.pdf.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // Just return this file if it exists and we're not overwriting it.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Start downloading.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // A non-reference-counted lock is fully freed by one release; if acquire is
                // unsupported, the failure is only logged and the download goes on without the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch(final UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Inform the UI that we're downloading.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                // The request's extras go in first so the FROM_URI and TO_PATH put after them
                // override them, which makes TO_PATH the resolved absolute file path.
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, spec);
            intent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);

            // Also stored in the field so onStartCommand and onDestroy can stop it; the copied
            // request intent gives PROGRESS broadcasts the same extras.
            BroadcastProgressListener progressListener = this.progressListener =
                    new BroadcastProgressListener(spec, new Intent(requestIntent));
            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadHelper.openConnection(spec, acceptHeader, null, 30000, 60000);
            // With a null connection the transfer is skipped, and the target file is still
            // returned.
            if (connection != null) {
                if (unacceptableContentTypes != null
                        && DownloadHelper.hasUnacceptableContentType(connection, unacceptableContentTypes)) {
                    // FileNotFoundException is an IOException, so a rejected content type takes
                    // the same ERROR path as network failures.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.downloadToFile(connection, file, progressListener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(spec, e.getMessage(), requestIntent);
            return null;
        } finally {
            // Runs on success, IOException and any other exception alike.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    /**
     * Sends ERROR with the request's extras, the URI and the message; the message is null when the
     * exception carried none.
     */
    private void broadcastError(String spec, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, spec);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends CANCELLED with the request's extras and the URI.
     */
    private void broadcastCancelled(String spec, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, spec);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread; from here on the listener sends no PROGRESS and returns true,
        // and a download still in progress is reported by onHandleIntent as CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand, so their queued copies are
        // dropped here.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing EXTRA_CREATED gives 0, which the cancel check treats as matching any request.
        timestamp = intent.getLongExtra(EXTRA_CREATED, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes
            = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, existing files are overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Check parameters.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download the file.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins over success, even when the file was fully written. A cancel request
        // has broadcast CANCELLED already; a stop by onDestroy is broadcast here.
        if (cancelled) {
            if (!cancelBroadcastSent) broadcastCancelled(fromUri, intent);
            return;
        }

        // Broadcast that we've finished downloading the file.
        if (file != null) {
            String path = file.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // For a directory request such as TO_PATH /sdcard/Download, receivers get the
                // resolved file path instead of the directory.
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, possibly while the worker thread is still downloading.
        if (intent != null) {
            // Handle a cancellation request.
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String requestSpec = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_CREATED, 0);
                // A cancel stamped earlier than the running request is ignored: a cancel at 1000
                // against a request at 2000 fails, while a 0 on either side skips the comparison.
                boolean requestNotEarlier = requestTimestamp == 0
                        || timestamp == 0 || requestTimestamp >= timestamp;
                // A cancel without FROM_URI cancels whatever is running, an empty FROM_URI matches
                // nothing, and any other value must equal the current URI.
                if (requestSpec == null
                        || (requestSpec.length() > 0 && requestSpec.equals(fromUri)
                        && requestNotEarlier)) {
                    // Set first, so the worker never sees the cancel without it.
                    cancelBroadcastSent = true;
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.stopped = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // stopSelf with no start id stops the service whatever other start requests
                    // are pending.
                    stopSelf();
                }
            }
        }
        // Every intent, including a cancel request, is still passed on to be queued;
        // onHandleIntent skips cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadHelper progress callbacks into PROGRESS broadcasts and returns the stop flag
     * to the caller.
     */
    private final class BroadcastProgressListener implements DownloadHelper.ProgressListener {
        /**
         * Written from the main thread by a cancel request or onDestroy.
         */
        volatile boolean stopped;
        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called, and is broadcast as it stands.
         */
        private long totalBytes;
        private Intent requestIntent;
        BroadcastProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long value) {
            this.totalBytes = value;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once stopped, broadcasts cease and every call returns true.
            if (!stopped) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return stopped;
        }

        @Override
        public final int getProgressInterval() {
            // 5% of the total with a floor of 2 MiB: a 100 MiB total gives 5 MiB, 10 MiB gives 2
            // MiB because 5% is only 0.5 MiB, and an unset total of 0 gives 2 MiB; the int cast
            // saturates at Integer.MAX_VALUE for very large totals.
            return Math.max((int)(totalBytes * .05), 2 * 1024 * 1024);
        }
    }
}
