/*
 * One recorder status code plus a flag: with 160 it marks a resumed recording, with 162 or 161
 * whether it was a pause.
 */
package com.video.recorder.screenrecorder.Model;

/**
 * Recorder status: 160 ready to start, 162 paused, 161 stopped.
 */
public class EventStatusRecorder {
    int status;
    boolean isPause;

    public EventStatusRecorder(int status, boolean isPause) {
        this.status = status;
        this.isPause = isPause;
    }

    public int getStatus() {
        return status;
    }

    public boolean isPause() {
        return isPause;
    }
}
