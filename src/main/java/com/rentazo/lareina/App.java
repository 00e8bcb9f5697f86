/*
 * Counts how many of the app's activities sit between onResume and onPause, using lifecycle
 * callbacks that onCreate registers, and isActivityVisible reports whether that count is above
 * zero.
 */
package com.rentazo.lareina;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application that tracks whether one of the app's activities is on screen; RadioService reads it
 * when audio focus comes back.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so it can be read without the Application instance. Each resume adds one and each
     * pause takes one away, so while one screen is in front the count is 1.
     */
    private static int resumedActivities = 0;

    public static boolean isActivityVisible() {
        return resumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this registration the counter stays at 0 and isActivityVisible always returns
        // false.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
