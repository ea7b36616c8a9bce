/*
 * Same car-mode picker host as PickerGeoFolderActivity, but its factory builds a
 * PickerGeoPhotoFragment; the other two overrides return what the parent already returns.
 */
package com.htc.album.addons.carmode;

import android.app.Fragment;

import com.htc.album.StyleResources;

public class PickerGeoPhotoActivity extends PickerGeoFolderActivity{

    @Override
    public Fragment fragmentFactory(String tag) {
        return new PickerGeoPhotoFragment();
    }

    @Override
    public boolean enableStatusBarTranslucent() {
        return false;
    }

    @Override
    protected int getCustomizeThemeID() {
        return StyleResources.gallery_Theme_Override_cubicRotate_for_A;
    }

}
