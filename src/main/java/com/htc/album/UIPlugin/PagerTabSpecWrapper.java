package com.htc.album.UIPlugin;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;

/**
 * One tab (or plugin entry) of the gallery: its tag, titles and order, and either the fragment
 * class that shows it or the package/class of a plugin activity. Specs sort by tab order.
 */
public class PagerTabSpecWrapper implements Comparable<PagerTabSpecWrapper> {
    private static final String TAG = "PagerTabSpecWrapper";

    private final Context mContext;
    private String mTabTag;
    private String mTabTitle;
    private String mTabSubTitle = null;
    private int mTabOrder;
    private String mFragmentClassName = null;
    private Bundle mFragmentArguments = null;
    private boolean mIsTabPlugin = false;
    private String mPackageName = null;
    private String mClassName = null;
    private Drawable mItemDrawable = null;
    private boolean mSupportDrm = false;
    private boolean mSupportCloud = false;
    private boolean mSupportZoe = false;
    private int mControlID = 0;

    public PagerTabSpecWrapper(Context context, String tabTag, String tabTitle, int tabOrder) {
        mContext = context;
        mTabTag = tabTag;
        mTabTitle = tabTitle;
        mTabOrder = tabOrder;
    }

    /** A tab shown by a fragment of the gallery itself. */
    public PagerTabSpecWrapper(Context context, String tabTag, String tabTitle, int tabOrder,
            String fragmentClassName, Bundle fragmentArguments) {
        this(context, tabTag, tabTitle, tabOrder);
        mFragmentClassName = fragmentClassName;
        mFragmentArguments = fragmentArguments;
    }

    /**
     * A tab from a tab plugin's data bundle (keys package_name, tab_bar_title, fragment_class_name,
     * tab_order, tag_name); null without a tag or fragment class.
     */
    public static PagerTabSpecWrapper fromTabPluginBundle(Context context, Bundle data) {
        if (data == null || data.getString("tag_name") == null || data.getString("fragment_class_name") == null) {
            Log.w(TAG, "[fromTabPluginBundle] incomplete plugin data: " + data);
            return null;
        }
        PagerTabSpecWrapper spec = new PagerTabSpecWrapper(context, data.getString("tag_name"),
                data.getString("tab_bar_title"), data.getInt("tab_order"), data.getString("fragment_class_name"), null);
        spec.mIsTabPlugin = true;
        spec.mPackageName = data.getString("package_name");
        spec.mClassName = spec.mFragmentClassName;
        return spec;
    }

    /** Whether the tab's fragment class is in this build. */
    public boolean isAvailable() {
        if (mFragmentClassName == null) return false;
        try {
            Class<?> c = Class.forName(mFragmentClassName);
            return Fragment.class.isAssignableFrom(c);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** A new fragment for the tab, or null when its class is missing or can not be made. */
    public Fragment getTabFragment(Context context) {
        if (!isAvailable()) {
            Log.w(TAG, "[getTabFragment] not available: " + mFragmentClassName);
            return null;
        }
        try {
            Bundle args = mFragmentArguments == null ? null : new Bundle(mFragmentArguments);
            return Fragment.instantiate(context != null ? context : mContext, mFragmentClassName, args);
        } catch (RuntimeException e) {
            Log.w(TAG, "[getTabFragment] " + mFragmentClassName + ": " + e);
            return null;
        }
    }

    public String getTabTag() { return mTabTag; }
    public String getTabTitle() { return mTabTitle; }
    /** The title; a plugin without one is named by its app's label. */
    public String getTabTitle(Context context) {
        if (mTabTitle != null || mPackageName == null || context == null) return mTabTitle;
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(mPackageName, 0)));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    public void setTabTitle(String title) { mTabTitle = title; }
    public String getTabSubTitle() { return mTabSubTitle; }
    public void setTabSubTitle(String subTitle) { mTabSubTitle = subTitle; }
    public int getTabOrder() { return mTabOrder; }
    public void setTabOrder(int order) { mTabOrder = order; }
    public boolean isTabPlugin() { return mIsTabPlugin; }

    public void setPackageAndClass(String packageName, String className) {
        mPackageName = packageName;
        mClassName = className;
    }

    public String getPackageName() { return mPackageName; }
    public String getClassName() { return mClassName; }
    public Drawable getItemDrawable() { return mItemDrawable; }
    public void setItemDrawable(Drawable drawable) { mItemDrawable = drawable; }
    public boolean supportDRM() { return mSupportDrm; }
    public void setDrmSupport(boolean support) { mSupportDrm = support; }
    public boolean supportCloud() { return mSupportCloud; }
    public void setCloudSupport(boolean support) { mSupportCloud = support; }
    public boolean supportZoe() { return mSupportZoe; }
    public void setZoeSupport(boolean support) { mSupportZoe = support; }
    public int getControlID() { return mControlID; }
    public void setControlID(int id) { mControlID = id; }

    @Override
    public int compareTo(PagerTabSpecWrapper other) {
        return Integer.compare(mTabOrder, other.mTabOrder);
    }
}
