package com.video.recorder.screenrecorder.Model;

/**
 * Asks the service to remove the camera overlay.
 */
public class EventCloseViewCamera {
    boolean isClose;

    public EventCloseViewCamera(boolean isClose) {
        this.isClose = isClose;
    }

    public boolean isClose() {
        return isClose;
    }
}
