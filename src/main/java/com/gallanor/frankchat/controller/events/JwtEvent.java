package com.gallanor.frankchat.controller.events;

/**
 * Event with no payload; ChatListFragment reacts by reloading the user and requesting its list
 * again.
 */
public class JwtEvent {
    public Class c;

    public JwtEvent(Class eventClass) {
        this.c = eventClass;
    }
}
