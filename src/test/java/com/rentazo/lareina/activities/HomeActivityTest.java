/*
 * Finds the launcher activity through the package manager instead of naming it. For each of two
 * city views it taps the view, then checks that the city name was stored under the current-city
 * key in the "preferences" file and that MainActivity was started next.
 */
package com.rentazo.lareina.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.rentazo.lareina.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherStoresTheTappedCityAndOpensTheFeed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first activity that answers the launcher intent is taken as the start screen.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // Each pair holds a view id and an index: index 0 expects "Barranquilla" and index 1
        // expects "Cartagena".
        for (int[] option : new int[][]{{R.id.textView2, 0}, {R.id.textView, 1}}) {
            // A fresh start screen is built for each option, so the second tap does not depend on
            // the first.
            ActivityController<? extends Activity> home = Robolectric.buildActivity(start).setup();
            home.get().findViewById(option[0]).performClick();
            assertEquals(option[1] == 0 ? "Barranquilla" : "Cartagena",
                    app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .getString(app.getString(R.string.current_city_key), null));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
            // Torn down before the next iteration, so the next getNextStartedActivity sees only
            // that iteration's start.
            home.pause().stop().destroy();
        }
    }
}
