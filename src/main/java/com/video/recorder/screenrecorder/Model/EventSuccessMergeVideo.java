package com.video.recorder.screenrecorder.Model;

/**
 * Result of a merge; typeTranfer tells a merge of recorded segments from one made from the list.
 */
public class EventSuccessMergeVideo {
    public static final int TYPE_MERGE_RECODER = 170;
    public static final int TYPE_MERGE = 171;

    boolean isSuccess;
    String pathFile;
    int typeTranfer;

    public EventSuccessMergeVideo(boolean isSuccess, String pathFile, int typeTranfer) {
        this.isSuccess = isSuccess;
        this.pathFile = pathFile;
        this.typeTranfer = typeTranfer;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getPathFile() {
        return pathFile;
    }

    public int getTypeTranfer() {
        return typeTranfer;
    }
}
