/*
 * Wraps a platform ActionBar through the ActionBarExt custom container. The constructor empties
 * the container, wires the back-up button, installs a centred title text view and picks a
 * background. Later calls place views by id in the start, centre and end slots, or remove them.
 * Back-up presses, whether from the button or from performBackUpClick, go to a registered
 * ActionBarBackupOnClickListener, or finish the activity when none is set. show and hide drive the
 * ActionBar and record a flag that isShowing reads back. onDestory detaches the title view and, by
 * reflection, strips ActionBarExt entries from the application's component callbacks list.
 */
package com.htc.videohighlights.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.zeroediting.R;
import com.htc.zeroediting.util.ThemeColorsUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HighlightActionBarExt extends ActionBarExt {

    protected static final Logger LOG = Logger.getLogger(HighlightActionBarExt.class.getName());

    /**
     * Lets callers replace the default back-up action of finishing the activity; register it with
     * setBackUpOnClickListener.
     */
    public interface ActionBarBackupOnClickListener {
        void onClick();
    }

    private Activity mActivity = null;

    private ColorDrawable mColorDrawable = null;
    private Drawable mTextureDrawable = null;
    /**
     * When null, back-up presses finish the activity instead.
     */
    protected ActionBarBackupOnClickListener mBackupListener = null;

    private ActionBarContainer mActionBarContainer;

    private VHActionBarText mVHActionBarText;
    private VHActionBarItemView mBeatsIndicator = null;
    protected Context mContext;
    private ActionBarItemView mBackupActionBarItemView;
    private ActionBar m_ActionBar = null;

    /**
     * Changed only by show and hide, and only when the ActionBar is non-null, so it starts false
     * even if the bar is already visible.
     */
    private Boolean mIsShowing = false;

    public HighlightActionBarExt(Activity act, ActionBar actionbar) {
        super(act, actionbar);

        mActivity = act;
        m_ActionBar = actionbar;
        mContext = act.getApplicationContext();

        mActionBarContainer = getCustomContainer();
        // Emptied so that only the views this class adds appear in the container.
        mActionBarContainer.removeAllViews();

        mActivity.getResources();
        mActionBarContainer.setBackUpEnabled(true);
        // Same decision order as performBackUpClick: the registered listener first, else finishing
        // the activity.
        mActionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackupListener != null) {
                    mBackupListener.onClick();
                } else if (act != null) {
                    act.finish();
                }
            }
        });

        mVHActionBarText = new VHActionBarText(act.getApplicationContext());

        // The id vh_actionbar_center lets a later setCenterView call with that id replace this
        // title view.
        setCenterView(R.id.vh_actionbar_center, mVHActionBarText);

        mBeatsIndicator = new VHActionBarItemView(mContext);
        mBeatsIndicator.setClickable(false);
        mBeatsIndicator.setFocusable(false);

        // Both drawables must exist before the onConfigurationChange call below, which chooses
        // between them.
        mColorDrawable = new ColorDrawable(ThemeColorsUtils.getMultiplyColorI(mContext));
        mTextureDrawable = HtcCommonUtil.getCommonThemeTexture(mContext, R.styleable.CommonTexture_android_headerBackground);

        onConfigurationChange(mContext.getResources().getConfiguration());
    }

    /**
     * Landscape always uses the colour drawable. Other orientations use the theme texture when one
     * was found, else the colour. Example: portrait with a null texture still gets the colour
     * drawable.
     */
    public void onConfigurationChange(Configuration newConfig) {

        if (mTextureDrawable != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setBackgroundDrawable(mColorDrawable);
            } else {
                setBackgroundDrawable(mTextureDrawable);
            }

        } else {
            setBackgroundDrawable(mColorDrawable);
        }
    }

    public void addLoadingIndicator() {

        if (mActionBarContainer != null) mActionBarContainer.setProgressVisibility(View.VISIBLE);
    }

    public void removeLoadingIndicator() {

        if (mActionBarContainer != null) mActionBarContainer.setProgressVisibility(View.GONE);
    }

    /**
     * Detaching first means repeated calls leave a single indicator on the right, since Android
     * refuses to add a view that still has a parent.
     */
    public void addBeatsIndicator() {
        removeBeatsIndicator();
        if (mActionBarContainer != null && mBeatsIndicator != null) {
            mActionBarContainer.addRightView(mBeatsIndicator);
        }
    }

    public void removeBeatsIndicator() {
        ViewParent parent = null;
        if (mBeatsIndicator != null) {
            parent = mBeatsIndicator.getParent();
        }
        if (parent != null && (parent instanceof ViewGroup)) {
            ((ViewGroup) parent).removeView(mBeatsIndicator);
        }
    }

    /**
     * An id of zero or below hides the indicator and keeps its last icon. A positive id sets the
     * icon and shows it.
     */
    public void setBeatsIndicatorRes(int resId) {
        if (mBeatsIndicator != null) {
            if (resId > 0) {
                mBeatsIndicator.setIcon(resId);
                mBeatsIndicator.setVisibility(View.VISIBLE);
            } else {
                mBeatsIndicator.setVisibility(View.GONE);
            }
        }
    }

    public void show() {
        if (m_ActionBar != null) {
            m_ActionBar.show();
            mIsShowing = true;
        }

    }

    public void hide() {
        if (m_ActionBar != null) {
            m_ActionBar.hide();
            mIsShowing = false;
        }

    }

    /**
     * Reports the flag recorded by show and hide, not the ActionBar's own state.
     */
    public boolean isShowing() {
        return mIsShowing;
    }

    public void updateTitleText(final String title) { // update the title in the
                                                      // action bar
        mVHActionBarText.setPrimaryText(title);
    }

    /**
     * The three setters share one pattern: remove any container view already holding resId, tag
     * the new view with that id, then add it to the slot. Example: setRightView(id, a) then
     * setRightView(id, b) leaves only b. A null view or a null container makes the call do
     * nothing.
     */
    public void setRightView(int resId, View view) {
        if (mActionBarContainer != null && view != null) {
            removeViewIfExist(resId);
            view.setId(resId);
            mActionBarContainer.addEndView(view);
        }
    }

    public void setLeftView(int resId, View view) {
        if (mActionBarContainer != null && view != null) {
            removeViewIfExist(resId);
            view.setId(resId);
            mActionBarContainer.addStartView(view);
        }
    }

    public void setCenterView(int resId, View view) {
        if (mActionBarContainer != null && view != null) {
            removeViewIfExist(resId);
            view.setId(resId);
            mActionBarContainer.addCenterView(view);
        }
    }

    public void removeViewIfExist(int resId) {
        if (mActionBarContainer != null) {
            View view = mActionBarContainer.findViewById(resId);
            if (view != null) {
                mActionBarContainer.removeView(view);
            }
        }
    }

    /**
     * Passing null restores the default of finishing the activity.
     */
    public void setBackUpOnClickListener(ActionBarBackupOnClickListener listner) {
        mBackupListener = listner;
    }

    public void performBackUpClick() {
        if (mBackupListener != null) {
            mBackupListener.onClick();
        } else if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * Removing the title view comes before the reflective step, so the view is detached even if
     * that step fails.
     */
    public void onDestory(Activity activity) {
        Application application = activity.getApplication();
        if (mActionBarContainer != null) {
            mActionBarContainer.removeView(mVHActionBarText);
        }
        try {
            // Drop the ActionBarExt component callbacks still registered on the application
            Field componentsCallbackField = Application.class.getDeclaredField("mComponentCallbacks");
            componentsCallbackField.setAccessible(true);
            Object object = componentsCallbackField.get(application);
            // Proceeds only when the private field holds a List. Entries match when their class
            // name contains the ActionBarExt name, which includes inner classes such as
            // ActionBarExt$1. Removal goes through the iterator so the list can change while it is
            // being walked.
            if (object instanceof List) {
                List list = (List) object;
                ListIterator iterator = list.listIterator();
                while (iterator.hasNext()) {
                    Object componentCallbacks = iterator.next();
                    String className = componentCallbacks.getClass().getName();
                    if (className.contains("com.htc.lib1.cc.widget.ActionBarExt")) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing field or denied access, is logged and ignored.
            LOG.log(Level.SEVERE, null, e);
        }
    }

    public VHActionBarText getActionBarText() {
        return mVHActionBarText;
    }
}
