/*
 * Holds one audio track from the API JSON, filled by Gson, and carries it between components as a
 * Parcelable. The Parcel constructor reads url, name, author, imageUrl and song in the same order
 * writeToParcel writes them. isPlaying is not parceled, so a track rebuilt from a Parcel has it
 * null until setIsPlaying runs.
 */
package com.rentazo.lareina.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Track implements Parcelable {

    @SerializedName("post_name")
    private String name;
    @SerializedName("post_artista")
    private String author;
    @SerializedName("post_audio")
    private String url;
    @SerializedName("post_imagen")
    private String imageUrl;
    @SerializedName("post_cancion")
    private String song;
    /**
     * Boxed, so it can be null; unboxing a null value into a boolean throws NullPointerException.
     */
    private Boolean isPlaying;

    /**
     * Leaves song null, so getName returns name for tracks built here.
     */
    public Track(String name, String author, String url, String imageUrl, Boolean isPlaying) {
        this.url = url;
        this.name = name;
        this.author = author;
        this.imageUrl = imageUrl;
        this.isPlaying = isPlaying;
    }

    protected Track(Parcel in) {
        url = in.readString();
        name = in.readString();
        author = in.readString();
        imageUrl = in.readString();
        song = in.readString();
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    public Boolean getIsPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(Boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        // Falls back to song when name is null, e.g. JSON carrying only post_cancion yields that
        // value as the name.
        return name == null ? song : name;
    }

    public String getAuthor() {
        return author;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(author);
        dest.writeString(imageUrl);
        dest.writeString(song);
    }
}
