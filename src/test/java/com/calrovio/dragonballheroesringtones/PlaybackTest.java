/*
 * Drives playback from the screen through SoundboardService to ShadowMediaPlayer. start() installs
 * the media hooks, builds the screen and drains the Host. The helpers tap a row, press a button or
 * advance the main looper by one tone length, and each one ends with host.run() so the service's
 * reaction has happened before any assertion. The fields media, opened and player are written by
 * the hooks and read by the tests: opened holds the last source prepared and player the last
 * shadow created. asset() builds the source the service should open for a packaged file, so
 * comparing it with opened shows which tone was loaded.
 */
package com.calrovio.dragonballheroesringtones;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * One tone's length in milliseconds. finishTone advances the clock by exactly this, so each
     * call completes the tone then playing.
     */
    private static final int TONE_MILLIS = 1000;

    // The host's part: every tone prepares at once and lasts a second; an asset's data source is
    // named by its offset in the package, so the test can tell which file the service opened.
    private ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0);
    /**
     * Overwritten on every prepare, so it always holds the most recent source.
     */
    private DataSource opened;
    /**
     * A new value after completion shows that the service built a fresh player instead of reusing
     * the old one.
     */
    private ShadowMediaPlayer player;

    private ActivityController<Audio424154> start(Host host) {
        // Sources built here and by the service become "asset@" plus the file's start offset, so
        // two sources for the same packaged file compare equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened = source;
            return media;
        });
        // Records each created player's shadow so tests can ask whether playback really runs
        // (isReallyPlaying) rather than trusting the service's own state.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        ActivityController<Audio424154> controller =
                Robolectric.buildActivity(Audio424154.class).setup();
        host.run();
        return controller;
    }

    /**
     * getChildAt indexes the laid-out child views, which these tests use as the row position. The
     * click's service command and any posted work only run in host.run().
     */
    private static void tapRow(Host host, Audio424154 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(position).performClick();
        host.run();
    }

    private static void press(Host host, Audio424154 activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * idleFor moves the main looper's clock forward by TONE_MILLIS, so a player that started at 0
     * reaches its 1000 ms end and fires completion. host.run() then lets the service pick the next
     * track.
     */
    private static void finishTone(Host host) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TONE_MILLIS));
        host.run();
    }

    /**
     * Builds the source from the packaged file's descriptor, start offset and length. With
     * start()'s transform in place, this is the value the service's prepare records in opened, so
     * start() must run first.
     */
    private DataSource asset(Host host, String file) throws Exception {
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio424154/" + file)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Test
    public void tapOnARowPlaysThatToneAndTheButtonsDriveTheService() throws Exception {
        Host host = new Host();
        Audio424154 activity = start(host).get();
        SoundboardService service = host.service(SoundboardService.class);

        // Row 1 is the second resource tone. It must play on the real player at index 1 from
        // tone_2.wav, and only that row is selected.
        tapRow(host, activity, 1);
        assertTrue(service.isPlaying() && player.isReallyPlaying());
        assertEquals(1, service.getTrackIndex());
        assertEquals("Middle Tone", service.getTitle());
        assertEquals(asset(host, "tone_2.wav"), opened);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(1).isSelected());
        assertFalse(list.getChildAt(0).isSelected());

        // Pause and play keep index 1. Next moves to 2 (tone_3.wav), and the two prevs go 2 to 1
        // to 0, after which row 0 is selected.
        press(host, activity, R.id.pause);
        assertTrue(service.isPaused() && !player.isReallyPlaying());
        press(host, activity, R.id.play);
        assertTrue(service.isPlaying() && player.isReallyPlaying());
        assertEquals(1, service.getTrackIndex());
        press(host, activity, R.id.next);
        assertEquals("High Tone", service.getTitle());
        assertEquals(asset(host, "tone_3.wav"), opened);
        press(host, activity, R.id.prev);
        press(host, activity, R.id.prev);
        assertEquals(0, service.getTrackIndex());
        assertTrue(list.getChildAt(0).isSelected());
        press(host, activity, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatButtonCyclesTheModeAndCompletionFollowsIt() {
        Host host = new Host();
        Audio424154 activity = start(host).get();
        SoundboardService service = host.service(SoundboardService.class);

        // The first press from the starting mode gives ONE_TRACK, and its toast confirms it.
        press(host, activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(host, activity, 1);
        // Under ONE_TRACK, completion replays index 1 on a newly created player instead of
        // advancing.
        ShadowMediaPlayer first = player;
        finishTone(host);
        assertNotSame(first, player);
        assertTrue(player.isReallyPlaying());
        assertEquals(1, service.getTrackIndex());

        // The second press gives ALL_TRACKS. Completion advances 1 to 2, and the next completion
        // wraps 2 to 0 and keeps playing.
        press(host, activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        finishTone(host);
        assertEquals(2, service.getTrackIndex());
        finishTone(host);
        assertTrue(player.isReallyPlaying());
        assertEquals(0, service.getTrackIndex());

        // The third press turns repeat OFF, so completion of index 0 stops playback and leaves the
        // index at 0.
        press(host, activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        finishTone(host);
        assertTrue(service.isStopped());
        assertEquals(0, service.getTrackIndex());

        // With auto-play, OFF goes on to the next track but not past the last.
        tapRow(host, activity, 1);
        // Auto-play is set after tapping row 1. Completion advances 1 to 2, and completing the
        // last track stops instead of wrapping.
        service.setAutoPlay(true);
        finishTone(host);
        assertEquals(2, service.getTrackIndex());
        finishTone(host);
        assertTrue(service.isStopped());

        // The mode is kept: a new screen reads it back from the preferences.
        press(host, activity, R.id.indicator_repeat);
        // The press above left ONE_TRACK stored. The new screen's press cycles on to ALL_TRACKS,
        // which matches the observed cycle only if it read ONE_TRACK back from the preferences.
        Audio424154 next = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        press(host, next, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prevAndNextMoveTheListWhenTheServicePlaysAnother() throws Exception {
        Host host = new Host();
        // A one-track foreign list goes to the service before the screen starts. The screen still
        // lists the three resource tones.
        Playlist other = new Playlist.PlaylistBuilder("Other/list", "list")
                .setTrackLists(new String[]{"x.wav"}, new String[]{"X"}, new String[]{""},
                        new String[]{"asset"}).build();
        host.service(SoundboardService.class).setPlaylist(other);
        Audio424154 activity = start(host).get();
        RecyclerView list = activity.findViewById(R.id.recycler);

        // Next twice and prev once move the list's selection to row 2, then row 1. The service
        // stays stopped with index -1 throughout.
        press(host, activity, R.id.next);
        press(host, activity, R.id.next);
        assertTrue(list.getChildAt(2).isSelected());
        press(host, activity, R.id.prev);
        assertTrue(list.getChildAt(1).isSelected());
        assertFalse(list.getChildAt(2).isSelected());
        assertTrue(host.service(SoundboardService.class).isStopped());
        assertEquals(-1, host.service(SoundboardService.class).getTrackIndex());

        // While a saved list is still loading there is no list to move through.
        host.app.openFileOutput("Audio424154_playlist.json", 0).close();
        Audio424154 waiting = Robolectric.buildActivity(Audio424154.class).setup().get();
        waiting.findViewById(R.id.prev).performClick();
        assertEquals(waiting.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aListInAnotherOrderKeepsThePlayingToneCurrent() throws Exception {
        Host host = new Host();
        // The saved list holds tone_3 then tone_1, so row 1 is "Low Tone", which the tap below
        // starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.key = "Audio424154/playlist_854229_731979_424154";
        builder.addTracks(new String[]{"tone_3.wav", "tone_1.wav"}, new String[]{"High Tone", "Low Tone"},
                new String[]{"", ""}, new String[]{"asset", "asset"});
        try (DataOutputStream out = new DataOutputStream(
                host.app.openFileOutput("Audio424154_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistStore(builder.build()).write(out);
        }
        Audio424154 activity = start(host).get();
        tapRow(host, activity, 1);
        // Refresh rebuilds the list from the resources, where the playing tone comes first.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        host.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // After refresh the selection follows the playing tone to row 0. Next then plays "Middle
        // Tone", so the service's index was moved to match the new order rather than kept at 1.
        assertTrue(list.getChildAt(0).isSelected());
        assertFalse(list.getChildAt(1).isSelected());
        press(host, activity, R.id.next);
        assertEquals("Middle Tone", host.service(SoundboardService.class).getTitle());
    }

    @Test
    public void leavingTheScreenStopsPlaybackAndAnUnplayableToneShowsTheError() throws Exception {
        Host host = new Host();
        ActivityController<Audio424154> controller = start(host);
        SoundboardService service = host.service(SoundboardService.class);

        // Both userLeaving and pause stop the tone started on row 0. host.run() is needed to let
        // the stop reach the service.
        tapRow(host, controller.get(), 0);
        controller.userLeaving();
        host.run();
        assertTrue(service.isStopped());

        tapRow(host, controller.get(), 0);
        controller.pause();
        host.run();
        assertTrue(service.isStopped());

        controller.resume();
        // Preparing tone_2.wav now throws. The tap leaves the service stopped, and the title view
        // shows "Unable to play <title>: <exception message>".
        ShadowMediaPlayer.addException(asset(host, "tone_2.wav"), new IOException("unsupported"));
        tapRow(host, controller.get(), 1);
        assertTrue(service.isStopped());
        TextView status = controller.get().findViewById(R.id.track_title);
        assertEquals("Unable to play Middle Tone: unsupported", status.getText().toString());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndThePlayback() throws Exception {
        Host host = new Host();
        ActivityController<Audio424154> controller = start(host);
        SoundboardService service = host.service(SoundboardService.class);
        // Row 0 is made to fail, so its error text is on screen when row 2 then plays
        // successfully.
        ShadowMediaPlayer.addException(asset(host, "tone_1.wav"), new IOException("unsupported"));
        tapRow(host, controller.get(), 0);
        tapRow(host, controller.get(), 2);
        // A context item with group 6 and item id 2 makes onContextItemSelected show the
        // track-info dialog for "High Tone", as the assertion checks.
        RoboMenuItem info = new RoboMenuItem(2);
        info.setGroupId(6);
        controller.get().onContextItemSelected(info);
        host.run();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertDialogShows("High Tone", "A short high beep.");

        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Robolectric's ShadowActivity keeps showDialog's dialogs to itself and does not save them:
        // as the framework would, dismiss the old one and show the one saved as showing again.
        shown.dismiss();
        // Recreating after the rotation builds a new activity. showDialog reopens the dialog by
        // its id, and host.run() settles the rebound screen.
        controller.recreate();
        controller.get().showDialog(Audio424154.DIALOG_TRACK_INFO);
        host.run();
        // The dialog is a new instance with the same content. The old error text, playback at
        // index 2 and the row-2 selection all survive recreation.
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertDialogShows("High Tone", "A short high beep.");
        TextView status = controller.get().findViewById(R.id.track_title);
        assertEquals("Unable to play Low Tone: unsupported", status.getText().toString());
        assertTrue(service.isPlaying());
        assertEquals(2, service.getTrackIndex());
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(list.getChildAt(2).isSelected());
    }

    /**
     * Reads the latest dialog, which must be showing, with the given title and a visible
     * description holding the given text.
     */
    private static void assertDialogShows(String title, String description) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        TextView text = dialog.findViewById(R.id.description_text);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(description, text.getText().toString());
    }
}
