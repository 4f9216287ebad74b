/*
 * Exercises AudioCacheService and FileDownloader end to end against a local HTTP server. The tests
 * cover downloading into the cache, refusing HTML, cancelling a running transfer, deleting, saving
 * and loading the index file, and merging or switching per-activity index files. The server, its
 * latches and BODY are static so ContextActionsTest can reuse them. Each test starts a Host,
 * registers a local receiver for the cache broadcasts and compares the recorded action names with
 * those it expects. stopServer releases any waiting slow response and clears server so the next
 * start() creates a fresh one.
 */
package com.calrovio.dragonballheroesringtones;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by every action, broadcast and extra name in the intents below.
     */
    static final String P = "com.example.dragonballheroesringtones.";
    /**
     * 40000 bytes of a repeating 0..255 pattern, so a cached copy can be compared byte for byte
     * with what was served.
     */
    static final byte[] BODY = new byte[40000];
    static {
        // The byte cast wraps each index modulo 256, so index 256 stores 0 again.
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
    }
    // slow.mp3 sends half its body, counts down requested, then waits for release.
    static CountDownLatch requested, release;
    /**
     * Null between tests; start() creates a server only when this is null.
     */
    static HttpServer server;
    /**
     * Broadcast action suffixes in order of arrival, each followed by ":" and the FILE extra when
     * one is present.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The most recent download notification, captured on each PROGRESS broadcast.
     */
    private Notification progress;

    /** Serves x.mp3 (audio), page.mp3 (html) and slow.mp3 on 127.0.0.1. */
    static void serve() throws IOException {
        requested = new CountDownLatch(1);
        release = new CountDownLatch(1);
        // Port 0 asks the system for any free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a slow.mp3 handler blocked on release from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only page.mp3 is labelled text/html; any other path, even one no test names, gets
            // audio/mpeg and the same body.
            ex.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // The full length is declared up front even for slow.mp3, so a client that stops early
            // sees a short transfer.
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                boolean slow = path.equals("/slow.mp3");
                // slow.mp3 sends 20000 bytes before pausing; every other path sends all 40000 at
                // once and its second write is empty.
                int half = slow ? BODY.length / 2 : BODY.length;
                out.write(BODY, 0, half);
                if (slow) {
                    out.flush();
                    requested.countDown();
                    // The wait is bounded at ten seconds, so a test that never releases does not
                    // leave the handler thread stuck.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(BODY, half, BODY.length - half);
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
    }

    static String url(String name) {
        // Reads the bound port, so serve() must have run first.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Explicit intent to AudioCacheService carrying the target URL in the FROM_URI extra.
     */
    static Intent cacheIntent(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(),
                AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
    }

    @After
    public void stopServer() {
        // Releasing first lets a still-waiting slow handler finish before stop(0) shuts the server
        // down without delay.
        release.countDown();
        server.stop(0);
        server = null;
    }

    /** A host with the server running, external storage mounted and the cache broadcasts heard. */
    private Host start() throws IOException {
        Host host = new Host();
        // Within one test a second start() reuses the running server, so earlier URLs stay valid.
        if (server == null) serve();
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Progress broadcasts are not added to heard; they only refresh the captured
                // notification, whose text and maximum are asserted later.
                if (action.endsWith("PROGRESS")) {
                    progress = shadowOf(host.service(AudioCacheService.class).getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification);
                } else {
                    String file = intent.getStringExtra(P + "extra.FILE");
                    // Keeps the part after the last dot, so ERROR with a FILE extra of "x" is
                    // recorded as "ERROR:x".
                    heard.add(action.substring(action.lastIndexOf('.') + 1) + (file != null ? ":" + file : ""));
                }
            }
        }, filter);
        return host;
    }

    @Test
    public void downloadIsCachedSavedAndReloadedInAFreshService() throws Exception {
        Host host = start();
        // The binding merges the activity's own index into audio_cache.dat, once.
        String merged = url("merged.mp3");
        // An index saved under the activity's own file name before the activity starts, so binding
        // has something to merge.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFlag(merged, true);
        own.writeFile(host.app, "Audio424154_cache.dat");
        // Starting the activity binds the cache service, which performs the merge.
        Robolectric.buildActivity(Audio424154.class).setup();
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFile);
        assertTrue(cache.isItemCached(merged));
        // After the merge the activity's file is gone and recorded as not found.
        assertFalse(host.app.getFileStreamPath("Audio424154_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio424154_cache.dat"));

        String url = url("x.mp3");
        heard.clear();
        host.app.startService(cacheIntent("DOWNLOAD", url));
        host.run();
        File file = new File(cache.getItemPath(url));
        // The cached file must hold all 40000 served bytes, in order.
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertTrue(cache.isItemCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);
        // The notification shows the cached file's name, and its maximum is the declared
        // Content-Length.
        assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The index is saved after the download finishes, in that order.
        assertEquals(List.of("DOWNLOADED", "SAVED"), heard);

        // A fresh service, bound by a new activity, reads the saved index and finds the file.
        host = start();
        Robolectric.buildActivity(Audio424154.class).setup();
        host.run();
        AudioCacheService fresh = host.service(AudioCacheService.class);
        assertNotSame(cache, fresh);
        assertEquals(file.getPath(), fresh.getItemPath(url));
        assertTrue(fresh.isItemCached(merged));
        heard.clear();
        host.app.startService(cacheIntent("DOWNLOAD", url));
        host.run();
        // A second request for a cached URL only reports ALREADY_IN_CACHE and sets the item to
        // READY, without downloading again.
        assertEquals(List.of("ALREADY_IN_CACHE"), heard);
        assertEquals(CacheItem.CacheStatus.READY, fresh.getItem(url).status);
    }

    @Test
    public void htmlIsRefusedAndCancelStopsARunningDownload() throws Exception {
        Host host = start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // No activity binds here, so the current index file is selected directly.
        cache.setCurrentFile("audio_cache.dat", false);
        host.run();
        String page = url("page.mp3");
        heard.clear();
        host.app.startService(cacheIntent("DOWNLOAD", page));
        host.run();
        // The ERROR broadcast carries its reason in the FILE extra, which heard records after the
        // colon.
        assertEquals("ERROR:Unacceptable content type: text/html", heard.get(0));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(page).status);
        assertFalse(cache.isItemCached(page));
        assertFalse(new File(cache.getItemPath(page)).exists());

        String slow = url("slow.mp3");
        // The test hands the started intent to FileDownloader itself, so the cancel can arrive
        // while the transfer is still running.
        cache.queueDownload(slow);
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits until the server has sent half the body, which shows the download is in progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel names the same URL and carries the current time in its TIMESTAMP extra.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", slow).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        host.service(FileDownloader.class).onStartCommand(cancel, 0, 2);
        // The server may finish only after the cancel has been delivered.
        release.countDown();
        host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(slow).status);
        assertFalse(cache.isItemCached(slow));
        assertFalse(new File(cache.getItemPath(slow)).exists());
    }

    @Test
    public void deleteSaveAndLoadFollowTheConnectionAndTheSavedIndex() throws Exception {
        Host host = start();
        Robolectric.buildActivity(Audio424154.class).setup();
        host.run();
        // A missing activity index is marked, so the binding does not look for it again.
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio424154_cache.dat"));
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = url("x.mp3");
        host.app.startService(cacheIntent("DOWNLOAD", url));
        host.run();
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        // Without a connection nothing is downloaded or deleted.
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device appear offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        heard.clear();
        host.app.startService(cacheIntent("DOWNLOAD", url("y.mp3")));
        host.app.startService(cacheIntent("DELETE", url));
        host.run();
        // Offline, neither request produces a broadcast, a queued entry or a deletion.
        assertEquals(List.of(), heard);
        assertFalse(cache.cacheMap.contains(url("y.mp3")));
        assertTrue(file.exists());
        assertTrue(cache.isItemCached(url));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the connection restored, the same DELETE goes through.
        host.app.startService(cacheIntent("DELETE", url));
        host.run();
        assertEquals(List.of("DELETED"), heard);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));

        // SAVE_CACHE writes the index; LOAD_CACHE reads it back over unsaved changes.
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        // The saved index no longer lists the deleted URL.
        assertFalse(AudioCacheMap.readFile(host.app, "audio_cache.dat").isCached(url));
        // An in-memory change that is never saved, used to show that LOAD_CACHE discards it.
        cache.setItemFlag(url, true);
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        // LOAD_CACHE replaced the in-memory flag with the saved state.
        assertFalse(cache.isItemCached(url));

        // LOAD_CACHE naming another file switches to that file's index.
        String other = url("other.mp3");
        AudioCacheMap otherMap = new AudioCacheMap(null);
        otherMap.setFlag(other, true);
        // A second index file written beside the current one, for LOAD_CACHE to switch to by name.
        otherMap.writeFile(host.app, "Other_cache.dat");
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Other_cache.dat"));
        host.run();
        assertEquals("Other_cache.dat", cache.currentFile);
        assertTrue(cache.isItemCached(other));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        Host host = start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat", false);
        host.run();
        String url = url("x.mp3");
        // Queued while audio_cache.dat is current; the switch below happens before host.run() lets
        // the transfer complete.
        cache.queueDownload(url);
        cache.setCurrentFile("Other_cache.dat", false);
        heard.clear();
        host.run();
        // The finished download is recorded in the index that was current when it was queued, not
        // in the one current now.
        AudioCacheMap saved = AudioCacheMap.readFile(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(url));
        assertTrue(new File(saved.getPath(url)).exists());
        assertFalse(cache.isItemCached(url));
        assertTrue(heard.contains("DOWNLOADED"));
    }
}
