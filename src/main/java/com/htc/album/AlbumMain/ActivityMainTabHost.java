package com.htc.album.AlbumMain;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.album.AlbumIntro.ActivityNonHtcIntro;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.ActivityMainLocalTabHost;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.helper.IntroPreferences;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The gallery's main screen (the launcher): a tab bar over the current tab. The local tabs
 * (albums, timeline) show the device tab's local scenes; the plugin tabs come from the tab plugins' data
 * bundles (location, places). A tab whose fragment class is not in the build is left out.
 * "goto_scene" (from ActivityMainLocalTabHost.gotoFragment) picks the tab of that scene; a scene
 * of no tab (thumbnails, full screen ...) opens in its own activity.
 */
public class ActivityMainTabHost extends ActivityMainLocalTabHost {
    private static final String LOG_TAG = "ActivityMainTabHost";
    private static final String KEY_CURRENT_TAB = "current_tab_tag";
    static final int REQUEST_NON_HTC_INTRO = 5038;
    /** Apart from every id the scenes give their menu items (1 is the timeline's share). */
    static final int MENU_SETTINGS = 900;

    /** The fragment that shows the local tier-one scenes; its argument "goto_scene" names the scene. */
    static final String LOCAL_FRAGMENT_CLASS = "com.htc.album.TabPluginDevice.FragmentMainLocal";
    static final String TAG_ALBUMS = "SceneLocalFolder2D";
    static final String TAG_TIMELINE = "EventsScene";
    /** Tab plugins: classes with getDataBundle(Context) giving the tab's data bundle. */
    static final String[] TAB_PLUGINS = {
        "com.htc.album.mapview.locationtab.LocationTabPlugin",
        "com.htc.album.mapview.locationtab.PlaceTabPlugin",
    };

    private final ArrayList<PagerTabSpecWrapper> mTabs = new ArrayList<PagerTabSpecWrapper>();
    private final ArrayList<TextView> mTabViews = new ArrayList<TextView>();
    private String mCurrentTabTag = null;
    private Fragment mTabFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurrentTabTag = savedInstanceState.getString(KEY_CURRENT_TAB);
        }
        super.onCreate(savedInstanceState);
        GalleryViewStack.getInstance().enterViewStack(this, LOG_TAG);
        checkNonHtcIntro();
    }

    @Override
    protected void onDestroy() {
        GalleryViewStack.getInstance().leaveViewStack(this, LOG_TAG);
        super.onDestroy();
    }

    /** On a device not made by HTC the terms are shown first; declining them closes the gallery. */
    private void checkNonHtcIntro() {
        if (!"HTC".equalsIgnoreCase(Build.MANUFACTURER) && !IntroPreferences.isTermsAccepted(this)) {
            startActivityForResult(new Intent(this, ActivityNonHtcIntro.class), REQUEST_NON_HTC_INTRO);
        }
    }

    @Override
    protected boolean onActivityResultExt(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NON_HTC_INTRO) {
            if (resultCode != Activity.RESULT_OK) {
                finish();
            }
            return true;
        }
        return super.onActivityResultExt(requestCode, resultCode, data);
    }

    /** The tabs of this build, in tab order. */
    ArrayList<PagerTabSpecWrapper> buildTabs() {
        ArrayList<PagerTabSpecWrapper> tabs = new ArrayList<PagerTabSpecWrapper>();
        Bundle albums = new Bundle();
        albums.putString("goto_scene", TAG_ALBUMS);
        tabs.add(new PagerTabSpecWrapper(this, TAG_ALBUMS, getString(R.string.gallery_tab_albums), 0, LOCAL_FRAGMENT_CLASS, albums));
        Bundle timeline = new Bundle();
        timeline.putString("goto_scene", TAG_TIMELINE);
        tabs.add(new PagerTabSpecWrapper(this, TAG_TIMELINE, getString(R.string.gallery_tab_timeline), 1, LOCAL_FRAGMENT_CLASS, timeline));
        for (String pluginClass : TAB_PLUGINS) {
            PagerTabSpecWrapper spec = PagerTabSpecWrapper.fromTabPluginBundle(this, loadTabPluginData(pluginClass));
            if (spec != null) tabs.add(spec);
        }
        ArrayList<PagerTabSpecWrapper> available = new ArrayList<PagerTabSpecWrapper>();
        for (PagerTabSpecWrapper spec : tabs) {
            if (spec.isAvailable()) available.add(spec);
            else Log.w(LOG_TAG, "[buildTabs] not in this build: " + spec.getTabTag());
        }
        Collections.sort(available);
        return available;
    }

    /** The data bundle of a tab plugin, or null when the plugin is not in the build. */
    private Bundle loadTabPluginData(String pluginClass) {
        try {
            Object plugin = Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            return (Bundle) plugin.getClass().getMethod("getDataBundle", android.content.Context.class).invoke(plugin, this);
        } catch (ReflectiveOperationException | LinkageError e) {
            Log.w(LOG_TAG, "[loadTabPluginData] " + pluginClass + ": " + e);
            return null;
        }
    }

    /** The tab that shows a scene: its own tab, else the local tab of its group. */
    static String tabTagOfScene(String scene) {
        if (scene == null) return null;
        if ("SceneLocalTagsFolder".equals(scene) || "SceneDlScrShotThumbnail2D".equals(scene)) return TAG_ALBUMS;
        if ("YearScene".equals(scene) || "FeedScene".equals(scene) || "GridScene".equals(scene)) return TAG_TIMELINE;
        return scene;
    }

    @Override
    protected void onCreateHeader(LinearLayout root) {
        mTabs.clear();
        mTabs.addAll(buildTabs());
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        for (final PagerTabSpecWrapper spec : mTabs) {
            TextView tab = new TextView(this);
            tab.setText(spec.getTabTitle());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(8, 24, 8, 24);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTab(spec.getTabTag(), null);
                }
            });
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            mTabViews.add(tab);
        }
        if (mTabs.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.gallery_no_tabs);
            empty.setTextColor(Color.WHITE);
            empty.setPadding(8, 24, 8, 24);
            tabBar.addView(empty);
        }
        root.addView(tabBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private PagerTabSpecWrapper findTab(String tag) {
        for (PagerTabSpecWrapper spec : mTabs) {
            if (spec.getTabTag().equals(tag)) return spec;
        }
        return null;
    }

    /** The fragment of the intent's scene, else of the last tab, else of the first tab. */
    @Override
    public Fragment fragmentFactory(String sceneIdentify) {
        String tag = tabTagOfScene(sceneIdentify);
        if (findTab(tag) == null) tag = mCurrentTabTag;
        if (findTab(tag) == null) tag = mTabs.isEmpty() ? null : mTabs.get(0).getTabTag();
        return makeTabFragment(tag, sceneIdentify);
    }

    private Fragment makeTabFragment(String tag, String scene) {
        PagerTabSpecWrapper spec = findTab(tag);
        if (spec == null) return null;
        Fragment fragment = spec.getTabFragment(this);
        if (fragment != null && scene != null && !scene.equals(tag) && !spec.isTabPlugin()) {
            Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
            args.putString("goto_scene", scene);
            if (fragment.getArguments() == null) fragment.setArguments(args);
        }
        mCurrentTabTag = tag;
        mTabFragment = fragment;
        updateTabBar();
        return fragment;
    }

    /** Shows the tab (and the scene in it, for a local tab). */
    public void switchTab(String tag, String scene) {
        if (tag == null || (tag.equals(mCurrentTabTag) && scene == null)) return;
        Fragment fragment = makeTabFragment(tag, scene);
        if (fragment != null) {
            replaceFragment(fragment);
            updateActionBar();
        }
    }

    private void updateTabBar() {
        for (int i = 0; i < mTabViews.size(); i++) {
            boolean selected = mTabs.get(i).getTabTag().equals(mCurrentTabTag);
            mTabViews.get(i).setSelected(selected);
            mTabViews.get(i).setTextColor(selected ? Color.WHITE : Color.LTGRAY);
            mTabViews.get(i).setBackgroundColor(selected ? Color.rgb(0x00, 0x86, 0xCB) : Color.TRANSPARENT);
        }
    }

    public String currentTabTag() {
        return mCurrentTabTag;
    }

    @Override
    public Fragment tabFragmentReference() {
        return mTabFragment;
    }

    /** Scenes of this host's tabs are shown here; others open their own activity (ActivityMainLocalTabHost's routing). */
    @Override
    public void gotoFragment(Bundle bundle, String szSceneIdentity, boolean bCloseSelf) {
        String tag = tabTagOfScene(szSceneIdentity);
        if (findTab(tag) != null) {
            if (bundle != null && getIntent() != null) getIntent().putExtras(bundle);
            switchTab(tag, szSceneIdentity);
        } else {
            super.gotoFragment(bundle, szSceneIdentity, bCloseSelf);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String scene = intent == null ? null : intent.getStringExtra("goto_scene");
        String tag = tabTagOfScene(scene);
        if (findTab(tag) != null) {
            switchTab(tag, scene);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_CURRENT_TAB, mCurrentTabTag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, ActivityGeneralSettings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onEnableActionBarUpdate() {
        return true;
    }

    @Override
    public String onUpdateActionBarTitle() {
        return getString(R.string.app_name);
    }
}
