/*
 * Tests how AudioCacheService keeps downloaded audio, checking its item states, the files on disk
 * and the broadcasts it sends. setUp registers a recorder for the cache's broadcasts and creates a
 * fresh service, and tearDown destroys it and drops every static cache map a test published. The
 * service's calls only queue intents. nextStarted picks out the queued intent for one service
 * class, and the test hands it to a freshly built FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater on the test thread. idle() then runs what that work posted
 * to the main looper, so broadcasts and state changes are only visible after it.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import podcasthost.PodcastHost;

/**
 * Downloads, cancel, delete and the saved cache, through AudioCacheService and the services it
 * starts, against the podcast host stand-in. The started IntentServices are run here, one intent
 * at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * A file the podcast host serves; its length on the host's root is what a finished download
     * must match.
     */
    private static final String TONE = PodcastHost.BASE_URL + "/audio/tone_440.wav";
    /**
     * Name of the cache map that setCurrentFile loads and saves; tearDown drops it from the static
     * maps.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * A page's own cache file, which preloadFile merges into the current map.
     */
    private static final String PAGE_FILE = "Podcast39393_cache.dat";
    /**
     * Action of the autoplay intents; the tests compare it with the service intent that is
     * actually started.
     */
    private static final String PLAY = "com.mivorio.dev455392.app1050208.audio.action.PLAY";

    private Application app;
    /**
     * Replaced by startCacheService; a test that destroys the service must start a new one so
     * tearDown has one to destroy.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Every recorded broadcast in arrival order; received() returns the first one with a given
     * action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main looper, so intents only appear here after idle().
            broadcasts.add(intent);
        }
    };

    @BeforeClass
    public static void startHost() {
        // Started once for the class; every test downloads from it.
        PodcastHost.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Downloads go to the app's external files directory, which the assertion on the file path
        // relies on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs on the calling thread, so only the results posted to the
        // main looper wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_ALREADY_IN_CACHE, FileDownloader.BROADCAST_PROGRESS}) {
            filter.addAction(action);
        }
        // A filter matches only intents whose every category it lists, so this lets broadcasts
        // sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only create runs; no start command is delivered to the service.
        startCacheService();
    }

    @After
    public void tearDown() {
        // Destroyed before unregistering, so broadcasts sent while the service shuts down are
        // still recorded.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Maps are static and keyed by file name, so each name any test used ("a.dat" and "b.dat"
        // come from the test of a file no longer current) is cleared here.
        for (String name : new String[] {CACHE_FILE, PAGE_FILE, "a.dat", "b.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    @Test
    public void downloadStoresTheFileAndMarksItDownloaded() throws IOException {
        download(TONE, false, null);

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(TONE));
        assertTrue(cache.hasFile(TONE));
        File file = new File(cache.getFilePath(TONE));
        assertEquals(new File(PodcastHost.getRoot().toFile(), "audio/tone_440.wav").length(), file.length());
        assertTrue(file.getPath().startsWith(app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS).getPath()));
        // The list pages' sync pass looks the file up by the item's fileName.
        assertEquals(file.getPath(), cache.getFilePath(cache.getCacheItem(TONE).fileName));
        // The first progress broadcast already carries the whole file as both done and total
        // bytes.
        Intent progress = received(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(file.length(), progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(file.length(), progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // The download ran in the foreground under the download notification, and foreground ended
        // once it finished.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(file.getPath(), received(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterTheAddress() {
        File folder = app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);

        // EXTRA_TO_PATH names a directory here, so the file takes its name from the last segment
        // of the URL, tone_440.wav.
        runDownloader(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, TONE)
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));

        assertTrue(new File(folder, "tone_440.wav").isFile());
    }

    @Test
    public void downloadAndPlayFiresTheAutoplayIntent() {
        // Targets AudioService by class name in the cache service's package, so the started
        // component can be compared.
        Intent play = new Intent(PLAY).setClassName(app, AudioCacheService.class.getPackage().getName() + ".AudioService");
        PendingIntent autoplay = PendingIntent.getService(app, 7, play, 0);

        // With autoplay on, the finished download sends the pending intent, and Robolectric
        // records that as a started service.
        download(TONE, true, autoplay);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PLAY, started.getAction());
        assertEquals(play.getComponent(), started.getComponent());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        // Queues the download, whose intent is picked out next and handled by hand on a worker
        // thread.
        assertTrue(cache.enqueueDownload(TONE, false, false, null));
        final Intent request = nextStarted(FileDownloader.class);
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Holds the download after the response headers until the cancel has arrived.
        final CountDownLatch headersRead = new CountDownLatch(1);
        final CountDownLatch cancelSent = new CountDownLatch(1);
        // HttpURLConnection hands response headers to the default CookieHandler once they are
        // read, so put() marks that point and blocks the worker there.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) throws IOException {
                // Tells the test thread the download is in progress, so the cancel cannot arrive
                // before it started.
                headersRead.countDown();
                try {
                    cancelSent.await();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        });
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the download off the test thread, so the test can cancel while it is
                // blocked.
                downloader.onHandleIntent(request);
            }
        });
        try {
            worker.start();
            headersRead.await();
            // cancelDownload only queues a second FileDownloader intent; the next line delivers it
            // to the running downloader with start id 2.
            cache.cancelDownload(TONE);
            downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
            // Lets the download go on after the cancel has been delivered, so it must notice the
            // cancel and stop.
            cancelSent.countDown();
            worker.join();
        } finally {
            // Restores the default, so later connections store no cookies and do not block.
            CookieHandler.setDefault(null);
        }
        // Delivers what the worker posted to the main looper, including the CANCELLED state.
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(TONE));
        assertFalse(cache.hasFile(TONE));
        String path = cache.getFilePath(TONE);
        assertFalse(new File(path).exists());
        // Neither the finished file nor its partial ".part" file may be left behind.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        download(TONE, false, null);
        String path = cache.getFilePath(TONE);

        // Returns true when a delete is started; the file is gone and the state changes only after
        // idle().
        assertTrue(cache.deleteCachedFile(TONE));
        idle();

        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(TONE));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(TONE));
        assertEquals(TONE, received(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void aDeleteEndingAfterTheServiceStoppedStillReportsIt() {
        download(TONE, false, null);
        String path = cache.getFilePath(TONE);

        assertTrue(cache.deleteCachedFile(TONE));
        // Destroyed while the delete is still pending, so its result arrives after the service
        // stopped.
        controller.destroy();
        idle();

        assertFalse(new File(path).exists());
        assertEquals(TONE, received(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A live service again, for tearDown to destroy.
        startCacheService();
    }

    @Test
    public void theSavedMapLoadsBackAfterARestart() {
        // Setting the current file queues an AudioCacheLoader for it, which must run before
        // downloading into that map.
        cache.setCurrentFile(CACHE_FILE);
        runLoader(nextStarted(AudioCacheLoader.class));
        download(TONE, false, null);
        String path = cache.getFilePath(TONE);
        // A finished download queues a save of the current map.
        Intent save = nextStarted(AudioCacheSaver.class);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        // The saver shows its own foreground notification, not the download one.
        assertNotEquals(R.id.audio_download_notification, shadowOf(saver).getLastForegroundNotificationId());
        saver.onHandleIntent(save);
        idle();

        // A new process: no maps in memory.
        controller.destroy();
        // Drops the static map, so the next load must read it back from the saved file.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        startCacheService();
        cache.setCurrentFile(CACHE_FILE);
        runLoader(nextStarted(AudioCacheLoader.class));

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(TONE));
        assertTrue(cache.hasFile(TONE));
        assertEquals(path, cache.getFilePath(TONE));
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsSavedNextTime() throws InterruptedException {
        cache.setCurrentFile(CACHE_FILE);
        runLoader(nextStarted(AudioCacheLoader.class));
        download(TONE, false, null);
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Two milliseconds pass, so the next change falls at a later millisecond than the file
        // write.
        Thread.sleep(2);
        // Queued after the file was written, before its SAVED broadcast arrives.
        assertTrue(cache.enqueueDownload(PodcastHost.BASE_URL + "/audio/tone_494.wav", false, false, null));
        idle();

        // The map changed after the save began, so a new save of the same file must be queued.
        AudioCacheService.requestSaveCache(app, cache);

        assertEquals(CACHE_FILE, nextStarted(AudioCacheSaver.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void missingEpisodeGivesTheErrorBroadcast() {
        // The host has no such file and answers 404.
        String missing = PodcastHost.BASE_URL + "/audio/missing.wav";

        download(missing, false, null);

        Intent error = received(AudioCacheService.BROADCAST_ERROR);
        assertEquals(missing, error.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The error message starts with the HTTP status code.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).startsWith("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
        assertFalse(new File(cache.getFilePath(missing)).exists());
    }

    @Test
    public void keptFileIsNotDownloadedAgain() {
        download(TONE, false, null);

        // Still returns true, but no download starts: the state goes back to READY and
        // ALREADY_IN_CACHE is broadcast.
        assertTrue(cache.enqueueDownload(TONE, false, false, null));
        idle();

        assertEquals(CacheItem.CacheState.READY, cache.getStatus(TONE));
        assertEquals(TONE, received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Null means no service of any kind was started.
        assertNull(shadowOf(app).getNextStartedService());
        // No download runs, so the download notification is not put up again.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedThereAndStillPlays() throws IOException {
        Intent play = new Intent(PLAY).setClassName(app, AudioCacheService.class.getPackage().getName() + ".AudioService");
        cache.setCurrentFile("a.dat");
        // Queued while "a.dat" is current and with autoplay on; the current file changes before
        // the download runs.
        assertTrue(cache.enqueueDownload(TONE, false, true, PendingIntent.getService(app, 8, play, 0)));
        Intent request = nextStarted(FileDownloader.class);
        cache.setCurrentFile("b.dat");

        runDownloader(request);
        // A download for a map that is no longer current is recorded through an AudioCacheUpdater
        // rather than in memory.
        Intent update = nextStarted(AudioCacheUpdater.class);
        AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class, update).create().get();
        assertNotEquals(R.id.audio_download_notification, shadowOf(updater).getLastForegroundNotificationId());
        updater.onHandleIntent(update);
        idle();

        // Read back from the file, to show the updater wrote the item to "a.dat" itself.
        AudioCacheMap saved = AudioCacheMap.load(app, "a.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(TONE));
        assertTrue(new File(saved.getFilePath(TONE)).exists());
        // The current map, "b.dat", never saw the item.
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus(TONE));
        assertEquals(PLAY, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void pageCacheFileIsMergedOnceAndDeleted() throws IOException {
        // A page map holding TONE as QUEUED, saved as that page's cache file.
        AudioCacheMap page = new AudioCacheMap(null);
        page.setStatus(TONE, CacheItem.CacheState.QUEUED);
        page.save(app, PAGE_FILE);
        cache.setCurrentFile(CACHE_FILE);
        runLoader(nextStarted(AudioCacheLoader.class));

        // The first preload queues a loader, which merges the page file into the current map and
        // deletes the file.
        cache.preloadFile(PAGE_FILE);
        runLoader(nextStarted(AudioCacheLoader.class));
        // With the file gone, the second preload starts nothing, which the null check below
        // confirms.
        cache.preloadFile(PAGE_FILE);

        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(TONE));
        assertFalse(app.getFileStreamPath(PAGE_FILE).exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    private void download(String url, boolean autoplay, PendingIntent autoplayIntent) {
        assertTrue(cache.enqueueDownload(url, false, autoplay, autoplayIntent));
        runDownloader(nextStarted(FileDownloader.class));
    }

    private void runDownloader(Intent request) {
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    private void runLoader(Intent request) {
        Robolectric.buildService(AudioCacheLoader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    /** The next service started of that class; others started before it are passed over. */
    private Intent nextStarted(Class<?> service) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service);
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("not received: " + action);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including broadcasts and posted AsyncTask
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
