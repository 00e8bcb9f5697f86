/*
 * Opens the contest card from the Barranquilla feed and checks the dialog it shows: the joined
 * title and content, the date, the web form that stays hidden until the checkbox is ticked, and
 * the terms link. A second dialog, built from a News parsed from JSON without those contest
 * fields, shows neither the checkbox nor the terms.
 */
package com.rentazo.lareina.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rentazo.lareina.R;
import com.rentazo.lareina.RadioHost;
import com.rentazo.lareina.activities.MainActivity;
import com.rentazo.lareina.models.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContestFragmentTest {

    @Test
    public void contestShowsPrizeWebBlockBehindCheckboxAndTerms() throws Exception {
        RadioHost host = new RadioHost();
        // openFeed stores the city, and the contest shown is the one for that city.
        ActivityController<MainActivity> feed = host.openFeed("Barranquilla");
        host.tapFeedItem(feed.get(), "Concurso");
        // Tapping the card shows a fragment under the tag "dialog".
        View view = feed.get().getSupportFragmentManager().findFragmentByTag("dialog").getView();
        // Title and content are joined by a blank line.
        assertEquals("Concurso Barranquilla\n\nGana dos boletas para el Carnaval.",
                ((TextView) view.findViewById(R.id.content_contest)).getText().toString());
        assertEquals("1 de diciembre de 2026", ((TextView) view.findViewById(R.id.date_tv)).getText().toString());
        View web = view.findViewById(R.id.webView);
        CheckBox checkBox = view.findViewById(R.id.checkBox);
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Handed over whole: the colour's '#' must not end the page.
        assertEquals("<body bgcolor=\"#F0CD00\"><form action=\"http://radio-station.example/concursos/barranquilla/enviar\" "
                + "width=\"100%\" height=\"500\"><input name=\"nombre\"></form>",
                shadowOf((WebView) web).getLastLoadDataWithBaseURL().data);
        // Ticking shows the web form and unticking hides it again.
        checkBox.performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        checkBox.performClick();
        assertEquals(View.GONE, web.getVisibility());
        TextView terms = view.findViewById(R.id.termsTv);
        assertEquals("Términos y Condiciones", terms.getText().toString());
        // The first link span in the terms text points to the city's terms page.
        URLSpan link = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class)[0];
        assertEquals("https://radio-station.example/terminos/barranquilla", link.getURL());

        Bundle args = new Bundle();
        // Holds only a title, content and date, passed as the "contest" parcelable argument of
        // newInstance.
        args.putParcelable("contest", new Gson().fromJson(
                "{\"post_title\":\"Concurso\",\"post_content\":\"Gana un disco.\",\"post_fecha\":\"hoy\"}", News.class));
        ContestFragment plain = ContestFragment.newInstance(args);
        plain.show(feed.get().getSupportFragmentManager(), "plain");
        // Lets the show transaction commit, so the view exists.
        host.settle();
        assertEquals(View.GONE, plain.getView().findViewById(R.id.checkBox).getVisibility());
        assertEquals(View.GONE, plain.getView().findViewById(R.id.termsTv).getVisibility());

        // Dismissed before the feed is destroyed, then the player is released.
        plain.dismiss();
        feed.pause().stop().destroy();
        host.close();
    }
}
