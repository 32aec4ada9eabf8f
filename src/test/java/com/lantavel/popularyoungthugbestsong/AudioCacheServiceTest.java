/*
 * Robolectric tests for AudioCacheService. Each test sends the service action intents, starts by
 * hand each FileDownloader, AudioCacheLoader or AudioCacheSaver that it asks for, and waits for
 * the local broadcasts they send. setUp resets process state, starts the StubServer and registers
 * one receiver for every loader, downloader and cache broadcast; tearDown unregisters it and
 * destroys every service the test started. The URL path picks what the StubServer serves: /audio/
 * a file, /slow/ a slow file, /missing/ a 404 and /page.html an HTML page.
 */
package com.lantavel.popularyoungthugbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** Drives AudioCacheService as a screen does; the test plays the host by running the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of every action, extra and broadcast name; the helpers build full names by appending
     * to it.
     */
    private static final String P = "com.lantavel.popularyoungthugbestsong.";
    /**
     * Broadcasts caught but not yet taken, in arrival order. await removes the one it returns, so
     * a test can wait for the same action twice.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Every controller built by start(); tearDown destroys them all so no service outlives its
     * test.
     */
    private final List<ServiceController<?>> running = new ArrayList<ServiceController<?>>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    /**
     * Null until the first send builds the service; the restart test sets it back to null so the
     * next send builds a fresh one.
     */
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Only actions added to this filter reach await. CATEGORY_DEFAULT is added because a
        // filter matches an intent only if it holds every category the intent carries.
        IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : running) {
            controller.destroy();
        }
    }

    @Test
    public void aDownloadStoresTheFileAndEndsWithoutNotification() throws Exception {
        String uri = StubServer.url("/audio/x.wav");
        File file = download(uri);
        assertEquals(16044, file.length());
        assertNoNotification();

        // A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with the same path and starts
        // no downloader. An empty URI makes startDownload return false.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.get().startDownload("", false, false, null));
        assertNoNotification();
    }

    @Test
    public void anOverwriteFetchesTheFileAgain() throws Exception {
        String uri = StubServer.url("/audio/o.wav");
        File file = download(uri);
        // Truncating the cached file to zero bytes means the length check afterwards proves the
        // overwrite fetched the file again.
        new FileOutputStream(file).close();

        cache.get().startDownload(uri, true, false, null);
        runNext(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(16044, file.length());
    }

    @Test
    public void theFirstNamedFileKeepsWhatWasCachedBeforeIt() throws Exception {
        String uri = StubServer.url("/audio/n.wav");
        download(uri);

        // Switching to a map file that does not exist yet runs a loader that fails, yet the entry
        // downloaded before the switch must still count as cached.
        cache.get().setCurrentFile("first.dat");
        runNext(AudioCacheLoader.class);
        await("AudioCache.broadcast.ERROR"); // no such file yet
        assertTrue(cache.get().isCached(uri));
    }

    @Test
    public void aPageOrA404EndsInAnErrorWithItsMessage() throws Exception {
        // Each pair is a path and text its error message must contain: the content type for the
        // HTML page, the status for the missing file.
        String[][] cases = {{"/page.html", "text/html"}, {"/missing/y.wav", "404"}};
        for (String[] c : cases) {
            send("DOWNLOAD", "FROM_URI", StubServer.url(c[0]));
            runNext(FileDownloader.class);
            assertTrue(await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            assertNoNotification();
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = StubServer.url("/audio/d.wav");
        File file = download(uri);

        send("DELETE", "FROM_URI", uri);
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void theCacheMapSurvivesARestart() throws Exception {
        String uri = StubServer.url("/audio/p.wav");
        File file = download(uri);
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        runNext(AudioCacheSaver.class);
        await("AudioCache.broadcast.SAVED");
        // The controller leaves running before it is destroyed, so tearDown does not destroy it a
        // second time.
        running.remove(cache);
        cache.destroy();
        cache = null;
        AudioCacheService.registerCache("audio_cache.dat", null); // a new process holds no map

        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        runNext(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast.LOADED");
        AudioCacheService service = cache.get();
        // The lookup runs only after audio_cache.dat is made the current file again; it must
        // resolve the URI to the same path as before the restart.
        service.setCurrentFile("audio_cache.dat");
        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), service.getFilePath(service.getCacheItem(uri).fileName));
    }

    @Test
    public void aSlowDownloadCanBeCancelled() throws Exception {
        String uri = StubServer.url("/slow/s.wav");
        send("DOWNLOAD", "FROM_URI", uri);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADING");

        long start = System.currentTimeMillis(); // the whole file takes 2 s
        cache.get().cancelDownload(uri);
        // The cancel reaches the downloader as its second start command, taken from the next
        // service the cache asked to start.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getCacheItem(uri).state);
        String path = cache.get().getFilePath(uri);
        // Neither the finished file nor its .part file may be left behind.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertNoNotification();
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void downloadsThatEndAfterASwitchToAnotherFileEndTheNotification() throws Exception {
        String slow = StubServer.url("/slow/c.wav");
        // Two downloads run under map a.dat, a slow one and a 404. The next service started after
        // each later startDownload or cancel goes to the same downloader as start ids 2 and 3.
        // Switching to b.dat while both are still ending must leave no notification.
        send("START", "FILENAME", "");
        AudioCacheService service = cache.get();
        service.setCurrentFile("a.dat");
        runNext(AudioCacheLoader.class);
        service.startDownload(slow, false, false, null);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADING");
        service.startDownload(StubServer.url("/missing/e.wav"), false, false, null);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        service.cancelDownload(slow);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);

        service.setCurrentFile("b.dat");
        await("FileDownloader.broadcast.CANCELLED");
        await("FileDownloader.broadcast.ERROR");
        assertNoNotification();
    }

    /**
     * Downloads uri to completion and returns the file named in the DOWNLOADED broadcast.
     */
    private File download(String uri) throws Exception {
        send("DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        return new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    /** Starts AudioCacheService with an action and one extra, as a screen's startService does. */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
        // The first send builds the service. Later ones deliver a new start command whose id is
        // one above the number of running controllers.
        if (cache == null) {
            cache = start(AudioCacheService.class, intent);
        } else {
            cache.withIntent(intent).startCommand(0, running.size() + 1);
        }
    }

    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // Takes the next service the app asked to start and fails unless it is of the expected
        // class, so each test also checks which worker the cache delegates to.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    private <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        // Every controller built here is created and given start id 1.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        running.add(controller);
        return controller;
    }

    /** Runs the main looper until a broadcast arrives (at most 15 s) and takes it. */
    private Intent await(String action) throws InterruptedException {
        // Each round idles the main looper first, since local broadcasts are delivered there, then
        // sleeps 50 ms to give worker threads time. Removing from received inside the loop works
        // only because the method returns at once.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + action)) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action + " in " + received);
    }

    /**
     * Passes only when no notification is posted at all.
     */
    private void assertNoNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }
}
