/*
 * Tests the track-information dialog that the activity opens from its context menu, for a bundled
 * tone and for a live stream. A local HttpServer on a free port plays a SHOUTcast server by
 * answering /7.html with a status line or a 404, and counts its hits. For the stream cases, a
 * one-entry playlist is written to the app's private files before the activity is built. Each test
 * then builds the activity, selects the menu item for a list position, runs Host and reads the
 * newest dialog's sections.
 */
package com.calrovio.dragonballheroesringtones;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Stays null in tests that start no server, which is why stopServer checks it.
     */
    private HttpServer server;
    /**
     * JUnit makes a new instance for each test, so the count starts at zero in every test.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A SHOUTcast server whose 7.html gives this body, or 404 when it is null. */
    private String startServer(String body) throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] page = body == null ? new byte[0]
                    : ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so the 404 case writes an
            // empty array.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The returned address points at /live, yet the status-page hits these tests count arrive
        // on /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Saves a playlist of one stream, which the activity loads on start. */
    private static void saveStreamPlaylist(Context context, String url) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio424154/playlist_854229_731979_424154";
        // The four arrays run in parallel, one entry each: URL, title, description and kind, so
        // the stream becomes list position 0.
        builder.addTracks(new String[]{url}, new String[]{"Radio"}, new String[]{"Live radio"},
                new String[]{"stream"});
        try (DataOutputStream out = new DataOutputStream(
                context.openFileOutput("Audio424154_playlist.json", Context.MODE_PRIVATE))) {
            // The try block closes the file before the caller builds the activity that reads it.
            new Playlist.PlaylistStore(builder.build()).write(out);
        }
    }

    private static void trackInfo(Audio424154 activity, int position) {
        // The item id carries the list position, and group 6 is the group the activity handles as
        // track info; the assertion checks it reports the item as handled.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** The shown text of a section of the dialog, or null when the section is hidden. */
    private static String section(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // INVISIBLE and GONE both count as hidden and give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledToneShowsItsTitleAndDescription() {
        Host host = new Host();
        Audio424154 activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        // Position 1 of the bundled list is the tone titled Middle Tone.
        trackInfo(activity, 1);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Middle Tone", section(dialog, R.id.title_text));
        assertEquals("A short middle beep.", section(dialog, R.id.description_text));
        assertNull(section(dialog, R.id.artist_text));
        assertNull(section(dialog, R.id.album_text));
        assertNull(section(dialog, R.id.year_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void streamShowsItsServerStatus() throws Exception {
        Host host = new Host();
        // Traced from the assertions below: 3 listeners, 1 meaning online, peak 5, maximum 100, 2
        // unique, 128 kbps, and the rest, comma included, as the song.
        String url = startServer("3,1,5,100,2,128,Song, with comma");
        saveStreamPlaylist(host.app, url);
        Audio424154 activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        trackInfo(activity, 0);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The song is appended to the playlist title after a blank line.
        assertEquals("Radio\n\nSong, with comma", section(dialog, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", section(dialog, R.id.shoutcast_text));
        assertEquals("Live radio", section(dialog, R.id.description_text));
        // A status page that loads leaves no failed URL recorded.
        assertNull(activity.lastFailedUrl);
    }

    @Test
    public void streamWithoutStatusIsRememberedAndShownAtOnce() throws Exception {
        Host host = new Host();
        String url = startServer(null);
        saveStreamPlaylist(host.app, url);
        Audio424154 activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        trackInfo(activity, 0);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio", section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        // A 404 makes the activity keep the stream's URL as failed after exactly one fetch.
        assertEquals(url, activity.lastFailedUrl);
        assertEquals(1, requests.get());

        dialog.dismiss();
        // Reopening the same stream shows the dialog with no new request, so the count stays at 1.
        trackInfo(activity, 0);
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", section(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        Host host = new Host();
        Audio424154 activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        List<Runnable> background = new ArrayList<>();
        // Queuing the background work instead of running it keeps the task pending while its
        // progress dialog is up.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        trackInfo(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(1, background.size());

        progress.cancel();
        host.run();
        // The queued work still runs after the cancel, checking that a late result opens no info
        // dialog and leaves the task cleared.
        background.forEach(Runnable::run);
        host.run();
        assertNull(activity.trackInfoTask);
        assertFalse(activity.showingTrackInfo);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
