/*
 * ViewModel holding one fixed string, set once in the constructor and exposed as read-only
 * LiveData so observers cannot change it.
 */
package com.video.recorder.screenrecorder.Model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class NotificationsModel extends ViewModel {

    private MutableLiveData<String> mText;

    public NotificationsModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
