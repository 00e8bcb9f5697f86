/*
 * Opens the news detail from a tapped card on the Barranquilla feed. openDetail passes the started
 * intent through a Parcel, as Android does, before building the detail screen. The tests check the
 * body blocks, neighbour titles, share, up, stepping left and right with wrap-around and back,
 * play and stop before the service connects, and that radio events leave the page unchanged.
 * tearDown cancels the header image load before destroying both screens.
 */
package com.rentazo.lareina.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentazo.lareina.R;
import com.rentazo.lareina.RadioHost;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewsDisplayActivityTest {

    private RadioHost host;
    private ActivityController<MainActivity> feed;
    /**
     * Assigned by each test, through openDetail or directly, and tearDown relies on it being set.
     */
    private ActivityController<NewsDisplayActivity> detail;

    @Before
    public void setUp() throws Exception {
        host = new RadioHost();
        // Every test starts from a feed that already shows its 23 items.
        feed = host.openFeed("Barranquilla");
    }

    @After
    public void tearDown() {
        // Picasso outlives the test: a header image still loading would call back into a later test
        Picasso.with(detail.get()).cancelRequest((ImageView) detail.get().findViewById(R.id.news_image_im));
        // The detail is destroyed before the feed it was opened from.
        detail.pause().stop().destroy();
        feed.pause().stop().destroy();
        host.close();
    }

    /** Taps a news card and starts the detail with the intent as Android would hand it over, parceled. */
    private void openDetail(String title) throws Exception {
        host.tapFeedItem(feed.get(), title);
        // ShadowActivity records the intent instead of launching anything.
        Intent sent = shadowOf(feed.get()).getNextStartedActivity();
        // Writing the intent out and reading it back means extras that cannot survive parceling
        // fail here, just as they would on a device.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        detail = Robolectric.buildActivity(NewsDisplayActivity.class, received).setup();
        // Lets the body and the radio binding settle before the checks.
        host.settle();
    }

    private String text(int id) {
        return ((TextView) detail.get().findViewById(id)).getText().toString();
    }

    private void tap(int id) throws InterruptedException {
        detail.get().findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void detailShowsItemAndNeighboursSharesAndCloses() throws Exception {
        // Noticia 4 sits between Noticia 3 and Noticia 5, and those two become the neighbour
        // titles.
        openDetail("Noticia 4 de La Reina");
        assertEquals("Noticia 4 de La Reina", text(R.id.news_title));
        assertEquals("23 de diciembre de 2026", text(R.id.news_date));
        assertEquals("Noticia 3 de La Reina", text(R.id.prevTitle));
        assertEquals("Noticia 5 de La Reina", text(R.id.nextTitle));
        LinearLayout linear = detail.get().findViewById(R.id.linear);
        // The body is split into blocks from index 2 on: text, web, text, a web block for the
        // video, and text.
        assertEquals(9, linear.getChildCount());
        assertEquals("Primera parte de la noticia 4.", ((TextView) linear.getChildAt(2)).getText().toString());
        assertTrue(linear.getChildAt(3) instanceof WebView);
        assertEquals("Segunda parte.", ((TextView) linear.getChildAt(4)).getText().toString());
        // The video block's HTML, passed to loadDataWithBaseURL, carries the YouTube embed
        // address.
        assertTrue(shadowOf((WebView) linear.getChildAt(5)).getLastLoadDataWithBaseURL().data
                .contains("src=\"https://www.youtube.com/embed/vallenato01\""));
        assertEquals("Fin.", ((TextView) linear.getChildAt(6)).getText().toString());

        tap(R.id.shareButton);
        Intent chooser = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, whose text is the item's link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://radio-station.example/noticias/4", send.getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.homeAsUp);
        // The up button finishes the detail.
        assertTrue(detail.get().isFinishing());
    }

    @Test
    public void leftAndRightStepOverTheFeedCardsAndWrap() throws Exception {
        // Noticia 1 is the first item, so previous wraps to Noticia 20, the last news item of page
        // 0, and skips the cards.
        openDetail("Noticia 1 de La Reina");
        assertEquals("Noticia 1 de La Reina", text(R.id.news_title));
        assertEquals("Noticia 20 de La Reina", text(R.id.prevTitle));
        tap(R.id.left);
        assertEquals("Noticia 20 de La Reina", text(R.id.news_title));
        // Two steps right go from 20, wrap to 1, then reach the feed's second news item.
        tap(R.id.right);
        tap(R.id.right);
        assertEquals("\"El festival\" abre sus puertas", text(R.id.news_title));
        tap(R.id.right);
        assertEquals("Noticia 3 de La Reina", text(R.id.news_title));
        assertEquals("\"El festival\" abre sus puertas", text(R.id.prevTitle));
        LinearLayout linear = detail.get().findViewById(R.id.linear);
        // The third-from-last child holds the new item's closing text, showing that the body was
        // rebuilt for Noticia 3.
        assertEquals("Y sigue leyendo.", ((TextView) linear.getChildAt(linear.getChildCount() - 3)).getText().toString());

        // Back shows the earlier item, and the next step starts from it.
        detail.get().onBackPressed();
        host.settle();
        assertEquals("\"El festival\" abre sus puertas", text(R.id.news_title));
        tap(R.id.right);
        assertEquals("Noticia 3 de La Reina", text(R.id.news_title));
    }

    @Test
    public void playTapAndStopBeforeTheServiceConnectsDoNotCrashAndUnbind() throws Exception {
        host.tapFeedItem(feed.get(), "Noticia 4 de La Reina");
        // Uses the raw started intent and skips setup, so the looper does not run and the service
        // stays unconnected.
        detail = Robolectric.buildActivity(NewsDisplayActivity.class, shadowOf(feed.get()).getNextStartedActivity())
                .create().start().resume();
        assertNull(detail.get().getMyService());
        // The fab is the detail's play button.
        detail.get().findViewById(R.id.fab).performClick();
        detail.pause().stop();
        ServiceConnection connection = ReflectionHelpers.getField(detail.get(), "mConnection");
        // Stopping unbinds the detail's mConnection even though it never connected.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
        detail.restart().resume();
        host.settle();
        assertNotNull(detail.get().getMyService());
    }

    @Test
    public void radioEventsDoNotMoveThePage() throws Exception {
        // The festival item is opened from the Barranquilla feed.
        openDetail("\"El festival\" abre sus puertas");
        tap(R.id.fab);
        assertTrue(host.waitFor(() -> host.service.isPrepared, 15000));
        host.settle();
        // Plays the Barranquilla stream.
        assertEquals("http://radio-station.example/audio/ubar.wav", host.playing());
        // Pause, then play again: the play-state events must update the fab without changing the
        // displayed item.
        tap(R.id.fab);
        tap(R.id.fab);
        assertTrue(host.service.isPlaying);
        assertEquals(R.drawable.black_pause,
                shadowOf(((ImageView) detail.get().findViewById(R.id.fab)).getDrawable()).getCreatedFromResId());
        assertEquals("\"El festival\" abre sus puertas", text(R.id.news_title));
    }
}
