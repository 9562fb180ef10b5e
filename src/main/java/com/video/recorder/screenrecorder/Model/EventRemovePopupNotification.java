package com.video.recorder.screenrecorder.Model;

/**
 * Sent once a screenshot from the popup notification was shared or deleted.
 */
public class EventRemovePopupNotification {
    boolean isRemove;

    public EventRemovePopupNotification(boolean isRemove) {
        this.isRemove = isRemove;
    }
}
