package com.video.recorder.screenrecorder.Model;

/**
 * Hands a viewer the list callback and the index of the item it shows.
 */
public class EventItemSelect {
    IReloadFileDelete iReloadFileDelete;
    int index;

    public EventItemSelect(IReloadFileDelete iReloadFileDelete, int index) {
        this.iReloadFileDelete = iReloadFileDelete;
        this.index = index;
    }

    public IReloadFileDelete getiReloadFileDelete() {
        return iReloadFileDelete;
    }

    public int getIndex() {
        return index;
    }
}
