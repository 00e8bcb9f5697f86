/*
 * Holds one post from the JSON feed, filled by Gson through the @SerializedName keys, and passes
 * it between Android components as a Parcelable. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, and the tag list, fields map and web content go through
 * Java serialization. Some getters clean values on the way out: the title gets HTML entities
 * turned into quotes and the photo URL loses a "-50x50" suffix. getTagText picks a category name
 * from the tag list, or falls back to the text given to setTagText.
 */
package com.rentazo.lareina.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class News implements Parcelable {

    /**
     * One entity, named or numbered, so "&quot;" and "&#8220;" each match separately, and a bare
     * "&" with the text after it is left as it is.
     */
    private static final Pattern WEIRD_TEXT = Pattern.compile("&(#?\\w+);");
    /**
     * Required by the Parcelable contract; the system calls it to rebuild News objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<News> CREATOR
            = new Parcelable.Creator<News>() {
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        public News[] newArray(int size) {
            return new News[size];
        }
    };

    @SerializedName("post_title")
    private String title;
    @SerializedName("post_content")
    private String content;
    @SerializedName("post_imagen")
    private String photoURL;
    @SerializedName("post_url")
    private String newsURL;
    /**
     * Not annotated, so Gson fills it only from a JSON key named "position"; otherwise it stays 0.
     */
    private int position;

    @SerializedName("post_fecha")
    private String date;

    @SerializedName("post_categoria")
    private ArrayList<Tag> tag;

    /**
     * Label given through setTagText, which getTagText returns only when the tag list is null.
     */
    private String tagText;

    @SerializedName("post_send")
    private String contest_post_url;
    /**
     * Raw map filled straight from the JSON; it is parceled with writeSerializable, so its keys
     * and values must be serializable too.
     */
    @SerializedName("fields")
    private HashMap fields;
    @SerializedName("post_content_web")
    private ArrayList<String> contentWeb;
    @SerializedName("post_condiciones")
    private String contestTerms;

    /**
     * Reads in the same order writeToParcel writes; changing one order without the other shifts
     * every later field.
     */
    private News(Parcel in) {
        title = in.readString();
        content = in.readString();
        photoURL = in.readString();
        newsURL = in.readString();
        date = in.readString();
        position = in.readInt();
        tagText = in.readString();
        tag = (ArrayList<Tag>) in.readSerializable();
        contest_post_url = in.readString();
        fields = (HashMap) in.readSerializable();
        contentWeb = (ArrayList<String>) in.readSerializable();
        contestTerms = in.readString();
    }

    public News() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(photoURL);
        dest.writeString(newsURL);
        dest.writeString(date);
        dest.writeInt(position);
        dest.writeString(tagText);
        dest.writeSerializable(tag);
        dest.writeString(contest_post_url);
        dest.writeSerializable(fields);
        dest.writeSerializable(contentWeb);
        dest.writeString(contestTerms);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the same field as getContest_post_url.
     */
    public String getContestUrl() {
        return contest_post_url;
    }

    /**
     * @return The news title.
     */
    public String getTitle() {
        // Expects a non-null title, because creating the matcher on null throws
        // NullPointerException.
        return removeWeirdText(title);
    }

    /**
     * @return News photo url.
     */
    public String getPhotoURL() {
        // Removes every "-50x50", e.g. "photo-50x50.jpg" becomes "photo.jpg"; expects a non-null
        // URL.
        return removeDimen(photoURL);
    }

    /**
     * @return The news url.
     */
    public String getNewsURL() {
        return newsURL;
    }

    /**
     * @return News position from the full list.
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return News date.
     */
    public String getDate() {
        return date;
    }

    /**
     * @return News content.
     */
    public String getContent() {
        return content;
    }

    /**
     * @return News web content.
     */
    public ArrayList<String> getContentWeb() {
        return contentWeb;
    }

    /**
     * @return Contest post url.
     */
    public String getContest_post_url() {
        return contest_post_url;
    }

    public String getContestTerms() {
        return contestTerms;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTagText(String tagText) {
        this.tagText = tagText;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * @return News tag text.
     */
    public String getTagText() {
        // With two or more tags the second tag's name wins, e.g. tags named A and B give "B"; one
        // tag gives its name and an empty list gives "".
        if (tag != null) {
            if (tag.size() > 1) {
                return tag.get(1).getName();
            } else if (tag.size() == 1) {
                return tag.get(0).getName();
            } else {
                return "";
            }
        } else if ((content == null || content.isEmpty()) || "Concurso".equalsIgnoreCase(tagText)) {
            return tagText;
        } else {
            return "";
        }
    }

    private String removeDimen(String string) {
        return string.replace("-50x50", "");
    }

    private String removeWeirdText(String text) {
        Matcher m = WEIRD_TEXT.matcher(text);
        // Every entity becomes a double quote, e.g. "&#8220;Hi&#8221;" becomes "\"Hi\"".
        return m.replaceAll("\"");
    }

    /**
     * Serializable because the tag list is written with writeSerializable; Gson fills name from
     * the "name" key.
     */
    private static class Tag implements Serializable {
        @SerializedName("name")
        String name;

        public String getName() {
            return name;
        }
    }

    public HashMap getFields() {
        return fields;
    }
}
