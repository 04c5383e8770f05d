/*
 * EventBus message holding only the posting class; ChatListFragment answers it by reloading.
 */
package com.gallanor.frankchat.controller.events;

public class JwtEvent {
    public Class eventClass;

    public JwtEvent(Class eventClass) {
        this.eventClass = eventClass;
    }
}
