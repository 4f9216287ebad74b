/*
 * Checks the screen's action-bar menu by calling its handlers directly on an Audio424154 built
 * through Robolectric. Each test makes a fresh Host, sets up the activity and calls host.run() so
 * that the queued service commands and looper work finish before the menu is read. After each menu
 * action that reaches SoundboardService or the playlist manager, host.run() must come again before
 * asserting. The tests then check the share text, the service's playback and repeat state, the
 * stored preference, the playlist manager's status or the refresh spinner.
 */
package com.calrovio.dragonballheroesringtones;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    /**
     * Selects Share and asserts that the handler consumed it. It then takes the next started
     * activity, which must be an ACTION_SEND intent, and returns that intent's EXTRA_TEXT. Each
     * call consumes one started-activity entry, so repeated calls in one test read their own
     * intents in order.
     */
    private static String share(Audio424154 activity, Menu menu) {
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareInTheActionBarSendsTheCurrentTrackElseTheScreenName() {
        Host host = new Host();
        // Every source reports a 1000 ms duration and a preparation delay of 0, so the tone that
        // the click on row 2 starts can prepare and play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio424154 activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItemImpl shareItem = (MenuItemImpl) menu.findItem(R.id.share);
        // The share item must be an action button with an icon. With no saved playlist file
        // written first, the menu has no refresh item, unlike the refresh test below.
        assertTrue(shareItem.requiresActionButton());
        assertNotNull(shareItem.getIcon());
        assertNull(menu.findItem(R.id.refresh));

        // Right after setup the current track is the first resource tone, so the share text names
        // "Low Tone".
        assertEquals("Listening to Low Tone", share(activity, menu));
        SoundboardService service = host.service(SoundboardService.class);
        Playlist playlist = service.getCurrentPlaylist();
        // An index of -1 leaves no current track, so the text falls back to the screen's name,
        // "Ringtones".
        playlist.setCurrentIndex(-1);
        assertEquals("Listening to Ringtones", share(activity, menu));
        // Row 2 starts "High Tone". Clearing the index again still shares that title, so the
        // playing track is used when there is no current index.
        activity.onItemClick(2);
        host.run();
        assertTrue(service.isPlaying());
        playlist.setCurrentIndex(-1);
        assertEquals("Listening to High Tone", share(activity, menu));

        // Stop must reach the service before goto_current_track runs, hence host.run(). With
        // nothing current, that item only shows the toast.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.stop)));
        host.run();
        assertTrue(service.isStopped());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatSubmenuChecksTheStoredModeAndSetsTheChosenOne() {
        Host host = new Host();
        // Stores ALL_TRACKS under the same preferences file and key that the screen reads, so the
        // first menu already reflects it.
        host.app.getSharedPreferences("com.sampledev.dragonballheroesringtones.SoundBoardActivity",
                Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio424154 activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Calling onPrepareOptionsMenu by hand refreshes the checked radio item from the current
        // mode before the items are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

        // Choosing single changes the service and writes "ONE_TRACK" back to the preference with
        // no host.run(), so both take effect synchronously.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single)));
        SoundboardService service = host.service(SoundboardService.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", host.app.getSharedPreferences(
                "com.sampledev.dragonballheroesringtones.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshOfASavedPlaylistExpandsItWithTheSpinnerOn() throws Exception {
        Host host = new Host();
        // Writes a one-track list in PlaylistStore format to the file the screen loads at start.
        // The service therefore begins with "Saved Tone" and the menu offers refresh.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.key = "Audio424154/playlist_854229_731979_424154";
        builder.addTracks(new String[]{"tone_1.wav"}, new String[]{"Saved Tone"},
                new String[]{""}, new String[]{"asset"});
        try (DataOutputStream out = new DataOutputStream(
                host.app.openFileOutput("Audio424154_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistStore(builder.build()).write(out);
        }
        Audio424154 activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        SoundboardService service = host.service(SoundboardService.class);
        assertEquals("Saved Tone", service.getCurrentPlaylist().getItem(0).title);
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);

        // Refresh expands the item's action view (the spinner) at once. It collapses only after
        // host.run() lets the expansion finish, which leaves the three resource tones with "Low
        // Tone" first.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, service.getCurrentPlaylist().size());
        assertEquals("Low Tone", service.getCurrentPlaylist().getItem(0).title);

        // An expand that fails stops the spinner too.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        // Clearing the manager's playlist before the queued work runs makes the expansion fail.
        // The status must become ERROR_EXPANDING and the spinner must still collapse.
        Audio424154_PlaylistManager.setPlaylist(null);
        host.run();
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING,
                Audio424154_PlaylistManager.loadStatus(activity));
        assertFalse(refresh.isActionViewExpanded());
    }
}
