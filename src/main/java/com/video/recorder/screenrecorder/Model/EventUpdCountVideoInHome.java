package com.video.recorder.screenrecorder.Model;

/**
 * Asks the video list to drop the entry with this path (type 200).
 */
public class EventUpdCountVideoInHome {
    int typeListVideo;
    String videoPath;

    public EventUpdCountVideoInHome(int typeListVideo, String videoPath) {
        this.typeListVideo = typeListVideo;
        this.videoPath = videoPath;
    }

    public int getTypeListVideo() {
        return typeListVideo;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
