package com.video.recorder.screenrecorder.Model;

import java.util.ArrayList;

/**
 * Result of a delete: whether every file went, how many did and which.
 */
public interface DeleteMediaSuccess {
    void deleteSuccess(boolean isSuccess, int countDeleted, ArrayList<String> lstPathDeleted);
}
