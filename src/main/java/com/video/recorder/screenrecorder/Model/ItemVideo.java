/*
 * Mutable state for one video entry: a path, an int status, a date, an optional bitmap, a total
 * and a playing time, and chosen and playing flags. The copy constructor takes path, status,
 * bitmap, both times and date from the other item but not the two flags, so a copy starts unchosen
 * and not playing. The copied bitmap is the same object, not a new one.
 */
package com.video.recorder.screenrecorder.Model;

import android.graphics.Bitmap;

public class ItemVideo {
    public static final int TYPE_STOP = 190;
    public static final int TYPE_PAUSE = 191;
    public static final int TYPE_PLAY = 192;
    String pathVideo;
    int status;
    /**
     * Null until setBitmap is called, since neither the three-argument constructor nor the field
     * initialiser sets it.
     */
    Bitmap bitmap;
    boolean isChoose = false;
    /**
     * Both start at 0 and change only through their setters.
     */
    int timeVideo = 0, timePlaying = 0;
    long date;
    boolean isPlay = false;

    public ItemVideo(String pathVideo, int status, long date) {
        this.pathVideo = pathVideo;
        this.status = status;
        this.date = date;
    }

    public ItemVideo(ItemVideo other) {
        this.pathVideo = other.getPathVideo();
        this.status = other.getStatus();
        this.bitmap = other.getBitmap();
        this.timeVideo = other.getTimeVideo();
        this.timePlaying = other.getTimePlaying();
        this.date = other.getDate();
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    public int getTimeVideo() {
        return timeVideo;
    }

    public void setTimeVideo(int timeVideo) {
        this.timeVideo = timeVideo;
    }

    public int getTimePlaying() {
        return timePlaying;
    }

    public void setTimePlaying(int timePlaying) {
        this.timePlaying = timePlaying;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPathVideo() {
        return pathVideo;
    }

    public void setPathVideo(String pathVideo) {
        this.pathVideo = pathVideo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
