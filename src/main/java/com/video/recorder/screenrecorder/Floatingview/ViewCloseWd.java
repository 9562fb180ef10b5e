/*
 * Inflates widget_close_wd and reports its layoutValue image width to EventBus subscribers as an
 * EventSizeViewClose.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.video.recorder.screenrecorder.Model.EventSizeViewClose;
import com.video.recorder.screenrecorder.R;

import org.greenrobot.eventbus.EventBus;

public class ViewCloseWd extends LinearLayout {
    View rootView;
    ImageView layoutValue;
    public ViewCloseWd(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_close_wd, this);
        layoutValue=rootView.findViewById(R.id.layoutValue);
        getSize();

       }
    private void getSize(){
        // The read is deferred through post because the view is not laid out during construction
        // and getWidth would return 0; the runnable runs on the main thread once the view is
        // attached.
        layoutValue.post(new Runnable() {
            @Override
            public void run() {

                EventBus.getDefault().post(new EventSizeViewClose(layoutValue.getWidth()));
                Log.d("##", "run: ");
            }
        });
    }
}
