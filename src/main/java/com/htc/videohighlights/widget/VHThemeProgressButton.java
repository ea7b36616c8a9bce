/*
 * Progress button that recolors its background with the app's overlay theme color. After each of
 * its four constructors runs the superclass constructor, init uses reflection. It reads the
 * superclass's private mBackground object and writes the overlay color into that object's private
 * int field mOverlayColor.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.htc.lib1.cc.widget.HtcProgressButton;
import com.htc.zeroediting.util.ThemeColorsUtils;

import java.lang.reflect.Field;

public class VHThemeProgressButton extends HtcProgressButton {

    private static final String TAG = VHThemeProgressButton.class.getSimpleName();

    public VHThemeProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VHThemeProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VHThemeProgressButton(Context context, boolean contentMultiply, int mode) {
        super(context, contentMultiply, mode);
        init(context);
    }

    public VHThemeProgressButton(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The lookup uses the runtime class's superclass, so it reaches HtcProgressButton's field
        // only when this object's runtime class is exactly VHThemeProgressButton.
        try {
            Log.d(TAG, "init");

            // use reflection
            Field mBackgroundField = this.getClass().getSuperclass().getDeclaredField("mBackground");
            Log.d(TAG, "background:" + mBackgroundField);
            // getDeclaredField throws NoSuchFieldException rather than returning null, so a
            // missing field ends up in the catch.
            if (mBackgroundField != null) {
                mBackgroundField.setAccessible(true);
                // A null background means nothing is recolored.
                Object mBackgroundObj = mBackgroundField.get(this);
                Log.d(TAG, "backgroundObj:" + mBackgroundObj);
                if (mBackgroundObj != null) {
                    // Searches only the background object's runtime class, not its superclasses.
                    Field mOverlayColorField = mBackgroundObj.getClass().getDeclaredField("mOverlayColor");
                    Log.d(TAG, "overlayColor:" + mOverlayColorField);
                    if (mOverlayColorField != null) {
                        mOverlayColorField.setAccessible(true);
                        mOverlayColorField.setInt(mBackgroundObj, ThemeColorsUtils.getOverlayColorI(context));
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure is logged at debug level, and the button keeps the color the
            // superclass gave it.
            Log.d(TAG, "failed to init !!!", e);
        }
    }

}
