/*
 * Opens the Las Finalistas card from the Barranquilla feed and checks its dialog: three rows with
 * title, author and position, and a play button on each row. The row buttons drive the service:
 * tapping a row plays its track and sets topPosition to the row index, tapping it again pauses and
 * resumes, and tapping another row switches tracks and returns the first row to its play icon.
 * rows is set once the dialog is open, and every helper reads through it.
 */
package com.rentazo.lareina.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rentazo.lareina.R;
import com.rentazo.lareina.RadioHost;
import com.rentazo.lareina.activities.MainActivity;
import com.scalified.fab.ActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FinalistsFragmentTest {

    private RadioHost host;
    private RecyclerView rows;

    private View row(int index) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // fails if the row is off screen.
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private int icon(int index) {
        // Reads which drawable resource the row's ActionButton was last given.
        return shadowOf(((ActionButton) row(index).findViewById(R.id.item_play)).getImage()).getCreatedFromResId();
    }

    private void tapPlay(int index) throws InterruptedException {
        row(index).findViewById(R.id.item_play).performClick();
        // The settle lets the service's play-state change reach the row icons before any check.
        host.settle();
    }

    @Test
    public void rowsPlayPauseAndSwitchTheirTracks() throws Exception {
        host = new RadioHost();
        ActivityController<MainActivity> feed = host.openFeed("Barranquilla");
        host.tapFeedItem(feed.get(), "Las Finalistas");
        FinalistsFragment dialog = (FinalistsFragment) feed.get().getSupportFragmentManager().findFragmentByTag("dialog");
        rows = dialog.getView().findViewById(R.id.rv);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("26 de diciembre de 2026", ((TextView) dialog.getView().findViewById(R.id.date_tv)).getText().toString());
        assertEquals("Amor en el río", ((TextView) row(1).findViewById(R.id.title_item)).getText().toString());
        assertEquals("Binomio del Valle", ((TextView) row(1).findViewById(R.id.author_item)).getText().toString());
        // The position is shown counting from 1, so row index 1 shows "2".
        assertEquals("2", ((TextView) row(1).findViewById(R.id.position_item)).getText().toString());

        tapPlay(0);
        assertTrue(host.waitFor(() -> host.service.isPrepared, 15000));
        assertEquals("http://radio-station.example/audio/finalist1.wav", host.playing());
        // topPosition links the playing track to row 0.
        assertEquals(0, host.service.topPosition);
        assertTrue(host.service.isPlaying);
        assertEquals(R.drawable.yellow_pause, icon(0));

        // The same row pauses, then resumes, the track it started.
        tapPlay(0);
        assertFalse(host.service.isPlaying);
        assertEquals(R.drawable.yellow_play, icon(0));
        tapPlay(0);
        assertTrue(host.service.isPlaying);
        assertEquals(R.drawable.yellow_pause, icon(0));

        // Another row loads its own track. topPosition becomes 2, row 0 goes back to play and row
        // 2 shows pause.
        tapPlay(2);
        assertTrue(host.waitFor(() -> host.service.isPrepared, 15000));
        assertEquals("http://radio-station.example/audio/finalist3.wav", host.playing());
        assertEquals(2, host.service.topPosition);
        assertEquals(R.drawable.yellow_play, icon(0));
        assertEquals(R.drawable.yellow_pause, icon(2));

        // Dismissed before the feed is destroyed, then the player is released.
        dialog.dismiss();
        feed.pause().stop().destroy();
        host.close();
    }
}
