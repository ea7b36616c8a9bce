/*
 * Extends the V2 player contract with project-bound init and deInit, listener-type locking, a
 * preview start that also takes a list of TextureViews, display-orientation changes, a long load
 * overload ending in a Bundle, and project info returned as a Bundle.
 */
package com.htc.zeroediting;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;
import java.util.List;

public interface ZeroEditingPreviewPlayerInterfaceV3 extends ZeroEditingPreviewPlayerInterfaceV2 {

    int init(Object project, Context mContext);

    void deInit(Object project);

    int getFragmentContainerId();

    void cancelLoading();

    void lockListenerType(Object project,Context mContext,Class<? extends Object> listenerType);

    void unLockListenerType();

    boolean isPlayerSupported();

    int startPreview(TextureView textureView, int videoWidth, List<? extends TextureView> previewInitButton, Bundle options);

    Object getMediaAggregator();

    @Deprecated
    void lockListenerType(Object project, Class<? extends Object> listenerType);

    void onDisplayOrientationChanged(int displayRotation, Point renderSize);

    void checkSocialService(Activity act);

    int load(String fromProjectPathNameWithExt, String[] outExportFileFolders, int[] outExportFileNameIds, String toGenProjectPathNameWithExt, String thumbFileNamePath, String toGenExportFileName, String extName, String keyBleKey, String[] prjNames, int theme_index, Point vpType, long start_time, long end_time, String theme_uri, Bundle bundle);

    void saveProejctChanges(Object project);

    /**
     * IllegalStateException is unchecked, so callers are not forced by the compiler to handle it.
     */
    Bundle getProjectInfo() throws IllegalStateException;

    View getActivityContentView(LayoutInflater inflater);

    /**
     * Both declared exceptions are checked, so every caller must catch or rethrow IOException and
     * NameNotFoundException.
     */
    void checkResources(Context mContext) throws IOException, PackageManager.NameNotFoundException;
}
