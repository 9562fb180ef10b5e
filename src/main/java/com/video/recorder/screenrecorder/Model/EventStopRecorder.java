package com.video.recorder.screenrecorder.Model;

/**
 * Asks RecorderService to stop: type 152 pauses, 151 stops.
 */
public class EventStopRecorder {
    int type;
    boolean isPause;

    public EventStopRecorder(int type, boolean isPause) {
        this.type = type;
        this.isPause = isPause;
    }

    public int getType() {
        return type;
    }
}
