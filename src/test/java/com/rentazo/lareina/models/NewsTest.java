/*
 * Checks the News and Track models in the form the app receives them. Gson builds each model from
 * JSON with the post_ field names, and the tests assert how the tag text, title, photo URL and
 * track name are derived. Other tests write each model to an Android Parcel and read it back,
 * checking that every field survives. Robolectric supplies a working Parcel on the JVM.
 */
package com.rentazo.lareina.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Parses a JSON snippet straight into News, so each test sets only the fields it needs.
     */
    private static News news(String json) {
        return new Gson().fromJson(json, News.class);
    }

    /**
     * The parcel is rewound to position 0 after writing, so the creator reads from the start of
     * the data. Without the rewind, createFromParcel would begin at the end of what was written.
     * The parcel is recycled once the copy is made.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void tagTextComesFromCategoriesOrTheCardTag() {
        // With several categories the last name wins, so Noticias followed by Música gives Música.
        // An empty list gives an empty string.
        assertEquals("Música", news("{\"post_categoria\":[{\"name\":\"Noticias\"},{\"name\":\"Música\"}]}").getTagText());
        assertEquals("Noticias", news("{\"post_categoria\":[{\"name\":\"Noticias\"}]}").getTagText());
        assertEquals("", news("{\"post_categoria\":[]}").getTagText());
        // A News with no categories keeps a tag set through setTagText when that tag is Lo + Nuevo
        // or Concurso. Any other value set this way, such as Otro, still reads as empty.
        News card = new News();
        card.setTagText("Lo + Nuevo");
        assertEquals("Lo + Nuevo", card.getTagText());
        News contest = news("{\"post_content\":\"Gana\"}");
        contest.setTagText("Concurso");
        assertEquals("Concurso", contest.getTagText());
        News other = news("{\"post_content\":\"Texto\"}");
        other.setTagText("Otro");
        assertEquals("", other.getTagText());
        assertEquals("", news("{\"post_content\":\"Texto\"}").getTagText());
    }

    @Test
    public void titleAndPhotoAreCleaned() {
        // The &#8220; and &#8221; entities each come out as a plain double quote, and the photo
        // URL loses its -50x50 size suffix before the extension.
        News item = news("{\"post_title\":\"&#8220;Hola&#8221; &amp; adiós\",\"post_imagen\":\"http://x/pic-50x50.jpg\"}");
        assertEquals("\"Hola\" \" adiós", item.getTitle());
        assertEquals("http://x/pic.jpg", item.getPhotoURL());
    }

    @Test
    public void newsSurvivesAParcel() {
        // Every field is filled, and the two categories make the copied tag B show that the
        // last-category rule still holds after the round trip.
        News copy = roundTrip(news("{\"post_title\":\"T\",\"post_content\":\"C\",\"post_imagen\":\"http://x/p.png\","
                + "\"post_url\":\"http://x/n\",\"post_fecha\":\"hoy\",\"post_categoria\":[{\"name\":\"A\"},{\"name\":\"B\"}],"
                + "\"post_send\":\"http://x/s\",\"post_content_web\":[\"<b>w</b>\"],\"post_condiciones\":\"x/t\"}"), News.CREATOR);
        assertEquals("T", copy.getTitle());
        assertEquals("C", copy.getContent());
        assertEquals("http://x/p.png", copy.getPhotoURL());
        assertEquals("http://x/n", copy.getNewsURL());
        assertEquals("hoy", copy.getDate());
        assertEquals("B", copy.getTagText());
        assertEquals("http://x/s", copy.getContestUrl());
        assertEquals("<b>w</b>", copy.getContentWeb().get(0));
        assertEquals("x/t", copy.getContestTerms());
    }

    @Test
    public void trackNameFallsBackToSongAndSurvivesAParcel() {
        // A track parsed with only a song field reports that song as its name, while the
        // constructor uses its first argument as the name.
        Track song = new Gson().fromJson("{\"post_cancion\":\"Canción\",\"post_artista\":\"A\",\"post_audio\":\"http://x/a.wav\","
                + "\"post_imagen\":\"http://x/i.png\"}", Track.class);
        assertEquals("Canción", song.getName());
        Track named = new Track("Nombre", "A", "http://x/a.wav", "http://x/i.png", true);
        assertEquals("Nombre", named.getName());
        Track copy = roundTrip(song, Track.CREATOR);
        assertEquals("Canción", copy.getName());
        assertEquals("A", copy.getAuthor());
        assertEquals("http://x/a.wav", copy.getUrl());
        assertEquals("http://x/i.png", copy.getImageUrl());
        // The parsed track never sets a playing flag, and the copy reports null for it.
        assertNull(copy.getIsPlaying());
    }
}
