/*
 * Drives the news feed screen against StationServer through a RadioHost that is made new for each
 * test. The tests check the first load, refresh, paging on scroll, the error layout and its
 * retries, play and stop before the service connects, the three added cards, and the play button
 * with its audio focus changes. Every test must assign feed, because tearDown destroys it.
 */
package com.rentazo.lareina.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rentazo.lareina.R;
import com.rentazo.lareina.RadioHost;
import com.rentazo.lareina.adapters.NewsViewAdapter;
import com.rentazo.lareina.models.News;
import com.rentazo.lareina.requestImpl.ApiClient;
import com.rentazo.lareina.requestImpl.ApiInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private RadioHost host;
    private ActivityController<MainActivity> feed;

    @Before
    public void setUp() throws Exception {
        // Starts StationServer and builds a fresh RadioService whose binder answers the activity's
        // bindService.
        host = new RadioHost();
    }

    @After
    public void tearDown() throws Exception {
        feed.pause().stop().destroy();
        host.close();
        // Leaves StationServer running, because failedFirstLoadShowsErrorLayoutAndTapRetries stops
        // it partway through.
        StationServer.start();
    }

    /**
     * Collects the tag text of each item in adapter order, so tests can count cards and find their
     * positions.
     */
    private List<String> tags() {
        List<String> tags = new ArrayList<>();
        for (News item : adapter().data) {
            tags.add(item.getTagText());
        }
        return tags;
    }

    /**
     * Read anew on each call, because the adapter can be absent until a load succeeds (see the
     * null check in the retry test).
     */
    private NewsViewAdapter adapter() {
        return (NewsViewAdapter) ((RecyclerView) feed.get().findViewById(R.id.rv)).getAdapter();
    }

    @Test
    public void feedLoadsRefreshesWithoutDuplicatesAndPagesOnScroll() throws Exception {
        // openFeed returns once 23 items are shown: page 0 plus the three cards.
        feed = host.openFeed("Barranquilla");
        assertEquals(View.GONE, feed.get().findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, feed.get().findViewById(R.id.swipeRefreshLayout).getVisibility());
        assertEquals("Noticia 1 de La Reina", adapter().data.get(0).getTitle());
        assertEquals("\"El festival\" abre sus puertas", adapter().data.get(1).getTitle());
        View first = ((RecyclerView) feed.get().findViewById(R.id.rv)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Música", ((TextView) first.findViewById(R.id.category_tv)).getText().toString());
        // The card shows its date written out in Spanish.
        assertEquals("26 de diciembre de 2026", ((TextView) first.findViewById(R.id.date_tv)).getText().toString());

        SwipeRefreshLayout refresh = feed.get().findViewById(R.id.swipeRefreshLayout);
        // Calls the listener held in SwipeRefreshLayout's private mListener field, which is what a
        // swipe would trigger.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // Waits until the list is back at 23 items with the "Lo + Nuevo" card present again. The
        // settle that follows gives any late insert time to land, so a refresh that appended
        // instead of replacing would fail the checks below.
        host.waitFor(() -> adapter().getItemCount() == 23 && tags().contains("Lo + Nuevo"), 10000);
        host.settle();
        assertEquals(23, adapter().getItemCount());
        assertNoDuplicates();

        // Records every inserted range, to prove that paging adds its items in a single
        // notification.
        List<int[]> inserted = new ArrayList<>();
        adapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(new int[]{positionStart, itemCount});
            }
        });
        RecyclerView rv = feed.get().findViewById(R.id.rv);
        // Bringing the last item (index 22) into view is what asks for the next page.
        rv.scrollToPosition(22);
        host.waitFor(() -> adapter().data.get(adapter().getItemCount() - 1).getTitle().equals("Noticia 26 de La Reina"), 10000);
        host.settle();
        assertEquals("Noticia 26 de La Reina", adapter().data.get(adapter().getItemCount() - 1).getTitle());
        // 29 = 23 + 6: page 1 adds Noticia 21 through Noticia 26 after the existing items.
        assertEquals(29, adapter().getItemCount());
        assertNoDuplicates();
        assertEquals(1, inserted.size());
        // The insert starts at 23, right after the old last index of 22, and covers 6 items.
        assertEquals(23, inserted.get(0)[0]);
        assertEquals(6, inserted.get(0)[1]);
    }

    private void assertNoDuplicates() {
        // HashSet.add returns false on a repeated title, so the assertion message names the
        // duplicate.
        HashSet<String> titles = new HashSet<>();
        for (News item : adapter().data) {
            assertTrue("duplicate " + item.getTitle(), titles.add(item.getTitle()));
        }
    }

    @Test
    public void failedFirstLoadShowsErrorLayoutAndTapRetries() throws Exception {
        // With the server down, the first load fails. openFeed's wait then times out after 10 s
        // and returns false, which this test ignores.
        StationServer.stop();
        feed = host.openFeed("Barranquilla");
        View error = feed.get().findViewById(R.id.error_layout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, feed.get().findViewById(R.id.progressBar).getVisibility());

        StationServer.start();
        // An HTTP error on page 0 is a failed load too.
        ApiInterface proper = feed.get().apiService;
        // Derived from the shared client, so everything stays the same except a base URL whose
        // requests reach the server but come back with an HTTP error.
        ApiInterface missing = ApiClient.getClient().newBuilder().baseUrl("http://radio-station.example/wp-json/missing/")
                .build().create(ApiInterface.class);
        // apiService is swapped directly on the activity, so the retry uses the failing interface.
        feed.get().apiService = missing;
        error.performClick();
        // The tap hides the error layout at once, before the request answers.
        assertEquals(View.GONE, error.getVisibility());
        // Once the HTTP error arrives, the error layout returns and the progress bar stays hidden.
        assertTrue(host.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, feed.get().findViewById(R.id.progressBar).getVisibility());

        feed.get().apiService = proper;
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        // Checks for null because no adapter may exist after a failed first load.
        host.waitFor(() -> adapter() != null && adapter().getItemCount() == 23, 10000);
        assertEquals(23, adapter().getItemCount());
        assertEquals(View.VISIBLE, feed.get().findViewById(R.id.swipeRefreshLayout).getVisibility());

        feed.get().apiService = missing;
        SwipeRefreshLayout refresh = feed.get().findViewById(R.id.swipeRefreshLayout);
        // Turned on by hand, because calling onRefresh through reflection does not show the
        // spinner. The test then sees the activity switch it off.
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertTrue(host.waitFor(() -> !refresh.isRefreshing(), 10000));
        // A failed refresh after a good load only shows a toast and keeps the 23 items already
        // shown.
        assertEquals("No se pudo cargar más noticias.", ShadowToast.getTextOfLatestToast());
        assertEquals(23, adapter().getItemCount());
    }

    @Test
    public void playTapAndStopBeforeTheServiceConnectsDoNotCrashAndUnbind() throws Exception {
        // Not made visible: that runs the main looper, which delivers the service connection.
        feed = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // The connection has not been delivered yet, so no service is held.
        assertNull(feed.get().getMyService());
        // Tapping play with no service must not throw.
        feed.get().findViewById(R.id.radioPlay).performClick();
        feed.pause().stop();
        ServiceConnection connection = ReflectionHelpers.getField(feed.get(), "mConnection");
        // Stopping unbinds the activity's mConnection even though it never connected.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
        // Restart binds again, and settle runs the looper that delivers the connection.
        feed.restart().resume();
        host.settle();
        assertNotNull(feed.get().getMyService());
    }

    @Test
    public void feedGainsTheThreeCardsWithTheChosenCitysContest() throws Exception {
        // With Cartagena stored, exactly one Finalistas card and one Lo + Nuevo card appear, and
        // the contest card is the one for Cartagena.
        feed = host.openFeed("Cartagena");
        List<String> tags = tags();
        assertEquals(1, tags.stream().filter("Las Finalistas"::equals).count());
        assertEquals(1, tags.stream().filter("Lo + Nuevo"::equals).count());
        int contest = tags.indexOf("Concurso");
        assertEquals("Concurso Cartagena", adapter().data.get(contest).getTitle());
        assertEquals("Mira Las Finalistas de la semana", adapter().data.get(tags.indexOf("Las Finalistas")).getTitle());
        assertEquals("Escucha lo más nuevo del Vallenato", adapter().data.get(tags.indexOf("Lo + Nuevo")).getTitle());
    }

    @Test
    public void playButtonPlaysPausesAndResumesTheCityStation() throws Exception {
        feed = host.openFeed("Cartagena");
        ImageView play = feed.get().findViewById(R.id.radioPlay);

        play.performClick();
        // Preparing the stream from the server can take a while, hence the 15 s limit. The settle
        // lets the toast and the icon update arrive.
        assertTrue(host.waitFor(() -> host.service.isPrepared, 15000));
        host.settle();
        // The stream chosen follows the stored city.
        assertEquals("http://radio-station.example/audio/ucar.wav", host.playing());
        assertTrue(host.service.isPlaying);
        assertEquals("Conectado", ShadowToast.getTextOfLatestToast());
        // The shadow reports which drawable resource the button was last given.
        assertEquals(R.drawable.black_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        // The second tap pauses and the third resumes, and the icon follows each change.
        play.performClick();
        host.settle();
        assertFalse(host.service.isPlaying);
        assertEquals(R.drawable.black_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        play.performClick();
        host.settle();
        assertTrue(host.service.isPlaying);
        assertEquals(R.drawable.black_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Takes the listener from the last audio focus request made to the AudioManager, which the
        // service made when it started playing.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses the player and turns the button back to play.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(host.service.isPlaying);
        assertFalse(host.service.exoPlayer.getPlayWhenReady());
        assertEquals(R.drawable.black_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Gaining focus again resumes playback and restores the pause icon while the feed is still
        // resumed.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.service.isPlaying);
        assertTrue(host.service.exoPlayer.getPlayWhenReady());
        assertEquals(R.drawable.black_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}
