package com.rentazo.lareina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rentazo.lareina.activities.MainActivity;
import com.rentazo.lareina.adapters.NewsViewAdapter;
import com.rentazo.lareina.services.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StationServer;

/**
 * The host's part that Robolectric leaves out: one real RadioService, its binder given to each
 * bindService for it, each intent the app starts for it handed to its onStartCommand.
 */
public final class RadioHost {

    public final RadioService service;
    private final Application app = RuntimeEnvironment.getApplication();

    public RadioHost() throws Exception {
        StationServer.start();
        service = Robolectric.buildService(RadioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class),
                service.onBind(new Intent(app, RadioService.class)));
    }

    /** Runs the main looper and hands on started intents until the condition holds; false on time-out. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            deliver();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** The address of the stream or track the service's player holds. */
    public String playing() {
        return service.exoPlayer.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /** Runs the main looper a short while, for work that has nothing to wait on. */
    public void settle() throws InterruptedException {
        waitFor(() -> false, 300);
    }

    /** Stores the city as HomeActivity does, opens the feed and waits for page 0 and its three cards. */
    public ActivityController<MainActivity> openFeed(String city) throws InterruptedException {
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.current_city_key), city).commit();
        ActivityController<MainActivity> feed = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rv = feed.get().findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 23, 10000);
        return feed;
    }

    /** Scrolls the feed to the item with that tag text (or title) and taps it. */
    public void tapFeedItem(MainActivity feed, String text) throws InterruptedException {
        RecyclerView rv = feed.findViewById(R.id.rv);
        NewsViewAdapter adapter = (NewsViewAdapter) rv.getAdapter();
        int index = 0;
        while (!text.equals(adapter.data.get(index).getTagText()) && !text.equals(adapter.data.get(index).getTitle())) {
            index++;
        }
        rv.scrollToPosition(index);
        settle();
        View item = rv.findViewHolderForAdapterPosition(index).itemView;
        item.performClick();
        settle();
    }

    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists each bindService intent among the started ones: that is no start.
            boolean bindRecord = intent.filterEquals(new Intent(app, RadioService.class))
                    && intent.getExtras() == null;
            if (!bindRecord) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    public void close() {
        service.exoPlayer.release();
    }
}
