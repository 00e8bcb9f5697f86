/*
 * Carries one EventBus message whose contents depend on which constructor built it: a type with a
 * confirmation flag, a type with an action string, or a type with a news list and a position. Any
 * field a constructor does not set keeps its Java default of zero, false or null.
 */
package com.rentazo.lareina.helpers;

import com.rentazo.lareina.models.News;

import java.util.ArrayList;

public class MessageEvent {

    int position;
    int type;
    boolean confirmation;
    String action;
    ArrayList<News> news;


    public int getPosition() {
        return this.position;
    }

    public ArrayList<News> getNews() {
        return this.news;
    }

    public boolean getConfirmation() {
        return this.confirmation;
    }

    public int getType() {
        return this.type;
    }

    public String getAction() {
        return this.action;
    }

    public MessageEvent(int type, boolean confirmation) {
        this.type = type;
        this.confirmation = confirmation;
    }

    public MessageEvent(int type, String action) {
        this.type = type;
        this.action = action;
    }

    //news
    public MessageEvent(int type, ArrayList<News> news, int position) {
        this.type = type;
        this.news = news;
        this.position = position;
    }
}
