/*
 * Builds the gallery's option menus and acts on the chosen entries by firing intents at other
 * activities, services and pickers. For a single item, makeExclusion folds the media's traits into
 * an int bitmask, exclusionPrint may add one more bit, and showPhotoMenu inflates the menu and
 * hides each item whose bit is set. showFolderMenu does the same for a collection. The set-as path
 * gathers resolvers through the append methods, sorts them into a dialog kept in mCustomChooser,
 * and routes a tap to a listener or to doSetAsSingleMedia. Per-instance state is that dialog, a
 * lazily made DetailsViewHelper and the background favorite-tagging thread; most other methods are
 * static.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.print.PrintHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.htc.album.util.ExifUtil;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.ACCFlagManager;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustHtcAlertDialog;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.HighlightCollection;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.addons.SingleCollection;
import com.htc.album.addons.panoramaplus.ActivityPanoramaViewer;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.CompListUtil;
import com.htc.opensense2.album.SocialNetwork.ComparableRI;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.SocialNetwork.SetAsAdapter;
import com.htc.opensense2.album.util.AlbumObjectManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.ImageUtils;
import com.htc.opensense2.album.util.PrintUtil;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MenuManager {
    private static final String TAG = "MenuManager";

    /**
     * Read once when the class loads. When true, makeExclusion sets bit 0x400 for every item, and
     * showPhotoMenu also hides the show-on-map item directly, so the map entry stays hidden even
     * for a mask built elsewhere.
     */
    public static final boolean DISABLE_GEOCODE_RELEATE_FUNCTION = ACCFlagManager.isDisableGeoCodeRelateFunction();

    /**
     * The set-as chooser last built by showCustomDialog. menuSetAsDialog returns this field, and
     * dismissShowingDialog closes it and drops the reference.
     */
    private HtcAlertDialog mCustomChooser = null;
    /**
     * Created on first use by showProtectedInfo or showItemDetails and reused afterwards. onPause
     * and dismissDetailDialog only clear it and keep the instance.
     */
    private DetailsViewHelper mDetailsViewHelper = null;
    /**
     * The favorite-tagging worker started by the list form of setHighlight. At most one is
     * tracked, and starting a new one cancels a still-running predecessor first.
     */
    private SetAsFavorThread mSetAsThread = null;
    public IEndDlgCallBack mIDlgEndCallBack = null;
    public boolean mbAllowEdit = true;

    /**
     * Callback that showItemDetails hands on to DetailsViewHelper together with the details
     * request.
     */
    public interface IEndDlgCallBack {
        void OnEndDlgCallBack();
    }

    /**
     * Tags or untags a list of media as favorites off the UI thread, with one
     * AlbumObjectManager.tagPhotoFavorite call per URI in list order. It stops at the first URI
     * whose call returns false, so later URIs are left untouched, and then reports back through
     * runOnUiThread. cancel() is cooperative: the flag is checked before each URI and again on the
     * UI thread, so a call already running finishes but its result is not shown.
     */
    class SetAsFavorThread extends Thread {

        private Activity mActivity = null;
        private ArrayList<Uri> mUriList = null;
        /**
         * volatile so that a cancel() from the UI thread is seen by the loop in run() without
         * further locking.
         */
        private volatile boolean mStopSign = false;
        /**
         * May be null. setHighlight always passes null, so nothing is dismissed on that path.
         */
        HtcProgressDialog mDialog = null;
        private boolean mIsSetFavorite = true;

        public SetAsFavorThread(Activity activity, ArrayList<Uri> uriList, HtcProgressDialog dialog, boolean isSetFavorite) {
            mActivity = activity;
            mUriList = uriList;
            mDialog = dialog;
            mIsSetFavorite = isSetFavorite;
        }

        public void cancel() {
            mStopSign = true;
        }

        public void run() {
            // With a null activity or list, the thread ends at once and posts nothing.
            if (mActivity != null && mUriList != null) {
                boolean allTagged = true;
                for (Uri imageuri : mUriList) {
                    // Returning here skips the UI step entirely, so a cancelled run shows no toast
                    // and logs no usage count.
                    if (mStopSign) {
                        return;
                    }
                    boolean ret = AlbumObjectManager.tagPhotoFavorite(mActivity, imageuri, mIsSetFavorite);
                    if (!ret) {
                        allTagged = false;
                        break;
                    }
                }
                // The success toast is shown only when favoriting, not when removing, and only if
                // every URI was tagged. For example, three URIs where the second fails give
                // allTagged false and no toast, and the third URI is never attempted.
                final boolean showSuccess = mIsSetFavorite && allTagged;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked again on the UI thread because cancel() can arrive after the
                        // loop ended but before this runnable runs. In that case the dialog is
                        // left alone and no count is logged.
                        if (!mStopSign) {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.FAVORITE, "count");
                            if (showSuccess) {
                                Toast.makeText(mActivity, R.string.gallery_save_my_favorite_success, Toast.LENGTH_LONG).show();
                            }
                        }
                        // Dropped after the UI step whether or not the run was cancelled, so the
                        // finished thread no longer references the activity.
                        mActivity = null;
                    }
                });
            }
        }
    }

    /**
     * Clears any open details view when the host pauses. The set-as chooser in mCustomChooser is
     * not touched here; it is closed through dismissShowingDialog.
     */
    public void onPause() {
        dismissDetailDialog();
    }

    public void dismissDetailDialog() {
        if (mDetailsViewHelper != null) {
            mDetailsViewHelper.clear();
        }
    }

    /**
     * Lets a caller take over a menu action instead of the default handling. The image overload
     * receives id 1 with the resolved set-as intent from showSetAsMenu. The intent-only overload
     * receives id 9 with the print data intent from preDoPrintSingleMedia.
     */
    public interface OnMenuItemSelectedListener {
        public void OnMenuItemSelected(int menuId, Intent intent);

        public void OnMenuItemSelected(int menuId, GalleryMedia image, Intent intent);
    }

    /**
     * Returns the processor manager as the listener only when it implements
     * OnMenuItemSelectedListener and the media is Zoe or cloud. Any other media, a null image or a
     * non-listener manager yields null, and callers such as showSetAsMenu then use their own
     * default handling. For Zoe media it also writes zoeIndex into the intent under
     * KEY_ZOE_EXTRACTION_INDEX, so that index must be the one the caller wants extracted.
     */
    public static OnMenuItemSelectedListener setupMenuItemSelectedListener(
            GalleryMedia image, 
            ImageProcessorManager imageProcessorManager, 
            Intent intent,
            int zoeIndex) {
        OnMenuItemSelectedListener listener = null;

        if (image == null) {
            Log.w(TAG, "[setupMenuItemSelectedListener]image null");
        } else if (imageProcessorManager instanceof OnMenuItemSelectedListener) {
            if (image.isZoe()) {
                listener = (OnMenuItemSelectedListener) imageProcessorManager;
                if (intent != null) {
                    intent.putExtra("KEY_ZOE_EXTRACTION_INDEX", zoeIndex);
                }
            } else if (image.isCloud()) {
                listener = (OnMenuItemSelectedListener) imageProcessorManager;
            }
        }
        return listener;
    }

    /**
     * Returns the given mask with bit 0x40000 added when the item cannot be printed, otherwise
     * unchanged. Printing needs a non-video item (Zoe counts even when isVideo is true),
     * image.isDrm() and isWMDrm both false, and either Zoe or a MIME type PrintUtil.isPrintSupport
     * accepts, plus PrintUtil.isPrintExists reporting true. For example, an accepted image keeps
     * the mask as passed when a print service exists and gains 0x40000 when none does. A null
     * image leaves the mask unchanged.
     */
    public static int exclusionPrint(Context context, int exclusion, GalleryMedia image, boolean isDrm, boolean isWMDrm) {
        if (null == image) {
            Log.w(TAG, "[exclusionPrint] Null image found!!");
        } else {
            // Zoe media can report isVideo true, so it is taken out of the video case here and in
            // the other menu methods.
            boolean isVideo = (true == image.isVideo() && !image.isZoe());
            boolean printSupport = (!isVideo && !image.isDrm() && !isWMDrm && (image.isZoe() || PrintUtil.isPrintSupport(image.getMimeType())));
            boolean addExclusion = !printSupport || !PrintUtil.isPrintExists(context);
            if (addExclusion) {
                exclusion |= 0x40000;
            }
        }
        return exclusion;
    }

    /**
     * Inflation happens before any hiding, so the IDs looked up below come from
     * R.menu.single_folder_menu; excludeItem ignores IDs it cannot find. Rename starts excluded
     * and is reopened only for source types 2 and 4, or for a regular bucket of source type 0 that
     * is not a storage root and whose rename customization is not disabled. The mask is a local
     * copy, so bits added here do not reach the caller.
     */
    public void showFolderMenu(Context context, MenuInflater mMenuInflater, Menu menu, AlbumCollection curCollection, int exclusion) {
        if (null == context || null == curCollection) {
            Log.e(TAG, "[showFolderMenu] null activity or image found!!");
        } else {
            mMenuInflater.inflate(R.menu.single_folder_menu, menu);

            String collectionType = curCollection.getType();
            String bucketID = curCollection.getId();
            boolean bExcludeRenameItem = true;
            int sourceType = curCollection.getSourceType();
            // Source types 2 and 4 both allow rename and relabel delete as remove. The delete
            // action keeps its ID; only its title changes.
            if (sourceType == 2 || sourceType == 4) {
                bExcludeRenameItem = false;
                MenuItem deleteItem = menu.findItem(R.id.menu_delete);
                deleteItem.setTitle(R.string.gallery_comm_va_remove);
            }
            if (sourceType == 0) {
                if ("collection_regular_bucket".equals(collectionType)) {
                    boolean bIsStorageRoot = DeviceStorageManager.isStorageRootBucketID(bucketID);
                    if (bIsStorageRoot || CustFeatureItem.disableRenameFolder(context)) {
                        bExcludeRenameItem = true;
                    } else {
                        bExcludeRenameItem = false;
                    }
                } else if ("collection_highlight".equals(collectionType)){
                    MenuItem deleteItem = menu.findItem(R.id.menu_delete);
                    deleteItem.setTitle(R.string.gallery_comm_va_remove);
                } else if (curCollection.isCloud()) {
                    exclusion |= 0x10;
                }
            }

            if (bExcludeRenameItem) {
                exclusion |= 0x400000;
            }
            //exclude menu items
            if ((exclusion & 0x10) != 0) {
                excludeItem(menu, R.id.menu_delete);
            }
            if ((exclusion & 0x400000) != 0) {
                excludeItem(menu, R.id.menu_rename);
            }
            if ((exclusion & 0x40000000) != 0) {
                excludeItem(menu, R.id.menu_rename_tag);
            }
            // 0x80000000 is the int sign bit, so this literal is negative. Testing the masked
            // value against zero still works because only that one bit can survive the AND.
            if ((exclusion & 0x80000000) != 0) {
                excludeItem(menu, R.id.menu_remove_tag);
            }
        }
    }

    /**
     * Inflates the single-item menu and hides entries, either by their bit in the mask or by
     * traits read straight from the media. Hidden items stay in the menu with visibility false.
     * Bits tested: 0x2 share, 0x4 set-as, 0x8 crop, 0x10 delete, 0x20 rotate, 0x40 properties,
     * 0x80 protection properties, 0x100 settings, 0x200 save to favorite, 0x400 map, 0x800 both
     * view items, 0x20000 edit, 0x100000 move, 0x200000 copy, 0x1000000 add to album, 0x4000000
     * download, 0x8000000 visual search, 0x10000000 edit date, 0x20000000 add tag, 0x80000000
     * remove tag.
     */
    public void showPhotoMenu(Context context, MenuInflater mMenuInflater, Menu menu, GalleryMedia image, int exclusion, boolean doRemove) {
        if (null == context || null == image) {
            Log.e(TAG, "[showPhotoMenu] null activity or image found!!");
        } else {
            mMenuInflater.inflate(R.menu.single_photo_menu, menu);

            // doRemove changes only the title. The item keeps the delete ID, so selection handling
            // stays the same.
            if (doRemove) {
                MenuItem deleteItem = menu.findItem(R.id.menu_delete);
                deleteItem.setTitle(R.string.gallery_comm_va_remove);
            }

            boolean isVideo = (true == image.isVideo() && !image.isZoe());

            // Without bit 0x800, exactly one view entry stays visible, matching whether the item
            // counts as video. With the bit set, both are hidden.
            if ((exclusion & 0x800) != 0) {
                excludeItem(menu, R.id.menu_view_photo);
                excludeItem(menu, R.id.menu_view_video);
            } else {
                if (true == isVideo) {
                    excludeItem(menu, R.id.menu_view_photo);
                } else {
                    excludeItem(menu, R.id.menu_view_video);
                }
            }
            // Share is hidden for an MMS content URI, for media whose isSharable() is false, and
            // for the WMV-DRM MIME type, whatever the mask says.
            if ((exclusion & 0x2) != 0 || isMMSUri(image.getUri()) || !image.isSharable() || "video/x-wmv-drm".equals(image.getMimeType())) {
                excludeItem(menu, R.id.menu_share);
            }

            // Video (Zoe excluded) never offers set-as, crop, rotate or edit, whatever the mask
            // says.
            if ((exclusion & 0x4) != 0 || isVideo) {
                excludeItem(menu, R.id.menu_setas);
            }
            if ((exclusion & 0x8) != 0 || isVideo) {
                excludeItem(menu, R.id.menu_crop);
            }
            if ((exclusion & 0x10) != 0) {
                excludeItem(menu, R.id.menu_delete);
            }
            if ((exclusion & 0x10000000) != 0) {
                excludeItem(menu, R.id.menu_edit_date);
            }
            if ((exclusion & 0x20) != 0 || isVideo) {
                excludeItem(menu, R.id.menu_rotate);
            }
            if ((exclusion & 0x40) != 0) {
                excludeItem(menu, R.id.menu_properties);
            }
            if ((exclusion & 0x20000000) != 0) {
                excludeItem(menu, R.id.menu_add_tag);
            }
            if ((exclusion & 0x80000000) != 0) {
                excludeItem(menu, R.id.menu_remove_tag);
            }
            if ((exclusion & 0x80) != 0) {
                excludeItem(menu, R.id.menu_properties_for_protection);
            }   
            if ((exclusion & 0x100) != 0) {
                excludeItem(menu, R.id.menu_settings);
            }            
            if ((exclusion & 0x200) != 0) {
                excludeItem(menu, R.id.menu_save_to_my_favorite);
            }
            if ((exclusion & 0x400) != 0 || DISABLE_GEOCODE_RELEATE_FUNCTION) {
                excludeItem(menu, R.id.menu_show_on_map);
            }
            // DRM media never offers move or copy, whatever the mask says.
            if ((exclusion & 0x100000) != 0 || image.isDrm() ) {
                excludeItem(menu, R.id.menu_move_to);
            }
            if ((exclusion & 0x200000) != 0 || image.isDrm() ) {
                excludeItem(menu, R.id.menu_copy_to);
            }
            if ((exclusion & 0x20000) != 0 || isVideo) {
                excludeItem(menu, R.id.menu_edit_photo);
            }
            // This print item is hidden unconditionally; no mask bit can make it visible.
            excludeItem(menu, R.id.menu_google_cloud_print);
            if ((exclusion & 0x1000000) != 0 || image.isCorrupted()) {
                excludeItem(menu, R.id.menu_add_to_album);
            }
            // Visual search also depends on image.supportVisualSearch(context), and download below
            // appears only for cloud media.
            if ((exclusion & 0x8000000) != 0 
                    || !image.supportVisualSearch(context)) {
                excludeItem(menu, R.id.menu_visual_search);
            }
            if ((exclusion & 0x4000000) != 0
                    || !image.isCloud()) {
                excludeItem(menu, R.id.menu_download);
            }
        }
    }

    /**
     * Builds the exclusion mask for one item from the mask passed in, only ever adding bits. A
     * null image returns -1, which has every bit set; passed to showPhotoMenu, such a mask would
     * hide every item that tests a bit. Start from 0 with a local, non-DRM, single-frame picture
     * that has GPS data, is not corrupted and was not opened from another app: the result is 0x80,
     * so only the protection-properties entry is hidden. Without GPS data the result is 0x480,
     * which also hides the map entry.
     */
    public int makeExclusion(Context context, GalleryMedia curImage, boolean viewFromOtherAp, boolean viewSingleImage, int exclusion) {
        boolean isWMPDRM = false, isDrm = false;
        // Applied before the null check, though a null image returns -1 regardless.
        if (DISABLE_GEOCODE_RELEATE_FUNCTION) {
            exclusion |= 0x400;
        }
        if (null == curImage) {
            Log.e(TAG, "[makeExclusion] null image found!!");
            return -1;
        } else {
            isWMPDRM = "video/x-wmv-drm".equals(curImage.getMimeType());
            // The WMV-DRM MIME type counts as DRM even when isDrm() is false. Below it is always
            // treated as DRM type 1 instead of being cast.
            isDrm = curImage.isDrm() || isWMPDRM;
            Uri uriGet = curImage.getUri();
            // Same test as isMMSUri. A content URI under the mms authority loses share (0x2) and
            // map (0x400).
            if (uriGet != null && "content".equals(uriGet.getScheme()) && "mms".equals(uriGet.getAuthority())) {
                exclusion = exclusion | 0x2
                                      | 0x400;
            }
            // Opening from another app adds 0x20738, which is
            // 0x20000|0x400|0x200|0x100|0x20|0x10|0x8. In showPhotoMenu that hides edit, map, save
            // to favorite, settings, rotate, delete and crop.
            if (viewFromOtherAp) {
                exclusion |= 0x20738;
                if (viewSingleImage) {
                    exclusion |= 0x400;
                }
                if (isDrm) {
                    int drmType = 0;
                    if (isWMPDRM) {
                        drmType = 1;
                    } else {
                        // Any non-WMV item whose isDrm() is true must be an ImageManager.DrmMedia
                        // here; any other class makes this cast throw ClassCastException.
                        ImageManager.DrmMedia drmMedia = (ImageManager.DrmMedia)curImage;
                        drmType = drmMedia.getDrmType();
                    }
                    // On this path only DRM type 1 keeps set-as; every other type adds 0x4.
                    if (drmType != 1) {
                        exclusion |= 0x4;
                    }
                }
                // A corrupted item viewed from another app also loses properties (0x40). Further
                // down, any corrupted item loses both view entries (0x800).
                if (curImage.isCorrupted()) {
                    exclusion |= 0x40;
                }
            }
            curImage.getMimeType();
            boolean hasInfo = curImage.hasLatLong();
            if (!hasInfo) {
                exclusion |= 0x400;
            }
            // DRM items lose edit, crop, rotate and map. Share survives only for DRM type 3: type
            // 1 gets 0x2, while type 3 does not.
            if (isDrm) {
                exclusion = exclusion | 0x20000 
                                | 0x8 
                                | 0x20 
                                | 0x400;
                int drmType = 0;
                if (isWMPDRM) {
                    drmType = 1;
                } else {
                    ImageManager.DrmMedia drmMedia = (ImageManager.DrmMedia)curImage;
                    drmType = drmMedia.getDrmType();
                }
                if (drmType != 3) {
                    exclusion |= 0x2;
                }
                // For WMV-DRM the protection-properties entry is hidden as well, so it stays
                // visible only for other DRM media.
                if (isWMPDRM) {
                    exclusion |= 0x80;
                }
            }
            // Every non-DRM item hides the protection-properties entry through 0x80.
            if (!isDrm) {
                exclusion |= 0x80;
                hasInfo = curImage.hasLatLong();
                if (!hasInfo) {
                    if(Constants.DEBUG)
                        Log.d(TAG, "image " + curImage.getDataPath()+ " doesn't have gps info");
                    exclusion |= 0x400;
                }
                // An animated GIF, which ImageUtils.getGifFrameCount counts as more than one
                // frame, loses rotate through 0x20. A single-frame or non-GIF item is not
                // affected.
                if (ImageUtils.getGifFrameCount(context, curImage) > 1) {
                    exclusion |= 0x20;
                }
            }
            if (curImage.isCorrupted()) {
                exclusion |= 0x800;
            }
        }
        return exclusion;
    }

    /**
     * Hides by visibility instead of removing. It quietly skips a null menu or an ID absent from
     * the inflated resource, so the menu code can test IDs that a given menu file does not
     * contain.
     */
    private static void excludeItem(Menu menu, int id) {
        if (menu != null) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Shorthand that uses viewSingle false and zoe index -1.
     */
    public HtcAlertDialog showSetAsMenu(final Context context, final GalleryMedia image, final int position, final OnMenuItemSelectedListener listener) {
        return showSetAsMenu(context, image, position, false, -1, listener);
    }

    /**
     * Collects set-as targets for the item, sorts them and shows them in a chooser built by
     * menuSetAsDialog; returns that dialog, or null for a null context or image. Non-DRM items get
     * attach-data and contact-icon targets. DRM media gets only the wallpaper target, and only
     * when it is a DrmMedia of type 1. The footprint target is added for items that are neither
     * DRM nor video.
     */
    public HtcAlertDialog showSetAsMenu(final Context context, final GalleryMedia image, final int position, boolean viewSingle, final int zoeIndex, final OnMenuItemSelectedListener listener) {
        Log.d(TAG, "[MenuManager][showSetAsMenu]");
        if (null == context || null == image ) {
            Log.e(TAG, "[showSetAsMenu] null context or image found, " + context + ", " + image);
            return null;
        } else {
            final GalleryMedia curImage = image;
            final ArrayList<IComparableRI> setAsList = new ArrayList<IComparableRI>();
            ArrayList<IComparableRI> setAsFakeList = new ArrayList<IComparableRI>(1);

            boolean isDrm = curImage.isDrm();
            if (!isDrm) {
                appendSetAsAttachData(context, curImage, setAsList);
                appendSetAsContactIcon(context, curImage, setAsList);
            } else {
                if (curImage instanceof ImageManager.DrmMedia) {
                    int drmType = ((ImageManager.DrmMedia)curImage).getDrmType();
                    if (drmType == 1)
                        appendSetAsWallpaper(context, curImage, setAsList);
                }
            }
            boolean isVideo = (curImage.isVideo() && !curImage.isZoe());
            if (!isDrm && !isVideo) {
                appendSetAsFootprints(context, curImage, setAsList);
            }

            final ArrayList<IComparableRI> setAsItems = new ArrayList<IComparableRI>();
            // Runs when a row is tapped. The intent comes from the adapter for that row. When the
            // adapter gives none, a bare intent with the row's queried action name is used.
            // Otherwise the row's activity class name is recorded under
            // SharedAdapter.KEY_CLASS_NAME, which doSetAsSingleMedia reads to spot the wallpaper
            // target. Any exception while building the intent ends the tap with only a log line.
            SetAsAdapter.OnSetAsClickListener clickListener = new SetAsAdapter.OnSetAsClickListener() {
                public void onClick(DialogInterface dialog, SetAsAdapter adapter, int which) {
                    Intent shareIntent;
                    try {
                        shareIntent = adapter.intentForPosition(which);
                        IComparableRI ri = (IComparableRI) adapter.getItem(which);
                        if (shareIntent == null) {
                            shareIntent = new Intent(ri.getQueriedActionName());
                        } else {
                            shareIntent.putExtra("SharedAdapter.KEY_CLASS_NAME",
                                    ri.getResolveInfo().activityInfo.name);
                        }
                        if (curImage.isZoe()) {                            
                            shareIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", zoeIndex);
                        }
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "[showSetAsMenu][onClick] Exception: " + ex);
                        return;
                    }
                    // A listener takes over with id 1 and the media. Without one, the intent is
                    // carried out directly with the item's URI, MIME type and DRM flag.
                    if (null != listener) {
                        Log.d(TAG, "[showSetAsMenu][onClick!]");
                        listener.OnMenuItemSelected(1, curImage, shareIntent);
                    } else {
                        doSetAsSingleMedia(context, shareIntent, curImage.getUri(), curImage.getMimeType(), curImage.isDrm());
                    }
                }
            };
            setAsItems.addAll(setAsList);
            setAsItems.addAll(setAsFakeList);
            // Sorts by the natural order of IComparableRI, so the chooser order comes from that
            // comparison, not from the order in which the append methods added entries.
            Collections.sort(setAsItems);
            return menuSetAsDialog(context, R.string.gallery_comm_va_set_as, setAsItems, clickListener);
        }
    }

    /**
     * Wraps the items in a SetAsAdapter with the dark list style turned off and shows them through
     * showCustomDialog. The adapter is final so the row click handler can pass it to
     * clickListener. The dialog is dismissed after every row tap, whether or not a listener is
     * set. The return value is read from mCustomChooser after showCustomDialog has filled it, so
     * these two calls must stay in this order.
     */
    public HtcAlertDialog menuSetAsDialog(Context context, int titleId, final ArrayList<IComparableRI> menuItems, final SetAsAdapter.OnSetAsClickListener clickListener) {
        if (context == null) {
            Log.e(TAG, "You must specify first parameter");
            return null;
        }
        final SetAsAdapter adapter = new SetAsAdapter(context, menuItems, true, true);
        adapter.disableDarkList();
        HtcAlertDialog.Builder builder = CustHtcAlertDialog.createAlertDialogBuilder(context, titleId, adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickListener != null)
                            clickListener.onClick(dialog, adapter, which);
                        dialog.dismiss();
                    }
                });
        showCustomDialog(context, builder);
        return mCustomChooser;
    }

    /**
     * Adds every activity that answers ACTION_ATTACH_DATA in the default category for this item's
     * URI and MIME type, wrapped for sorting by CompListUtil. A Zoe item is queried as image/jpeg
     * instead of its own type, so targets that accept JPEG images are listed for it. The MIME type
     * is also copied into a mimeType extra.
     */
    public void appendSetAsAttachData(Context context, GalleryMedia curImage, List<IComparableRI> setAsList) {
        Log.d(TAG, "[appendSetAsAttachData]");
        if (null == context || null == curImage) {
            Log.e(TAG, "[appendSetAsAttachData] null context or image found!!");
        } else {
            String mimeType = null;
            if (curImage.isZoe()) {
                mimeType = "image/jpeg";
            } else {
                mimeType = curImage.getMimeType();
            }
            final PackageManager pm = context.getPackageManager();
            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            setAsIntent.setDataAndType(curImage.getUri(), mimeType);
            setAsIntent.putExtra("mimeType", mimeType);
            setAsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            List<ResolveInfo> setasAttachDataList = pm.queryIntentActivities(setAsIntent, PackageManager.MATCH_DEFAULT_ONLY);
            List<IComparableRI> comparableSetasAttach = CompListUtil.makeComparableRIList(setasAttachDataList, setAsIntent.getAction(), context, 65537);
            setAsList.addAll(comparableSetasAttach);
        }
    }

    /**
     * Queries the contact attach-image action by MIME type only, with no data URI, again using
     * image/jpeg for Zoe items. A null result list is skipped.
     */
    public void appendSetAsContactIcon(Context context, GalleryMedia curImage, List<IComparableRI> setAsList) {
        Log.d(TAG, "[appendSetAsContactIcon]");
        if (null == context || null == curImage) {
            Log.e(TAG, "[appendSetAsContactIcon] null context or image found!!");
        } else {
            String mimeType = null;
            if(curImage.isZoe()) {
                mimeType = "image/jpeg";
            } else {
                mimeType = curImage.getMimeType();
            }
            final PackageManager pm = context.getPackageManager();
            Intent contactIconIntent = new Intent("com.android.contacts.action.ATTACH_IMAGE");
            contactIconIntent.setType(mimeType);
            List<ResolveInfo> setasContactIconList = pm.queryIntentActivities(contactIconIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (setasContactIconList != null) {
                CompListUtil.addComparableRIList(setAsList, setasContactIconList, contactIconIntent.getAction(), context, 65537);
            }
        }
    }

    /**
     * The footprint action is queried with no data or type, so the entry does not depend on the
     * item. The item is supplied only when the action runs, through setLocations.
     */
    public void appendSetAsFootprints(Context context, GalleryMedia curImage, List<IComparableRI> setAsList) {
        Log.d(TAG, "[appendSetAsFootprints]");
        if (null == context || null == curImage) {
            Log.e(TAG, "[appendSetAsFootprints] null context or image found!!");
        } else {
            final PackageManager pm = context.getPackageManager();
            Intent setAsFootprintIntent = new Intent("com.htc.laputa.lb.action.SET_AS_FOOTPRINT");
            List<ResolveInfo> setasFootprintList = pm.queryIntentActivities(setAsFootprintIntent, PackageManager.MATCH_DEFAULT_ONLY);
            CompListUtil.addComparableRIList(setAsList, setasFootprintList, setAsFootprintIntent.getAction(), context, 65537);
        }
    }

    /**
     * Resolves a wallpaper activity named explicitly inside this app's own package, so the list
     * holds at most that one activity. The entry is added with ACTION_ATTACH_DATA as its action
     * name; this is how doSetAsSingleMedia later reaches setWallpaper through its class-name
     * check.
     */
    public void appendSetAsWallpaper(Context context, GalleryMedia curImage, List<IComparableRI> setAsList) {
        Log.d(TAG, "[appendSetAsWallpaper]");
        if (null == context || null == curImage) {
            Log.e(TAG, "[appendSetAsWallpaper] null context or image found!!");
        } else {
            final PackageManager pm = context.getPackageManager();
            Intent wallpaperIntent = new Intent();
            wallpaperIntent.setDataAndType(curImage.getUri(), curImage.getMimeType());
            wallpaperIntent.putExtra("mimeType", curImage.getMimeType());
            wallpaperIntent.setClassName(context.getPackageName(), "com.htc.photoenhancer.Wallpaper");
            List<ResolveInfo> setasWallpaperList = pm.queryIntentActivities(wallpaperIntent, PackageManager.MATCH_DEFAULT_ONLY);
            CompListUtil.addComparableRIList(setAsList, setasWallpaperList, Intent.ACTION_ATTACH_DATA, context, 13056);
        }
    }
    
    /**
     * Prints one image through the support-library PrintHelper, fitted to the page. The data
     * string is parsed and converted by MediaProviderHelper.convertToMPUri before printing.
     * Nothing happens when PrintUtil.isGooglePrintExist() is false. A null or empty filename
     * becomes the job name "gallery_print". Any exception from printBitmap is logged and
     * swallowed, so the caller gets no sign of failure.
     */
    public static void CallPrintDialog2(Activity act, String sData, String sType, String filename)
    {
        if(Constants.DEBUG)
            Log.d(TAG, "[CallPrintDialog2]+" + sData + ","+ sType);
        if (act == null || sData == null || sType == null)
        {
            if(Constants.DEBUG)
                Log.d(TAG, "[CallPrintDialog2]-:" + sData + ","+ sType);
            return;
        }

        Uri mpUri = Uri.parse(sData);
        mpUri = MediaProviderHelper.convertToMPUri(mpUri, sType);

        if (PrintUtil.isGooglePrintExist()) {
            PrintHelper  photoPrinter = new PrintHelper(act);
            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            try{
                photoPrinter.printBitmap((filename == null||filename.isEmpty()) ? "gallery_print" : filename, mpUri);
            }catch(Exception e){
                Log.d(TAG, "[CallPrintDialog2] exception:" + e);
            }
        }
        if(Constants.DEBUG)
            Log.d(TAG, "[CallPrintDialog2]-");
    }

    /**
     * Opens the single-item picker limited to the PrintUtil.sPrintSupport MIME types, with
     * show_drm_shareable and disable_zoe_conversion both false. The collection travels as a
     * parcelable inside a bundle. photo_position defaults to 0 when missing, and picker_scene is
     * copied only when a bundle is given. The pick comes back to the activity's onActivityResult
     * with request code 21760; a launch error is only logged.
     */
    public static void callSharePickerForPrint(Activity activity, GalleryCollection collectionInfo, Bundle bundle) {
        if (activity == null || collectionInfo == null) {
            Log.e(TAG, "[callSharePickerForPrint] Null activity or collectionInfo not found!!");
        } else {
            Intent intent = new Intent();
            intent.putExtra("from_gallery", true);
            Bundle bundleForShare = new Bundle();
            bundleForShare.putParcelable("collection_info", collectionInfo);
            intent.putExtras(bundleForShare);
            intent.setAction("com.htc.album.ACTION_PICK_NF_SINGLE_ITEM");
            intent.setType("image/*");
            intent.putExtra("MimeTypeFilter", PrintUtil.sPrintSupport);
            intent.putExtra("show_drm_shareable", false);
            intent.putExtra("disable_zoe_conversion", false);
            if (null != bundle) {
                int position = bundle.getInt("photo_position", 0);
                intent.putExtra("photo_position", position);
                intent.putExtra("picker_scene", bundle.getInt("picker_scene"));
            }
            try {
                activity.startActivityForResult(intent, 21760);
            } catch (Exception e) {
                Log.w(TAG, "[callSharePickerForPrint] exception: " + e);
            }
        }
    }

    /**
     * Opens a picker whose result is then shared with the app behind ri. Bit 0x20000 of
     * ri.getSupportType() selects multi-select mode. In each mode the picker_scene value from the
     * bundle chooses among three actions: 8388608 and 16777216 share one action, 2048 uses
     * another, and every other value uses the third. The destination package sets the MIME filter
     * and the DRM-shareable flag. Single picks return with request code 4352 and multiple picks
     * with 8704.
     */
    public static void callSharePicker(Activity activity, GalleryCollection collectionInfo, IComparableRI ri, Bundle bundle) {
        if (activity == null || collectionInfo == null || ri == null) {
            Log.e(TAG, "[callSharePicker] Null activity or adapter or IComparableRI found!!");
        } else {
            Intent intent = new Intent();
            intent.putExtra("from_gallery", true);
            int type = ri.getSupportType();
            if(Constants.DEBUG)
                Log.d(TAG, "[HTCAlbum][ShareMenuManager][callSharePicker]: type: " + type);
            boolean multiPick = (type & 0x20000) != 0;
            int scene = 0;
            if (null != bundle) {
                scene = bundle.getInt("picker_scene", 0);
            }

            if (multiPick) {
                if (scene == 8388608
                        || scene == 16777216) {
                    intent.setAction("com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM");
                } else if (scene == 2048) {
                    intent.setAction("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS");
                } else {
                    intent.setAction("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM");
                }
            } else {
                if (scene == 8388608
                        || scene == 16777216) {
                    intent.setAction("com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM");
                } else if (scene == 2048) {
                    intent.setAction("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS");
                } else {
                    intent.setAction("com.htc.album.ACTION_PICK_NF_SINGLE_ITEM");
                }
            }

            // A null package name launches nothing and logs nothing.
            String destPackageName = ri.getResolveInfo().activityInfo.packageName;
            if (destPackageName != null) {
                // Fixed packages take priority over the support-type bits. The mail package and
                // the platform Bluetooth package see every type, including DRM-shareable items.
                // The platform MMS package and the media-proxy package see every type without
                // them. One customization package sees images, with DRM-shareable on.
                if ("com.htc.android.mail".equals(destPackageName)
                        || "com.android.bluetooth".equals(destPackageName)) {
                    intent.setType("*/*");
                    intent.putExtra("show_drm_shareable", true);
                } else if ("com.android.mms".equals(destPackageName)) {
                    intent.setType("*/*");
                    intent.putExtra("show_drm_shareable", false);
                } else if ("com.htc.mmsmediaproxy".equals(destPackageName)) {
                    intent.setType("*/*");
                    intent.putExtra("show_drm_shareable", false);
                } else if ("com.htc.customizepkg1".equals(destPackageName)) {
                    intent.setType("image/*");
                    intent.putExtra("show_drm_shareable", true);
                } else {
                    if ((type & 0x1) != 0 && (type & 0x2) != 0) {
                        intent.setType("*/*");
                        intent.putExtra("show_drm_shareable", false);
                    } else if ((type & 0x1) != 0) {
                        intent.setType("image/*");
                        intent.putExtra("show_drm_shareable", false);
                    } else if ((type & 0x2) != 0) {
                        intent.setType("video/*");
                        intent.putExtra("show_drm_shareable", false);
                    } else {
                        Log.e(TAG, "[callSharePicker] Unsupported type found!!!");
                        return;
                    }
                }
                final Bundle bundleForShare = new Bundle();
                bundleForShare.putParcelable("collection_info", collectionInfo);
                intent.putExtras(bundleForShare);
                if (null != bundle) {
                    intent.putExtra("photo_position", bundle.getInt("photo_position"));
                    intent.putExtra("picker_scene", bundle.getInt("picker_scene"));
                }
                // Both flags are set on every launch that reaches this point, single or multiple.
                // The position and scene above are copied with 0 as the value for a missing key.
                intent.putExtra("do_share", true);
                intent.putExtra("key_request_native_uri", true);
    
                if (multiPick) {
                    try {
                        activity.startActivityForResult(intent, 8704);
                    } catch (Exception e) {
                        Log.w(TAG, "[callSharePicker] exception: " + e);
                    }
                } else {
                    try {
                        activity.startActivityForResult(intent, 4352);
                    } catch (Exception e) {
                        Log.w(TAG, "[callSharePicker] exception: " + e);
                    }
                }
            }
        }
    }

    /**
     * Carries out a chosen set-as target when there is no listener, dispatching on the intent's
     * action. The highlight and footprint branches cast context to Activity, so context must be
     * one there. An ATTACH_DATA intent whose recorded class name is the wallpaper activity goes to
     * setWallpaper. Any other ATTACH_DATA target is launched with the URI converted by
     * MediaProviderHelper.convertToMPUri and the MIME type repeated in a mimeType extra. An
     * unknown action is logged and ignored.
     */
    public static void doSetAsSingleMedia(Context context, Intent shareIntent, Uri imageUri, String mimeType, boolean isDrm) {
        if (null == context || null == imageUri || null == shareIntent) {
            Log.e(TAG, "[doSetAsSingleMedia] Null activity or shareIntent or imageUri found!!");
        } else {
            String action = shareIntent.getAction();
            String className = shareIntent.getStringExtra("SharedAdapter.KEY_CLASS_NAME");
            if ("collection_highlight".equals(action)) {
                // A fresh manager is used, so no other instance tracks its tagging thread or can
                // cancel it.
                MenuManager menuMgr = new MenuManager();
                menuMgr.setHighlight((Activity)context, imageUri);
            } else if ("com.htc.photoenhancer.SET_WALLPAPER".equals(action)) {
                setWallpaper(context, imageUri, mimeType, isDrm);
            } else if (Intent.ACTION_ATTACH_DATA.equals(action)) {
                if ("com.htc.photoenhancer.Wallpaper".equals(className)) {
                    setWallpaper(context, imageUri, mimeType, isDrm); 
                } else {
                    shareIntent.setDataAndType(MediaProviderHelper.convertToMPUri(imageUri, mimeType), mimeType);
                    shareIntent.putExtra("mimeType", mimeType);
                    try {
                        context.startActivity(shareIntent);
                    } catch (Exception e) {
                        Log.w(TAG, "[doSetAsSingleMedia] exception: " + e);
                    }
                }
            } else if ("com.htc.laputa.lb.action.SET_AS_FOOTPRINT".equals(action)) {
                setLocations((Activity)context, imageUri);
            } else {
                Log.e(TAG, "[doSetAsMedia] Not supported!!");
            }
        }
    }

    /**
     * Marks every URI in the picker result's EXTRA_STREAM list as favorite through a fresh
     * manager. When the result carries no such list, setHighlight receives null and only logs.
     * Context must be an Activity, since it is cast.
     */
    public static void doSetAsMultiMedia(Context context, Intent shareIntent, Intent pickerResult) {
        if (null == context || null == pickerResult) {
            Log.e(TAG, "[doSetAsMultiMedia] Null activity or pickerResult found!!");
        } else {
            ArrayList<Uri> uriList = pickerResult.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            MenuManager menuMgr = new MenuManager();
            menuMgr.setHighlight((Activity)context, uriList, true);
        }

    }

    /**
     * Shares one item by starting the target chosen earlier in the share chooser. The package name
     * comes from SharedAdapter.KEY_PACKAGE, or else from KEY_PACKAGE_FOR_OTHER. When neither is
     * set nothing is launched, though the usage counter and the weight record still run. The URI
     * sent is the one converted by MediaProviderHelper.convertToMPUri, not imageUri itself.
     */
    public static void doShareSingleMedia(Context context, Intent shareIntent, Uri imageUri, String mimeType) {
        if (null == context || null == shareIntent || null == imageUri) {
            Log.w(TAG, "[HTCAlbum][MenuManager][doShareSingleMedia] illegal parameters...");
        } else {
            Uri uri = MediaProviderHelper.convertToMPUri(imageUri, mimeType);
            String sharedPkgName = shareIntent.getStringExtra("SharedAdapter.KEY_PACKAGE");
            String sharedPkgNameForOther = shareIntent.getStringExtra("SharedAdapter.KEY_PACKAGE_FOR_OTHER");
            String selectSharePkgName = null;
            // The group item is read out first and then removed, so the intent that gets launched
            // does not carry it.
            ComparableRI shareItemGroup = shareIntent.getParcelableExtra("SharedAdapter.KEY_SHARE_TO");
            if (shareItemGroup != null) {
                shareIntent.removeExtra("SharedAdapter.KEY_SHARE_TO");
            }
            if (sharedPkgName != null) {
                selectSharePkgName = sharedPkgName;
            } else if(sharedPkgNameForOther != null) {
                selectSharePkgName = sharedPkgNameForOther;
            }

            // The id comes from the last path segment, so a URI ending in /42 gives 42. A
            // non-numeric segment throws NumberFormatException, which is caught; the id stays -1
            // and the weight record is skipped.
            int imageId = -1;
            if (null != uri) {
                try {
                    imageId = Integer.parseInt((uri.getLastPathSegment()));
                } catch (Exception e) {
                    Log.w(TAG, "[HTCAlbum][MenuManager][doShareSingleMedia] " + e);
                }
                if (imageId != -1) {
                    MediaWeightHandler.pushAction(imageId, 3, false, 1, false);
                }
            }
            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.SHAREVIA, selectSharePkgName);
            boolean firstTimeLaunchGallery = false;
            if (selectSharePkgName != null) {
                // Only KEY_PACKAGE is compared in this branch and in the media-proxy branch, so a
                // name that came only from KEY_PACKAGE_FOR_OTHER falls through to the action
                // checks. The MMS target keeps its own action and receives the item as the
                // intent's data and type.
                if ("com.android.mms".equals(sharedPkgName)) {
                    shareIntent.setDataAndType(uri, mimeType);
                    try {
                        context.startActivity(shareIntent);
                    } catch (Exception e) {
                        Log.w(TAG, "[doShareSingleMedia] exception: " + e);
                    }
                } else if ("com.htc.vmm.SEND".equals(shareIntent.getAction())) {
                    if (Constants.DEBUG)
                        Log.d(TAG, "[HTCAlbum][MenuManager][doShareSingleVMMMedia]: Intent.ACTION_SEND: " + mimeType);

                    // For a group entry, the intent is rebuilt from the group member that fits the
                    // MIME type: member 65537 when the type contains "image", and 65538 when it
                    // contains "video". mimeType must be non-null here because contains is called
                    // on it. The action is reset afterwards, so the rebuilt intent still uses this
                    // send action.
                    if (shareItemGroup != null && shareItemGroup.isGroupItem()) {
                        IComparableRI shareItem = null;
                        if (mimeType.contains("image")) {
                            shareItem = shareItemGroup.getGroupItem(65537);
                        } else if(mimeType.contains("video")) {
                            shareItem = shareItemGroup.getGroupItem(65538);
                        }
                        if(shareItem != null) {
                            shareIntent = shareItem.createIntent();
                            if(Constants.DEBUG)
                                Log.d(TAG, "[HTCAlbum][MenuManager][doShareSingleVMMMedia]: " + shareItem.getActivityName());
                        }
                    }

                    shareIntent.setAction("com.htc.vmm.SEND");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType(mimeType);
                    try {
                        context.startActivity(shareIntent);
                    } catch (Exception e) {
                        Log.w(TAG, "[doShareSingleMedia] exception: " + e);
                    }
                } else if ("com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction())) {
                    try {
                        context.startActivity(shareIntent);
                    } catch (Exception e) {
                        Log.w(TAG, "[doShareSingleMedia] exception: " + e);
                    }
                    firstTimeLaunchGallery = true;
                } else if ("com.htc.mmsmediaproxy".equals(sharedPkgName)) {
                    if(Constants.DEBUG)
                        Log.d(TAG, "[HTCAlbum][MenuManager][doShareSingleMedia]: com.htc.mmsmediaproxy");
                    shareIntent.setDataAndType(uri, mimeType);
                    // FLAG_ACTIVITY_NEW_TASK replaces every other flag on the intent, because
                    // setFlags overwrites rather than adds.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(shareIntent);
                    } catch (Exception e) {
                        Log.w(TAG, "[doShareSingleMedia] exception: " + e);
                    }
                } else {
                    if(Constants.DEBUG)
                        Log.d(TAG, "[HTCAlbum][MenuManager][doShareSingleMedia]: Intent.ACTION_SEND: " + mimeType);

                    if (shareItemGroup != null && shareItemGroup.isGroupItem()) {
                        IComparableRI shareItem = null;
                        if (mimeType.contains("image")) {
                            shareItem = shareItemGroup.getGroupItem(65537);
                        } else if(mimeType.contains("video")) {
                            shareItem = shareItemGroup.getGroupItem(65538);
                        }
                        if(shareItem != null) {
                            shareIntent = shareItem.createIntent();
                            if(Constants.DEBUG)
                                Log.d(TAG, "[HTCAlbum][MenuManager][doShareSingleMedia]: " + shareItem.getActivityName());
                        }
                    }
                    // The default path always sends with ACTION_SEND, the converted URI as
                    // EXTRA_STREAM and the item's MIME type, whatever action the intent had
                    // before.
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType(mimeType);
                    try {
                        context.startActivity(shareIntent);
                    } catch (Exception e) {
                        Log.w(TAG, "[doShareSingleMedia] exception: " + e);
                    }
                }
                // Runs after any branch once a package name was found, even when startActivity
                // threw.
                GalleryIntroduceHelper.prepareGalleryIntro(context, 0, firstTimeLaunchGallery? 1:0);
            }
        }
    }

    /**
     * Hands the print request to the listener with id 9 when one exists. Otherwise it takes the
     * data string, type and filename extra from dataIntent and prints directly. With a null
     * dataIntent all three stay null, and CallPrintDialog2 returns without printing.
     */
    public void preDoPrintSingleMedia(Activity activity, Intent dataIntent, final OnMenuItemSelectedListener listener) {
        if (null != listener) {
            Log.d(TAG, "[preDoPrintSingleMedia]");
            listener.OnMenuItemSelected(9, dataIntent);
        } else {
            String data = null, type = null, filename = null;
            if (null != dataIntent) {
                data = dataIntent.getDataString();
                type = dataIntent.getType();
                filename = dataIntent.getStringExtra("filename");
            }
            CallPrintDialog2(activity, data, type, filename);
        }
    }

    /**
     * Shares several picked items, taking the URI list from the picker result's EXTRA_STREAM and
     * the MIME type from its getType(). The mail package is always switched to
     * ACTION_SEND_MULTIPLE and keeps its existing type. Any other package is launched only when
     * its action is already one of the two send-multiple actions, and then its type is set from
     * the picker. Any other action is dropped after the usage count is logged.
     */
    public static void doShareMultiMedia(Context context, Intent shareIntent, Intent pickerResult) {
        if (null != context && null != shareIntent && null != pickerResult) {
            String action = shareIntent.getAction();
            String sharedPkgName = shareIntent.getStringExtra("SharedAdapter.KEY_PACKAGE");
            String mimeType = pickerResult.getType();
            ComparableRI shareItemGroup = shareIntent.getParcelableExtra("SharedAdapter.KEY_SHARE_TO");
            if (shareItemGroup != null) {
                shareIntent.removeExtra("SharedAdapter.KEY_SHARE_TO");
            }

            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.SHAREVIA, sharedPkgName);
            if ("com.htc.android.mail".equals(sharedPkgName)) {
                if(Constants.DEBUG)
                    Log.d(TAG, "[HTCAlbum][MenuManager][doShareMedias]: " + "Package = " + "com.htc.android.mail");
                ArrayList<Parcelable> list = pickerResult.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                try {
                    context.startActivity(shareIntent);
                } catch (Exception e) {
                    Log.w(TAG, "[doShareMultiMedia] exception: " + e);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                    || "com.htc.vmm.SEND_MULTIPLE".equals(action)) {
                Log.d(TAG, "[HTCAlbum][MenuManager][doShareMedias]: " + "Intent.ACTION_SEND_MULTIPLE");
                ArrayList<Parcelable> list = pickerResult.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                shareIntent.setType(mimeType);
                try {
                    context.startActivity(shareIntent);
                } catch (Exception e) {
                    Log.w(TAG, "[doShareMultiMedia] exception: " + e);
                }
            }
        } else {
            Log.d(TAG, "[doShareMultiMedia] Error...");
        }
    }

    /**
     * Builds the dialog from the builder, makes its window full screen and gives its list the
     * light selector from CustHtcStyleable before showing it. The result is kept in
     * mCustomChooser, which menuSetAsDialog returns.
     */
    private void showCustomDialog(Context context, HtcAlertDialog.Builder builder) {
        if (builder != null) {
            mCustomChooser = builder.create();
            mCustomChooser.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (mCustomChooser != null) {
            Drawable selector = CustHtcStyleable.getDrawableListViewSelectorLight(context);
            ListView dialogLView = mCustomChooser.getListView();
            if (dialogLView != null) {
                dialogLView.setSelector(selector);
            }
            mCustomChooser.show();
        }
    }

    /**
     * Plays a local video item unless isCorrupted() is true, which is only logged. DRM media that
     * is a DrmMedia has setDrmStateToNonCheck called before launching; the URI form of launchVideo
     * then does the work.
     */
    public static void launchVideo(
            Activity activity, 
            GalleryMedia selectedImage,
            AlbumCollection c,
            Bundle params) {
        if (activity == null || selectedImage == null) {
            Log.e(TAG, "[launchVideo] null activity or image found!!");
        } else {
            if (selectedImage.isCorrupted()) {
                Log.i(TAG, "[launchVideo] isCorrupted!!");
            } else {
                if (selectedImage.isDrm() && selectedImage instanceof ImageManager.DrmMedia) {
                    ((ImageManager.DrmMedia)selectedImage).setDrmStateToNonCheck();
                }
                launchVideo(activity, selectedImage.getUri(), selectedImage.getMimeType(), c, params);
            }
        }
    }

    /**
     * Starts a fixed video player activity by class name, for a result with request code 5051. The
     * params bundle is copied, collection_info is removed from the copy, and the copy is sent as
     * the Extras extra, so the caller's bundle keeps its entry. Any exception in this block,
     * including one from saveToPerference, switches to the fallback. There the URI is converted by
     * MediaManager.convertURI_MMPtoMP and sent to any viewer with ACTION_VIEW, not for a result.
     */
    public static void launchVideo(
            Activity activity, 
            Uri uri,
            String mimeType,
            AlbumCollection c,
            Bundle params) {
        Intent mIntent;
        boolean isLaunch = true;
        if (activity == null) {
            Log.e(TAG, "[launchVideo] null activity!!");
        } else {
            mIntent = new Intent(Intent.ACTION_VIEW);
            try {
                if (Constants.DEBUG) {
                    Log.d(TAG, "[HTCAlbum][launchVideo]: Launch Video Player " + uri);
                }
                mIntent.setClassName("com.htc.video", "com.htc.video.ViewVideo");
                if (mimeType != null) {
                    mIntent.setDataAndType(uri, mimeType);
                } else {
                    mIntent.setData(uri);
                }
                if(null != params) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "[HTCAlbum][launchVideo]: Index: " + params.getInt("index_id"));
                    }
                    Bundle paramsForEasyMode = new Bundle(params);
                    paramsForEasyMode.remove("collection_info");
                    mIntent.putExtra("Extras", paramsForEasyMode);
                }
                mIntent.putExtra("dmc_mode", 0);
                if (null != c)
                    c.saveToPerference();
                activity.startActivityForResult(mIntent, 5051);
            } catch (Exception e) {
                isLaunch = false;
                Log.w(TAG, "Launch HTC Video player failed " + e);
            }
            if (!isLaunch) {
                try {
                    uri = MediaManager.convertURI_MMPtoMP(uri, 1, null);
                    Intent intent_video = new Intent(Intent.ACTION_VIEW);
                    intent_video.setDataAndType(uri, mimeType);
                    activity.startActivity(intent_video);
                } catch (Exception e) {
                    Log.w(TAG, "Launch Other Video player failed " + e);
                }
            }
        }
    }

    /**
     * Returns true when playback was handed off. Cloud videos go through PPManager.playVideo, and
     * its result is used. Other non-Zoe videos go to launchVideo and count as played once it
     * returns, since launchVideo handles its own failures. Anything else, including Zoe items,
     * returns false. Only a played item gets a weight record, with action 12 and its corrupted
     * flag.
     */
    public static boolean playVideo(Activity activity, GalleryMedia image, ImageManager.IImageList imageList, AlbumCollection c, Bundle params) {
        boolean bPlayed = false;

        if (activity == null || image == null) {
            Log.e(TAG, "[playVideo] null activity or image found!!");
        } else {
            if (image.isCloud() && image.isVideo()) {
               PPManager pm = new PPManager(activity);
               bPlayed = pm.playVideo(activity, image);
            } else if (image.isVideo() && !image.isZoe()) {
                launchVideo(activity, image, c, params);
                bPlayed = true;
            } else {
                bPlayed = false;
            }
            if (bPlayed) {
                MediaWeightHandler.pushAction((int)image.Id(), 12, true, 1, image.isCorrupted());
            }
        }
        return bPlayed;
    }

    /**
     * Shares the lazily created DetailsViewHelper with showItemDetails, so onPause clears either
     * kind of details view.
     */
    public void showProtectedInfo(Activity activity, GalleryMedia curImage) {
        if (mDetailsViewHelper == null) {
            mDetailsViewHelper = new DetailsViewHelper();
        }
        mDetailsViewHelper.showImageDetails_FromDRMProtectInfo(activity, curImage);
    }

    /**
     * Starts the trim action for a result with request code 5050, passing the data string as the
     * data extra. All exceptions, including a NullPointerException from a null act, are caught,
     * and they are logged only in debug builds.
     */
    public static void callTrimApplication(final Activity act, final String sData) {
        try {
            if (Constants.DEBUG) {
                Log.d(TAG, "[MenuManager][callTrimApplication] String uri = " + sData);
            }
            Intent i = new Intent();
            i.setAction("com.htc.trimslow.intent.action.TRIM");
            i.putExtra("data", sData);
            act.startActivityForResult(i, 5050);
        } catch (Exception e) {
            if (Constants.DEBUG) {
                Log.w(TAG, "[MenuManager][callTrimApplication] Exception : ", e);
            }
        }
    }

    /**
     * Shorthand for the full form with no end callback, editing allowed and no annotation data.
     */
    public void showItemDetails(Activity activity, int detailItemPos, GalleryMedia galleryMedia, MediaListAdapter adapter, boolean isFullScreen) {
        showItemDetails(activity, detailItemPos, galleryMedia, adapter, isFullScreen, null, true, null);
    }

    /**
     * Same defaults as the shorter form, but passes annotationData through.
     */
    public void showItemDetails(Activity activity, int detailItemPos, GalleryMedia galleryMedia, MediaListAdapter adapter, boolean isFullScreen, Bundle annotationData) {
        showItemDetails(activity, detailItemPos, galleryMedia, adapter, isFullScreen, null, true, annotationData);
    }

    /**
     * Creates the details helper on first use and passes every argument through unchanged to
     * showImageDetails_FromLocal.
     */
    public void showItemDetails(Activity activity, int detailItemPos, GalleryMedia image, MediaListAdapter adapter, boolean isFullScreen, IEndDlgCallBack cb, boolean isEditable, Bundle annotationData) {
        if (mDetailsViewHelper == null) {
            mDetailsViewHelper = new DetailsViewHelper();
        }
        mDetailsViewHelper.showImageDetails_FromLocal(activity, detailItemPos, image, adapter, isFullScreen, cb, isEditable, annotationData);
    }

    /**
     * Formats a millisecond duration with the details_ms pattern (minutes, seconds) when under an
     * hour, and details_hms (hours, minutes, seconds) otherwise. A null context yields an empty
     * string. Partial seconds are dropped. For example, 3725000 gives 3725 seconds: h is 1, m is
     * (3725 - 3600) / 60 = 2, and s is 3725 - 3720 = 5. Likewise 125999 gives 125 seconds, with h
     * 0, m 2 and s 5.
     */
    public static String formatDuration(final Context activity, int durationMs) {
        if (activity == null) {
            Log.e(TAG, "[formatDuration] Null activity found!!");
            return "";
        } else {
            if(Constants.DEBUG)
                Log.d("fullscreen", "durationMs "+durationMs);
    
            int duration = durationMs/1000;
            int h = duration / 3600;
            int m = (duration - h*3600) / 60;
            int s = duration - (h*3600 + m*60);
            String durationValue;
            if(h == 0) {
                durationValue = String.format(activity.getString(R.string.details_ms), m, s);
            } else {
                durationValue = String.format(activity.getString(R.string.details_hms), h, m, s);
            }
            return durationValue;
        }
    }

    /**
     * Starts the CropImage class in this app's package, with cropType as both an extra and the
     * request code, so the result comes back under the crop type's own number. The bundle's
     * toast_crop_result flag defaults to false. collection_info is removed from the caller's
     * bundle itself, not a copy, before the rest is merged into the intent.
     */
    public static void launchCropMode(
            Activity activity,
            Uri imageUri,
            String mimeType,
            int cropType,
            Bundle bundle) {
        Intent intentCrop;
        if (activity == null || imageUri == null || mimeType == null) {
            Log.e(TAG, "[launchCropMode] null activity or imageUri or mime found!!");
        } else {
            intentCrop = new Intent("com.android.camera.action.CROP");
            intentCrop.setClassName(activity.getPackageName(), "com.htc.photoenhancer.CropImage");
            intentCrop.setDataAndType(imageUri, mimeType);
            intentCrop.putExtra("cropType", cropType);
            boolean bToastCropResult = bundle != null ? bundle.getBoolean("toast_crop_result", false) : false;
            intentCrop.putExtra("toast_crop_result", bToastCropResult);
            if (null != bundle) {
                bundle.remove("collection_info");
                intentCrop.putExtras(bundle);
            }
    
            try {
                activity.startActivityForResult(intentCrop, cropType);
            } catch (Exception e) {
                Log.e(TAG, "[launchCropMode] Launch Crop failed");
            }
        }
    }

    /**
     * Opens the panorama viewer class only for media whose isPanoramaPlus() is true; other items
     * are logged and skipped. Frame capture adds the data path as filePath. The intent also
     * receives the extras from setInfoToNextActivityIntentForCMCCRCS when that feature is on.
     */
    public static void launchPanoramaViewer(Activity activity, GalleryMedia image, boolean bEnableFrameCapture) {
        if (activity == null || image == null) {
            Log.w(TAG, "[HTCAlbum][launchPanoramaViewer] null activity or image or mime found!!");
        } else {
            if(!image.isPanoramaPlus()){
                Log.w(TAG, "[HTCAlbum][launchPanoramaViewer] image is not isPanoramaPlus!!");
            } else {
                Intent iPanoramaView = new Intent();
                iPanoramaView.setClassName(activity, ActivityPanoramaViewer.class.getName());
                if (bEnableFrameCapture) {
                    iPanoramaView.putExtra("enable_frame_capture", true);
                    iPanoramaView.putExtra("filePath", image.getDataPath());
                }
                iPanoramaView.setDataAndType(image.getUri(), image.getMimeType());
                setInfoToNextActivityIntentForCMCCRCS(activity, iPanoramaView);
                try {
                    activity.startActivity(iPanoramaView);
                } catch (Exception e) {
                    Log.e(TAG, "[HTCAlbum][launchPanoramaViewer] null activity or launch fail!!",e);
                }
            }
        }
    }

    /**
     * Opens the viewer by action only for media whose is3DMacro() is true. An
     * ImageManager.SingleImageList.UriImage item gets no FilePath extra, so the viewer receives
     * only the URI and MIME type. Type is always 2 here.
     */
    public static void launch3DMacroViewer(Activity activity, GalleryMedia image) {
        if (activity == null || image == null) {
            Log.w(TAG, "[HTCAlbum][launch3DMacroViewer] null activity or image or mime found!!");
        } else {
            if(!image.is3DMacro()){
                Log.w(TAG, "[HTCAlbum][launch3DMacroViewer] image is not is3DMacro!!");
            } else {
                Intent i3DMacroViewer = new Intent("com.htc.intent.action.LAUNCH_3DMACRO_ACTIVITY");
                Uri uri = image.getUri();
                String mimeType = image.getMimeType();
                i3DMacroViewer.setDataAndType(uri, mimeType);
                String sPath = null;
                if (!(image instanceof ImageManager.SingleImageList.UriImage)) {
                    sPath = image.getDataPath();
                    i3DMacroViewer.putExtra("FilePath", sPath);
                }
                if (Constants.DEBUG) {
                    Log.d(TAG, "[HTCAlbum][launch3DMacroViewer] launch path =" + sPath + " uri = " + uri + " mimeType =" + mimeType);
                }
                i3DMacroViewer.putExtra("Type", 2);

                setInfoToNextActivityIntentForCMCCRCS(activity, i3DMacroViewer);
                try {
                    activity.startActivity(i3DMacroViewer);
                } catch (Exception e) {
                    Log.e(TAG, "[HTCAlbum][launch3DMacroViewer] null activity or launch fail!!", e);
                }
            }
        }
    }

    /**
     * When CustFeatureItem.isCMCCRCSEnabled is true, copies key_rcs_extras from the intent that
     * started oriActivity into nextIntent and sets key_enable_secure_view. Otherwise nextIntent is
     * left unchanged.
     */
    private static void setInfoToNextActivityIntentForCMCCRCS(Activity oriActivity, Intent nextIntent) {
        if (oriActivity == null || nextIntent == null) {
            Log.w(TAG, "[HTCAlbum][setInfoToNextActivityIntentForCMCCRCS] activity or intent is null");
        } else {
            if (CustFeatureItem.isCMCCRCSEnabled(oriActivity)) {
                Intent oriIntent = oriActivity.getIntent();
                nextIntent.putExtra("key_enable_secure_view", true);
                nextIntent.putExtra("key_rcs_extras", oriIntent.getBundleExtra("key_rcs_extras"));
                Log.d(TAG, "[HTCAlbum][setInfoToNextActivityIntentForCMCCRCS] CMCC RCS enabled");
            }
        }
    }

    /**
     * Starts an explicitly named service with the key_rcs_extras bundle from the starting intent.
     * This happens only when CustFeatureItem.isCMCCRCSEnabled is true and the activity has an
     * intent. A missing bundle is logged, and the service still starts without extras.
     */
    public static void launchBurnMessageServiceForCMCCRCS(Activity activity) {
        if (activity == null) {
            Log.w(TAG, "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]illegal parameters");
        } else {
            if (!CustFeatureItem.isCMCCRCSEnabled(activity)) {
                Log.w(TAG, "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]does not enabled");
            } else {
                Intent activityIntent = activity.getIntent();
                if (activityIntent == null) {
                    Log.w(TAG, "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]intent is null ");
                } else {
                    Bundle bundle = activityIntent.getBundleExtra("key_rcs_extras");
                    Intent intentBurnMsgService = new Intent("com.htc.rcschat.burnedmsg.DELETE");
                    intentBurnMsgService.setClassName("com.htc.sense.mms", "com.htc.rcschat.service.BurnedRCSMessage");
                    if (bundle != null) {
                        intentBurnMsgService.putExtras(bundle);
                    } else {
                        Log.w(TAG, "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]bundle is null ");
                    }

                    try {
                        activity.startService(intentBurnMsgService);
                        Log.d(TAG, "[HTCAlbum][launchBurnMessageServiceForCMCCRCS] start CMCC RCS service");
                    } catch (Exception e) {
                        Log.w(TAG, "[HTCAlbum][launchBurnMessageServiceForCMCCRCS]fail e=" + e);
                    }
                }
            }
        }
    }

    /**
     * Shorthand with zoe index -1 and isNewZoe false, so the launch is direct.
     */
    public static void launchEnhancerMode(Activity activity, GalleryMedia image) {
        launchEnhancerMode(activity, image, -1, false);
    }

    /**
     * Unpacks URI, MIME type, data path and rotation from the media and passes no bundle. The full
     * form rejects the call if any of the first three is null.
     */
    public static void launchEnhancerMode(Activity activity, GalleryMedia image, int zoePhotoIndex, boolean isNewZoe){
        if (null == activity || null == image) {
            Log.e(TAG, "[launchEnhancerMode] null activity or null GalleryMedia");
        } else {
            launchEnhancerMode(activity, image.getUri(), 
                                image.getMimeType(), 
                                image.getDataPath(), 
                                image.getDegreesRotated(),
                                null,
                                zoePhotoIndex,
                                isNewZoe);
        }
    }
    /**
     * Shorthand with zoe index -1 and isNewZoe false.
     */
    public static void launchEnhancerMode(
            Activity activity,
            Uri imageUri,
            String mimeType,
            String dataPath,
            int degreesRotated,
            Bundle bundle) {
        launchEnhancerMode(activity, imageUri, mimeType, dataPath, degreesRotated, bundle, -1, false);
    }

    /**
     * Starts the PhotoEnhancer class in this app's package for a result with request code 32520,
     * passing the file path and rotation degree. Extras from the bundle are copied only when a
     * bundle exists. The output path is always copied (null if absent); the redirect and
     * show-category flags are copied only when their keys are present, so an absent key is not
     * sent as false; the caller package is also added. On the direct path a failed launch falls
     * back to launchStandardEdit; the Zoe path has no such fallback.
     */
    public static void launchEnhancerMode(
            Activity activity,
            Uri imageUri,
            String mimeType,
            String dataPath,
            int degreesRotated,
            Bundle bundle,
            int zoePhotoIndex,
            boolean isNewZoe) {
        Intent intentEnhancer;
        if (activity == null || imageUri == null || mimeType == null || dataPath == null) {
            Log.e(TAG, "[launchEnhancerMode] null activity or error on image info");
        } else {
            intentEnhancer = new Intent();
            intentEnhancer.setClassName(activity.getPackageName(), "com.htc.photoenhancer.PhotoEnhancer");
            intentEnhancer.setDataAndType(imageUri, mimeType);
            intentEnhancer.putExtra("filePath", dataPath);
            intentEnhancer.putExtra("degree", degreesRotated);
            if (null != bundle) {
                String mOutputPath = bundle.getString("output");
                intentEnhancer.putExtra("externalGivenOutputPath", mOutputPath);
                
                if (bundle.containsKey("com_htc_photoenhancer_key_redirect")) {
                    boolean bRequestPhotoEditorRedirect = bundle.getBoolean("com_htc_photoenhancer_key_redirect");                
                    intentEnhancer.putExtra("com_htc_photoenhancer_key_redirect", bRequestPhotoEditorRedirect);
                } 
                
                if (bundle.containsKey("com_htc_photoenhancer_key_show_category")) {
                    boolean bRequestPhotoEditorShowDrawer = bundle.getBoolean("com_htc_photoenhancer_key_show_category");                
                    intentEnhancer.putExtra("com_htc_photoenhancer_key_show_category", bRequestPhotoEditorShowDrawer);
                }
                
                intentEnhancer.putExtra("com_htc_photoenhancer_key_caller_package", activity.getPackageName());
                
            }
            // The Zoe path may need to read the cover index from the file, so the launch moves to
            // asyncLaunchEnhancerModeForZoe. It reads the index on a worker thread and starts the
            // activity only afterwards.
            if (isNewZoe) {
                asyncLaunchEnhancerModeForZoe asyncZoeIndex = new asyncLaunchEnhancerModeForZoe();
                asyncZoeIndex.setData(activity, intentEnhancer, zoePhotoIndex, dataPath);
                asyncZoeIndex.execute(0);                
            } else {
                boolean isFail = false;
                try {
                    activity.startActivityForResult(intentEnhancer, 32520);
                } catch (Exception e) {
                    isFail = true;
                    Log.e(TAG, "[launchEnhancerMode] Launch Effects failed, " + e);
                }
                if (isFail)
                    launchStandardEdit(activity, imageUri, mimeType);
            }
        }
    }

    /**
     * Offers the item to any editor through ACTION_EDIT, with the URI converted by
     * MediaProviderHelper.convertToMPUri. A launch failure is only logged.
     */
    public static void launchStandardEdit(Activity activity, Uri imageUri, String mimeType) {
        Intent intentStandardEdit;
        if (activity == null || imageUri == null || mimeType == null) {
            Log.w(TAG, "[launchEditByStandardIntent] null activity or illegal parameters");
        } else {
            intentStandardEdit = new Intent(Intent.ACTION_EDIT);
            intentStandardEdit.setDataAndType(MediaProviderHelper.convertToMPUri(imageUri, mimeType), mimeType);
            try {
                activity.startActivity(intentStandardEdit);
            } catch (Exception e) {
                Log.w(TAG, "[launchEditByStandardIntent] Launch failed, " + e);
            }
        }
    }

    /**
     * Saves one frame of a Zoe item by setting up fileOPMgr and starting its copy-move operation.
     * The setters run before doCopyMoveOperation: seek index and video flag, a one-element URI
     * list, a one-element index list holding 0, a SingleCollection for the URI, then the
     * save-frame type. The target folder is either a fixed path from FileOperationHelper, when
     * CustFeatureItem.enableSaveFrameToSpecificFolder is true, or the item's own parent folder.
     */
    public static void doZoeSaveFrame(Context context, GalleryMedia image, FileOperationManager fileOPMgr, int selectedZoeIndex) {
        if (context == null || image == null || fileOPMgr == null) {
            Log.w(TAG, "[HTCAlbum][doZoeSaveFrame] illegal parameters.");
            return;
        }

        if (!image.isZoe()) {
            Log.w(TAG, "[HTCAlbum][doZoeSaveFrame]image is not zoe.");
            return;
        }

        fileOPMgr.setZoeSeekIndexAndisZoeMP4V2(selectedZoeIndex, image.isVideo());

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        Uri extractUri = image.getUri();
        uriList.add(extractUri);

        String mimeType = image.getMimeType();
        ArrayList<Integer> imageIndexList = new ArrayList<Integer>();

        imageIndexList.add(0);

        SingleCollection collectionInfo = new SingleCollection(context, extractUri, mimeType);
        fileOPMgr.setSourceUriList(uriList);
        fileOPMgr.setSourceIndexList(imageIndexList);
        fileOPMgr.setAlbumCollection(collectionInfo);
        fileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_SAVE_FRAME);

        String targetLocation;
        if (CustFeatureItem.enableSaveFrameToSpecificFolder(context)) {
            targetLocation = FileOperationHelper.EXTERNAL_STORAGE_SAVE_FRAME_PATH_FOR_KK_WRITE_RESTRICTION;
        } else {
            // toLowerCase uses Locale.US, so the folder string does not change with the device
            // language.
            targetLocation = FileOperationHelper.getFileParent(image.getDataPath()).toLowerCase(Locale.US);
        }
        fileOPMgr.doCopyMoveOperation(targetLocation);
    }

    /**
     * Shows the result toast only for a TYPE_SAVE_FRAME result. It checks the same customization
     * flag as doZoeSaveFrame, so the message names the fixed folder exactly when that folder was
     * used.
     */
    public static void showZoeSaveFrameResult(FileOperationManager.PROCESS_TYPE result, Activity activity) {
        if (activity == null || result != FileOperationManager.PROCESS_TYPE.TYPE_SAVE_FRAME) {
            Log.w(TAG, "[HTCAlbum][showZoeSaveFrameResult] illegal parameters.");
            return;
        }

        String message = "";
        if (CustFeatureItem.enableSaveFrameToSpecificFolder(activity)) {
            message = String.format(activity.getString(R.string.gallery_non_htc_save_frame_success), FileOperationHelper.SAVE_FRAME_SUCCESS_FOLDER_FOR_KK_WRITE_RESTRICTION);
        } else {
            message = activity.getString(R.string.panorama_plus_saved_success);
        }
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Always passes isDrm true. From an Activity, the wallpaper action is therefore started for a
     * result with request code 32513 and the drm_content extra set to true.
     */
    public static void setWallpaperWithPreview(Activity activity, Uri imageUri, String mimeType) {
        setWallpaper(activity, imageUri, mimeType, true);
    }

    /**
     * Starts the wallpaper action for the item. Only DRM content launched from an Activity is
     * started for a result (request code 32513). Everything else uses startActivity, including DRM
     * content from a non-Activity context. Any launch error is logged.
     */
    public static void setWallpaper(Context context, Uri imageUri, String mimeType, boolean isDrm) {
        Intent intentWallPaper;
        if (context == null || imageUri == null || mimeType == null) {
            Log.e(TAG, "[setWallpaper] null activity or imageUri or mime found!!");
        } else {
            intentWallPaper = new Intent("com.htc.photoenhancer.SET_WALLPAPER");
            intentWallPaper.setDataAndType(imageUri, mimeType);
            intentWallPaper.putExtra("drm_content", isDrm);
            try {
                if(isDrm && context instanceof Activity) {
                    ((Activity)context).startActivityForResult(intentWallPaper, 32513);
                } else {
                    context.startActivity(intentWallPaper);
                }
                
             } catch (Exception e) {
                Log.e(TAG, "[setWallpaper] Launch Wallpaper failed");
             }
        }
    }

    /**
     * Runs only on a RESULT_OK result with data. Each EXIF entry that ExifUtil.getExifData reads
     * from the filepath extra becomes a string extra. All extras of the result are then added on
     * top, so a result extra with the same key as an EXIF entry wins.
     */
    public static void setFootprint(Activity activity, int resultCode, Intent data) {
        Intent footprintIntent;
        if (activity == null || resultCode != Activity.RESULT_OK || null == data) {
            Log.e(TAG, "[setFootprint] Null activity or data or result not OK");
        } else {
            footprintIntent = new Intent("com.htc.android.setasFootprint");
            footprintIntent.setClassName("com.htc.android.footprints", "com.htc.android.footprints.activity.FootprintDetailEditActivity");
            String path = data.getStringExtra("filepath");
            if (path != null) {
                HashMap<String, String> exifData = ExifUtil.getExifData(path);
                if (null != exifData) {
                    Set<String> keys = exifData.keySet();
                    for (String key : keys) {
                        footprintIntent.putExtra(key, exifData.get(key));                        
                    }                            
                }                    
            }
            footprintIntent.putExtras(data.getExtras());
            try {
                activity.startActivity(footprintIntent);
            } catch (Exception e) {
                Log.w(TAG, "[setFootprint] exception: " + e);
            }
        }
    }

    /**
     * Starts the footprint action with the item URI under FILE_URI. A null activity or URI returns
     * silently.
     */
    public static void setLocations(Activity activity, Uri imageUri) {
        Intent footprintIntent;
        if (activity == null || imageUri == null) {
            return;
        } else {
            footprintIntent = new Intent("com.htc.laputa.lb.action.SET_AS_FOOTPRINT");
            Bundle bundle = new Bundle();
            bundle.putParcelable("FILE_URI", imageUri);
            footprintIntent.putExtras(bundle);
            try {
                activity.startActivity(footprintIntent);
            } catch (Exception e) {
                Log.w(TAG, "[setLocations] exception: " + e);
            } 
        }
    }

    /**
     * Opens a map at the item's coordinates, only when hasLatLong() is true. The coordinates are
     * narrowed to float and written with %s, which uses Float.toString: latitude 25.5 and
     * longitude 121.25 give q=(25.5,121.25). The first launch names a maps component explicitly.
     * Only ActivityNotFoundException from it triggers the fallback; other exceptions from that
     * launch are not caught here.
     */
    public static void showOnMap(Context context, GalleryMedia image) {
        if (null == context || null == image) {
            Log.e(TAG, "[showOnMap] null context or image found!!");
        } else {
            boolean validateLatLng = image.hasLatLong();
            if (validateLatLng == true) {
               float fLatitude = (float)image.getLatitude();
               float fLongitude = (float)image.getLongitude();
                boolean isLaunchFail = false;
                try {
                    String lineToFormat = "http://maps.google.com/maps?f=q&q=(%s,%s)";
                    String urlMAP = String.format(lineToFormat, fLatitude, fLongitude);
                    ComponentName compName = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                    Intent intentMap = new Intent("android.intent.action.VIEW", Uri.parse(urlMAP)).setComponent(compName);
                    context.startActivity(intentMap);
                } catch (ActivityNotFoundException anfe) {
                    isLaunchFail = true;
                    Log.w(TAG, "[showOnMap]GMM activity not found!", anfe);
                }

                //when the maps app is missing, fall back to a generic geo: intent
                if (true == isLaunchFail) {
                    try {
                        String lineToFormat = "geo:%s,%s";
                        lineToFormat = String.format(lineToFormat, fLatitude, fLongitude);
                        Intent intentMap = new Intent("android.intent.action.VIEW", Uri.parse(lineToFormat));
                        context.startActivity(intentMap);
                    } catch (Exception e) {
                        Log.w(TAG, "[showOnMap] e = ", e);
                    }

                }
            }
        }
    }

    /**
     * Wraps the single URI in a list and always favorites it.
     */
    public void setHighlight(Activity activity, Uri imageUri) {
        if(activity != null && imageUri != null) {
            ArrayList<Uri> list = new ArrayList<Uri>();
            list.add(imageUri);
            setHighlight(activity, list, true);
        }
    }

    /**
     * Also sets the flag on the media object at once, before the background thread has tagged
     * anything. The object therefore shows the new state even if tagging later fails.
     */
    public void setHighlight(Activity activity, GalleryMedia image, boolean setFavorite) {
        if(activity != null && image != null) {
            ArrayList<Uri> list = new ArrayList<Uri>();
            list.add(image.getUri());
            setHighlight(activity, list, setFavorite);
          image.setHighlight(setFavorite);
        }
    }

    /**
     * Tags the list on a new SetAsFavorThread with no progress dialog. A thread still running is
     * cancelled first. cancel only sets its flag, so its current tag call completes, but it tags
     * no further URIs and shows nothing. The new thread then replaces it in mSetAsThread.
     */
    public void setHighlight(final Activity activity, ArrayList<Uri> uriList, boolean isSetFavorite) {
        
        if (activity == null || uriList == null) {
            Log.e(TAG, "[setFavorite] null activity or image found!!");
        } else {
            if (null != mSetAsThread
                    && mSetAsThread.isAlive()) {
                mSetAsThread.cancel();
            }
            mSetAsThread = new SetAsFavorThread(activity, uriList, null, isSetFavorite);
            mSetAsThread.start();
        }
    }

    /**
     * True only for a content URI whose authority is mms; null returns false.
     */
    public static boolean isMMSUri(Uri uri) {
        return (uri != null && "content".equals(uri.getScheme()) && "mms".equals(uri.getAuthority()));
    }

    /**
     * Starts the folder picker for request code 5208. The bucket ID and clickButtonID travel in
     * one bundle under filter_folder_bucketid and fileop_type.
     */
    public static void callFileOperationFolderSelector(Activity activity, String albumBucketID, int clickButtonID) {
        if (activity == null) {
            Log.w(TAG, "[callFileOperationFolderSelector] Null activity");
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.setAction("com.htc.album.ACTION_PICK_FOLDER_CREATE");
            intent.putExtra("from_gallery", true);
            intent.setType("*/*");
            bundle.putString("filter_folder_bucketid", albumBucketID);
            bundle.putInt("fileop_type", clickButtonID);
            intent.putExtras(bundle);
            try {
                activity.startActivityForResult(intent, 5208);
            } catch (Exception e) {
                Log.w(TAG, "[callFileOperationFolderSelector] exception: " + e);
            }
        }
    }

    /**
     * Starts the multi-item picker for request code 5207 with every option in one bundle:
     * show_drm_shareable false, disable_zoe_conversion true, service types 1. When a bundle is
     * given, the position (default 0) and the scene are also copied.
     */
    public static void callFileOperationMultiItemPicker(Activity activity, GalleryCollection collectionInfo, Bundle bundle) {
        if (activity == null || collectionInfo == null) {
            Log.w(TAG, "[callFileOperationMultiItemPicker] illegal parameters");
        } else {
            Intent intent = new Intent();
            intent.putExtra("from_gallery", true);
            intent.setType("*/*");
            Bundle bundleForShare = new Bundle();
            bundleForShare.putParcelable("collection_info", collectionInfo);
            bundleForShare.putBoolean("show_drm_shareable", false);
            bundleForShare.putBoolean("disable_zoe_conversion", true);
            bundleForShare.putInt("key_int_supported_service_types", 1);
            if (null != bundle) {
                int position = bundle.getInt("photo_position", 0);
                bundleForShare.putInt("photo_position", position);
                bundleForShare.putInt("picker_scene", bundle.getInt("picker_scene"));
            }

            intent.putExtras(bundleForShare);

            intent.setAction("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM");
            try {
                activity.startActivityForResult(intent, 5207);
            } catch (Exception e) {
                Log.w(TAG, "[callFileOperationMultiItemPicker] exception: " + e);
            }
        }
    }
    /**
     * Closes the chooser only when it is showing, but always drops the reference, so a later
     * menuSetAsDialog call builds a fresh one.
     */
    public void dismissShowingDialog() {
        if(mCustomChooser != null && mCustomChooser.isShowing()) {
            mCustomChooser.dismiss();
        }
        mCustomChooser = null;
    }
    /**
     * True only for a local item that is not corrupted and whose collection is not a
     * HighlightCollection. DRM items pass only when their DRM type is 1, with the WMV-DRM MIME
     * type counted as type 1. So a local WMV-DRM video in a regular album returns true, while a
     * DrmMedia of type 3 returns false. As in makeExclusion, a non-WMV item whose isDrm() is true
     * must be a DrmMedia for the cast to succeed.
     */
    public static boolean canSetFavorite(GalleryMedia image,
            GalleryCollection collection) {
        boolean result = false;
        if (image == null || collection == null) {
            Log.w(TAG, "[canSetFavorite] illegal parameters");
        } else {
            boolean isLocal = !image.isCloud();
            boolean isWMDRM = "video/x-wmv-drm".equals(image.getMimeType());
            boolean isDrm = image.isDrm() || isWMDRM;
            if (!image.isCorrupted() && isLocal && !(collection instanceof HighlightCollection)) {
                result = true;
                if (true == isDrm) {
                    int drmType = 0;
                    if (isWMDRM) {
                        drmType = 1;
                    } else {
                        drmType = ((ImageManager.DrmMedia)image).getDrmType();
                    }
                    if (drmType != 1) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    // Resolves the zoe cover index off the UI thread before launching the enhancer
    private static class asyncLaunchEnhancerModeForZoe extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Filled by setData, which must be called before execute. If the intent or activity is
         * still null, doInBackground returns 0 and nothing is launched.
         */
        private Activity mActivity = null;
        private Intent mIntent = null;
        private int mZoePhotoIndex = -1;
        private String mPath = null;

        public void setData(Activity activity, Intent intent, int zoePhotoIndex, String path) {
            mActivity = activity;
            mIntent = intent;
            mZoePhotoIndex = zoePhotoIndex;
            mPath = path;
        }

        /**
         * Runs on a worker thread. When the index is -1, it opens ZoeInfoRetriever on the data
         * path, reads the cover index and releases the retriever. The index and zoeAllInMp4 are
         * then written into the intent, which is not launched until onPostExecute.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            if (Constants.DEBUG)
                Log.d(TAG, "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe]: doInBackground...");
            if (mIntent == null || mActivity == null) {
                if (Constants.DEBUG)
                    Log.w(TAG, "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe]: mIntent or mActivity is null");
                return 0;
            }
            if (mZoePhotoIndex == -1) {
                if (Constants.DEBUG)
                    Log.d(TAG, "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe]: query cover index");
                ZoeInfoRetriever zoeInfo = new ZoeInfoRetriever();
                zoeInfo.setDataSource(mPath);
                mZoePhotoIndex = zoeInfo.getCoverIndex();
                zoeInfo.release();
            }
            mIntent.putExtra("zoePhotoIndex", mZoePhotoIndex);
            mIntent.putExtra("zoeAllInMp4", true);
            return 1;
        }

        /**
         * Runs on the UI thread and starts the enhancer with request code 32520, the same code as
         * the direct path, so the caller handles both results alike. A result of 0 launches
         * nothing.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (result.intValue() == 1) {
                if (Constants.DEBUG)
                    Log.d(TAG, "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe]: onPostExecute: update zoe index :" + mZoePhotoIndex);
                try {
                    mActivity.startActivityForResult(mIntent, 32520);
                } catch (Exception e) {
                    Log.e(TAG, "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe] Launch Effects failed, " + e);
                }
            } else {
                if (Constants.DEBUG)
                    Log.d(TAG, "[HTCAlbum][MenuManager][asyncLaunchEnhancerModeForZoe]: onPostExecute: failed");
            }
        }
    }
}
