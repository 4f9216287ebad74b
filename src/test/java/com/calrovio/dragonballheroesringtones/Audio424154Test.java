/*
 * Starts Audio424154 under Robolectric and checks its first screen. The recycler must show rows
 * titled Low Tone, Middle Tone and High Tone in that order, and the action bar must read
 * Ringtones.
 */
package com.calrovio.dragonballheroesringtones;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio424154Test {

    @Test
    public void startShowsTheTonesAndTheTitle() {
        Host host = new Host();
        Audio424154 activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // getChildCount counts only the rows currently laid out, so the assertion also requires
        // all three rows to be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone"), titles);
        assertEquals("Ringtones", activity.getActionBar().getTitle());
    }
}
