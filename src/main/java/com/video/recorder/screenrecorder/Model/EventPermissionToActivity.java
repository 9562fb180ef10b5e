/*
 * Carries a runtime permission request over the event bus to RequestPermission: who asked, the
 * permission names and the callback for the answer; fields are set once and only read back.
 */
package com.video.recorder.screenrecorder.Model;

import java.util.ArrayList;

/**
 * Asks RequestPermission for runtime permissions; the result goes back to the callback.
 */
public class EventPermissionToActivity {
    int locationRequest;
    /**
     * The sender's list is stored as given, not copied.
     */
    ArrayList<String> permission;
    ISuccessRequestPermission isSuccessRequestPermission;

    public EventPermissionToActivity(int locationRequest, ArrayList<String> permission, ISuccessRequestPermission isSuccessRequestPermission) {
        this.locationRequest = locationRequest;
        this.permission = permission;
        this.isSuccessRequestPermission = isSuccessRequestPermission;
    }

    public int getLocationRequest() {
        return locationRequest;
    }

    public ArrayList<String> getPermission() {
        return permission;
    }

    public ISuccessRequestPermission getIsSuccessRequestPermission() {
        return isSuccessRequestPermission;
    }
}
