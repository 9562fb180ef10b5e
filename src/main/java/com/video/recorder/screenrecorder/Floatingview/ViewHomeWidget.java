/*
 * Inflates widget_home and exposes its two image views, the layoutWidget container and the
 * tvTimeValue text as public fields, so the code that places this widget can change them directly.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.video.recorder.screenrecorder.R;

public class ViewHomeWidget extends LinearLayout {
    View rootView;
    public ImageView viewShow;
    public ImageView viewHide;
    public RelativeLayout layoutHome;
    public TextView tvTimeValue;
    public int size=0;



    public ViewHomeWidget(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_home, this);
        viewShow=rootView.findViewById(R.id.viewShow_Widget);
        viewHide=rootView.findViewById(R.id.viewHide_Widget);
        layoutHome=rootView.findViewById(R.id.layoutWidget);
        tvTimeValue=rootView.findViewById(R.id.tvTimeValue);

        // Read during construction, before any measure or layout pass has run on this view.
        size=rootView.getHeight();
    }


}
