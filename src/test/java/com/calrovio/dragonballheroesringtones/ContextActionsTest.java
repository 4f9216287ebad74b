/*
 * Drives Audio424154's context menu actions against a saved four-track playlist and the server
 * shared with AudioCacheTest. select() passes onContextItemSelected a menu item whose group id
 * picks the action and whose item id is the track position. The tests then run the Host and check
 * the cache, AudioService, SoundboardService and FileDownloader. As the assertions show, group 11
 * plays and caches, 12 queues a download, 13 cancels, 14 and 15 start playback, 16 pauses, 17
 * stops, 18 seeks to the start and 19 deletes.
 */
package com.calrovio.dragonballheroesringtones;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContextActionsTest {

    /**
     * Playlist id; the playback test checks that AudioService reports it as the current playlist.
     */
    private static final String KEY = "Audio424154/playlist_854229_731979_424154";
    private Host host;
    private Audio424154 activity;
    private AudioCacheService cache;

    /** The activity showing a saved playlist: two bundled tones and two downloadable files. */
    private void start() throws Exception {
        host = new Host();
        // Starts the shared static server, which stopServer must stop after every test.
        AudioCacheTest.serve();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 5000 ms duration and no preparation delay, so playback
        // starts as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Two bundled tones and two URLs on the local server; positions 0 to 3 follow the array
        // order.
        Playlist playlist = new Playlist.PlaylistBuilder(KEY, "Tones").setTrackLists(
                new String[] {"tone_1.wav", "tone_2.wav", AudioCacheTest.url("x.mp3"), AudioCacheTest.url("slow.mp3")},
                new String[] {"Low", "Middle", "X", "Slow"}, new String[] {"", "", "", ""},
                new String[] {"asset", "asset", "file", "file"}).build();
        // Written before the activity starts, so the activity finds this playlist when it starts.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio424154_playlist.json", 0))) {
            new Playlist.PlaylistStore(playlist).write(out);
        }
        activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        cache = host.service(AudioCacheService.class);
    }

    private void select(int group, int position) {
        // The item id becomes the track position and the group id picks the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The activity must report each selection as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    @After
    public void stopServer() {
        // Releases any slow response still waiting, then stops and clears the shared server.
        AudioCacheTest.release.countDown();
        AudioCacheTest.server.stop(0);
        AudioCacheTest.server = null;
    }

    @Test
    public void playAndDownloadPlaysTheCachedTrackThenDeleteRemovesIt() throws Exception {
        start();
        String url = AudioCacheTest.url("x.mp3");
        // Group 11 on position 2, x.mp3, downloads the file and plays it.
        select(11, 2);
        host.run();
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());
        assertTrue(cache.isItemCached(url));
        // The PendingIntent played it in AudioService, which loaded the playlist to do so.
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(KEY, player.getCurrentPlaylist().id);
        assertEquals(url, player.getCurrentItem().url);
        // The soundboard player is left without a track.
        assertFalse(host.service(SoundboardService.class).hasTrack());

        // Already cached: it plays again, from the cached file, and nothing keeps the cache in the foreground.
        MediaPlayer first = ReflectionHelpers.getField(player, "player");
        select(11, 2);
        host.run();
        MediaPlayer again = ReflectionHelpers.getField(player, "player");
        // Each play creates a new MediaPlayer, and this one reads the cached file instead of
        // streaming the URL.
        assertNotSame(first, again);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(again).getDataSource());
        assertFalse(player.isStreaming());
        assertTrue(shadowOf(cache).isForegroundStopped());

        select(19, 2);
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));
    }

    @Test
    public void downloadIsQueuedAndCancelStopsIt() throws Exception {
        start();
        String url = AudioCacheTest.url("slow.mp3");
        // slow.mp3 is queued, but nothing is fetched until the loop below hands the started
        // intents to FileDownloader.
        select(12, 3);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(url).status);
        select(13, 3);
        // Both reach the downloader before the server sends the rest of the file.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            host.service(FileDownloader.class).onStartCommand(i, 0, 1);
        }
        AudioCacheTest.release.countDown();
        host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(url).status);
        assertFalse(cache.isItemCached(url));
        assertFalse(new File(cache.getItemPath(url)).exists());

        // Nothing left to cancel, and a bundled tone is not downloaded.
        select(13, 3);
        select(12, 0);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void playPauseSeekToStartAndStop() throws Exception {
        start();
        SoundboardService player = host.service(SoundboardService.class);
        select(14, 0);
        host.run();
        assertTrue(player.isPlaying());
        assertEquals("tone_1.wav", player.getCurrentItem().url);
        // Advancing the main looper by 300 ms moves the playback position forward before the
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        select(16, 0);
        host.run();
        assertTrue(player.isPaused());
        assertTrue(player.getPosition() >= 300);

        // A stored progress of 40, so the seek can be seen to reset it.
        cache.setItemProgress("tone_1.wav", 40);
        select(18, 0);
        host.run();
        // Seeking to the start keeps the player paused and zeroes both the position and the stored
        // progress.
        assertEquals(0, player.getPosition());
        assertTrue(player.isPaused());
        assertEquals(0, cache.getItem("tone_1.wav").progress);

        select(15, 1);
        host.run();
        assertTrue(player.isPlaying());
        // Playback moved to the row at position 1.
        assertEquals(1, player.getTrackIndex());
        select(17, 1);
        host.run();
        assertTrue(player.isStopped());
    }
}
