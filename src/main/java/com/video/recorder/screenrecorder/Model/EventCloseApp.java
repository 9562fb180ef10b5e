package com.video.recorder.screenrecorder.Model;

/**
 * Asks MainActivity to close, sent when recording starts.
 */
public class EventCloseApp {
    boolean isClose;

    public EventCloseApp(boolean isClose) {
        this.isClose = isClose;
    }

    public boolean isClose() {
        return isClose;
    }
}
