/*
 * A TextView whose four constructors each apply the typeface returned by
 * AppUtils.getTypefaceRobotoMedium right after the superclass constructor.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TvRobotoMedium extends TextView {
    public TvRobotoMedium(@NonNull Context context) {
        super(context);
        setTypeface(AppUtils.getTypefaceRobotoMedium(context));
    }

    public TvRobotoMedium(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Layout inflation calls this two-argument form. Because setTypeface runs after super has
        // read the XML attributes, it replaces any typeface or font given there.
        super(context, attrs);
        setTypeface(AppUtils.getTypefaceRobotoMedium(context));
    }

    public TvRobotoMedium(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(AppUtils.getTypefaceRobotoMedium(context));
    }

    public TvRobotoMedium(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setTypeface(AppUtils.getTypefaceRobotoMedium(context));
    }
}
