/*
 * Inflates widget_count_time and displays a number in its tvCountTime text view.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.video.recorder.screenrecorder.R;

public class ViewCountTime extends RelativeLayout{
    View rootView;
    TextView tvCountValue;
    public ViewCountTime(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_count_time, this);
        tvCountValue=rootView.findViewById(R.id.tvCountTime);
    }
    /**
     * Writes the value as decimal text, so 3 shows "3" and -1 shows "-1"; like any TextView
     * change, it must run on the main thread.
     */
    public void setCountTime(int time){
        tvCountValue.setText(String.valueOf(time));
    }

}
