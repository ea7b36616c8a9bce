/*
 * Picker scene for choosing several items for a collage. The OK footer button stays disabled until
 * at least a minimum number of items is picked. The minimum comes from the scene's entry
 * arguments, and when it is above one it also switches the action bar title to the multiple-photos
 * string.
 */
package com.htc.album.SinaCollage;

import android.app.Activity;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.picker.PickerMultiItemScene;

import java.util.ArrayList;

public class CollagePickerMultiItemScene extends PickerMultiItemScene {
    private static final String TAG = "CollagePickerMultiItemScene";

    /**
     * Minimum number of picks before OK is enabled; it stays 1 unless the entry arguments carry
     * "min_pick".
     */
    private int mMinPickCount = 1;
    
    @Override
    public void onEnterScene(Bundle args) {
        Log.d(TAG, "[CollagePickerMultiItemScene][onEnterScene] : ");
        super.onEnterScene(args);
        // A missing "min_pick" key gives 1.
        mMinPickCount = args.getInt("min_pick", 1);
        Log.d(TAG, "[CollagePickerMultiItemScene][onEnterScene] : mMinPickCount = " + mMinPickCount);
    }
    
    @Override
    public void onRefreshFooterBar(GalleryFooterBar footerBar) {
        Log.d(TAG, "[CollagePickerMultiItemScene][onRefreshFooterBar] : ");
        super.onRefreshFooterBar(footerBar);
        // button id 4: the OK button
        FooterButton ok = (FooterButton)footerBar.findButton(4);
        // A null pick list counts as zero picks; e.g. with mMinPickCount 3, two picks leave OK
        // disabled and a third enables it.
        ArrayList pickMediaList = getPickList(false);
        int pickCount = 0;
        if (pickMediaList != null) {
            pickCount = pickMediaList.size();
        }
        if (ok != null) {
            ok.setEnabled(pickCount >= mMinPickCount);
        }
    }
    
    @Override
    protected String getSceneActionBarTitle() {
        Activity activity = null;
        String titleText = "";
        // With a minimum above one the title is the multiple-photos string; if the scene control
        // or its activity is missing, the title is an empty string rather than the inherited one.
        if (mMinPickCount > 1) {
            if (mSceneControl == null) {
                Log.d(TAG, "[CollagePickerMultiItemScene][getSceneActionBarTitle]: sceneControl is null");
            } else {
                activity = mSceneControl.activityReference();
                if (activity == null) {
                    Log.d(TAG, "[CollagePickerMultiItemScene][getSceneActionBarTitle]: activity is null");
                } else {
                    titleText = activity.getString(R.string.select_multiple_photos);
                }
            }
        } else {
            titleText = super.getSceneActionBarTitle();
        }
        return titleText;
    }
}
