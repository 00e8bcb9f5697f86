package com.rentazo.lareina.helpers;

/**
 * Play state sent from RadioService (and the track dialogs) to the screens through EventBus.
 */
public class RadioToViewEvent {

    int type;
    String action;

    public String getAction() {
        return this.action;
    }

    public RadioToViewEvent(int type, String action) {
        this.type = type;
        this.action = action;
    }
}
