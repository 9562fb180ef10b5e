package com.video.recorder.screenrecorder.Model;

/**
 * Reports that the camera preview could not start.
 */
public class EventErrorCamera {
    boolean isError;

    public EventErrorCamera(boolean isError) {
        this.isError = isError;
    }
}
