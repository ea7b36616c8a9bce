/*
 * Common base activity that applies the theme and paints the window and action bar background. A
 * theme-change observer only sets a flag, and the next onResume acts on it by recreating the
 * activity. When a status bar is requested, the window becomes a two-layer drawable: a themed top
 * strip the height of the status bar, over the app background. The strip and the action bar use a
 * texture in portrait and the plain multiply color in landscape. Both are switched again on each
 * configuration change. Subclasses must call initActionBar and receive its custom container
 * through setupActionBarInternal.
 */
package com.htc.photoenhancer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.htc.lib1.cc.util.ActionBarUtil;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;

public abstract class BaseActivity extends Activity {
    /**
     * Set by mThemeChangeObserver and cleared in onResume.
     */
    private boolean mIsThemeChanged = false;
    private boolean mIsShowStatusBar = false;
    private LayerDrawable mWindowBkg;
    private int mStatusBarHeight;
    private Drawable mTextureDrawable;
    private ColorDrawable mColorDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default path gives no status-bar strip.
        onCreate(savedInstanceState, false);
    }

    protected void onCreate(Bundle savedInstanceState, boolean isShowStatusBar) {
        super.onCreate(savedInstanceState);

        HtcCommonUtil.initTheme(this, 3);
        // The observers are registered for flags 0 and 1, and onDestroy unregisters the same pair.
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mThemeChangeObserver);

        mIsShowStatusBar = isShowStatusBar;
        if (mIsShowStatusBar) {
            Window window = getWindow();
            // A translucent status bar lets the window draw beneath it, which is why the
            // background below is layered.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            mStatusBarHeight = PEUtils.getStatusBarHeight(this);
            int multiplyColor = CustSkinnable.getColor_Multiply(this);
            mColorDrawable = new ColorDrawable(multiplyColor);

            Drawable[] drawables = new Drawable[] {
                    mColorDrawable,
                    getResources().getDrawable(R.drawable.common_app_bkg_dark)
            };

            mWindowBkg = new LayerDrawable(drawables);
            // Layer 1 starts mStatusBarHeight pixels down, so layer 0 shows only in the status-bar
            // strip. For example, with a 75 px status bar the app background begins at y=75.
            mWindowBkg.setLayerInset(1, 0, mStatusBarHeight, 0, 0);
            window.setBackgroundDrawable(mWindowBkg);
            // Gives layer 0 the id 0, so setDrawableByLayerId(0, ...) can swap the strip's
            // drawable later.
            mWindowBkg.setId(0, 0);

            mTextureDrawable = CustSkinnable.getTextureForStatusBar(this);
            // Top gravity draws the bitmap at its own size, anchored to the top, instead of
            // stretching it over the strip.
            if (mTextureDrawable instanceof BitmapDrawable) {
                ((BitmapDrawable)mTextureDrawable).setGravity(Gravity.TOP);
            }

            switchStatusBarBkg(getResources().getConfiguration().orientation);
        } else {
            getWindow().setBackgroundDrawableResource(R.drawable.common_app_bkg_dark);
        }
    }

    private void switchStatusBarBkg(int orientation) {
        // Landscape always uses the plain color, while portrait prefers the texture and falls back
        // to the color when there is none.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mWindowBkg.setDrawableByLayerId(0, mColorDrawable);
        } else {
            mWindowBkg.setDrawableByLayerId(0, mTextureDrawable != null ? mTextureDrawable : mColorDrawable);
        }
    }

    private final Drawable getActionBarBackgroundDrawable(int orientation) {
        Drawable drawable;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            drawable = mColorDrawable;
        } else {
            // There may be no theme texture, and in that case portrait uses the multiply color
            // too.
            drawable = CustSkinnable.getTextureForActionBar(this);
            if(drawable == null){
                drawable = mColorDrawable;
            }
        }
        return drawable;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsThemeChanged) {
            // Posting defers recreate() to the next animation frame instead of calling it inside
            // onResume.
            getWindow().getDecorView().postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    HtcCommonUtil.notifyChange(BaseActivity.this, 4);
                    // recreate activity when Theme Changed
                    recreate();
                }
            });
            // Cleared at once, so one theme change causes exactly one recreate.
            mIsThemeChanged = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HtcCommonUtil.unregisterThemeChangeObserver(0, mThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mThemeChangeObserver);
    }

    private HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {
        @Override
        public void onThemeChange(int nRegFlag) {
                // Only the two registered flags mark the theme as changed.
                if (nRegFlag == 0 || nRegFlag == 1) {
                    // recreate on the next onResume
                    mIsThemeChanged = true;
                }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HtcCommonUtil.updateCommonResConfiguration(this);
        if (mIsShowStatusBar) {
            switchStatusBarBkg(newConfig.orientation);
        }
        // Runs even without a status bar, so the library background is reapplied after the
        // resources update.
        setActionBarBackgroundByOrientation(newConfig.orientation);
    }

    protected void setActionBarBackgroundByOrientation(int orientation) {
        Drawable drawable;
        if (mIsShowStatusBar) {
            drawable = getActionBarBackgroundDrawable(orientation);
            // mActionBar is null until initActionBar runs, and until then only the window
            // background changes.
            if (mActionBar != null) {
                mActionBar.setBackgroundDrawable(drawable);
            }
        } else if (mActionBar != null) {
            // Without a status bar, the library's background is used for every orientation.
            drawable = ActionBarUtil.getActionBarBackground(this, 1);
            mActionBar.setBackgroundDrawable(drawable);
        }
    }

    protected ActionBarExt mActionBar;
    /**
     * mActionBar is assigned before the background call because that call skips a null mActionBar.
     * Only then does the subclass get the custom container.
     */
    protected void initActionBar() {
        mActionBar = new ActionBarExt(getWindow(), getActionBar());
        setActionBarBackgroundByOrientation(getResources().getConfiguration().orientation);
        setupActionBarInternal(mActionBar.getCustomContainer());
    }
    protected abstract void setupActionBarInternal(ActionBarContainer customContainer);
}
