/*
 * Drives the cache services by hand in Robolectric against a local MockWebServer. Each test
 * creates AudioCacheService directly, and runStartedServices plays Android's part: it hands every
 * intent started for a listed cache service to that class's single controller and records the
 * rest. await keeps running those services and the main looper until a condition holds, while a
 * receiver on a fresh LocalBroadcastManager records the broadcasts for lookup by action and index
 * file. tearDown destroys whatever still runs.
 */
package com.car.insurance.music.queen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The download cache: AudioCacheService, FileDownloader and the index workers, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Put before action and extra names, as in PREFIX + "extra.FROM_URI".
     */
    private static final String PREFIX = "com.car.insurance.music.queen.";
    /**
     * Only these classes are run by runStartedServices; a start for any other service lands in
     * othersStarted.
     */
    private static final List<Class<? extends Service>> SERVICES = Arrays.asList(AudioCacheService.class,
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and shut down in tearDown; queued responses are served to requests in
     * order.
     */
    private final MockWebServer server = new MockWebServer();
    /** The running services, one each, as Android keeps them, with the last start id each got. */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Compared with a service's stopSelf id in awaitWorkDone.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /** Started intents for services outside the cache. */
    private final List<Intent> othersStarted = new ArrayList<>();
    /**
     * In arrival order; broadcast() returns the first match, so tests clear the list before
     * expecting a repeat of an action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * One counter over all service types, so every start id in a test is distinct.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // A fresh LocalBroadcastManager: the one process-wide instance outlives a test, with the
        // receivers of services that a test left running
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private and static; once it is null, the next getInstance builds a new
        // manager.
        instance.setAccessible(true);
        instance.set(null, null);
        server.start();
        // Progress broadcasts are left out here; the test that checks them registers its own
        // receiver.
        IntentFilter filter = filter(FileDownloader.BROADCAST_ERROR);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED",
                "ALREADY_IN_CACHE", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() throws IOException {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Every service still running is destroyed so its receivers and work can't reach the next
        // test.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        server.shutdown();
    }

    @Test
    public void downloadsATrackIntoTheCacheWithProgressBroadcastsAndTheNotification() throws Exception {
        // 3 MiB, 3145728 bytes, random but the same on every run through the fixed seed.
        final byte[] track = new byte[3 * 1024 * 1024];
        new Random(7).nextBytes(track);
        // An audio type is accepted, unlike the text/html page in the error test.
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(track)));
        final String url = server.url("/queen/track1.mp3").toString();
        final AudioCacheService cache = bindCache();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // each progress broadcast, with the notification's progress as it stands when it arrives
        final List<String> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // Reads the notification while the broadcast is handled, so each entry shows
                // whether the notification had caught up by then.
                progress.add(intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1) + "/"
                        + intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1) + " shown "
                        + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter(FileDownloader.BROADCAST_PROGRESS));

        // The call returns at once with the item queued and the service in the foreground with the
        // download notification.
        assertTrue(cache.downloadFile(url));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        awaitWorkDone(FileDownloader.class);

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.isCached(url));
        assertArrayEquals(track, read(new File(cache.getFilePath(url))));
        // Exactly two progress broadcasts, at 2097152 and at the full 3145728 bytes, each already
        // shown in the notification.
        assertEquals(Arrays.asList("2097152/3145728 shown 2097152/3145728", "3145728/3145728 shown 3145728/3145728"), progress);
        assertEquals(url, broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The request asked for audio only.
        assertEquals("audio/*", server.takeRequest().getHeader("Accept"));

        // asked for again, the cached track is only reported, and the service leaves the foreground again
        assertTrue(cache.downloadFile(url));
        // Idling delivers what the repeated call sent; no second response is queued, and only
        // ALREADY_IN_CACHE is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(broadcast("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownloadAndIgnoresACancelOlderThanIt() throws Exception {
        byte[] track = new byte[3 * 1024 * 1024];
        // 128 KiB every 100 ms stretches 3 MiB over 24 steps, about 2.4 s, so the cancels arrive
        // mid-download.
        server.enqueue(new MockResponse().setBody(new Buffer().write(track)).throttleBody(128 * 1024, 100, TimeUnit.MILLISECONDS));
        String url = server.url("/queen/track2.mp3").toString();
        AudioCacheService cache = startCache();
        // Its timestamp is a second before the download starts, so the test expects the downloader
        // to ignore it.
        Intent staleCancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis() - 1000);

        cache.downloadFile(url);
        awaitState(cache, url, CacheItem.CacheState.DOWNLOADING);
        app.startService(staleCancel);
        // Delivers the stale cancel to the running FileDownloader; the idle after it flushes any
        // broadcast it caused.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(broadcast(FileDownloader.BROADCAST_CANCELLED));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(url).state);

        cache.cancelDownload(url);
        awaitState(cache, url, CacheItem.CacheState.CANCELLED);
        // Waits for the worker to finish before the file on disk is checked.
        awaitWorkDone(FileDownloader.class);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        assertNull(broadcast("AudioCache.broadcast.DOWNLOADED"));
        assertNull(broadcast("AudioCache.broadcast.ERROR"));
        // The partial file is left in place, shorter than the track.
        assertTrue(new File(cache.getFilePath(url)).length() < track.length);

        // a cancel that names no track cancels whatever runs
        broadcasts.clear();
        // With no extras at all; the list was cleared just before, so the check below sees only
        // what this cancel causes.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(broadcast(FileDownloader.BROADCAST_CANCELLED));
    }

    @Test
    public void deletesACachedFileOrSaysWhyItCannot() throws Exception {
        AudioCacheService cache = startCache();
        String url = download(cache, "/queen/track3.mp3");
        String path = cache.getFilePath(url);
        assertTrue(new File(path).exists());

        // Returns true at once; the outcome arrives only by broadcast.
        assertTrue(cache.deleteCachedFile(url));
        await(() -> broadcast("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertEquals(path, broadcast("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(cache.isCached(url));
        // The item stays in the index, back at READY, after its file is gone.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);

        // a file that can't be deleted: a folder with a file in it stands at its path
        String stuck = download(cache, "/queen/track4.mp3");
        File stuckFile = new File(cache.getFilePath(stuck));
        // File.delete fails on a non-empty folder, so the cache's delete of this path must fail
        // too.
        assertTrue(stuckFile.delete() && new File(stuckFile, "inside").mkdirs());
        assertTrue(cache.deleteCachedFile(stuck));
        await(() -> broadcast("AudioCache.broadcast.ERROR") != null);
        Intent error = broadcast("AudioCache.broadcast.ERROR");
        assertEquals(stuck, error.getStringExtra(PREFIX + "extra.FILE"));
        // The error names the url in extra.FILE and the file's path in its message.
        assertEquals(app.getString(R.string.unable_to_delete_file, stuckFile.getPath()),
                error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isCached(stuck));
    }

    @Test
    public void savesTheIndexLoadsItAndMergesAnotherIndexIntoIt() throws Exception {
        // These urls are never fetched; only index entries are set for them.
        String saved = "http://tracks.example/saved.mp3";
        String merged = "http://tracks.example/merged.mp3";
        AudioCacheService first = startCache();
        // Each index file is chosen by name; entries set afterwards go into the chosen one.
        first.setCurrentFile("other-index");
        first.setPinned(merged, true);
        first.setStatus(merged, CacheItem.CacheState.DOWNLOADED);
        first.setCurrentFile("main-index");
        first.setProgress(saved, 1234);
        first.setStatus(saved, CacheItem.CacheState.STOPPED);
        // Asks the service to save through a started intent, which runStartedServices delivers
        // inside await.
        app.startService(new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action.SAVE_CACHE"));
        await(() -> broadcast("AudioCache.broadcast.SAVED", "main-index") != null);
        // Waits for the saver's worker to finish, so both index files are on disk.
        awaitWorkDone(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("other-index").exists());

        // the app starts again, once a save on the way out is done: nothing of the cache is in memory
        running.remove(AudioCacheService.class).destroy();
        // The old instance, already out of running, may start one more save on destroy; it is
        // awaited before the maps are cleared, and startCache then builds a fresh instance.
        awaitWorkDone(AudioCacheSaver.class);
        // Clears the in-memory index for each name, as when the process starts anew.
        AudioCacheService.registerMap("main-index", null);
        AudioCacheService.registerMap("other-index", null);
        broadcasts.clear();
        AudioCacheService cache = startCache();
        // Choosing the index loads it from disk, reported by LOADED with the file name.
        cache.setCurrentFile("main-index");
        await(() -> broadcast("AudioCache.broadcast.LOADED", "main-index") != null);
        assertEquals(1234, cache.getItem(saved).progress);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(saved).state);
        assertFalse(cache.hasItem(merged));

        // Merging adds the other index's entries without changing progress already held, and the
        // merged file is removed afterwards.
        cache.loadAndMergeFile("other-index");
        await(() -> broadcast("AudioCache.broadcast.LOADED", "other-index") != null);
        assertTrue(cache.isCached(merged));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(merged).state);
        assertEquals(1234, cache.getItem(saved).progress);
        await(() -> !app.getFileStreamPath("other-index").exists());
    }

    @Test
    public void aDownloadThatEndsUnderAnotherIndexIsMarkedCachedInThatIndex() throws Exception {
        server.enqueue(new MockResponse().setBody("track five"));
        String url = server.url("/queen/track5.mp3").toString();
        AudioCacheService cache = startCache();
        cache.setCurrentFile("first-index");
        // The index switch comes before the download ends; its result must still land in
        // first-index.
        cache.downloadFile(url);
        cache.setCurrentFile("second-index");

        await(() -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);
        // The current index, second-index, has no entry for the url.
        assertFalse(cache.hasItem(url));
        cache.setCurrentFile("first-index");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.isCached(url));
        assertEquals("track five", new String(read(new File(cache.getFilePath(url))), "UTF-8"));
    }

    @Test
    public void aDownloadStartedWithAutoplayFiresItsIntentWhenDone() throws Exception {
        server.enqueue(new MockResponse().setBody("track six"));
        String url = server.url("/queen/track6.mp3").toString();
        AudioCacheService cache = startCache();
        // AudioService is not in SERVICES, so when the PendingIntent fires its start is recorded
        // in othersStarted.
        Intent play = new Intent(PREFIX + "test.PLAY").setClassName(app, PREFIX + "AudioService");
        PendingIntent autoplay = PendingIntent.getService(app, 6, play, PendingIntent.FLAG_IMMUTABLE);

        cache.startDownload(url, false, true, autoplay);
        runStartedServices();
        // Nothing is fired at start; the intent goes out only once the download is done.
        assertTrue(othersStarted.isEmpty());
        await(() -> !othersStarted.isEmpty());
        assertEquals(PREFIX + "test.PLAY", othersStarted.get(0).getAction());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
    }

    @Test
    public void theDownloaderAnswersARequestWithoutATargetWithAnError() throws Exception {
        String url = server.url("/queen/track7.mp3").toString();
        // The intent names a source url but no target, so the downloader is expected to fail
        // without making any request.
        app.startService(new Intent(app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", url));
        await(() -> broadcast(FileDownloader.BROADCAST_ERROR) != null);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcast(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aWebPageOrAFailedConnectionLeavesTheTrackInError() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html></html>"));
        String page = server.url("/queen/page.mp3").toString();
        // Started and then shut down so its address has nothing listening, and connecting fails.
        MockWebServer closed = new MockWebServer();
        closed.start();
        String unreachable = closed.url("/queen/track8.mp3").toString();
        closed.shutdown();
        AudioCacheService cache = startCache();

        cache.downloadFile(page);
        awaitState(cache, page, CacheItem.CacheState.ERROR);
        // This broadcast carries the reason in extra.FILE.
        assertEquals("Unacceptable content-type.", broadcast("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertFalse(cache.isCached(page));
        // No partial file is left for a rejected page.
        assertFalse(new File(cache.getFilePath(page)).exists());

        // Cleared so the next ERROR found is the unreachable url's.
        broadcasts.clear();
        cache.downloadFile(unreachable);
        awaitState(cache, unreachable, CacheItem.CacheState.ERROR);
        assertNotNull(broadcast("AudioCache.broadcast.ERROR"));
        assertFalse(cache.isCached(unreachable));
    }

    /** Serves a short track at the path and downloads it into the cache. */
    private String download(AudioCacheService cache, String path) throws Exception {
        server.enqueue(new MockResponse().setBody("track at " + path));
        String url = server.url(path).toString();
        cache.downloadFile(url);
        awaitState(cache, url, CacheItem.CacheState.DOWNLOADED);
        return url;
    }

    /** The cache service as a screen gets it: bound, through its ServiceBinder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bindCache() {
        AudioCacheService created = startCache();
        // onBind hands back a ServiceBinder, whose serviceRef yields the service as a screen would
        // get it.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) created.onBind(new Intent(app, AudioCacheService.class));
        return binder.serviceRef.get();
    }

    private AudioCacheService startCache() {
        // Only created, not started; recording it in running sends later starts to this instance
        // and lets tearDown destroy it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        return controller.get();
    }

    /**
     * Android's part: each intent started for a cache service that the manifest registers goes to
     * that service's one instance.
     */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = null;
            for (Class<? extends Service> service : SERVICES) {
                // Matched by class name against SERVICES; no match leaves type null.
                if (service.getName().equals(intent.getComponent().getClassName())) type = service;
            }
            // The intent must also resolve through the package manager, so a service the manifest
            // doesn't declare counts as outside the cache.
            if (type == null || app.getPackageManager().resolveService(intent, 0) == null) {
                othersStarted.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                // The first start for a type creates its one controller; later starts reuse it.
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            lastStartId.put(type, ++startId);
            // The start id recorded just before is the one awaitWorkDone waits to see in stopSelf.
            controller.withIntent(intent).startCommand(0, startId);
        }
    }

    private interface Condition {
        /**
         * Unlike BooleanSupplier, a check may throw a checked exception.
         */
        boolean holds() throws Exception;
    }

    /** Runs the started services and the main looper until the condition holds. */
    private void await(Condition condition) throws Exception {
        // Gives up after 20 s, sleeping 5 ms between rounds; the condition is checked only after
        // each round of services and looper work.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
        }
        throw new AssertionError("timed out");
    }

    private void awaitState(final AudioCacheService cache, final String url, final CacheItem.CacheState state) throws Exception {
        await(() -> cache.getItem(url).state == state);
    }

    /** Waits until an IntentService has handled the last intent it was given, and for its broadcasts. */
    private void awaitWorkDone(final Class<? extends Service> type) throws Exception {
        // An IntentService calls stopSelf with the start id of each intent it finishes, so seeing
        // the last id given means its queue is done.
        await(() -> running.containsKey(type) && shadowOf(running.get(type).get()).getStopSelfId() == lastStartId.get(type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts are sent in the default category. */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // LocalBroadcastManager matches a filter only when it holds every category of the intent,
        // so without this none of these broadcasts would be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent broadcast(String action) {
        return broadcast(action, null);
    }

    /** The first broadcast of the action, for the index file when one is named. */
    private Intent broadcast(String action, String filename) {
        for (Intent intent : broadcasts) {
            // The action may be given short, without PREFIX, or full, as the FileDownloader
            // constants are.
            if ((intent.getAction().equals(action) || intent.getAction().equals(PREFIX + action))
                    && (filename == null || filename.equals(intent.getStringExtra(PREFIX + "extra.FILENAME")))) return intent;
        }
        return null;
    }

    private static byte[] read(File file) throws IOException {
        // Sized from the file's length; readFully fills the array or throws if the file is
        // shorter.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }
}
