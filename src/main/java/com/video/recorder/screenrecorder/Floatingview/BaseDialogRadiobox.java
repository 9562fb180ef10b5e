/*
 * Wraps a builder for a titled single-choice list that uses this object as the click listener, so
 * a subclass's onClick receives the tapped index.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.video.recorder.screenrecorder.R;

/**
 * Single-choice dialog; callers override onClick to take the chosen index.
 */
public abstract class BaseDialogRadiobox implements DialogInterface.OnClickListener {
    private final AlertDialog.Builder builder;

    public BaseDialogRadiobox(Context context, String title, String[] items, int checked) {
        // checked is the row marked at first; -1 marks none.
        builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setSingleChoiceItems(items, checked, this);
    }

    public void show() {
        // Each call shows a new dialog built from the same builder.
        builder.show();
    }
}
