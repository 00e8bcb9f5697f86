/*
 * Exercises the hot-music dialog end to end under Robolectric. RadioHost opens the main feed, and
 * a tap on a feed item shows the dialog. Clicks on play, forward and backward then drive the
 * RadioService the host exposes, and the test checks its track URL, track index and player state
 * against the dialog's labels, icon and seek bar. Asynchronous preparation is polled with
 * host.waitFor for up to 15 seconds, and host.settle runs before any UI that updates later is
 * read. A second test checks the minutes:seconds formatting on its own.
 */
package com.rentazo.lareina.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import com.rentazo.lareina.R;
import com.rentazo.lareina.RadioHost;
import com.rentazo.lareina.activities.MainActivity;
import com.scalified.fab.ActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HotMusicFragmentTest {

    /**
     * Created in the first test and closed at its end; the waitFor lambdas read the service
     * through it.
     */
    private RadioHost host;

    /**
     * Prefix of every track URL the test expects host.playing() to report; the three tracks follow
     * it as hot1.wav to hot3.wav.
     */
    private static final String AUDIO = "http://radio-station.example/audio/";

    @Test
    public void playerSwitchesTracksFollowsAndSeeks() throws Exception {
        host = new RadioHost();
        ActivityController<MainActivity> feed = host.openFeed("Barranquilla");
        host.tapFeedItem(feed.get(), "Lo + Nuevo");
        // The dialog is looked up by the fragment tag "dialog"; the cast throws ClassCastException
        // if another fragment type holds that tag.
        HotMusicFragment dialog = (HotMusicFragment) feed.get().getSupportFragmentManager().findFragmentByTag("dialog");
        TextView title = dialog.getView().findViewById(R.id.titleTv);
        ActionButton play = dialog.getView().findViewById(R.id.play);
        SeekBar seekBar = dialog.getView().findViewById(R.id.seekBar);
        // The first track's title and author are shown before any playback starts.
        assertEquals("Tierra de cantores", title.getText().toString());
        assertEquals("Poncho y Jorge", ((TextView) dialog.getView().findViewById(R.id.authorTv)).getText().toString());

        play.performClick();
        // Preparation finishes asynchronously, so isPrepared is polled rather than asserted at
        // once; the seek bar's max must equal the player's duration cast to int.
        assertTrue(host.waitFor(() -> host.service.isPrepared, 15000));
        assertEquals(AUDIO + "hot1.wav", host.playing());
        assertEquals(0, host.service.hotPosition);
        assertEquals((int) host.service.exoPlayer.getDuration(), seekBar.getMax());
        // While playing, the button shows the pause drawable, and the shadow reports the resource
        // that drawable came from.
        assertEquals(R.drawable.yellow_pause, shadowOf(play.getImage()).getCreatedFromResId());

        dialog.getView().findViewById(R.id.forward).performClick();
        // Polling isPrepared alone could pass while the old track is still loaded, so the
        // condition also requires the new URL; settle then lets the title label catch up.
        assertTrue(host.waitFor(() -> host.service.isPrepared && (AUDIO + "hot2.wav").equals(host.playing()), 15000));
        host.settle();
        assertEquals("Canto al mar", title.getText().toString());
        dialog.getView().findViewById(R.id.backward).performClick();
        assertTrue(host.waitFor(() -> host.service.isPrepared && (AUDIO + "hot1.wav").equals(host.playing()), 15000));
        host.settle();
        assertEquals("Tierra de cantores", title.getText().toString());
        // A second tap before backward has faded out stays on the first track.
        dialog.getView().findViewById(R.id.backward).performClick();
        host.settle();
        assertEquals("Tierra de cantores", title.getText().toString());
        assertEquals(0, host.service.hotPosition);

        // A second tap on play pauses: isPlaying turns false and the icon goes back to the play
        // drawable.
        play.performClick();
        host.settle();
        assertFalse(host.service.isPlaying);
        assertEquals(R.drawable.yellow_play, shadowOf(play.getImage()).getCreatedFromResId());
        // Calling the listener directly with fromUser true imitates a drag to 1234 ms. The player
        // position, the seek bar and the time label all follow, and 1234 ms is one whole second,
        // shown as 0:01.
        dialog.onProgressChanged(seekBar, 1234, true);
        host.settle();
        assertEquals(1234, host.service.exoPlayer.getCurrentPosition());
        assertEquals(1234, seekBar.getProgress());
        assertEquals("0:01", ((TextView) dialog.getView().findViewById(R.id.progress_tv)).getText().toString());

        // Forward stops at the last track.
        for (String next : new String[]{"hot2.wav", "hot3.wav"}) {
            dialog.getView().findViewById(R.id.forward).performClick();
            // Each loop pass declares a new next, so the lambda can capture it.
            assertTrue(host.waitFor(() -> host.service.isPrepared && (AUDIO + next).equals(host.playing()), 15000));
        }
        // One more forward after hot3 leaves hotPosition at 2, the zero-based index of the third
        // track, and the URL unchanged.
        dialog.getView().findViewById(R.id.forward).performClick();
        host.settle();
        assertEquals(2, host.service.hotPosition);
        assertEquals(AUDIO + "hot3.wav", host.playing());

        // The seek bar's update loop ends with the dialog.
        Runnable loop = ReflectionHelpers.getField(dialog, "updateSeekBarTime");
        dialog.dismiss();
        host.settle();
        assertFalse(dialog.durationHandler.hasCallbacks(loop));
        feed.pause().stop().destroy();
        host.close();
    }

    @Test
    public void songTimeIsMinutesAndPaddedSeconds() {
        HotMusicFragment fragment = new HotMusicFragment();
        // Minutes are not wrapped into hours and only the seconds are padded: 125 gives 2 minutes
        // 5 seconds, "2:05", and 3725 gives 62 minutes 5 seconds, "62:05".
        assertEquals("0:05", fragment.getSongTime(5));
        assertEquals("0:42", fragment.getSongTime(42));
        assertEquals("2:05", fragment.getSongTime(125));
        assertEquals("62:05", fragment.getSongTime(3725));
    }
}
