package com.video.recorder.screenrecorder.Model;

/**
 * Tells RecorderService that the countdown is over and recording may start.
 */
public class EventStartRecorder {
    boolean isStart;

    public EventStartRecorder(boolean isStart) {
        this.isStart = isStart;
    }

    public boolean isStart() {
        return isStart;
    }
}
