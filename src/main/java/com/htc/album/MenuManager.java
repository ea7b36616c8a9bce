/*
 * Builds and handles the option and long-press menus for a media viewer, for local images and
 * videos held in an ImageManager.IImageList and for online CachePhoto items. Each create method
 * stores the list, position and mode in fields, works out a bitmask of items to hide, inflates a
 * menu resource and gives every item one click listener. onMenuSelected later reads those same
 * fields to run the chosen action. Rotate, delete, rename and favorite work runs on background
 * threads, reports through OnMenuCallback, and posts dialog and toast updates through mHandler.
 * onDestroy and release stop the threads and close the dialogs.
 */
package com.htc.album;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.album.comments.ActivityMain;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.uploadEditor.UploadEditorActivity;
import com.htc.album.util.BitmapUtil;
import com.htc.album.util.ExifUtil;
import com.htc.app.HtcProgressDialog;
import com.htc.widget.HtcAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import com.htc.photoenhancer.CropImage;

/**
 * Implements InputFilter so that showItemDetails can pass this object as the filter on the rename
 * field; see filter at the end of the class.
 */
public class MenuManager implements InputFilter {
    private static final String TAG                  = "MenuManager";
    private static final String JPEG_MIME_TYPE       = "image/jpeg";

    private static final CharSequence sDateFormat    = "yyyy-MM-dd";
    /**
     * filter rejects every insertion once the edited text already holds this many characters.
     */
    private static final int    MAXIMUN_SIZE         = 255;
    /**
     * Sentinel that ExifUtil.getLatLng coordinates are compared against; if either latitude or
     * longitude equals it, hasGpsInfo and setLatLngDetails treat the location as absent.
     */
    public static final float INVALID_LATLNG = 255.0f;

    /**
     * The exclusion flags are distinct powers of two, so callers combine them with | and
     * createMenu tests each with &. For example EXCLUDE_SHARE_MENU | EXCLUDE_DELETE_MENU is 2 | 16
     * = 18 and hides share and delete. EXCLUDE_ALL (-1) sets every bit. Local menus honour every
     * flag listed here except REFRESH; online menus read only VIEW_FULL and REFRESH.
     */
    public static final int     EXCLUDE_NONE         = 0;
    public static final int     EXCLUDE_SLIDESHOW_MENU = 1;
    public static final int     EXCLUDE_SHARE_MENU   = 2;
    public static final int     EXCLUDE_SET_MENU     = 4;
    public static final int     EXCLUDE_CROP_MENU    = 8;
    public static final int     EXCLUDE_DELETE_MENU  = 16;

    public static final int     EXCLUDE_ROTATE_MENU  = 32;
    public static final int     EXCLUDE_DETAILS_MENU = 64;
    public static final int     EXCLUDE_PROTECTION_MENU = 128;
    public static final int     EXCLUDE_SETTING_MENU = 256;
    public static final int     EXCLUDE_SET_AS_FAVORITE = 512;
    public static final int     EXCLUDE_SHOW_ON_MAP  = 1024;
    public static final int     EXCLUDE_VIEW_FULL  = 2048;
    public static final int     EXCLUDE_REFRESH  = 4096;
    public static final int     EXCLUDE_ALL          = -1;

    public static final String HIDE_MENU_ALL               = "hideAllMenus";

    /**
     * Static, so it is shared by every MenuManager. menuIconListDialog and menuListDialog set it
     * when they open a dialog and clear it when that dialog is dismissed; while it is true, both
     * refuse to open another list dialog and return null.
     */
    public static boolean mbDlgIsShowing   = false;
    /**
     * When true, the slideshow is not bucket-scoped, and the details dialog hides the path and
     * date rows and disables renaming. The set-as list also omits the favorite entry.
     */
    private boolean mViewSingleImage;
    private Activity mContext;
    private Intent mSharedIntent;
    private ResolveInfo mSharedApInfo;

    private RotateThread mRotateThread;
    private Thread mDeleteThread;
    private HtcProgressDialog mDeleteWaitDialog;
    private HtcProgressDialog mRotateWaitDialog;
    /**
     * Set by the local menu builders; onMenuSelected needs it to be non-null before it handles a
     * local item.
     */
    private ImageManager.IImageList mAllImages;
    /**
     * Icon-list chooser for sharing or sending a link; it may stay null when another list dialog
     * was already open. release dismisses it.
     */
    private HtcAlertDialog mColorShareChooser   = null;
    private OnMenuCallback mCallback            = null;
    private String mCurrentAlbumCatagory;
    /**
     * Position captured when the menu was built. onMenuSelected uses it to look up the current
     * image, while rotate, delete and details use the position argument that onMenuSelected
     * receives.
     */
    private int mCurrentPosition;
    /**
     * Thumbnail shown by the details or protection dialog; release recycles it.
     */
    private Bitmap detailThumb                  = null;
    /**
     * Holds whichever single dialog opened most recently: rotate chooser, set-as chooser, delete
     * confirmation, details or protection info. The details title click handler reads buttons from
     * it, so at that moment it must be the details dialog.
     */
    private HtcAlertDialog mCustomChooser;
    /**
     * Working state of the details dialog: the name without extension, the extension including its
     * dot, and the width-truncated label. resetDetailsVar clears all three.
     */
    private String imgName                      = null;
    private String imgSubName                   = null;
    private String tmpName                      = null;
    /**
     * 0 selects the online option menu; every other value selects the online long-press menu.
     */
    private int mMenuType                       = -1;
    /**
     * Bound to the looper of the thread that constructs the manager; background threads post
     * dialog and toast work through it. onDestroy sets it to null.
     */
    private Handler mHandler                    = new Handler() { public void handleMessage(Message msg) { } };
    /**
     * Chooses which exclusion branch createMenu runs, and lets onMenuSelected proceed without
     * mAllImages.
     */
    private boolean mIsOnlineAlbum = false;
    private CachePhoto[] mOnlinePhotos = null;

    /**
     * filter rejects an insertion whose first character is one of these. The list includes '.', so
     * typing a dot at the start of an inserted piece is refused.
     */
    char[] mIllegalChar = { '~', '!', '|', '\\', '/', '.', '\'',
        '@', '#', '$', '%', '^', '&', '*', '?', ',', '\"', '+', '<', '>', ':', ';', 
        '¡', '£', '¥', '¦', '¿', '€' };

    /**
     * The context must be an Activity: later code inflates menus with it, calls
     * startActivityForResult and getIntent, and sets window flags. The callback may be null, and
     * every use checks for that.
     */
    public MenuManager(Activity context, OnMenuCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Same as the full overload with a null listener; createMenu then sets null as the click
     * listener on every item.
     */
    public void createOnlinePhotoMenu(Menu menu, CachePhoto[] cPhoto, int position,int menuExclusion, int nMenuType) {
        createOnlinePhotoMenu(menu, cPhoto, position, menuExclusion, null, nMenuType);
    }

    /**
     * Switches the manager to online mode and remembers the photo array and position that later
     * actions read. Icons are set only on items the inflated resource actually contains.
     */
    public void createOnlinePhotoMenu(Menu menu, CachePhoto[] cPhotos, int position,int menuExclusion,
        MenuItem.OnMenuItemClickListener listener, int nMenuType ) {
        mIsOnlineAlbum = true;
        mOnlinePhotos = cPhotos;
        mCurrentPosition = position;
        mMenuType = nMenuType;
        // Type 0 inflates the option menu; 1 and any other value both inflate the long-press menu.
        if (mMenuType == 0) {
            createMenu(menu, R.menu.online_album_optionmenu, menuExclusion, listener);
        } else if ( 1 == mMenuType){
            createMenu(menu, R.menu.online_album_longpressmenu, menuExclusion, listener);
        } else {
            createMenu(menu, R.menu.online_album_longpressmenu, menuExclusion, listener);
        }
        // findItem returns null for ids absent from the inflated resource, so each icon assignment
        // is guarded.
        MenuItem menuItem  = null;

        menuItem = menu.findItem(R.id.menu_send_photo_link_by_email);
        if (menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_SendLinkByMail());
        }

        menuItem = menu.findItem(R.id.menu_refresh);
        if (menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Sync());
        }
        
        menuItem = menu.findItem(R.id.menu_comments);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Comment());
        }
        
        menuItem = menu.findItem(R.id.menu_show_caption);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_ShowHideDescription());
        }
        
        menuItem = menu.findItem(R.id.menu_hide_caption);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_ShowHideDescription());
        }
        
        menuItem = menu.findItem(R.id.menu_show_description);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_ShowHideDescription());
        }
        
        menuItem = menu.findItem(R.id.menu_hide_description);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_ShowHideDescription());
        }
        
       
    }

    /**
     * Switches to local mode and stores the list, position, category and single-image flag. It
     * then merges the caller's mask with the image-specific rules from createExclusion and
     * inflates the picture menu.
     */
    public void createLocalPhotoMenu(Menu menu, ImageManager.IImageList allImages, int position,
        String currentAlbumCatagory, boolean viewSingleImage, boolean viewFromOtherAp,int menuExclusion, MenuItem.OnMenuItemClickListener listener) {
        mIsOnlineAlbum = false;
        mAllImages = allImages;
        mCurrentPosition = position;
        mCurrentAlbumCatagory = currentAlbumCatagory;
        // This must be set before createExclusion runs, because createExclusion reads the field
        // rather than a parameter.
        mViewSingleImage = viewSingleImage;

        MenuItem menuItem  = null;

        // createExclusion dereferences this image, so position must map to an existing entry of
        // allImages.
        ImageManager.IImage curImage = allImages.getImageAt(position);

        int exclusion = createExclusion(curImage, viewFromOtherAp, menuExclusion );

        createMenu(menu, R.menu.fullscreen_pictures_menu, exclusion, listener);

        menuItem = menu.findItem(R.id.menu_slideshow);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_SlideShow());
        }
        
        menuItem = menu.findItem(R.id.menu_share);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Share());
        }
        
        menuItem = menu.findItem(R.id.menu_setas);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_SetAs());
        }
        
        menuItem = menu.findItem(R.id.menu_properties_for_protection);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_DrmProtected());
        }
        
        menuItem = menu.findItem(R.id.menu_rotate);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Rotate());
        }
        
        menuItem = menu.findItem(R.id.menu_delete);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Delete());
        }
        
        menuItem = menu.findItem(R.id.menu_crop);
        if ( menuItem != null) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Crop());
        }
        
        menuItem = menu.findItem(R.id.menu_properties);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Information());
        }

        
        menuItem = menu.findItem(R.id.menu_settings);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Settings());
        }
        
    }

    /**
     * Delegates with a null listener; see the next overload.
     */
    public void createLocalIImageMenu(Menu menu, ImageManager.IImageList allImages, int position,
            String currentAlbumCatagory, boolean viewSingleImage, boolean viewFromOtherAp,
            int exclusion) {
        createLocalIImageMenu(menu, allImages, position, currentAlbumCatagory, viewSingleImage, viewFromOtherAp,
                exclusion, null);
    }
    
    /**
     * Chooses the video or picture menu from isVideo of the image at position; both paths then
     * store the same state.
     */
    public void createLocalIImageMenu(Menu menu, ImageManager.IImageList allImages, int position,
            String currentAlbumCatagory, boolean viewSingleImage, boolean viewFromOtherAp,
            int exclusion
            , MenuItem.OnMenuItemClickListener listener) {
        ImageManager.IImage curImage = allImages.getImageAt(position);
        if( curImage.isVideo() ){
            createLocalVideoMenu(menu, allImages, position, currentAlbumCatagory, viewSingleImage,
                    viewFromOtherAp, exclusion, listener);
        }else{
            createLocalPhotoMenu(menu, allImages, position, currentAlbumCatagory, viewSingleImage,
                    viewFromOtherAp, exclusion, listener);
        }
    }

    /**
     * Same state setup as the picture menu, but it inflates the video menu resource and always
     * hides the slideshow item.
     */
    public void createLocalVideoMenu(Menu menu, ImageManager.IImageList allImages, int position,
            String currentAlbumCatagory, boolean viewSingleImage, boolean viewFromOtherAp,
            int menuExclusion, MenuItem.OnMenuItemClickListener listener) {
        mIsOnlineAlbum = false;
        mAllImages = allImages;
        mCurrentPosition = position;
        mCurrentAlbumCatagory = currentAlbumCatagory;
        mViewSingleImage = viewSingleImage;

        MenuItem menuItem  = null;

        ImageManager.IImage curImage = allImages.getImageAt(position);

        int exclusion = createExclusion(curImage, viewFromOtherAp, menuExclusion );

        // Added after createExclusion, so a video never gets a slideshow entry whatever the
        // caller's mask says.
        exclusion |= MenuManager.EXCLUDE_SLIDESHOW_MENU;        //remove slide show option
        createMenu(menu, R.menu.fullscreen_video_menu, exclusion, listener);

        menuItem = menu.findItem(R.id.menu_slideshow);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_SlideShow());
        }
       
        menuItem = menu.findItem(R.id.menu_share);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Share());
        }
        
        menuItem = menu.findItem(R.id.menu_save_to_my_favorite);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_SaveToFavourite());
        }
        
        menuItem = menu.findItem(R.id.menu_properties_for_protection);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_DrmProtected());
        }
        
        menuItem = menu.findItem(R.id.menu_properties);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Information());
        }
        menuItem = menu.findItem(R.id.menu_delete);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Delete());
        }
        
        menuItem = menu.findItem(R.id.menu_settings);
        if ( menuItem != null ) {
            menuItem.setIcon(CustomizationMenuItem.getDrawableIcon_Settings());
        }
    }

    /**
     * Starts from the caller's mask and only ORs bits in, so a bit the caller set is never
     * cleared. Worked example: a non-DRM JPEG that has no GPS data, is not a favorite and is not
     * viewed from another app. Nothing is added until the non-DRM step, which adds 128
     * (protection) and 1024 (map). A caller mask of 0 therefore becomes 1152.
     */
    private int createExclusion(ImageManager.IImage curImage, boolean viewFromOtherAp, int exclusion ) {
        Uri                 uri         = curImage.fullSizeImageUri();
        // isMMSUri is true for content URIs whose authority is "mms"; those items lose share and
        // map.
        if (isMMSUri(uri)) {
            exclusion |= (EXCLUDE_SHARE_MENU | MenuManager.EXCLUDE_SHOW_ON_MAP);
        }

        if (curImage != null && curImage.isCorrupted()) {
            exclusion |= MenuManager.EXCLUDE_VIEW_FULL;
        }

        // Opened from another app: the editing-style items, favorite and map are all hidden.
        if (viewFromOtherAp) {
            exclusion |= (MenuManager.EXCLUDE_CROP_MENU |
                    MenuManager.EXCLUDE_DELETE_MENU |
                    MenuManager.EXCLUDE_ROTATE_MENU |
                    MenuManager.EXCLUDE_SETTING_MENU |
                    MenuManager.EXCLUDE_SET_AS_FAVORITE |
                    MenuManager.EXCLUDE_SHOW_ON_MAP );

            if (mViewSingleImage)
                exclusion |= MenuManager.EXCLUDE_SLIDESHOW_MENU | MenuManager.EXCLUDE_SHOW_ON_MAP;

            // Only a DRM type of exactly 1 keeps set-as in this branch.
            if (curImage.isDrm()) {
                int nDrmType = ((ImageManager.DrmMedia)curImage).getDrmType();
                if (nDrmType != 1) {
                    exclusion |= MenuManager.EXCLUDE_SET_MENU;
                }
            }
            // Also hides details when the item is corrupted and was opened from another app.
            if (curImage.isCorrupted() ) {
                exclusion |= MenuManager.EXCLUDE_DETAILS_MENU;
            }
        }
        // A known MIME type other than image/jpeg hides the map item, because getExifData only
        // reads JPEG files. A null MIME type leaves the decision to the later checks.
        String mimeType = curImage.getMimeType();
        if (mimeType != null && !mimeType.equals(JPEG_MIME_TYPE)) {
            exclusion |= EXCLUDE_SHOW_ON_MAP;
        }

        // For DRM items, crop, rotate and map are always hidden. Share stays only for type 3, and
        // slideshow is hidden for types 2 and 3. Type 3 therefore keeps share but loses slideshow,
        // while type 1 loses share but keeps slideshow.
        if (curImage.isDrm())  {
            exclusion |= EXCLUDE_CROP_MENU | EXCLUDE_ROTATE_MENU | EXCLUDE_SHOW_ON_MAP;

            int drmType = ((ImageManager.DrmMedia) curImage).getDrmType();
            if (drmType != 3) {
                exclusion |= EXCLUDE_SHARE_MENU;
            }

            if (drmType == 2 || drmType == 3) {
                exclusion |= EXCLUDE_SLIDESHOW_MENU;
            }

        }

        // Non-DRM items never show the protection item. hasGpsInfo parses EXIF each time a menu is
        // built; a missing or sentinel location hides the map item.
        if (!curImage.isDrm()) {
            exclusion |= EXCLUDE_PROTECTION_MENU;
            boolean ret = hasGpsInfo(curImage);
            if (!ret) {
                Log.d(TAG, "image " + curImage.getDataPath() + " doesn't have gps info");
                exclusion |= EXCLUDE_SHOW_ON_MAP;
            }
            
            // GIF frame counting uses the shared static DisplayManager.sGIFParser, so this call
            // replaces whatever data the parser held. An animated GIF (more than one frame) loses
            // rotate.
            if(mimeType != null && mimeType.contains("gif")){
            	DisplayManager.sGIFParser.SetData(curImage.getDataPath());
				if(DisplayManager.sGIFParser.frameCount() > 1){
					exclusion |= EXCLUDE_ROTATE_MENU;
				}
            }
        }

        // Set-as is hidden when the ImageListUber reports at most one image that can be used with
        // set-as.
        if (mAllImages != null && mAllImages instanceof ImageManager.ImageListUber) {
            ImageManager.ImageListUber templist = (ImageManager.ImageListUber) mAllImages;
            if (templist.getCanSetAsImageCount() <= 1) {
                exclusion |= EXCLUDE_SET_MENU;
            }
        }

        // An item that is already a favorite does not offer save-to-favorite.
        if (curImage.isFavorite())
            exclusion |= EXCLUDE_SET_AS_FAVORITE;
        return exclusion;
    }

    /**
     * Clears the menu before inflating so that repeated calls do not pile up items; a null menu is
     * ignored. In local mode each exclusion bit hides one item id. In online mode only VIEW_FULL
     * and REFRESH are honoured, and the caption and description items are then chosen from the
     * activity's servicetype extra and the showCaption preference.
     */
    private void createMenu(Menu menu, int menuItem, int excludeMenu, MenuItem.OnMenuItemClickListener listener) {
        if (menu != null) {
            menu.clear();
            MenuInflater inflater = mContext.getMenuInflater();
            inflater.inflate(menuItem, menu);

            if (!mIsOnlineAlbum) {
                if ((excludeMenu & MenuManager.EXCLUDE_VIEW_FULL) != 0) {
                    excludeItem(menu, R.id.menu_view_full);
                }
                
                if ((excludeMenu & MenuManager.EXCLUDE_SLIDESHOW_MENU) != 0) {
                    excludeItem(menu, R.id.menu_slideshow);
                }
                if ((excludeMenu & MenuManager.EXCLUDE_SHARE_MENU) != 0) {
                    excludeItem(menu, R.id.menu_share);
                }
                if ((excludeMenu & MenuManager.EXCLUDE_SET_MENU) != 0) {
                    excludeItem(menu, R.id.menu_setas);
                }
                if ((excludeMenu & MenuManager.EXCLUDE_CROP_MENU) != 0) {
                    excludeItem(menu, R.id.menu_crop);
                }
                if ((excludeMenu & MenuManager.EXCLUDE_DELETE_MENU) != 0) {
                    excludeItem(menu, R.id.menu_delete);
                }
                if ((excludeMenu & MenuManager.EXCLUDE_ROTATE_MENU) != 0) {
                    excludeItem(menu, R.id.menu_rotate);
                }
                if ((excludeMenu & MenuManager.EXCLUDE_DETAILS_MENU) != 0) {
                    excludeItem(menu, R.id.menu_properties);
                }
                if ((excludeMenu & MenuManager.EXCLUDE_PROTECTION_MENU) != 0) {
                    excludeItem(menu, R.id.menu_properties_for_protection);
                }
                if ((excludeMenu & MenuManager.EXCLUDE_SETTING_MENU) != 0) {
                    excludeItem(menu, R.id.menu_settings);
                }
                if ((excludeMenu & MenuManager.EXCLUDE_SET_AS_FAVORITE) != 0) {
                    excludeItem(menu, R.id.menu_save_to_my_favorite);
                }

                if ((excludeMenu & MenuManager.EXCLUDE_SHOW_ON_MAP) != 0) {
                    excludeItem(menu, R.id.menu_show_on_map);
                }
            } else {
                if ((excludeMenu & MenuManager.EXCLUDE_VIEW_FULL) != 0) {
                    excludeItem(menu, R.id.menu_view_full);
                }
                if ((excludeMenu & MenuManager.EXCLUDE_REFRESH) != 0) {
                    Log.w(TAG, "[HTCAlbum][MenuManager][createMenu]: exclude refresh!");
                    excludeItem(menu, R.id.menu_refresh);
                }
                // The service type comes from the hosting activity's launch intent. If it matches
                // neither value tested below, all four caption and description items stay visible.
                String service = mContext.getIntent().getStringExtra("servicetype");
                SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(mContext);

                //showcaption menuitem is allow to show in Facebook
                if ("facebook".equals(service)) {
                    // showCaption defaults to true. When it is true only hide-caption stays
                    // visible; when it is false only show-caption stays. The second service uses
                    // the same key but toggles the description pair instead.
                    boolean bShowFBCaption = pref.getBoolean("showCaption", true);
                    if (bShowFBCaption) {
                        excludeItem(menu, R.id.menu_show_caption);
                        excludeItem(menu, R.id.menu_show_description);
                        excludeItem(menu, R.id.menu_hide_description);
                    } else {
                        excludeItem(menu, R.id.menu_hide_caption);
                        excludeItem(menu, R.id.menu_show_description);
                        excludeItem(menu, R.id.menu_hide_description);
                    }
                } else if ("flickr".equals(service)) {
                    boolean bShowFrDescription = pref.getBoolean("showCaption", true);
                    if (bShowFrDescription) {
                        excludeItem(menu, R.id.menu_show_caption);
                        excludeItem(menu, R.id.menu_hide_caption);
                        excludeItem(menu, R.id.menu_show_description);
                    } else {
                        excludeItem(menu, R.id.menu_show_caption);
                        excludeItem(menu, R.id.menu_hide_caption);
                        excludeItem(menu, R.id.menu_hide_description);
                    }
                }
            }
            // The listener is attached last and to every item, hidden ones included; a null
            // listener clears any listener the items had.
            int size = menu.size();
            for (int i = 0; i < size; i++)
                menu.getItem(i).setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Hides the item rather than removing it; an id missing from the inflated resource is silently
     * skipped.
     */
    private void excludeItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        if (item != null)
            item.setVisible(false);
    }
    
    /**
     * Returns true when it handled the id. In local mode the image is fetched again at
     * mCurrentPosition, not at the position argument, and a null image returns false. In online
     * mode curImage stays null, so the local actions return early on their own null checks. The
     * four caption and description items only write showCaption, which createMenu reads the next
     * time a menu is built.
     */
    public boolean onMenuSelected(int itemId, int position) {
        ImageManager.IImage curImage = null;
        SharedPreferences   pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Neither online mode nor a stored list (for example before any create method ran) means
        // nothing is handled.
        if (mIsOnlineAlbum || mAllImages != null) {
            if (!mIsOnlineAlbum) {
                curImage = mAllImages.getImageAt(mCurrentPosition);
                if (curImage == null ) {
                    return false;
                }
            }

            if (itemId == R.id.menu_settings) {
                changeToSettings();
            } else if (itemId == R.id.menu_send_photo_link_by_email) {
                sendUrlByEmail();
            } else if (itemId == R.id.menu_refresh) {
                setReFresh();
            } else if (itemId == R.id.menu_slideshow) {
                changeToSlideShow(curImage);
            } else if (itemId == R.id.menu_share ) {
                shareMedia(curImage);               
            } else if (itemId == R.id.menu_rotate) {
                imageRotate(position, curImage);
            } else if (itemId == R.id.menu_crop)   {
                changeToCrop(curImage);
            } else if (itemId == R.id.menu_delete) {
                deleteMedia(position, curImage);
            } else if (itemId == R.id.menu_setas) {
                imageSetAs(curImage);
            } else if (itemId == R.id.menu_properties) {
                showItemDetails(position, curImage);
            } else if (itemId == R.id.menu_properties_for_protection) {
                showProtectedInfo(curImage);
            } else if (itemId == R.id.menu_save_to_my_favorite) {
                setAsFavorite(curImage);
            } else if (itemId == R.id.menu_show_on_map) {
                showOnMap(curImage);
            } else if (itemId == R.id.menu_comments) {
                doMenuAction(itemId, null);
            } else if (itemId == R.id.menu_show_caption) {
                // Show-caption and show-description both write true to the same key, and the hide
                // pair writes false; commit writes synchronously before the method returns.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("showCaption", true);
                editor.commit();
            } else if (itemId == R.id.menu_hide_caption) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("showCaption", false);
                editor.commit();
            } else if (itemId == R.id.menu_show_description) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("showCaption", true);
                editor.commit();
            } else if (itemId == R.id.menu_hide_description) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("showCaption", false);
                editor.commit();
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Works only for JPEG items. ExifUtil.getLatLng reads the file's coordinates, and when it
     * returns null nothing happens.
     */
    private void  showOnMap(ImageManager.IImage curImage) {
        if (curImage == null || !curImage.getMimeType().equals(JPEG_MIME_TYPE)) {
            return;
        }

        float[] latlng = ExifUtil.getLatLng(curImage.getDataPath());
        if (latlng != null) {
            // For latitude 25.03 and longitude 121.56 the query part becomes q=(25.03,121.56); an
            // ACTION_VIEW intent then opens the map service.
            String uri = "http://maps.google.com/maps?f=q&q=(" + latlng[0] + "," + latlng[1] + ")";
            mContext.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
        }
    }

    /**
     * Only acts when the host is MainActivity, and takes the adapter item at the stored menu
     * position.
     */
    private void sendUrlByEmail() {
        if(mContext instanceof MainActivity) {
            CachePhoto cPhoto = (CachePhoto)((MainActivity)mContext).mAdapter.getItem(mCurrentPosition);
            sendUrlByEmail(cPhoto);
        }
    }
    /**
     * A null photo shows a "not prepared" toast. Otherwise it lists the activities that handle a
     * text/plain ACTION_SEND and opens a sorted icon chooser. The chosen row's intent is
     * re-stamped with the action, the type and the link as EXTRA_TEXT before it is launched.
     */
    public void sendUrlByEmail(CachePhoto cPhoto) {
        
        
        if (cPhoto == null) {
            Toast toast = Toast.makeText(mContext,R.string.menu_online_photo_not_prepared, Toast.LENGTH_LONG);
            toast.show();
        } else {
            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("text/plain");
            
            List<ResolveInfo> shareList = mContext.getPackageManager().queryIntentActivities(mailIntent, PackageManager.MATCH_DEFAULT_ONLY);
            String link = cPhoto.getLink();
            String url = cPhoto.getUrl();
            // A non-empty link wins over the photo URL; an empty or null link keeps the URL.
            if ( link != null && link.length() != 0 ) {
                url = link;
            }
            Log.d(TAG, "share uri " + url);
            final String sendUrl = url;
            SharedAdapter.OnListClickListener clickListener = new SharedAdapter.OnListClickListener() {
                public void onClick(DialogInterface dialog, SharedAdapter adapter,
                        int position) {

                    Intent target = adapter.intentForPosition(position);
                    if (target != null) {
                        target.setAction(Intent.ACTION_SEND);
                        target.setType("text/plain");
                        target.putExtra(Intent.EXTRA_TEXT, sendUrl);
                        try {
                            mContext.startActivity(target);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(mContext, R.string.no_application_availiable, Toast.LENGTH_LONG).show();
                        }
                   }
                }
            };
            // Entries are sorted by IComparableRI's natural order. menuIconListDialog returns null
            // if another list dialog is showing, and then nothing opens.
            List<IComparableRI> criList = CompListUtil.makeComparableRIList(shareList, Intent.ACTION_SEND, mContext);
            Collections.sort(criList);  
            mColorShareChooser = menuIconListDialog(mContext, R.string.menu_send_photo_link_by_email, criList, clickListener);
            
        }

    }
    /**
     * Reuses the activity's own launch intent: putExtra changes that same intent object, and
     * setClass then retargets it to the comments activity. It casts mContext to MainActivity for
     * the user id, so only that host is expected.
     */
    public void onMenuAddComments(CachePhoto cPhoto) {
        if (mContext != null) {
            Intent intent = mContext.getIntent();
            if (intent != null && cPhoto != null) {
                intent.putExtra("photoId", cPhoto.getId());
                intent.putExtra("itemId", ((MainActivity)mContext).mOnlineUserID);
                intent.putExtra("launch_key", true);
                Log.d(TAG, "[HTCAlbum][MenuManager][onMenuAddComments]: "+((MainActivity)mContext).mOnlineUserID);
                intent.setClass(mContext, ActivityMain.class);
                mContext.startActivity(intent);
            }
        }
    }
    /**
     * For send-link, obj must be a CachePhoto (or null, which gives the toast). For comments, a
     * null obj means the photo at MainActivity's focused position. Hosts other than MainActivity
     * ignore comments.
     */
    public void doMenuAction(int nResid, Object obj) {
        switch(nResid) {
            case R.id.menu_send_photo_link_by_email:
                sendUrlByEmail((CachePhoto)obj);
                break;
            case R.id.menu_comments:
                if(mContext instanceof MainActivity) {
                    if (obj == null) {
                        int nCurrentPosition = ((MainActivity)mContext).getCurrentFocusedPosition();
                        CachePhoto cPhoto = (CachePhoto)((MainActivity)mContext).mAdapter.getItem(nCurrentPosition);
                        Log.d(TAG, "[HTCAlbum][MenuManager][doMenuAction]: "+nCurrentPosition);
                        onMenuAddComments(cPhoto);
                    } else {
                        onMenuAddComments((CachePhoto)obj);

                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Uses request code 2, the same code changeToSlideShow uses.
     */
    private void changeToSettings() {
        Intent intent = new Intent(mContext, AlbumSettings.class);
        try {
            mContext.startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mContext, R.string.no_way_to_share_image, Toast.LENGTH_LONG).show();
        }
    }
    
    private void setReFresh() {
        if( mContext instanceof MainActivity ) {
            ((MainActivity)mContext).refresh();
        }
    }
    private void changeToSlideShow(ImageManager.IImage curImage) {
        if (curImage != null) {
            Uri startTarget = curImage.fullSizeImageUri();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(mContext.getApplicationContext(), SlideShow.class);

            Uri newUri = null;

            if (!mViewSingleImage
                        &&  mCurrentAlbumCatagory == null
                        && (startTarget.toString().startsWith("content://media")
                        || startTarget.toString().startsWith("content://drm"))) {
                String bucketId = null;
                Cursor c = mContext.getContentResolver().query(
                                    startTarget,
                                    new String [] {MediaStore.Images.ImageColumns.BUCKET_ID},
                                    null, null, null);
                if (c != null && c.moveToFirst()) {
                    bucketId = c.getString(0);
                    newUri = startTarget.buildUpon()
                        .appendQueryParameter("bucketId", bucketId)
                        .build();
                }
                // The cursor is closed whether or not a row was found.
                if(c != null)
                    c.close();
            }

            if (newUri != null)
                intent.setData(newUri);
            else
                intent.setData(startTarget);

            // bucket_id may be null here; start_pos is the stored menu position, not the
            // onMenuSelected argument.
            intent.putExtra("bucket_id", mCurrentAlbumCatagory);
            intent.putExtra("start_pos", mCurrentPosition);
            intent.putExtra("viewSingleImage", mViewSingleImage);
            
            if (DeviceStorageManager.isFileOnPhoneStorage(curImage.getDataPath())) {
                intent.putExtra("foldertype", "com.htc.HTCAlbum.PHONE_STORAGE");
            }
            
            try {
                mContext.startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mContext, R.string.no_way_to_share_image, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Launches the crop activity for the full-size image with request code 6 and face detection
     * turned off.
     */
    private void changeToCrop(ImageManager.IImage curImage) {
        if (curImage != null) {
            Intent intent = new Intent();
            intent.setClass(mContext, CropImage.class);
            Uri uri = curImage.fullSizeImageUri();
            intent.setData(uri);
            intent.putExtra("noFaceDetection", true);
            
            try {
                mContext.startActivityForResult(intent, 6);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mContext, R.string.no_way_to_share_image, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Shows a two-entry list without sorting, so index 0 is always rotate right (+90) and every
     * other index is rotate left (-90).
     */
    private void imageRotate(final int position, final ImageManager.IImage curImage) {
        if (curImage != null) {
            ArrayList<IComparableRI> mList = new ArrayList<IComparableRI>();
            IComparableRI rotateRight = ComparableFakeRI.getInstance(mContext.getString(R.string.rotate_right));
            IComparableRI rotateLeft = ComparableFakeRI.getInstance(mContext.getString(R.string.rotate_left));
            mList.add(rotateRight);
            mList.add(rotateLeft);

            mCustomChooser = MenuManager.menuListDialog(mContext, R.string.meun_rotate, mList, new SharedAdapter.OnListClickListener() {
                public void onClick(DialogInterface dialog,SharedAdapter adapter,int index) {
                    if (index == 0) {
                        imageRotate(position, curImage, 90);
                    } else {
                        imageRotate(position, curImage, -90);
                    }                    
                }
            });
        }
    }
    /**
     * Constructing a RotateThread also starts it, so the assignment alone begins the rotation.
     * release later cancels and joins whichever thread this field holds last.
     */
    private void imageRotate(int position, ImageManager.IImage curImage, int rotateValue) {
        if (curImage != null) {
            if( mRotateThread != null ){
                mRotateThread = null;
            }
            mRotateThread = new RotateThread(position, curImage, rotateValue);         
        }
    }
    
    /**
     * An empty list sends the user back: MainActivity shows its own list, any other host finishes.
     * Otherwise it asks for confirmation, with separate message text for favorites. The progress
     * dialog is created once, kept, and only hidden between deletes.
     */
    private void deleteMedia(final int idxInList, final ImageManager.IImage curImage) {
        if (mAllImages == null || curImage == null )
            return;

        if (mAllImages.getCount() == 0) {
            if (mContext instanceof MainActivity) {
                ((MainActivity)mContext).show();
            } else {
                mContext.finish();
            }
            return;
        }
        String message = null ;

        if (curImage.isFavorite()) {
            message = String.format(mContext.getResources().getString(R.string.confirm_delete_favorite_message), curImage.getDisplayName());
        } else {
            message = String.format(mContext.getResources().getString(R.string.confirm_delete_message), curImage.getDisplayName());
        }

        // The wait dialog is not cancellable, so it stays up until DeleteThread posts its hide.
        if (mDeleteWaitDialog == null) {
            mDeleteWaitDialog = new HtcProgressDialog(mContext);
            mDeleteWaitDialog.setTitle(null);
            mDeleteWaitDialog.setMessage(mContext.getResources().getString(R.string.wait));
            mDeleteWaitDialog.setIndeterminate(true);
            mDeleteWaitDialog.setCancelable(false);
        }

        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(mContext);

        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirm_delete_title).setMessage(message)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface v, int x) {
                        // The wait dialog is shown before the thread starts because
                        // DeleteThread.run spins until that dialog reports isShowing.
                        mDeleteWaitDialog.show();
                        v.dismiss();
                        // A delete already in progress causes this click to be logged and ignored.
                        if( mDeleteThread != null && mDeleteThread.isAlive() ) {
                            Log.w(TAG, "deleting thread already running");
                            return;
                        }
                        mDeleteThread = new DeleteThread(idxInList, curImage);
                        mDeleteThread.start();
                        if(mCustomChooser != null) {
                            mCustomChooser = null;
                        }
                    }
                })
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface v, int x) {
                        v.dismiss();
                        if(mCustomChooser != null) {
                            mCustomChooser = null;
                        }
                    }
                });
        if (builder != null) {
            mCustomChooser = builder.create();
        }
        if(mCustomChooser != null) {
            mCustomChooser.show();
        }
    }

    /**
     * Collects real entries from resolved activities plus a fake favorite entry, then sorts them
     * together. Non-DRM items query ATTACH_DATA handlers, the contacts attach-image action and the
     * footprints activity. A DRM item of type 1 queries only the wallpaper activity in this
     * package, and other DRM types get no real entries. The favorite entry is added unless the
     * view is single-image or the item is already a favorite.
     */
    private void imageSetAs(final ImageManager.IImage curImage) {
        if (curImage == null ) {
            return;
        }

        boolean isDrm = curImage.isDrm();

        PackageManager pm = mContext.getPackageManager();

        ArrayList<IComparableRI> realInfoList = new ArrayList<IComparableRI>();
        ArrayList<IComparableRI> fakeInfoList = new ArrayList<IComparableRI>(1);

        List<ResolveInfo> setAsList ;
        if (!isDrm) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(curImage.fullSizeImageUri(), curImage.getMimeType());
            intent.putExtra("mimeType", curImage.getMimeType());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setAsList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            realInfoList.addAll(CompListUtil.makeComparableRIList(setAsList, Intent.ACTION_ATTACH_DATA, mContext));
            
            Intent contactIntent = new Intent("com.android.contacts.action.ATTACH_IMAGE");
            contactIntent.setType(curImage.getMimeType());
            
            List<ResolveInfo> setAsContactList = pm.queryIntentActivities(contactIntent,PackageManager.MATCH_DEFAULT_ONLY);
            if( setAsContactList != null ) {
                CompListUtil.addComparableRIList(realInfoList, setAsContactList, "com.android.contacts.action.ATTACH_IMAGE", mContext );
            }
            
        } else if (curImage instanceof ImageManager.DrmMedia
                        && ((ImageManager.DrmMedia)curImage).getDrmType() == 1) {
            Intent intent = new Intent();
            intent.setDataAndType(curImage.fullSizeImageUri(), curImage.getMimeType());
            intent.putExtra("mimeType", curImage.getMimeType());
            intent.setClassName("com.htc.album", "com.htc.album.Wallpaper");
            setAsList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            CompListUtil.addComparableRIList(realInfoList, setAsList, Intent.ACTION_ATTACH_DATA, mContext);
        }

        if (!mViewSingleImage && !curImage.isFavorite()) {
            IComparableRI myFav = ComparableFakeRI.getInstance(mContext.getString(R.string.menu_my_favorite));
            fakeInfoList.add(myFav);
        }

        if (!isDrm) {
            //footprint as set as item
            Intent footprintIntent = new Intent("com.htc.android.setasFootprint");
            footprintIntent.setClassName("com.htc.android.footprints",
                    "com.htc.android.footprints.activity.FootprintDetailEditActivity");
            //check whether this package exists.
            List<ResolveInfo> tmpList = pm.queryIntentActivities(footprintIntent, PackageManager.MATCH_DEFAULT_ONLY);
            //add to realInfoList
            CompListUtil.addComparableRIList(realInfoList, tmpList, "com.htc.android.setasFootprint", mContext);
        }

        // Rows are matched by their display label, in this order: the favorite label, the
        // lock-screen label, the footprints package or label, and otherwise the resolved intent,
        // which gets the image's data and type. The dialog is dismissed here, and menuListDialog's
        // wrapper dismisses it again after this returns.
        SharedAdapter.OnListClickListener clickListener = new SharedAdapter.OnListClickListener() {
            public void onClick(DialogInterface dialog, SharedAdapter adapter, int position) {
                String appName = null;
                String packageName = null;
                if(adapter != null) {
                    appName = adapter.getName(position);
                    
                    IComparableRI tmpObj = (IComparableRI)adapter.getItem(position);
                    packageName = tmpObj.getPackageName();
                }
                
                Context context = mContext;
                if (appName != null && context != null ) {
                    if (appName.equals(((Activity)context).getString(R.string.menu_my_favorite))) {
                        setAsFavorite(curImage);
                    } else if (appName.equals(((Activity)context).getString(R.string.menu_lock_screen))) {
                        setAsLockScreen(true);
                    } else if ((packageName != null && packageName.startsWith("com.htc.android.footprints")) || appName.equals(((Activity)context).getString(R.string.menu_footprint))) {
                        setAsFootPrint(curImage);
                    } else {
                        //intent from list
                        Intent intent = adapter.intentForPosition(position);
                        if (intent != null) {
                            intent.setDataAndType(curImage.fullSizeImageUri(), curImage.getMimeType());
                            intent.putExtra("mimeType", curImage.getMimeType());
                            try {
                                // Setting the contact icon raises the static
                                // MainActivity.SET_CONTACT flag before launching.
                                if(appName.equals("Contact icon")) {
                                    MainActivity.SET_CONTACT = true;
                                }
                                ((Activity)context).startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(context, R.string.no_way_to_share_image, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                dialog.dismiss();
            }
        };
        
        // Real and fake entries are merged before sorting, so the favorite entry lands wherever
        // its label sorts.
        ArrayList<IComparableRI> mergedList = new ArrayList<IComparableRI>();
        mergedList.addAll(realInfoList);
        mergedList.addAll(fakeInfoList);
        Collections.sort(mergedList);
        
        mCustomChooser = MenuManager.menuListDialog(mContext, R.string.menu_set_as, mergedList, clickListener);
    }

    /**
     * Converts milliseconds to whole hours, minutes and seconds, dropping any leftover
     * milliseconds. For 3725500 ms: 3725 s gives h=1, m=2, s=5, formatted with details_hms. Under
     * an hour, details_ms gets only minutes and seconds.
     */
    public static String formatDuration (Activity ctx, int durationMs) {
        Log.d("fullscreen", "durationMs " + durationMs);
        int duration = durationMs / 1000;
        int h = duration / 3600;
        int m = (duration - h * 3600) / 60;
        int s = duration - (h * 3600 + m * 60);
        String durationValue;
        if (h == 0) {
            durationValue = String.format(ctx.getString(R.string.details_ms), m, s);
        } else {
            durationValue = String.format(ctx.getString(R.string.details_hms), h, m, s);
        }
        return durationValue;
    }
    /**
     * First makes the duration, frame-rate and bit-rate rows visible, then fills each from
     * MediaMetadataRetriever. A value that does not parse hides only its own row. Any
     * RuntimeException from the retriever skips the remaining rows without a message, and the
     * retriever is released in finally.
     */
    private void setupVideoDetailRows(View d, ImageManager.VideoObject video) {
            // fill video details to detail panel
            d.findViewById(R.id.duration_row).setVisibility(View.VISIBLE);
            d.findViewById(R.id.frame_rate_row).setVisibility(View.VISIBLE);
            d.findViewById(R.id.bit_rate_row).setVisibility(View.VISIBLE);
            Log.d(TAG, "Setup video details <<");
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(video.getDataPath());
                // get width and height
                // width : 110, height : 109
                int width = 0;
                int height = 0;
                try {
                    width = Integer.parseInt(retriever.extractMetadata(110));
                    height = Integer.parseInt(retriever.extractMetadata(109));
                } catch (NumberFormatException ne) {

                }
                
                // A failed parse leaves width or height at 0, which hides the resolution row just
                // as DRM does.
                if (video.isDrm() || width <= 0 || height <= 0) {
                    hideDetailsRow(d, R.id.file_resolution_row);
                } else {
                    String resolution = width + "x" + height;
                    setContentIntoRow((TextView) d.findViewById(R.id.file_resolution_row),
                        resolution);
                }

                // get duration
                // duration : 9
                try {
                    // The duration metadata is in milliseconds and is passed straight to
                    // formatDuration.
                    int duration = Integer.parseInt(retriever.extractMetadata(9));
                    String durationValue = formatDuration(mContext, duration);
                    setContentIntoRow((TextView) d.findViewById(R.id.duration_row), durationValue);
                } catch (NumberFormatException ne) {
                    d.findViewById(R.id.duration_row).setVisibility(View.GONE);
                }

                // get frame rate
                try {
                    String frame_rate = String.format(mContext.getString(R.string.details_fps),
                        Integer.parseInt(retriever.extractMetadata(107)));
                    setContentIntoRow((TextView) d.findViewById(R.id.frame_rate_row), frame_rate);
                } catch (NumberFormatException ne) {
                    d.findViewById(R.id.frame_rate_row).setVisibility(View.GONE);
                }

                // get bit rate
                try {
                    // Below 1,000,000 bps it shows whole kbps (640000 gives 640); otherwise
                    // fractional Mbps as a double (2500000 gives 2.5).
                    long bitRate = Long.parseLong(retriever.extractMetadata(106));
                    String bps;
                    if (bitRate < 1000000) {
                        bps = String.format(mContext.getString(R.string.details_kbps),
                            (bitRate / 1000));
                    } else {
                        bps = String
                            .format(mContext.getString(R.string.details_mbps), bitRate / 1000000.);
                    }
                    setContentIntoRow((TextView) d.findViewById(R.id.bit_rate_row), bps);
                } catch (NumberFormatException ne) {
                    d.findViewById(R.id.bit_rate_row).setVisibility(View.GONE);
                }

                // get file type
                String format = null;
                // showItemDetails leaves this row to videos; a null format shows the MIME type.
                format = retriever.extractMetadata(108);
                // The file type row here is left for videos by showItemDetails.
                setContentIntoRow((TextView) d.findViewById(R.id.file_type_row), format != null ? format : video.getMimeType());
            } catch (RuntimeException e) {
            } finally {
                try {
                    retriever.release();
                } catch (RuntimeException | java.io.IOException e) {
                }
            }
        Log.d(TAG, "Setup video details >>");
    }

    /**
     * Resolves the string resource through the row's own context and delegates to the CharSequence
     * overload.
     */
    private static void setContentIntoRow(TextView textview, int contentId) {
        CharSequence content = textview.getContext().getText(contentId);
        setContentIntoRow(textview, content);
    }

    /**
     * The row's current text is treated as its label: everything before the first ':' (or the
     * whole label when there is none) is made bold, then a space and the value are appended. For
     * example "Size:" plus "2 MB" gives a bold "Size" followed by ": 2 MB". The row must hold only
     * its label, because a second call appends another value.
     */
    private static void setContentIntoRow(TextView textview, CharSequence content) {
        StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        CharSequence colName = textview.getText();
        SpannableStringBuilder st = new SpannableStringBuilder(colName);
        int index = colName.toString().indexOf(':');
        if (index < 0)
            index = colName.length();
        st.setSpan(styleSpan, 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        st.append(" ");
        if (content != null) {
            st.append(content);
        }
        // subSequence of the builder keeps the bold span in the text that is set.
        textview.setText(st.subSequence(0, st.length()));
    }

    /**
     * Builds the details dialog: thumbnail, an editable title, path, type, size, resolution, video
     * rows, date, protection status and EXIF rows. Positive renames, negative cancels, and neutral
     * closes. Positive and negative start invisible; tapping the title switches to the edit field
     * and shows them.
     */
    private void showItemDetails(final int pos, final ImageManager.IImage curImage) {
        if (curImage == null )
            return;
            
        View d = View.inflate(mContext, R.layout.detailsview, null);
        ImageView imageView = (ImageView) d.findViewById(R.id.details_thumbnail_image);
    
        // set thumbnail
        detailThumb = null;
        // A thumbnail from the callback is preferred. Otherwise a DRM item of type 1 uses its mini
        // thumbnail, and any other item uses its thumbnail compressed to mini size.
        if(mCallback != null) {
            detailThumb = mCallback.onMenuDrmThumbnailShow(curImage);
        }
        if (detailThumb == null ) {
            if (curImage instanceof ImageManager.DrmMedia
                        && ((ImageManager.DrmMedia)curImage).getDrmType() == 1) {
                detailThumb = curImage.miniThumbBitmap();
            } else {
               
                detailThumb = Camera_Util.compressToMiniThumbnail(curImage.thumbBitmap(), true);
            }
        }
        
        // An unusable bitmap falls back to the failed-photo drawable.
        if (true == BitmapUtil.isUsableBitmap(detailThumb))
            imageView.setImageBitmap(detailThumb);
        else
            imageView.setImageResource(R.drawable.photo_fail_gridview);

        final boolean isDrm = curImage.isDrm();
        
        final EditText editText = (EditText) d.findViewById(R.id.details_image_title_edit);

        final TextView textView = (TextView) d.findViewById(R.id.details_image_title_text);
        textView.setVisibility(View.VISIBLE);
        textView.setSingleLine(true);
        editText.setVisibility(View.GONE);
        editText.setLines(1);
        
        // Splits the display name at its last dot: "IMG_0001.jpg" gives imgName "IMG_0001" and
        // imgSubName ".jpg". A name with no dot gets an empty extension.
        imgName = curImage.getDisplayName();
        int subFileIndex = imgName.lastIndexOf(".");
        if(subFileIndex != -1) {
            String tmpSubName = imgName.substring(subFileIndex);
            imgSubName = tmpSubName;
            imgName = imgName.substring(0, subFileIndex);
        } else
            imgSubName = "";
        
        editText.setText(imgName);
        // Installs this manager's filter so typed characters are checked while renaming.
        editText.setFilters(new InputFilter[] { this });
        tmpName = imgName;
        int size = imgName.length();
        // Shortens the label until its measured width drops below FILE_NAME_CUT_OFF_LEN. It keeps
        // size-i characters plus "..." as i grows from 2 and stops before i reaches size-1. For a
        // 10-character name it tries 8 characters with the dots, then 7, down to at least 2.
        if(size > 0) {
            int nameWidth = (int)textView.getPaint().measureText(imgName);
            int i = 2;
            String dotString = "...";
            while(nameWidth >= LayoutConstants.FILE_NAME_CUT_OFF_LEN && i < size-1) {
                tmpName = imgName.substring(0, size - i++);
                tmpName = tmpName + dotString;
                nameWidth = (int)textView.getPaint().measureText(tmpName);
            }
        }
        textView.setText(tmpName);

        // Renaming is offered only for non-DRM items outside single-image mode. By the time the
        // title can be tapped, mCustomChooser holds this details dialog, which is assigned and
        // shown further down.
        if(!isDrm && !mViewSingleImage) {
            textView.setBackgroundResource(android.R.drawable.edit_text);
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Button positiveBtn = mCustomChooser.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button negativeBtn = mCustomChooser.getButton(DialogInterface.BUTTON_NEGATIVE);
                    Button neutralBtn = mCustomChooser.getButton(DialogInterface.BUTTON_NEUTRAL);
                    
                    if(neutralBtn != null)
                        neutralBtn.setVisibility(View.GONE);
                    if(positiveBtn != null)
                        positiveBtn.setVisibility(View.VISIBLE);
                    if(negativeBtn != null)
                        negativeBtn.setVisibility(View.VISIBLE);
                    
                    textView.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    editText.requestFocus();
                    editText.requestFocusFromTouch();
                    
                    // Brings up the soft keyboard for the edit field's window once it has focus.
                    InputMethodManager imm = InputMethodManager.peekInstance();
                    imm.toggleSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
        
        // Shows the directory part up to the last '/': "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM".
        // If the only slash is at index 0, or there is none, no value is written and the row keeps
        // only its label.
        if(!mViewSingleImage) {
            TextView pathTextView = (TextView)d.findViewById(R.id.file_path_row);
            String path = null;
            String fullPathName = curImage.getDataPath();
            if (fullPathName != null) {
                int nStart = 0;
                int nLastIndex = fullPathName.lastIndexOf('/');
                if (nStart < nLastIndex)
                    path = fullPathName.substring(nStart, nLastIndex);
            } 
            if ( path != null ) {
                setContentIntoRow(pathTextView, path);
            }
        } else {
            hideDetailsRow(d, R.id.file_path_row);
        }

        // Videos get their type row from setupVideoDetailRows, which prefers the container format
        // reported by the retriever.
        if (!(curImage instanceof ImageManager.VideoObject))
            setContentIntoRow((TextView)d.findViewById(R.id.file_type_row), curImage.getMimeType());

        // A size of -1 means unknown, and for file: URIs the file length is used instead. A
        // positive size is formatted; otherwise the available() count of the full-size stream is
        // tried. If both give nothing, the row is hidden.
        String s = "";
        long sbyteLong = curImage.getSize();
        if(sbyteLong == -1) {
            Uri uri = curImage.fullSizeImageUri();
            String scheme = uri.getScheme();
            if(scheme.equals("file")) {
                String path = uri.getPath();
                try {
                    File file = new File(path);
                    if(file.exists()) {
                        sbyteLong = file.length();
                    }
                } catch(Exception e) {}
            }
        }

        if(sbyteLong > 0L) {
            s = Formatter.formatFileSize(mContext, sbyteLong);
        } 
        
        if(s.equals("")) {
            InputStream data = curImage.fullSizeImageData();
            if (data != null) {
                try {
                    long byteLong = data.available();
                    s = Formatter.formatFileSize(mContext, byteLong);
                    data.close();
                    
                } catch (IOException ex) {
                }
            }
        }

        if (!s.equals("")) {
            setContentIntoRow((TextView)d.findViewById(R.id.file_size_row), s);
        } else {
            hideDetailsRow(d, R.id.file_size_row);
        }

        // Non-DRM images show width x height from the item; for videos, setupVideoDetailRows fills
        // this row.
        if (!isDrm) {
            if (!curImage.isVideo()) {
                String resolution = curImage.getWidth() + "x" + curImage.getHeight();
                        setContentIntoRow((TextView) d.findViewById(R.id.file_resolution_row),
                            resolution);
            }
        } else {
            hideDetailsRow(d, R.id.file_resolution_row);
        }

        if (curImage instanceof ImageManager.VideoObject) {
            setupVideoDetailRows(d, (ImageManager.VideoObject)curImage);
        }
    
        // The date comes from the first non-zero of the sort base, the modified date and the added
        // date. It is formatted as yyyy-MM-dd followed by a zero-padded 24-hour time, so 9:05
        // gives " 09:05". If all three are zero, the row shows only its label.
        if (mViewSingleImage) {
            hideDetailsRow(d, R.id.data_taken_row);
        } else {
            long dateSort = curImage.getSortBase();
            if(dateSort == 0) {
                dateSort = curImage.getDateModified();
                if (dateSort == 0) {
                    dateSort = curImage.getDateAdded();
                }
    
            }
            if (dateSort != 0) {
                Date date = new Date(dateSort);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
    
                String dateString = DateFormat.format(sDateFormat, dateSort).toString();
    
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
    
                if(hour < 10) {
                    dateString += " 0" + hour;
                } else {
                    dateString += " " + hour;
                }
    
                if(min < 10) {
                    dateString += ":0" + min;
                } else {
                    dateString += ":" + min;
                }
                setContentIntoRow((TextView)d.findViewById(R.id.data_taken_row), dateString);
            }
        }
               
        if(!curImage.isDrm()) {
            setContentIntoRow((TextView)d.findViewById(R.id.file_status_row), mContext.getResources().getText(R.string.property_status_non_protect));
        } else {
            setContentIntoRow((TextView)d.findViewById(R.id.file_status_row), mContext.getResources().getText(R.string.property_status_protect));
        }
        
        // EXIF is read only for JPEG items; a null result hides make, model, white balance,
        // latitude, longitude and location together.
        HashMap<String, String> exifData = getExifData(curImage);
        if (exifData == null) {
            hideExifInformation(d);
        } else {
            //make
            String value = exifData.get("Make");
            if (value != null) {
                setDetailsValue(d, value, R.id.details_make_row);
            } else {
                hideDetailsRow(d, R.id.details_make_row);
            }
            //model
            value = exifData.get("Model");
            if (value != null) {
                setDetailsValue(d, value, R.id.details_model_row);
            } else {
                hideDetailsRow(d, R.id.details_model_row);
            }
            //whitebalance
            value = exifData.get("WhiteBalance");
            if (value != null) {
                // The stored white balance is an integer string; ExifUtil turns it into display
                // text.
                value = ExifUtil.whiteBalanceToString(Integer.parseInt(value));
            }
            if (value != null && value != "") {
                setDetailsValue(d, value, R.id.details_whitebalance_row);
            } else {
                hideDetailsRow(d, R.id.details_whitebalance_row);
            }
            setLatLngDetails(d, mContext, exifData);
        }
        // Positive button: DRM items just close. The trimmed new name is then checked: empty shows
        // an error toast, and unchanged closes. A name with no '.' gets the old extension
        // appended, so "Beach" with ".jpg" becomes "Beach.jpg"; a name that contains a dot is used
        // as typed.
        mCustomChooser = new HtcAlertDialog.Builder(mContext)
                .setTitle(R.string.details_panel_title)
                .setView(d, 0, 0, 0, 0)
                .setTitleDividerVisible(false)
                .setPositiveButton(R.string.aboutdialog_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isDrm) {
                            dialog.dismiss();
                            return;
                        }
                        String newName = editText.getText().toString();
                        newName = newName.trim();
                        if(newName.equals("") || newName.equals(" ")) {
                            Toast.makeText(mContext, R.string.rename_null_error, Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                            return;
                        } else if(newName.equals(imgName)) {
                            dialog.dismiss();
                            return;
                        } else {
                            int index = newName.indexOf(".");
                            if(index == -1)
                                newName = newName + imgSubName;
                            renameFile(pos, curImage, imgName, newName, imgSubName);                            
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface v, int x) {
                    v.dismiss();
                  }
                })
                .setNeutralButton(R.string.aboutdialog_exit,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface v, int x) {
                    v.dismiss();
                  }
                })
                .create();

        // On any dismissal the name state is cleared and the dialog reference is dropped.
        mCustomChooser.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                resetDetailsVar();
                if(mCustomChooser != null) {
                    mCustomChooser = null;
                }
        }});
        // The dialog window is made full screen before it is shown.
        mCustomChooser.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mCustomChooser.show();
        // Buttons exist only after show(). INVISIBLE keeps their space in the layout while leaving
        // only the neutral close button usable until edit mode starts.
        Button positiveBtn = mCustomChooser.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeBtn = mCustomChooser.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(negativeBtn != null)
            negativeBtn.setVisibility(View.INVISIBLE);
        if(positiveBtn != null)
            positiveBtn.setVisibility(View.INVISIBLE);
     }
    
    /**
     * Returns null for any MIME type other than image/jpeg, including null, so callers treat
     * non-JPEG items as having no EXIF.
     */
    private static HashMap<String, String> getExifData(ImageManager.IImage image) {
        String mimeType = image.getMimeType();
        if (!JPEG_MIME_TYPE.equals(mimeType))
            return null;
        return ExifUtil.getExifData(image.getDataPath());
    }
    
    private static void hideDetailsRow(View d, int rowId) {
        d.findViewById(rowId).setVisibility(View.GONE);
    }

    private static void setDetailsValue(View d, String text, int valueId) {
        TextView textView = (TextView)d.findViewById(valueId);
        setContentIntoRow(textView, text);
    }
    
    /**
     * Hides every EXIF-derived row when there is no EXIF data.
     */
    private static void hideExifInformation(View d) {
        hideDetailsRow(d, R.id.details_make_row);
        hideDetailsRow(d, R.id.details_model_row);
        hideDetailsRow(d, R.id.details_whitebalance_row);
        hideDetailsRow(d, R.id.details_latitude_row);
        hideDetailsRow(d, R.id.details_longitude_row);
        hideDetailsRow(d, R.id.details_location_row);
    }
    
    /**
     * Returns false for a null image, missing EXIF, missing coordinates or either coordinate equal
     * to INVALID_LATLNG; only a complete, non-sentinel pair gives true. It logs how long the EXIF
     * check took.
     */
    public static boolean hasGpsInfo(ImageManager.IImage curImage) {
        long start = System.currentTimeMillis();
        if (curImage == null) {
            return false;
        }
        HashMap<String, String> exifData = getExifData(curImage);
        if (exifData == null) {
            Log.d(TAG, "no exif information");
            return false;
        }
        float[] latlng = ExifUtil.getLatLng(exifData);
        long end = System.currentTimeMillis();
        Log.i(TAG,"check gps info takes " + (end - start));
        if (latlng == null) {
            Log.d(TAG, "no longtitude or latitude information");
            return false;
        } else if (latlng[0] == INVALID_LATLNG || latlng[1] == INVALID_LATLNG) {
            Log.d(TAG, "longtitude or latitude information is wrong");
            return false;
        } else
            return true;
    }

    /**
     * Writes both coordinates first and then hides all three rows if either is the sentinel. A
     * valid pair starts a ReverseGeocoderTask whose callback holds the view only weakly, so it
     * does nothing if the view is gone when the address arrives.
     */
    private static void setLatLngDetails(View d, Activity context, HashMap<String, String> exifData ){
        float[] latlng = ExifUtil.getLatLng(exifData);
        if (latlng != null) {
            setDetailsValue(d, String.valueOf(latlng[0]), R.id.details_latitude_row);
            setDetailsValue(d, String.valueOf(latlng[1]), R.id.details_longitude_row);
            if ( latlng[0] == INVALID_LATLNG || latlng[1] == INVALID_LATLNG ) {
                hideDetailsRow(d, R.id.details_latitude_row);
                hideDetailsRow(d, R.id.details_longitude_row);
                hideDetailsRow(d, R.id.details_location_row);
            } else {
                UpdateLocationCallback cb = new UpdateLocationCallback(new WeakReference<View>(d));
                Geocoder geocoder = new Geocoder(context);
                new ReverseGeocoderTask(geocoder, latlng, cb).execute();
            }
        } else {
            hideDetailsRow(d, R.id.details_latitude_row);
            hideDetailsRow(d, R.id.details_longitude_row);
            hideDetailsRow(d, R.id.details_location_row);
        }
    }

    /**
     * Clears the rename state; it runs on details dismissal and when renameFile cannot find the
     * old name in the path.
     */
    private void resetDetailsVar()
    {
        imgName = null;
        imgSubName = null;
        tmpName = null;
        
        if (detailThumb != null) {
        }
    }

    public static void launchVod(Context ctx) {
    }

    /**
     * Shows a non-cancellable wait dialog and renames on a new thread. The old name is looked up
     * in the last path segment and everything from there on is replaced. For oldPath
     * "/sdcard/DCIM/IMG_1.jpg", oldName "IMG_1" and newName "Beach.jpg": the last slash is at 12,
     * the name sits at 1 within "/IMG_1.jpg", so index is 13 and the new path is
     * "/sdcard/DCIM/Beach.jpg".
     */
    private void renameFile(final int pos, final ImageManager.IImage curImage, final String oldName, final String newName, final String subFileName) {
        if(mContext != null) {
            Resources resources = mContext.getResources();
        
            if(resources != null) {
                final HtcProgressDialog dialog;
                dialog = HtcProgressDialog.show(mContext, null, resources.getString(R.string.wait), true, false);
                Thread renameThread = new Thread(new Runnable () {
                    public void run() {
                        String updateData;
                        String oldPath = curImage.getDataPath();
                        String newPath = oldPath;
                        int index = -1;
                        int lastSlashIdx = oldPath.lastIndexOf("/");
                        if(lastSlashIdx != -1) {
                            String tmp = oldPath.substring(lastSlashIdx);
                            int nameIdx = tmp.indexOf(oldName);
                            index = (nameIdx == -1) ? -1 : lastSlashIdx + nameIdx;
                        } else {
                            index = oldPath.indexOf(oldName);
                        }
                        
                        // If the old name is not in the path, nothing is renamed and no toast is
                        // shown.
                        if(index == -1) {
                            resetDetailsVar();
                            dialog.dismiss();
                            return;
                        }
                        
                        newPath = newPath.substring(0, index);
                        updateData = newPath + newName;
                        
                        File oldFile = new File(oldPath);
                        File newFile = new File(updateData);
                        boolean success = false;
                        // An existing target leaves success false, so the duplicate message is
                        // shown; any other renameTo failure shows the same message.
                        if(!newFile.exists()) {
                            success = oldFile.renameTo(newFile);
                        }
                        final int showMsg;
                        
                        if(success) {
                            showMsg = R.string.rename_file_success;
                        } else {
                            showMsg = R.string.rename_file_duplicate;
                        }
                        Log.d(TAG, "rename " + oldPath + " to " + updateData + " " + (success ? "success" : "unsuccess"));
                        // After a successful rename the MediaStore row gets the new DATA,
                        // DISPLAY_NAME and TITLE. TITLE drops the last occurrence of the old
                        // extension, so "Beach.jpg" gives "Beach"; with an empty extension the
                        // whole name is kept.
                        if(success) {
                            if(mCallback != null) {
                                mCallback.onMenuRenameStart(pos, curImage);
                            }
                            try {
                                Uri updateUri = curImage.fullSizeImageUri();
                                String newTitle;
                                String updateTitle;
                                int idxOfSubName = newName.lastIndexOf(subFileName);
                                if(idxOfSubName != -1) {
                                    newTitle = newName.substring(0, idxOfSubName);
                                } else
                                    newTitle = newName;
                                updateTitle = newTitle;
                                String updateDisplayName = newName;
                                Log.d(TAG, "[rename] oldPath " + oldPath + ", newPath " + updateData + ", newDisplayName " + updateDisplayName + ", newTitle " + updateTitle);
                                ContentValues contentVals = new ContentValues();
                                contentVals.put(MediaStore.Images.Media.DATA, updateData);
                                contentVals.put(MediaStore.Images.Media.DISPLAY_NAME, updateDisplayName);
                                contentVals.put(MediaStore.Images.Media.TITLE, updateTitle);
                                int rowId = mContext.getContentResolver().update(updateUri, contentVals, null, null);
                                Log.d(TAG, "update data base after rename, got rowId " + rowId);
                                // The list is requeried so it shows the new path. onMenuRenameEnd
                                // runs in finally, so the callback always sees the end once start
                                // was reported.
                                if (mAllImages instanceof ImageManager.ImageListUber) {
                                    ((ImageManager.ImageListUber)mAllImages).resetCancelDelete();
                                }
                                mAllImages.startRequery();
                            } finally {
                                if(mCallback != null) {
                                    mCallback.onMenuRenameEnd(pos, curImage, updateData);
                                }
                            }
                        }
                        // The dialog is closed and the toast shown through mHandler on its looper
                        // thread.
                        mHandler.post(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                Toast toast = Toast.makeText(mContext, showMsg, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                });
                renameThread.start();
            }
        }
    }
    
    /**
     * Targets the image at the stored menu position and sends the lock-screen activity in this
     * package an orientation extra.
     */
    private void setAsLockScreen(boolean isPortrait) {
        if(mAllImages != null) {
            Intent intent = new Intent();
            intent.setClassName("com.htc.album", "com.htc.album.LockScreen");
            intent.setAction("android.intent.action.SET_LOCKSCREEN");
            intent.setData(mAllImages.getImageAt(mCurrentPosition).fullSizeImageUri());
            if (isPortrait) {
                intent.putExtra("orientation", "portrait");
            } else {
                intent.putExtra("orientation", "landscape");
            }
            mContext.startActivity(intent);
        }
    }
    
    /**
     * Opens the crop activity for a square 400x400 crop returned as data, with request code 7.
     */
    private void setAsFootPrint(ImageManager.IImage curImage) {
        Intent target = new Intent("com.htc.android.setasFootprint");
        target.setClassName("com.htc.album", "com.htc.album.CropImage");
        target.setDataAndType(curImage.fullSizeImageUri(), curImage.getMimeType());
        target.putExtra("crop", "true");
        target.putExtra("aspectX", 1);
        target.putExtra("aspectY", 1);
        target.putExtra("outputX", 400);
        target.putExtra("outputY", 400);
        target.putExtra("return-data", true);
        target.putExtra("noFaceDetection", true);

        mContext.startActivityForResult(target, 7);
    }
    
    /**
     * On a background thread it sets the "favorite" column to 1 on the item's URI through the
     * content resolver; each branch below picks the same key. The toast text then depends on
     * whether the item is a video.
     */
    private void setAsFavorite(final ImageManager.IImage curImage) {
        if( mAllImages != null) {
            final HtcProgressDialog dialog ;
            dialog = HtcProgressDialog.show(mContext, null, mContext.getResources().getString(R.string.wait), true, false);
            Thread loadingTh = new Thread(new Runnable() {
                public void run() {
                    Uri uri = curImage.fullSizeImageUri();
                    String key = null;
                    if ( !curImage.isDrm() ) {
                        if( curImage.getMimeType().startsWith("image")) {
                            key = "favorite";
                        } else {   
                            key = "favorite";
                        }
                    } else {
                        key = "favorite";
                    }
                    ContentValues values = new ContentValues();
                    values.put(key, 1);
                    mContext.getContentResolver().update(uri, values, null, null);
                    mHandler.post(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            if ( mContext != null) {
                                int res = -1;
                                if( curImage.isVideo() ) {
                                    res = R.string.save_video_my_favorite_success;
                                }else {
                                    res = R.string.save_image_my_favorite_success;
                                }
                                Toast toast = Toast.makeText(mContext, res, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
                }
            });
            loadingTh.start();
        }
    }
    private void shareMedia(final ImageManager.IImage curImage) {
        if (curImage != null ) {
            final ArrayList<IComparableRI> mergedComparableList = new ArrayList<IComparableRI>();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            if( curImage.isVideo() ) {
                sendIntent.setType("video/*");
            } else {
                sendIntent.setType("image/*");
            }
        
            Intent msgIntent = new Intent("android.intent.action.SEND_MSG");
            if( curImage.isVideo() ) {
                msgIntent.setType("video/*");
            }else {
                msgIntent.setType("image/*");
            }
        
            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> tmpList = pm.queryIntentActivities(sendIntent,PackageManager.MATCH_DEFAULT_ONLY);
            // This loop only logs each handler's label, falling back to the activity class name.
            for (ResolveInfo apI : tmpList) {
                CharSequence szLabel = apI.loadLabel(mContext.getPackageManager());
                if( szLabel == null ) {
                    szLabel = apI.activityInfo.name;
                }
                Log.d(TAG, "[HTCAlbum][shareMedia]: "+szLabel);
            }
            CompListUtil.addComparableRIList(mergedComparableList, tmpList, Intent.ACTION_SEND, mContext);
        
            tmpList = pm.queryIntentActivities(msgIntent,PackageManager.MATCH_DEFAULT_ONLY);
            CompListUtil.addComparableRIList(mergedComparableList, tmpList, "android.intent.action.SEND_MSG", mContext);
            
            if(curImage.isDrm()) {
                CompListUtil.FilterOutItemsExceptMailAndMMSAndBT(mergedComparableList);
            }
            Collections.sort(mergedComparableList);
    
            MenuManager.prepareCustomerShareItem(mContext, curImage, mergedComparableList);
            
            if(mergedComparableList.size() > 0) {
                SharedAdapter.OnListClickListener clickListener = new SharedAdapter.OnListClickListener() {
                    public void onClick(DialogInterface dialog, final SharedAdapter adapter, int position) {
                        Log.d(TAG, "[HTCAlbum][MenuManager][onClick]: Begin");
                        
                        // position indexes the same list the adapter displays, so the clicked row
                        // and tmpItem match.
                        IComparableRI tmpItem = mergedComparableList.get(position);
                        
                        mSharedApInfo = tmpItem.getResolveInfo();
                        mSharedIntent = adapter.intentForPosition(position);

                        if ( mSharedApInfo != null && mSharedIntent != null ) {
                            String szName = mSharedApInfo.activityInfo.packageName;
                            Log.d(TAG, "[HTCAlbum][MenuManager][onClick]: name: "+szName);

                            // The two social-network packages are sent to UploadEditorActivity
                            // instead. The image goes through the static Constants.temp list, and
                            // the chosen intent is passed as the shareIntent extra.
                            if ( szName.equals("com.htc.socialnetwork.facebook") || 
                                    szName.equals("com.htc.socialnetwork.flickr") ) {
                                Log.d(TAG, "[HTCAlbum][MenuManager][onClick]: PKG_UPLOADER_FACEBOOK/FLICKR");
                                Constants.temp = new ArrayList<ImageManager.IImage>(1);
                                Constants.temp.add(curImage);
                                Intent editor = new Intent();
                                editor.setAction(Intent.ACTION_MAIN);
                                editor.setClass(mContext, UploadEditorActivity.class);
                                MainActivity.sStopCBBitmap = false;
                                editor.putExtra("shareIntent", mSharedIntent);
                                mContext.startActivity(editor);
                            } else if ( szName.equals("com.android.mms") ) {
                                Log.d(TAG, "[HTCAlbum][MenuManager][onClick]: mms");
                                mSharedIntent.setAction("android.intent.action.SEND_MSG");
                                mSharedIntent.setDataAndType(curImage.fullSizeImageUri(), curImage.getMimeType());
                                mContext.startActivity(mSharedIntent);
                                } else if ( szName.equals("com.android.bluetooth") ) {
                                    Log.d(TAG, "[HTCAlbum][MenuManager][onClick]: bt");
                                    mSharedIntent.setAction(Intent.ACTION_SEND);
                                    mSharedIntent.setType(curImage.getMimeType());
                                    if ( curImage.isDrm() == true ) {
                                        mSharedIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(curImage.getDataPath()));
                                    } else {
                                        mSharedIntent.putExtra(Intent.EXTRA_STREAM, curImage.fullSizeImageUri());
                                    }
                                    mContext.startActivity(mSharedIntent);
                            } else if ( szName.equals("com.htc.mmsmediaproxy")) {
                                mSharedIntent.setDataAndType(curImage.fullSizeImageUri(), curImage.getMimeType());
                                mContext.startActivity(mSharedIntent);
                            } else {
                                Log.d(TAG, "[HTCAlbum][MenuManager][onClick]: others");
                                Log.d(TAG, "[HTCAlbum][MenuManager][onClick]: "+curImage.getMimeType());
                                
                                Uri uri = fileToContentUri(mContext, curImage.fullSizeImageUri());
       
                                if (uri != null) {
                                    Log.d(TAG, "[HTCAlbum][MenuManager][onClick]: "+uri.toString());
                                }
                                mSharedIntent.setAction(Intent.ACTION_SEND);
                                mSharedIntent.setType(curImage.getMimeType());
                                mSharedIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                mContext.startActivity(mSharedIntent);
                            }   
                        } else {
                            Log.d(TAG, "[HTCAlbum][MenuManager][onClick]: no shared intent");
                        }
                    
                        dialog.dismiss();
                        Log.d(TAG, "[HTCAlbum][MenuManager][onClick]: End");
                    }
                };

                // title string resource from the platform framework
                mColorShareChooser = MenuManager.menuIconListDialog(mContext, 34078882, mergedComparableList, clickListener);
            } else {
                Toast.makeText(mContext, R.string.no_way_to_share_image, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    public Uri fileToContentUri(Activity actParent, Uri uriImageSrc) {
        Uri uriContent = uriImageSrc;
        
        if (actParent != null && uriImageSrc != null) {
            String szImageSrc = uriImageSrc.toString();
            Cursor cursor = null;
    
            if ((szImageSrc != null) && szImageSrc.startsWith("file://")) {
                uriContent = null;
    
                try {
                    szImageSrc = szImageSrc.replaceFirst("file://","");
                    Log.d(TAG, "[HTCAlbum][MenuManager][fileToContentUri]: Search: "+szImageSrc);
    
                    cursor = actParent.getContentResolver().query(DeviceStorageManager.getExternalPhotosUri(),
                                                                  new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA },
                                                                  MediaStore.Images.ImageColumns.DATA + "=?",
                                                                  new String[] { szImageSrc }, null);
                    if (cursor != null && cursor.getCount() > 0 ) {
                        cursor.moveToFirst();
                        uriContent = ContentUris.withAppendedId(DeviceStorageManager.getExternalPhotosUri(), cursor.getLong(0));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "[HTCAlbum][MenuManager][fileToContentUri]: Exception: "+ex.toString());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                
                if ( uriContent == null ) {
                    uriContent = uriImageSrc;
                } else {
                    Log.d(TAG, "[HTCAlbum][MenuManager][fileToContentUri]: Found: "+uriContent.toString());
                }
            } else {
                Log.w(TAG, "[HTCAlbum][MenuManager][fileToContentUri]: not file uri just exits..");
                uriContent = uriImageSrc;
            }
        }
    
        return uriContent;
    }
    
    /**
     * Opens at most one list dialog at a time through the shared mbDlgIsShowing flag, which the
     * dismiss listener clears. It returns null when a dialog is already up or the context is null.
     * Rows are built with icons, the window is made full screen, and a click calls the listener
     * and then dismisses.
     */
    public static HtcAlertDialog menuIconListDialog(Activity context, int title, final List<IComparableRI> list, final SharedAdapter.OnListClickListener clickListener) {
        HtcAlertDialog dialog = null;
        if (mbDlgIsShowing) {
            return null;
        } else {
            mbDlgIsShowing = true;
        }
    
        if (context == null) {
            Log.e(TAG, "You must specify first parameter");
            mbDlgIsShowing = false;
            return null;
        }
    
        final SharedAdapter adapter = new SharedAdapter(context, list, true);
    
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(context)
                    .setTitle(title)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (clickListener != null) { 
                                clickListener.onClick(dialog, adapter, which);
                            }
                            dialog.dismiss();
                        }
                    });
    
        if (builder != null) {
            dialog = builder.create();
        }
    
        if (dialog != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {
                    mbDlgIsShowing = false;
                }
            });
    
            dialog.show();
        } else {
            mbDlgIsShowing = false;
        }
        return dialog;
    }
    
    /**
     * Same guard and click flow as menuIconListDialog, but the adapter is built with false instead
     * of true and the window is not made full screen.
     */
    public static HtcAlertDialog menuListDialog(Activity context, int title, final List<IComparableRI> list, final SharedAdapter.OnListClickListener clickListener) {
        HtcAlertDialog dialog = null;
        if (mbDlgIsShowing) {
            return null;
        } else {
            mbDlgIsShowing = true;
        }
    
        if (context == null) {
            Log.e(TAG, "You must specify first parameter");
            mbDlgIsShowing = false;
            return null;
        }
    
        final SharedAdapter adapter = new SharedAdapter(context, list, false);
    
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(context)
                    .setTitle(title)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (clickListener != null) { 
                                clickListener.onClick(dialog, adapter, which);
                            }
                            dialog.dismiss();
                        }
                    });
    
        if (builder != null) {
            dialog = builder.create();
        }
    
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {
                    mbDlgIsShowing = false;
                }
            });
    
            dialog.show();
        } else {
            mbDlgIsShowing = false;
        }
    
        return dialog;
    }

    /**
     * True only for a non-null URI with the "content" scheme and the "mms" authority.
     */
    public static boolean isMMSUri(Uri uri) {
        return uri != null && uri.getScheme().equals("content") && uri.getAuthority().equals("mms");
    }

    /**
     * Works only for DRM items. Type 3 reports that forwarding is allowed, and all other types
     * report that it is not. Type 1 shows its mini thumbnail and "none" for every constraint.
     * Other types take the thumbnail from the callback or the drm_grid drawable. DrmManager then
     * fills constraints: result 0 puts constraints[0] in the use row, and result 2 puts
     * constraints[0] and constraints[1] in the begin and end rows. Every other result shows "0"
     * uses and no dates.
     */
    private void showProtectedInfo(ImageManager.IImage curImage) {
        if ( curImage == null || !curImage.isDrm()) {
            return ;
        }

        View d = View.inflate(mContext, R.layout.protected_info, null);

        TextView textview = (TextView)d.findViewById(R.id.protection_status_row);
        int drmType = ((ImageManager.DrmMedia)curImage).getDrmType();
        if (drmType == 3) {
            setContentIntoRow(textview, R.string.drm_protection_can_forward);
        } else {
            setContentIntoRow(textview, R.string.drm_protection_can_not_forward);
        }

        ImageView imageView = (ImageView) d.findViewById(R.id.details_thumbnail_image);

        if (drmType == 1) {
            if (curImage != null && true == BitmapUtil.isUsableBitmap(curImage.miniThumbBitmap())) {
                imageView.setImageBitmap(curImage.miniThumbBitmap());
            }

            TextView textView = (TextView)d.findViewById(R.id.display_use_row);
            setContentIntoRow(textView, R.string.drm_protection_constraint_none);

            textView = (TextView)d.findViewById(R.id.begin_date_row);
            setContentIntoRow(textView, R.string.drm_protection_constraint_none);

            textView = (TextView)d.findViewById(R.id.end_date_row);
            setContentIntoRow(textView, R.string.drm_protection_constraint_none);
        } else {
            if(mCallback != null) {
                detailThumb = mCallback.onMenuDrmThumbnailShow(curImage);
            }
            if (detailThumb == null ) {
                detailThumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.drm_grid);
            }
            if (true == BitmapUtil.isUsableBitmap(detailThumb))
                imageView.setImageBitmap(detailThumb);

            String[] constraints = new String[2];

            int constriantType = DrmManager.getConstranitStringType(mContext, (ImageManager.DrmMedia)curImage, constraints);
            if (constriantType == -1) {
                TextView textView = (TextView)d.findViewById(R.id.display_use_row);
                setContentIntoRow(textView, "0");
                
                textView = (TextView)d.findViewById(R.id.begin_date_row);
                setContentIntoRow(textView, R.string.drm_protection_constraint_none);

                textView = (TextView)d.findViewById(R.id.end_date_row);
                setContentIntoRow(textView, R.string.drm_protection_constraint_none);
            } else if (constriantType == 0) {
                TextView textView = (TextView)d.findViewById(R.id.display_use_row);
                setContentIntoRow(textView, constraints[0]);
                textView = (TextView)d.findViewById(R.id.begin_date_row);
                setContentIntoRow(textView, R.string.drm_protection_constraint_none);

                textView = (TextView)d.findViewById(R.id.end_date_row);
                setContentIntoRow(textView, R.string.drm_protection_constraint_none);
            } else if (constriantType == 2) {
                TextView textView = (TextView)d.findViewById(R.id.display_use_row);
                setContentIntoRow(textView, "0");
                
                textView = (TextView)d.findViewById(R.id.begin_date_row);
                setContentIntoRow(textView, constraints[0]);

                textView = (TextView)d.findViewById(R.id.end_date_row);
                setContentIntoRow(textView, constraints[1]);
            } else {
                TextView textView = (TextView)d.findViewById(R.id.display_use_row);
                setContentIntoRow(textView, "0");
                
                textView = (TextView)d.findViewById(R.id.begin_date_row);
                setContentIntoRow(textView, R.string.drm_protection_constraint_none);

                textView = (TextView)d.findViewById(R.id.end_date_row);
                setContentIntoRow(textView, R.string.drm_protection_constraint_none);
            }
        }

        // The dialog has only a neutral close button; its dismiss listener drops the
        // mCustomChooser reference.
        HtcAlertDialog.Builder builder=
                    new HtcAlertDialog.Builder(mContext).setTitle(R.string.drm_protections_info)
                                                .setView(d, 0, 0, 0, 0)
                                                .setNeutralButton(R.string.aboutdialog_exit,
                                                            new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                            dialog.dismiss();
                                                        }
                     });

        if (builder != null) {
            mCustomChooser = builder.create();
        }

        if (mCustomChooser != null) {
            mCustomChooser.setOnDismissListener((new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {
                    if (detailThumb != null && !detailThumb.isRecycled()) {
                    }
                    if(mCustomChooser != null) {
                        mCustomChooser = null;
                    }
                }
            }));
            mCustomChooser.show();
        }
    }
    /**
     * Calls release first, then closes both panel types and drops the activity, handler and list
     * references. The manager cannot be used afterwards because mContext is null.
     */
    public void onDestroy() {
        release();
        if( mContext != null ) {
            mContext.getWindow().closePanel(Window.FEATURE_OPTIONS_PANEL);
            mContext.getWindow().closePanel(Window.FEATURE_CONTEXT_MENU);
            mContext = null;
        }
        if (mHandler != null) {
            mHandler = null;
        }
        if ( mAllImages != null ) {
            mAllImages = null;
        }
        if( mOnlinePhotos != null ) {
            mOnlinePhotos = null;
        }
        if( mCurrentAlbumCatagory != null ) {
            mCurrentAlbumCatagory = null;
        }
        

    }
    /**
     * Cancels and joins the rotate thread, which blocks the caller until the rotation returns. It
     * then dismisses the open dialogs and recycles detailThumb. The delete thread is joined
     * without a cancel, so this waits for a running delete to finish.
     */
    public void release() {          
        if (mRotateThread != null) {
            mRotateThread.cancel();
            try {
                mRotateThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "join rotate thread error",e);
            }
            mRotateThread = null;
        }

        if (mRotateWaitDialog != null) {
            mRotateWaitDialog.dismiss();
            mRotateWaitDialog = null;
        }
        
        if (detailThumb != null && !detailThumb.isRecycled()) {
            detailThumb.recycle();
            detailThumb = null;
        }
        if(mCustomChooser != null) {            
            mCustomChooser.dismiss();
            mCustomChooser = null;
        }
        if(mColorShareChooser != null) {            
            mColorShareChooser.dismiss();
            mColorShareChooser = null;
        }
        if( mSharedApInfo != null ) {
            mSharedApInfo = null;
        }
        if( mSharedIntent != null ) {
            mSharedIntent = null;
        }
        if ( mDeleteThread != null ) {
            try {
                mDeleteThread.join();
            } catch  (Exception e) {
                
            }
            mDeleteThread = null;
        }
        if ( mDeleteWaitDialog != null ) {
            mDeleteWaitDialog.dismiss();
            mDeleteWaitDialog = null;
        }
    }

    public static boolean prepareCustomerShareItem(Context context, ImageManager.IImage iImageCurrent, ArrayList<IComparableRI> listShareTargets )
    {
        boolean bResult = false;
        PackageManager pm = context.getPackageManager();
        Intent sendIntent = new Intent("android.intent.action.USCSEND");

        sendIntent.setType("image/*");
        List<ResolveInfo> tmpList = pm.queryIntentActivities(sendIntent,PackageManager.MATCH_DEFAULT_ONLY);
        if (tmpList.size() == 0) { // No android.intent.action.USCSEND
            Log.w(TAG, "[HTCAlbum][prepareCustomerShareItem]: no android.intent.action.USCSEND");
        } else {
            Log.d(TAG, "[HTCAlbum][prepareCustomerShareItem]: "+tmpList.size());
            Log.d(TAG, "[HTCAlbum][prepareCustomerShareItem]: "+tmpList.get(0).loadLabel(pm));
            if ((true != iImageCurrent.isVideo()) && (true != iImageCurrent.isDrm())) {
                IComparableRI comparable = ComparableRI.getInstance(tmpList.get(0), "android.intent.action.SEND_MSG", context);
                listShareTargets.add(0, comparable);
            }
        }
        return bResult;
    }

    /**
     * Holds the details view weakly; once it has been collected, a late geocoder result is
     * dropped.
     */
    private static class UpdateLocationCallback implements ReverseGeocoderTask.Callback {
        WeakReference<View> mView;
        public UpdateLocationCallback(WeakReference<View> view) {
            mView = view;
        }

        public void onComplete(String location) {
            View view = mView.get();
            if (view != null) {
                if(location != "")
                    setDetailsValue(view, location, R.id.details_location_row);
                else
                    hideDetailsRow(view, R.id.details_location_row);
            }
        }
    }

    /**
     * Starts itself from its constructor. run lets the callback veto the rotation, posts a
     * runnable that shows the wait dialog, rotates on this thread, reports the result and posts
     * the dialog's dismissal.
     */
    class RotateThread extends Thread {
        private boolean cancel = false;
        private ImageManager.IImage curImage = null;
        private Runnable mainRunnable;
        private int degree;
        private int position;

        RotateThread(int pos, ImageManager.IImage curImage, int degree) {
            super("Rotate_Thread");
            this.curImage = curImage;
            this.degree = degree;
            this.position = pos;
            start();
        }
        /**
         * The flag is checked only by the pending show runnable. Removing that runnable stops a
         * wait dialog that has not appeared yet; the rotation itself still runs to the end.
         */
        public void cancel() {
            cancel = true;
            if (mHandler != null && mainRunnable != null) {
                mHandler.removeCallbacks(mainRunnable);
            }
        }
        private void  pauseOtherThread() {
            //do nothing now
        }
        private void resumeOtherThread() {
            //do nothing now
        }
   
        public void run() {
            Log.i(TAG,"remove cache in filmstrip and grid view");
            // A veto from onMenuRotateStart reports end with false at once, and no dialog is
            // shown.
            if(mCallback != null && mCallback.onMenuRotateStart(position, curImage) == false) {
                mCallback.onMenuRotateEnd(position, curImage, false);
            } else {
                if(mRotateWaitDialog != null) {
                    mRotateWaitDialog = null;
                }
                // The dialog is created on the handler's thread, and the runnable is kept so that
                // cancel can remove it before it runs.
                mainRunnable = new Runnable() {
                    public void run() {
                        if (cancel) {
                            return;
                        }
                        mRotateWaitDialog = HtcProgressDialog.show(mContext, null, mContext.getResources().getString(R.string.wait), true, false);
                    }
                };
                mHandler.post(mainRunnable);
                boolean result = true;
                Log.i(TAG,"rotate image " + degree);
                try {
                    // Any exception counts as a failed rotation. onMenuRotateEnd runs in finally,
                    // so it always follows the start.
                    result = curImage.rotateImageBy(degree);
                } catch (Exception e) {
                    result = false;
                    Log.e(TAG, "rotate image fail", e);
                } finally {
                    if (mCallback != null) {
                        mCallback.onMenuRotateEnd(position, curImage, result);
                    }
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                            if (mRotateWaitDialog != null) {
                                mRotateWaitDialog.dismiss();
                                }
                            }
                        });
                    }
                }
            }
        }
    }
    /**
     * Deletes one entry on a background thread once the confirmation dialog starts it. The
     * callback may veto through onMenuDeleteStart, which reports end with false and hides the wait
     * dialog. Otherwise the entry is removed from MainActivity's adapter and the next position is
     * worked out. onMenuDeleteEnd then gets the deleted index and that next index, and the wait
     * dialog is hidden 200 ms later.
     */
    class DeleteThread extends Thread {
        private ImageManager.IImage curImage = null;
        private int idxInList;

        public DeleteThread(int index, ImageManager.IImage image) {
            super();
            setName("Image_Delete_Thread");
            idxInList = index;
            curImage = image;
        }

        public void run() {
            Log.d(TAG, "[HTCAlbum][MenuManager][run]: Begin");
            // Spins until the UI thread has shown the wait dialog, which the confirm handler does
            // just before starting this thread.
            while (!mDeleteWaitDialog.isShowing()) {
                Log.d(TAG, "delete waiting dialog is not showing");
            }
            
            //deleting
            int idxTemp = idxInList;

            if (mCallback != null) {
                Log.d(TAG, "calling onMenuDeleteStart");
                if (mCallback.onMenuDeleteStart(curImage) == false) {
                    Log.d(TAG, "onMenuDeleteStart return false, change to call onMenuDeleteEnd");
                    mCallback.onMenuDeleteEnd(curImage, idxInList, idxInList, false);
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (mDeleteWaitDialog != null) {
                                    mDeleteWaitDialog.hide();
                                }
                            }
                        });
                    }
                    return;
                }
            }

            if (curImage != null) {
                Log.d(TAG, "[HTCAlbum][MenuManager][run]: remove image: "+curImage.getDataPath());
                if (mAllImages != null) {
                    Log.d(TAG, "[HTCAlbum][MenuManager][run]: remove image1: "+idxInList+" : "+mAllImages.getCount());
                }

                //Always remove one element.
                int deleteIdx = idxTemp;
                if (mAllImages != null) {   
                    
                    if (curImage.isVideo()) {
                        ArrayList<Integer> pos = new ArrayList<Integer>();
                        pos.add( deleteIdx);
                        Log.d(TAG,"remove video elements from position " + pos);
                        ((MainActivity)mContext).mAdapter.removeElements(pos);
                    } else {
                        ArrayList<Integer> pos = new ArrayList<Integer>();
                        pos.add(deleteIdx);
                        Log.d(TAG,"remove image elements from position " + pos);
                        ((MainActivity)mContext).mAdapter.removeElements(pos);
                    }
                    
                    // The next position is the previous entry, clamped to 0 when entries remain.
                    // Deleting index 3 gives 2; deleting index 0 gives -1, then 0 if the list
                    // count is above zero, otherwise it stays -1.
                    idxTemp--;
                    if (idxTemp < 0) {
                        if (mAllImages.getCount()  > 0 )
                            idxTemp = 0;
                    } 
                    Log.d(TAG, "after delete image, new pos should get  = " + mCurrentPosition +
                            " image list count " + mAllImages.getCount());
               }

               if (mCallback != null) {
                   Log.d(TAG, "calling onMenuDeleteEnd");
                   mCallback.onMenuDeleteEnd(curImage, deleteIdx, idxTemp, true);
               }

               if (mHandler != null) {
                   Log.d(TAG, "post hide Delete Wait Dialog");
                   // hide rather than dismiss, so deleteMedia can reuse the same dialog next time.
                   mHandler.postDelayed(new Runnable() {
                       public void run() {
                           Log.d(TAG, "running hide Delete Wait Dialog");
                           if ( mDeleteWaitDialog != null ) {
                               Log.d(TAG, "set Delete Wait Dialog Hide");
                               mDeleteWaitDialog.hide();
                           }
                       }
                   }, 200);
               }
               
               Log.d(TAG, "[HTCAlbum][MenuManager][run]: End");
           } else {
               Log.w(TAG,"[HTCAlbum][MenuManager][run]: null image just exits... ");
           }
        }
    }
    /**
     * InputFilter contract: returning null accepts the source as is, returning "" drops it. An
     * empty source, as when deleting, is accepted. Once the destination holds 255 or more
     * characters every insertion is dropped, even one that replaces a selection. Otherwise only
     * the first inserted character is checked against mIllegalChar, so "a" is accepted and "?" is
     * refused.
     */
    public CharSequence   filter (CharSequence source, int start, int end,
            Spanned dest, int dstart,  int dend  )
    {
        String           szRet      = null;

       if (source.length() <= 0)
        {
            szRet = null;
        } else if (dest != null && dest.length() >= MAXIMUN_SIZE) {
            szRet = "";
        } else {
            //do not allow illegal char...
            char[] temp = mIllegalChar;
                
            char cc = source.charAt(0);
            for (char c:temp) {
                if (c == cc) {
                    szRet = "";
                    break;
                }
            }
        }
        
        return szRet;
    }
}
