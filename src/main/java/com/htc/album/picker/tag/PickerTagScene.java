/*
 * Picker scene listing tag folders, built on the local tags folder scene. It creates a
 * PickerTagAdapter, hides the footer, the back button, the context menu and the options menu
 * items, and routes item selection and activity results to PickerFolderHelper. The main title can
 * come from a string resource in another package named by the launching intent; the default title
 * is a fixed string. A progress indicator is shown when an update starts and hidden once the
 * adapter reports a LATEST load state. onNewAdapter copies picker parameters from the intent into
 * mSceneBundle, which doCreateAdapter passes to the adapter.
 */
package com.htc.album.picker.tag;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AdapterLocalFolder;
import com.htc.album.TabPluginDevice.AlbumItemRow;
import com.htc.album.TabPluginDevice.AlbumListItemSeparator;
import com.htc.album.TabPluginDevice.AlbumListViewSingleItem;
import com.htc.album.TabPluginDevice.tags.SceneLocalTagsFolder;
import com.htc.album.picker.PickerFolderHelper;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class PickerTagScene extends SceneLocalTagsFolder {

    @Override
    protected PickerTagAdapter doCreateAdapter(Activity rootActivity) {
        PickerTagAdapter adapter = new PickerTagAdapter(rootActivity, getHandler(), getAdapterServiceType(),
                getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());
        return adapter;
    }

    @Override
    public String sceneIdentity() {
        return "PickerTagScene";
    }

    @Override
    public String adapterIdentity() {
        return "PickerTagAdapter";
    }

    @Override
    public boolean requestFooterBar() {
        return false;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return false;
    }

    @Override
    public boolean onActionBackPressedOverride() {
        // The press is forwarded to the activity and true is returned. With no scene control or
        // activity, nothing is done and false is returned.
        if(mSceneControl != null && mSceneControl.activityReference() != null)
            mSceneControl.activityReference().onBackPressed();
        else {
            Log.d("PickerTagScene", "[HTCAlbum][PickerTagScene][onActionBackPressedOverride] skip...");
            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing after super removes any items the parent added, so the menu is shown empty.
        menu.clear();
        return true;
    }

    @Override
    public boolean enableContextMenu() {
        return false;
    }
    @Override
    public String onUpdateActionBarTitle() {
        if (mSceneControl == null) {
            return "";
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null || activity.isFinishing())
            return "";

        Intent intent = activity.getIntent();
        if (intent != null) {
            // The default of 0 means "no custom title". A custom title needs both an id greater
            // than 0 and a package name. The id is then looked up in that package's resources, not
            // in this app's.
            int customize_stringId = intent.getIntExtra("customize_tag_title_string_id", 0);
            String customize_app = intent.getStringExtra("customize_title_package_name");

            if (customize_stringId > 0 && customize_app != null) {
                try {
                    PackageManager pm = activity.getPackageManager();
                    Resources r = pm.getResourcesForApplication(customize_app);
                    return r.getString(customize_stringId);
                } catch (Exception e) {
                    Log.w("PickerTagScene", "[onUpdateActionBarTitle] exception, string_id:" + customize_stringId + " pkg name: " + customize_app);
                }
            }
        }

        return activity.getString(R.string.select_an_album);

    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        if (mSceneControl == null) {
            return "";
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null || activity.isFinishing())
            return "";

        return activity.getString(R.string.gallery_drawer_tags);
    }
    @Override
    public ILayoutBinder onCreateViewItem(int index, int viewType) {
        ILayoutBinder layoutView = null;
        Activity activity = mSceneControl.activityReference();

        // View types: 2 gives an album row and 1 gives a separator. Any other value gives a single
        // item view, which also receives this scene as its reference.
        if (2 == viewType) {
            AlbumItemRow row = new AlbumItemRow(activity, this, true);
            layoutView = row;
        } else if (1 == viewType) {
            layoutView = new AlbumListItemSeparator(activity);
        } else {
            AlbumListViewSingleItem view = new AlbumListViewSingleItem(activity, true);
            view.setSunnySceneReference(this);
            layoutView = view;
        }
        return layoutView;
    }

    @Override
    public boolean onItemSelected(int index) {
        return PickerFolderHelper.onItemSelected(mSceneControl, mAdapter, index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PickerFolderHelper.onActivityResult(mSceneControl.activityReference(), requestCode, resultCode, data);
    }

    @Override
    protected int getAdapterMediaType() {
        // 785 is the default used when the launching intent lacks this extra.
        return mSceneControl.activityIntent().getIntExtra("key_int_supported_media_types", 785);
    }

    @Override
    protected int getAdapterServiceType() {
        // 31 is used when the intent carries no supported-service-types extra.
        return mSceneControl.activityIntent().getIntExtra("key_int_supported_service_types", 31);
    }

    @Override
    protected void onShowHideProgressLoading(boolean toShow) {
        AdapterLocalFolder adapter = (AdapterLocalFolder) mAdapter;
        if (adapter == null) {
            Log.w("PickerTagScene", "[onShowHideProgressLoading]can't get adapter");
            return;
        }

        // Showing is skipped if the adapter is already in latest mode. Hiding happens only when
        // the last load state is LATEST, so a hide request in any other state leaves the indicator
        // up.
        if (toShow) {
            if (!adapter.isAdapterLatestMode()) {
                onEnableProgressLoading(true);
            }
        } else {
            SceneAdapter.RETRIEVER_MODE state = adapter.getLastLoadState();
            Log.d("PickerTagScene", "[onShowHideProgressLoading]state " + state);
            if (SceneAdapter.RETRIEVER_MODE.LATEST == state) {
                onEnableProgressLoading(false);
            }
        }
    }

    @Override
    public boolean enableProgressLoading() {
        return true;
    }
    
    /**
     * Empty on purpose, replacing the parent's loading step; the progress indicator is driven from
     * onNotifyUpdating instead.
     */
    @Override
    protected void onSceneLoading() {

    }

    @Override
    public void onNotifyUpdating(boolean bIsLoading) {
        Log.d("PickerTagScene", "[HTCAlbum][PickerTagScene][onNotifyUpdating]: " + bIsLoading);
        super.onNotifyUpdating(bIsLoading);
        // Runs after the parent has processed the update, so the progress indicator follows each
        // loading notification.
        onShowHideProgressLoading(bIsLoading);
    }

    @Override
    public void onNewAdapter(Bundle data) {
        if (mSceneControl != null) {
            final Intent i = mSceneControl.activityIntent();
            // A bundle is created if missing so restorePickerBundleParam always has a target.
            if (mSceneBundle == null) {
                mSceneBundle = new Bundle();
            }
            PickerFolderHelper.restorePickerBundleParam(i, mSceneBundle);
        }
        super.onNewAdapter(data);
    }
}
