/*
 * The same pattern on AppCompatTextView. Each of its three constructors applies
 * AppUtils.getTypefaceRobotoRegular after super, so this font wins over one set in XML attributes.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class TvRobotoRegular extends AppCompatTextView {
    public TvRobotoRegular(@NonNull Context context) {
        super(context);
        setTypeface(AppUtils.getTypefaceRobotoRegular(context));
    }

    public TvRobotoRegular(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setTypeface(AppUtils.getTypefaceRobotoRegular(context));
    }

    public TvRobotoRegular(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(AppUtils.getTypefaceRobotoRegular(context));
    }
}
