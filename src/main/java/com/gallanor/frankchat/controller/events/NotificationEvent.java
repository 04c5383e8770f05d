package com.gallanor.frankchat.controller.events;

import com.gallanor.frankchat.model.vos.NotificationVO;

/**
 * Posted on the EventBus when a push message arrives; eventClass names the sending class and
 * notificationVO holds the message data fields.
 */
public class NotificationEvent {
    public Class eventClass;
    public NotificationVO notificationVO;

    public NotificationEvent(Class eventClass, NotificationVO notificationVO) {
        this.eventClass = eventClass;
        this.notificationVO = notificationVO;
    }

}
