package com.video.recorder.screenrecorder.Model;

import java.util.ArrayList;

/**
 * Asks the video list at a location to update the given paths: 206 removes, 207 unchooses.
 */
public class EventUpdateListVideo {
    int location;
    int typeUpdate;
    ArrayList<String> lstPathVideo;

    public EventUpdateListVideo(int location, int typeUpdate, ArrayList<String> lstPathVideo) {
        this.location = location;
        this.typeUpdate = typeUpdate;
        this.lstPathVideo = lstPathVideo;
    }

    public int getLocation() {
        return location;
    }

    public int getTypeUpdate() {
        return typeUpdate;
    }

    public ArrayList<String> getLstPathVideo() {
        return lstPathVideo;
    }
}
