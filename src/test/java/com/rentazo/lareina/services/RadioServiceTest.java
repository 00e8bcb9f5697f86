/*
 * Drives RadioService with start-service intents and direct audio-focus callbacks under
 * Robolectric, with streams fetched from the test station server. The send helper starts the
 * service with an action and a station index and then settles the host, so assertions made after
 * it see the action's effects. Preparation is still asynchronous and is polled with waitFor. The
 * tests cover the fixed fallback station list, the focus and stop rules, a stream switch made
 * before the station list arrives, and the release done on destroy.
 */
package com.rentazo.lareina.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.google.android.exoplayer2.Player;
import com.rentazo.lareina.RadioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    private RadioHost host;

    /**
     * Every intent carries fromApp and fromStreaming set to true, with the station index under
     * position.
     */
    private void send(String action, int station) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioService.class).setAction(action)
                .putExtra("fromApp", true).putExtra("fromStreaming", true).putExtra("position", station);
        RuntimeEnvironment.getApplication().startService(intent);
        host.settle();
    }

    @Test
    public void stationListFallsBackToTheFixedStreamsWhenItCannotBeRead() throws Exception {
        // Stopping the server makes the station list unreadable. The loop then polls up to 500
        // times at 10 ms, about 5 seconds, until two URLs appear. The server is restarted at the
        // end so that later tests find it running.
        StationServer.stop();
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        for (int i = 0; i < 500 && service.radioUrls.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(
                "https://master.letio.com/getMD.aspx?gs=9106&streamType=iceDirectMP3&redir=1",
                "https://master.letio.com/getMD.aspx?gs=9152&streamType=iceDirectMP3&redir=1"), service.radioUrls);
        // This service was built without a RadioHost, so its player is released here by hand.
        service.exoPlayer.release();
        StationServer.start();
    }

    @Test
    public void focusAndStopActionsFollowTheirRules() throws Exception {
        host = new RadioHost();
        RadioService service = host.service;
        // Waits up to 5 seconds for both stations to be loaded before switching.
        host.waitFor(() -> service.radioUrls.size() == 2, 5000);
        send(RadioService.ACTION_SWITCH, 0);
        assertTrue(host.waitFor(() -> service.isPrepared, 15000));
        assertTrue(service.isStreaming);

        // No screen visible: regaining focus resumes only what a transient loss paused.
        send(RadioService.ACTION_PAUSE, 0);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying);
        send(RadioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying);
        // A transient loss pauses playback, and the gain that follows resumes it without setting
        // isException.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying);
        assertFalse(service.isException);

        // A permanent loss does more than pause: the service becomes unprepared and the player
        // drops back to STATE_IDLE, so playback needs a fresh switch.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPrepared);
        assertEquals(Player.STATE_IDLE, service.exoPlayer.getPlaybackState());

        // Switching to station 1 records it in streamingPosition. Stop then clears both the
        // playing and prepared flags and resets the position to -1.
        send(RadioService.ACTION_SWITCH, 1);
        assertTrue(host.waitFor(() -> service.isPrepared, 15000));
        assertEquals(1, service.streamingPosition);
        send(RadioService.ACTION_STOP, 1);
        assertFalse(service.isPlaying);
        assertFalse(service.isPrepared);
        assertEquals(-1, service.streamingPosition);
        host.close();
    }

    @Test
    public void streamStartBeforeTheStationListFailsVisiblyAndDestroyReleases() throws Exception {
        // Work queued through AsyncTask while the host is built is collected in held instead of
        // run, so the service starts without its station list. The reset in finally restores the
        // executor even if construction throws.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            host = new RadioHost();
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        RadioService service = host.service;
        send(RadioService.ACTION_SWITCH, 1);
        // With no stations loaded yet, switching to station 1 ends in the toast "No se pudo
        // conectar" and leaves the service neither prepared nor playing.
        assertTrue(host.waitFor(() -> "No se pudo conectar".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(service.isPrepared);
        assertFalse(service.isPlaying);

        // Running the held tasks supplies the list, after which the same switch prepares and plays
        // ucar.wav.
        held.forEach(Runnable::run);
        send(RadioService.ACTION_SWITCH, 1);
        assertTrue(host.waitFor(() -> service.isPrepared, 15000));
        assertEquals("http://radio-station.example/audio/ucar.wav", host.playing());

        // onDestroy is called directly. Afterwards the player is idle, and the service itself is
        // the last listener to have abandoned audio focus.
        service.onDestroy();
        assertEquals(Player.STATE_IDLE, service.exoPlayer.getPlaybackState());
        assertSame(service, shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
        host.close();
    }
}
