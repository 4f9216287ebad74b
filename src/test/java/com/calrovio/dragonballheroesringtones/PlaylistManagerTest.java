/*
 * Tests the playlist manager service through Intents and local broadcasts. Helpers build a
 * Playlist of tone_1.wav assets, write it in PlaylistStore format to FILE or read it back, record
 * the manager's broadcasts as "NAME STATUS" strings, and send action intents built from the
 * manager's action prefix. startService only queues an intent, so nothing happens until host.run()
 * hands the commands to the live service and runs its queued work. Broadcasts, loadStatus and the
 * file are therefore checked only after host.run().
 */
package com.calrovio.dragonballheroesringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The file name the screen itself loads and saves, so tests that write it before setup control
     * what the screen starts with.
     */
    private static final String FILE = "Audio424154_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The screen sends this as the maximum age, and a file
     * modified 2 × DAY ago is older than it.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Every track uses tone_1.wav as an asset. The titles array is also passed as the third array,
     * so only the titles vary between tracks.
     */
    private static Playlist playlist(Context context, String... titles) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio424154/playlist_854229_731979_424154";
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        Arrays.fill(files, "tone_1.wav");
        Arrays.fill(types, "asset");
        return builder.addTracks(files, titles, titles, types).build();
    }

    /**
     * Returns the written file so that a caller can change its modification time.
     */
    private static File writeSaved(Context context, String... titles) throws Exception {
        try (DataOutputStream out = new DataOutputStream(
                context.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistStore(playlist(context, titles)).write(out);
        }
        return context.getFileStreamPath(FILE);
    }

    /**
     * Loads the store from FILE and builds a new Playlist from it, so assertions see what is on
     * disk rather than the manager's in-memory list.
     */
    private static Playlist readSaved(Context context) throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, FILE);
        return new Playlist(store, context);
    }

    /** The manager's broadcasts as "NAME STATUS", in the order sent. */
    private static List<String> record(Context context) {
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            // Actions are the prefix plus "broadcast." plus the name. The receiver keeps the text
            // after the last '.', so an ERROR broadcast with status ERROR_LOADING is recorded as
            // "ERROR ERROR_LOADING".
            filter.addAction(Audio424154_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // Adds the default category so broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(Audio424154_PlaylistManager.EXTRA_STATUS);
                got.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        // The list fills as broadcasts arrive. The receiver stays registered for the rest of the
        // test, which is safe because Host's constructor clears the broadcast manager's singleton.
        return got;
    }

    /**
     * A null filename leaves EXTRA_FILENAME out entirely, which the missing-name test relies on.
     * The max age is always sent, even when it is 0.
     */
    private static void send(Host host, String action, String filename, long maxAge) {
        Intent intent = new Intent(Audio424154_PlaylistManager.getActionPrefix() + "action." + action,
                null, host.app, Audio424154_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(Audio424154_PlaylistManager.EXTRA_FILENAME, filename);
        }
        intent.putExtra(Audio424154_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        host.app.startService(intent);
    }

    /**
     * Reads each laid-out row's row_title text in child order.
     */
    private static List<String> titles(Audio424154 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startListsTheSavedPlaylistSavesOnStopAndReloadsOnRestart() throws Exception {
        Host host = new Host();
        writeSaved(host.app, "First Saved", "Second Saved");
        ActivityController<Audio424154> controller = Robolectric.buildActivity(Audio424154.class).setup();
        // Peeking leaves the screen's load intent queued for host.run(). Its max age is one day.
        Intent load = shadowOf(host.app).peekNextStartedService();
        assertEquals(DAY, load.getLongExtra(Audio424154_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0));
        host.run();
        assertEquals(Arrays.asList("First Saved", "Second Saved"), titles(controller.get()));

        // Moving to index 1 and then stopping the screen triggers a save, so the status becomes
        // SAVED and the file on disk keeps index 1.
        host.service(SoundboardService.class).getCurrentPlaylist().setCurrentIndex(1);
        controller.pause().stop();
        host.run();
        assertEquals(PlaylistManagerStatus.SAVED, Audio424154_PlaylistManager.loadStatus(host.app));
        assertEquals(1, readSaved(host.app).getCurrentIndex());

        // Restarting the stopped screen queues a new ACTION_LOAD.
        controller.restart();
        assertEquals(Audio424154_PlaylistManager.ACTION_LOAD,
                shadowOf(host.app).peekNextStartedService().getAction());
    }

    @Test
    public void staleSavedPlaylistIsExpandedFromTheResourcesAndSaved() throws Exception {
        Host host = new Host();
        List<String> got = record(host.app);
        // Backdating the file by two days exceeds DAY. The load reports NOT_LOADED with STALE,
        // expands the list from the resources and saves it, so the screen and the file both hold
        // the three resource tones.
        assertTrue(writeSaved(host.app, "Old Saved").setLastModified(System.currentTimeMillis() - 2 * DAY));
        Audio424154 activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone"), titles(activity));
        assertEquals("High Tone", readSaved(host.app).getItem(2).title);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        Host host = new Host();
        List<String> got = record(host.app);
        Audio424154_PlaylistManager.setPlaylist(playlist(host.app, "One", "Two"));
        // A max age of 0 goes with SAVE. The saved file must be JSON with a "tracks" member.
        send(host, "SAVE", FILE, 0);
        host.run();
        assertEquals(PlaylistManagerStatus.SAVED, Audio424154_PlaylistManager.loadStatus(host.app));
        assertTrue(new JSONObject(new String(Files.readAllBytes(
                host.app.getFileStreamPath(FILE).toPath()))).has("tracks"));

        // Clearing the manager's playlist first means the loaded list can only come from the file.
        // Since the file was just written and the max age is DAY, the status is FRESH.
        Audio424154_PlaylistManager.setPlaylist(null);
        send(host, "LOAD", FILE, DAY);
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), got);
        assertEquals(PlaylistManagerStatus.FRESH, Audio424154_PlaylistManager.loadStatus(host.app));
        Playlist loaded = Audio424154_PlaylistManager.getPlaylist();
        // The id equals the builder's key, and the folder matches the key's text before the slash.
        assertEquals("Audio424154/playlist_854229_731979_424154", loaded.id);
        assertEquals("Audio424154", loaded.folder);
        assertEquals("Two", loaded.getItem(1).title);
        assertEquals(AudioItem.Kind.ASSET, loaded.getItem(1).kind);
    }

    @Test
    public void missingFileNameOrFileIsReported() {
        Host host = new Host();
        List<String> got = record(host.app);
        // The broadcasts come in the order the intents were sent: a LOAD without a name, a SAVE
        // without a name, then a missing file. loadStatus reflects NOT_FOUND from the last one.
        send(host, "LOAD", null, DAY);
        send(host, "SAVE", null, 0);
        send(host, "LOAD", "absent.json", DAY);
        host.run();
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING",
                "PLAYLIST_NOT_LOADED NOT_FOUND"), got);
        assertEquals(PlaylistManagerStatus.NOT_FOUND, Audio424154_PlaylistManager.loadStatus(host.app));
    }

    @Test
    public void cancelStopsTheManagerAndCancelsTheLoad() throws Exception {
        Host host = new Host();
        List<String> got = record(host.app);
        writeSaved(host.app, "Saved");
        Playlist base = playlist(host.app, "Base");
        Audio424154_PlaylistManager.setPlaylist(base);
        // CANCEL is queued before LOAD. The manager stops itself, the load reports only
        // CANCELLED_LOADING, and the same playlist instance set before stays in place.
        send(host, "CANCEL", null, 0);
        send(host, "LOAD", FILE, 0);
        host.run();
        assertTrue(shadowOf(host.service(Audio424154_PlaylistManager.class)).isStoppedBySelf());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), got);
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio424154_PlaylistManager.loadStatus(host.app));
        assertSame(base, Audio424154_PlaylistManager.getPlaylist());
    }
}
