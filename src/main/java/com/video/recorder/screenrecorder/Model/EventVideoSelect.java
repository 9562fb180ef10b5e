/*
 * Mutable holder pairing a list of strings with a location, a count and a show flag. The
 * constructor takes location before the flag, so its argument order differs from the field order.
 * The list is kept as the very reference the caller passed, with no copy.
 */
package com.video.recorder.screenrecorder.Model;

import java.util.ArrayList;

public class EventVideoSelect {
    boolean isShow;
    int location,count;
    ArrayList<String> lstVideo;

    public EventVideoSelect(int location, boolean isShow, int count, ArrayList<String> lstVideo) {
        this.isShow = isShow;
        this.location = location;
        this.count = count;
        this.lstVideo = lstVideo;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<String> getLstVideo() {
        return lstVideo;
    }

    public void setLstVideo(ArrayList<String> lstVideo) {
        this.lstVideo = lstVideo;
    }
}
