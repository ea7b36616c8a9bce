package com.htc.album;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;
import com.htc.album.util.AlbumLayoutInterface;
import com.htc.album.util.ExifUtil;
import com.htc.widget.HtcAlertDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Handles clicks and options-menu actions for the album views, switching between layouts and
 * driving delete-all and "set as".
 */
public class DisplayManager implements View.OnClickListener, OnMenuCallback{
    /**
     * This is static, so it is shared across instances. It maps an adapter position to the view
     * marked for deletion.
     */
    public static HashMap<Integer, ImageWithCheckBox> deleteView = null;

    Animation gridExitAni, filmExitAni;
    AlbumLayoutInterface mTable;
    public FullScreenView mFullScreen;
    public int currentLayout;
    private MainActivity mActivity;
    private TextView mGridTitleText;
    private TextView mGridTitleShadow;
    private TextView mTitleIndicator;
    private ArrayList<Integer> deleteList;
    private boolean layoutAnimationPlayed;
    private boolean exitPickerWhenBack;
    private int SET_AS_TYPE = 0;
    private HtcAlertDialog mDeleteAllDialog;
    private MenuManager mMenuManager;

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // In layout 40 every item goes to the full screen view. With no full screen view the item
        // is reported as not handled.
        if (currentLayout == 40) {
            if (mFullScreen != null) {
                return mFullScreen.onMenuItemSelected(featureId, item);
            }
            return false;
        } else {
        	// Item id 704 is checked before any title comparison.
        	if(item.getItemId() == 704)
        	{
        		MenuManager.launchVod(mActivity);
        		return true;
        	}
            // Menu items are matched by comparing their titles with resource strings, so titles
            // must come from the same strings.
            if (item.getTitle().equals(mActivity.getString(34079036))) {
                doSelectAll();
            } else if (item.getTitle().equals(mActivity.getString(R.string.menu_delete_all))) {
                Log.d("DisplayManager", "choose delete all");
                int position = 0;
                position = mTable.getFirstVisiblePosition();
                if(deleteList == null){
                    deleteList=new ArrayList<Integer>();
                }
                if(deleteView == null){
                    deleteView = new HashMap<Integer, ImageWithCheckBox>();
                }
                // Only children on screen are marked. Their adapter position is first visible
                // position plus child index, so with first visible 12 the third child is position
                // 14.
                for (int i = 0; i < mTable.getChildCount(); i++) {
                    // The contains check keeps an item already marked from getting a second
                    // animation or a duplicate list entry.
                    if(!deleteList.contains(position + i)){
                        View clickView = mTable.getChildAt(i);
                        ((ImageWithCheckBox)clickView).setMakeDelete(true);
                        // Items shrink to 0.85 in layout 20 and to 0.7 otherwise, pivoting on the
                        // view centre. The 800 ms here matches the duration passed to
                        // safeStartAnimation.
                        DeleteAnimation da = new DeleteAnimation(1.0f,
                                (currentLayout == 20) ? 0.85f : 0.7f, 1.0f, 0.5f,
                                        clickView.getWidth() / 2, clickView.getHeight() / 2,
                                        true, 800, true, true);                

                        safeStartAnimation(clickView, da, 800, true);
                        deleteList.add((position + i));
                        deleteView.put((position + i), (ImageWithCheckBox)clickView);
                    }            
                }  

                int count = mActivity.mAdapter.getCount();
                // Selected and total are both the full count, e.g. 12 items give the counter 12
                // and 12.
                String str_count = String.format(
                        mActivity.getString(R.string.tiltle_counter),
                        count, count);
                mTitleIndicator.setText(str_count);
                mGridTitleText.setText(checkFolderName(
                        mActivity.getString(R.string.choose_photo_to_delete), mGridTitleText,
                        count));
                mGridTitleShadow.setText(checkFolderName(
                        mActivity.getString(R.string.choose_photo_to_delete), mGridTitleText,
                        count));

                mDeleteAllDialog = new HtcAlertDialog.Builder(mActivity)
                        .setTitle(R.string.menu_delete_all)
                        .setMessage(
                                String.format(
                                        mActivity.getResources().getString(
                                                R.string.confirm_delete_all_message),
                                        mActivity.folderName))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.btn_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ((View) mTable).setVisibility(View.GONE);
                                        // The adapter goes to the next activity through a static
                                        // field, so it must be set before startActivity.
                                        DeleteMediaActivity.sLocalPhotosAdapter = (LocalPhotosAdapter)mActivity.mAdapter;
                                        Intent i = new Intent(mActivity, DeleteMediaActivity.class);
                                        
                                        // The count is read again when the button is pressed. The
                                        // list holds every position, not just the marked ones: a
                                        // count of 5 sends [0, 1, 2, 3, 4].
                                        int count = mActivity.mAdapter.getCount();
                                        ArrayList<Integer> dList=new ArrayList<Integer>(count);
                                        for(int x=0; x<count; x++){
                                            dList.add(x);
                                        }
                                        i.putIntegerArrayListExtra("delete_list",dList);
                                        mActivity.startActivity(i);
                                    }
                                })
                        .setNegativeButton(R.string.btn_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancel and back-out take the same path. The dialog
                                        // reference is dropped and marked views are restored from
                                        // deleteList and deleteView before normal mode returns.
                                        mDeleteAllDialog = null;
                                        mActivity.mAdapter.recoverUIFromDeleteMode(deleteList,
                                                deleteView, mTable);
                                        normalmode();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mDeleteAllDialog = null;
                                mActivity.mAdapter.recoverUIFromDeleteMode(deleteList, deleteView,
                                        mTable);
                                normalmode();
                            }
                        })
                        .create();
                mDeleteAllDialog.show();     
            } else if (item.getTitle().equals(mActivity.getString(34079037))) {
                deSelectAll();
            } else if (item.getTitle().equals(mActivity.getString(R.string.menu_slide_show))) {
                mActivity.showSlideShow();            
            } else if (item.getTitle().equals(mActivity.getString(mTable.getChangeLayoutStringRes()))) {
                Log.d("DisplayManager", "switch mode between gridview and filmstrip");
                // Check boxes are removed before the layout changes.
                removeCBBeforeChange();
                layoutAnimationPlayed = false;
                // Both backup positions take the current position before the layout switch changes
                // it.
                mActivity.mCurrentPosition_backup = mActivity.mCurrentPosition;
                mActivity.mCurrentPosition_backup_online = mActivity.mCurrentPosition;
                SharedPreferences.Editor editor;
                editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                // The stored default is the layout being switched to: leaving 10 stores FILMSTRIP,
                // leaving 20 stores GRID_VIEW.
                switch (currentLayout) {
                    case 10:
                        editor.putString("DEFAULT_VIEW", "FILMSTRIP");
                        // The listener is attached before the exit animation starts, so the hide
                        // runs when the animation ends.
                        gridExitAni.setAnimationListener(new HideGrid());
                        safeStartAnimation((View)mTable, gridExitAni, 500, true);  
                        
                        break;

                    case 20:
                        editor.putString("DEFAULT_VIEW", "GRID_VIEW");
                        filmExitAni.setAnimationListener(new HideFilm());
                        safeStartAnimation((View)mTable, filmExitAni, 500, true);                                                    
                        break;

                    default:
                        break;
                }
                // The commit runs for every layout value. For other layouts nothing was put, so
                // nothing changes.
                editor.commit();

            } else if (item.getTitle().equals(mActivity.getString(R.string.menu_set_as))) {
                /***
                 * check any drm picture or video
                 */
                Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onMenuItemSelected]: Set As");
                int nonDrmCount = ((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmImageCount();
                // Non-DRM images take priority. The DRM-only branch is used only when no non-DRM
                // image exists.
                int setAsDrmCount = ((LocalPhotosAdapter)mActivity.mAdapter).getSetAsDrmImageCount();
                int i = 0;
                // Both the plain and the DRM-only intent below take their data URI and MIME type
                // from this one item.
                ImageManager.IImage firstImage = null;
                // skip leading videos while there are still non-DRM images to find
                while (((firstImage = (ImageManager.IImage)mActivity.mAdapter.getItem(i++)) != null)
                        && firstImage.isVideo() && nonDrmCount > 0);
                
                PackageManager pm = mActivity.getPackageManager();   
                
                ArrayList<IComparableRI> setAsComparableList = new ArrayList<IComparableRI>();
                
                if(nonDrmCount > 0){
                	Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onMenuItemSelected]: ACTION_ATTACH_DATA");
                    Intent si = new Intent(Intent.ACTION_ATTACH_DATA);
            		si.setDataAndType(firstImage.fullSizeImageUri(), firstImage.getMimeType());
            		si.putExtra("mimeType", firstImage.getMimeType());
            		si.addCategory(Intent.CATEGORY_DEFAULT);

            		List<ResolveInfo> tmpList = pm.queryIntentActivities(si, PackageManager.MATCH_DEFAULT_ONLY);           		
            		CompListUtil.addComparableRIList(setAsComparableList, tmpList, Intent.ACTION_ATTACH_DATA, mActivity);
            		
            		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onMenuItemSelected]: ATTACH_IMAGE");
            		Intent ci = new Intent("com.android.contacts.action.ATTACH_IMAGE");
        			ci.setType(firstImage.getMimeType());
                    List<ResolveInfo> setAsContactList = pm.queryIntentActivities(ci, PackageManager.MATCH_DEFAULT_ONLY);  
                    // Contact targets are added only when the query returns a list.
                    if (setAsContactList != null){
                    	CompListUtil.addComparableRIList(setAsComparableList, setAsContactList, "com.android.contacts.action.ATTACH_IMAGE", mActivity);
                    }
                } else if(setAsDrmCount > 0){
                    // With only DRM images, the in-app Wallpaper activity is the only resolved
                    // target. It is listed under ACTION_ATTACH_DATA.
                    Intent si = new Intent();  
                    si.setDataAndType(firstImage.fullSizeImageUri(), firstImage.getMimeType());  
					si.putExtra("mimeType", firstImage.getMimeType());
                    si.setClassName("com.htc.album", "com.htc.album.Wallpaper");  
                    List<ResolveInfo> tmpList = pm.queryIntentActivities(si, PackageManager.MATCH_DEFAULT_ONLY);
                    CompListUtil.addComparableRIList(setAsComparableList, tmpList, Intent.ACTION_ATTACH_DATA, mActivity);
                }
                
                //Add Set as myFavorite                
                ArrayList<IComparableRI> fakeInfoList = new ArrayList<IComparableRI>();
                // The My Favorite entry is left out when the current folder is already that
                // folder.
                if(!mActivity.folderType.equals("com.htc.HTCAlbum.MY_FAVORITES")){
                	IComparableRI myFav = ComparableFakeRI.getInstance(mActivity.getString(R.string.menu_my_favorite));
                	fakeInfoList.add(myFav);
                }
                
                //Add Set as Footprint
                if(nonDrmCount > 0){
                	Intent si = new Intent("com.htc.android.setasFootprint");
                	si.setClassName("com.htc.android.footprints", "com.htc.android.footprints.activity.FootprintDetailEditActivity");
	                List<ResolveInfo> tmpList = pm.queryIntentActivities(si, PackageManager.MATCH_DEFAULT_ONLY);
	                CompListUtil.addComparableRIList(setAsComparableList, tmpList, "com.htc.android.setasFootprint", mActivity);
                }
                
            	SharedAdapter.OnListClickListener cListener = new SharedAdapter.OnListClickListener(){
            		@Override
            		public void onClick(DialogInterface dialog, SharedAdapter adapter, int position) {
                        if (mActivity.mAdapter == null) {
                            Log.d("DisplayManager", "mActivity.mAdapter is null");
                        } else {
                        	ImageManager.IImage iImage = null;
                        	// The action uses the item at the current position when the entry is
                        	// tapped, not firstImage.
                        	iImage = (ImageManager.IImage) mActivity.mAdapter.getItem(mActivity.mCurrentPosition);
                            if (iImage == null)
                                return;
                            
                            exitPickerWhenBack = false;
                            IComparableRI iComparableRI = (IComparableRI)adapter.getItem(position);
                            String appName = iComparableRI.getLabel();
                            String pkgName = iComparableRI.getPackageName();
                            
                            boolean isLockScreen = false;                       	
                            // Labels are tested before intentForPosition is called. The My
                            // Favorite entry is matched by its label alone.
                            if(appName.equals(mActivity.getString(R.string.menu_my_favorite))){
                                SET_AS_TYPE = 10;
                                mActivity.showMultiPickMode();
                            } else if (appName.equals(mActivity.getString(R.string.menu_lock_screen))) {
                                // A DRM item qualifies only when its DRM type is 1. A non-DRM item
                                // always qualifies.
                                if (iImage.isDrm()) {
                                    ImageManager.DrmMedia drmImage = (ImageManager.DrmMedia)iImage;
                                    if (drmImage.getDrmType() == 1) {
                                        isLockScreen = true;
                                    } else {
                                        isLockScreen = false;
                                    }
                                } else {
                                    isLockScreen = true;
                                }
                                // The target starts directly only in layout 20 for a non-video.
                                // Otherwise pick mode opens, and SET_AS_TYPE records which target
                                // the pick serves (10, 20, 30 or 40).
                                if(currentLayout == 20 && isLockScreen && !iImage.isVideo()){
                                    Intent i=new Intent("android.intent.action.SET_LOCKSCREEN");
                                    i.setDataAndType(iImage.fullSizeImageUri(), iImage.getMimeType());
                                    mActivity.startActivity(i);
                                } else {
                                    SET_AS_TYPE = 20;
                                    mActivity.showSinglePickMode(3);  
                                }
                            }else if(pkgName != null && pkgName.startsWith("com.htc.android.footprints")
                            		|| appName != null && appName.equals(mActivity.getString(R.string.menu_footprint))){
                            	if(currentLayout == 20 && !iImage.isDrm() && !iImage.isVideo()){
                                    Intent i = new Intent();
                                    i.setClassName("com.htc.album",
                                            "com.htc.album.CropImage");
                                    i.setDataAndType(iImage.fullSizeImageUri(), iImage.getMimeType());
                                    // This asks for a 1:1 crop scaled to 400 by 400, with the
                                    // result returned in the data and request code 7.
                                    i.putExtra("crop", "true");
                                    i.putExtra("aspectX", 1);
                                    i.putExtra("aspectY", 1);
                                    i.putExtra("outputX", 400);
                                    i.putExtra("outputY", 400);
                                    i.putExtra("return-data", true);
                                    mActivity.startActivityForResult(i, 7);
                            	} else {
                                    SET_AS_TYPE = 40;
                                    mActivity.showSinglePickMode(1);  
                            	}
                            }else if(adapter.intentForPosition(position).getComponent().getPackageName().equals("com.android.htccontacts")){
                                Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onMenuItemSelected::onClick]: Set As Contact");
                                
                            	MainActivity.SET_CONTACT = true;
                            	mActivity.mSharedIntent = adapter.intentForPosition(position);
                            	if(currentLayout == 20 && !iImage.isDrm() && !iImage.isVideo()){
                            		mActivity.mSharedIntent.setDataAndType(iImage.fullSizeImageUri(), iImage.getMimeType());
                            		mActivity.startActivity(mActivity.mSharedIntent);
                            		// On the direct path the shared intent is cleared once
                            		// started. On the pick path it is kept along with
                            		// mSharedApInfo.
                            		mActivity.mSharedIntent = null;
                            	} else {
	                                // If several entries share the contacts package, the last one
	                                // in the list is kept.
	                                for(IComparableRI mInfo:setAsComparableList){
	                                	if(mInfo.getPackageName().equals("com.android.htccontacts")){	                                		
	                                    	mActivity.mSharedApInfo = mInfo.getResolveInfo();
	                                	}
	                                }
	                                mActivity.showSinglePickMode(1);  
                            	}
                            }
                            else if(adapter.intentForPosition(position).getComponent().getClassName().equals("com.htc.album.Wallpaper")){
                                Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onMenuItemSelected::onClick]: Set As Wallpaper");
                                if (iImage.isDrm()) {
                                    ImageManager.DrmMedia drmImage = (ImageManager.DrmMedia)iImage;
                                    if (drmImage.getDrmType() == 1) {
                                        isLockScreen = true;
                                    } else {
                                        isLockScreen = false;
                                    }
                                } else {
                                    isLockScreen = true;
                                }
                            	if(currentLayout == 20 && isLockScreen && !iImage.isVideo()){
                                    Intent i = new Intent();  
                                    i.setClassName("com.htc.album", "com.htc.album.Wallpaper");  
                                    i.setDataAndType(iImage.fullSizeImageUri(), iImage.getMimeType());
                                    mActivity.startActivity(i);  
                            	} else {
                                    SET_AS_TYPE = 30;
                                    mActivity.showSinglePickMode(3);  
                            	}
                            }
                            else{
                                Toast.makeText(mActivity, "set as appName=" + appName, Toast.LENGTH_SHORT).show();                                
                            }
                            Log.d("DisplayManager", "press " + appName);
                            dialog.dismiss();
                        }            			
            		}
            		
            	};
            	
        		ArrayList<IComparableRI> list = new ArrayList<IComparableRI>();
        		list.addAll(setAsComparableList);
        		list.addAll(fakeInfoList);
                // Real and fake entries are merged and then ordered by IComparableRI's natural
                // order.
                Collections.sort(list);
                // With no targets at all, a toast is shown instead of an empty dialog.
                if(list.size()>0){
                    MenuManager.menuListDialog(mActivity, R.string.menu_set_as, list, cListener);
                }else{
                    Toast.makeText(mActivity, R.string.no_way_to_share_image, Toast.LENGTH_SHORT).show();
                }
            } else if (item.getTitle().equals(mActivity.getString(R.string.menu_options))) {
                Log.d("DisplayManager", "change to Album Settings");
                Intent intent = new Intent();
                intent.setClassName(mActivity, AlbumSettings.class.getName());
                mActivity.startActivity(intent);
            } else if (item.getTitle().equals(mActivity.getString(R.string.menu_show_on_map))) {
                if(mActivity != null &&  mActivity.mViewLocal){
                    final ImageManager.IImage iImage = (ImageManager.IImage) mActivity.mAdapter.getItem(mActivity.mCurrentPosition);                    
                    // A missing item or missing location returns false, meaning the menu item was
                    // not handled.
                    if(iImage == null)
                        return false;
                    
                    float[] latlng = ExifUtil.getLatLng(iImage.getDataPath());
                    if (latlng == null)
                        return false;
                    
                    // The coordinate pair is passed as a query to a maps search URL and opened
                    // with ACTION_VIEW.
                    String geoUri = "http://maps.google.com/maps?f=q&q=(" + latlng[0] + "," + latlng[1] + ")";                                                              
                    mActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
                                Uri.parse(geoUri))); 
                }
                
            }
            else if (item.getTitle().equals(mActivity.getString(R.string.button_comment))) {
                // Comments are offered only when not viewing local media.
                if(mActivity != null &&  !mActivity.mViewLocal){
                    mMenuManager.doMenuAction(R.id.menu_comments, null);
                }
            }
        }        
        // Every other branch, including a title that matches nothing, reports the item as handled.
        return true;
    }
}
