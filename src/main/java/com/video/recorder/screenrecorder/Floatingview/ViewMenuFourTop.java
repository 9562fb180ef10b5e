/*
 * Menu variant that inflates widget_menu_four_top into itself and then runs init; ViewMenuBase
 * provides attach and detach animation and click dispatch.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.video.recorder.screenrecorder.R;

public class ViewMenuFourTop extends ViewMenuBase {
    public ViewMenuFourTop(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_menu_four_top, this);
        // Called only after inflation, since lookups go through rootView; the four buttons route
        // clicks to ViewMenuBase.onClick, and btnCenter is not wired.
        init();
    }

    @Override
    public void init() {
        btnCenter = rootView.findViewById(R.id.btnCenter);
        btnCapture = rootView.findViewById(R.id.btnCapture);
        btnEye = rootView.findViewById(R.id.btnEye);
        btnHome = rootView.findViewById(R.id.btnHome);
        btnRecord = rootView.findViewById(R.id.btnRecord);

        btnCapture.setOnClickListener(this);
        btnEye.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnHome.setOnClickListener(this);


    }
}
