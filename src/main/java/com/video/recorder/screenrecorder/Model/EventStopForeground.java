package com.video.recorder.screenrecorder.Model;

/**
 * Asks RecorderService to leave the foreground.
 */
public class EventStopForeground {
    boolean isStop;

    public EventStopForeground(boolean isStop) {
        this.isStop = isStop;
    }
}
