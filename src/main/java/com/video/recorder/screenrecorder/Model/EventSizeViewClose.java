package com.video.recorder.screenrecorder.Model;

/**
 * Width of the floating close target once it is laid out.
 */
public class EventSizeViewClose {
    int size;

    public EventSizeViewClose(int size) {
        this.size = size;
    }
}
