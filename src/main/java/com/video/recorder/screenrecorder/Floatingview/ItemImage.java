package com.video.recorder.screenrecorder.Floatingview;

/**
 * One screenshot in the grid: its path, whether it is chosen, its tile size and when it was made.
 */
public class ItemImage {
    private final String pathImage;
    private boolean statusChoose;
    private final int size;
    private final long timeCreate;

    /**
     * sizeFile is not shown anywhere, so it is not kept.
     */
    public ItemImage(String pathImage, boolean statusChoose, int size, long sizeFile, long timeCreate) {
        this.pathImage = pathImage;
        this.statusChoose = statusChoose;
        this.size = size;
        this.timeCreate = timeCreate;
    }

    public String getPathImage() {
        return pathImage;
    }

    public boolean isStatusChoose() {
        return statusChoose;
    }

    public void setStatusChoose(boolean statusChoose) {
        this.statusChoose = statusChoose;
    }

    public int getSize() {
        return size;
    }

    public long getTimeCreate() {
        return timeCreate;
    }
}
