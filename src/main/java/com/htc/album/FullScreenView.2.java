package com.htc.album;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.htc.album.base.graphics.ScaleFastBitmapDrawble;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineAlbum.OnlinePhotosAdapter;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.util.AbstractPhotosAdapter;
import com.htc.album.util.AlbumObjectManager;
import java.util.ArrayList;

public class FullScreenView extends FrameLayout implements
        DisplayManager.DisplayComponent, OnMenuCallback {
    private static int sNeedLoadCacheBeforeScroll = 4;

    private Activity mContext;
    private ImageManager.IImageList mAllImages;
    private String mCurrentAlbumCatagory;

    private Bitmap mLoadingIndicator;
    private SharedPreferences mPrefs;
    int mCurrentPosition = 0;

    static int mScreenW;
    static int mScreenH;
    private int mDrmTapViewPortraitX;
    private Object[] mDrmTapToViewMsgPortrait;
    private int mDrmTapViewLandscapeX;
    private Object[] mDrmTapToViewMsgLandscape;
    private Paint mDrmMsgPaint = new Paint();

    private boolean mIsGmailPreview = false;

    private boolean mCancelImgViewTouchClick = false;

    private String mAlbumId;
    private String mOnlineService;
    private String mOnlineUserName;
    private OnlineAlbumTask mOnlineAlbumTask;
    private boolean mIsOnlineAlbum;
    private OnlineDataCenter mDataCenter;
    private CachePhoto[] mOnlinePhotos;

    private boolean mViewSingleImage;

    private MenuManager mFullScreenMenu;

    private CommentFetcher mCommentFetcher = null;
    
    private int mDrmRequestPos=-1;

    private void initLocalPhoto(Activity context, ImageManager.IImageList allImageList, Handler handler,
            String catagory, Uri specifiedUri)
    {
        // Cleared before building a new list so that drawables from an earlier full-screen session
        // are not reused.
        ScaleFastBitmapDrawble.ClearUsingFastDrawble();
        if(null == context) 
        {
            throw new IllegalArgumentException("You must sepcify context when you call this function");
        }

        mIsOnlineAlbum = false;
        initFullScreenView(context, handler);

        // A missing "position" preference gives -1, which initWithImageList treats as no position,
        // leaving the list unset.
        int pos = mPrefs.getInt("position", -1);
        Log.d("FullScreenView", "init position "+pos);

        DrmManager.registerRenewRightListener(mRenewRightListener);

        if(allImageList!=null) 
        {
            initWithImageList(allImageList, pos, catagory);
        } 
        else 
        {
            initWithoutImageList(catagory, specifiedUri);
        }

        if(mAllImages!=null)
        {
            final int listCount = mAllImages.getCount();
            if(listCount>0)
            {
                // An explicit Uri overrides the stored position; the resolved index is then
                // written back with storeIndex.
                if(specifiedUri!=null)
                {
                    comparePath(specifiedUri);
                    storeIndex();
                }
                
                Log.d("FullScreenView", "is it view single image? "+mViewSingleImage);
                // This is a static value and the shown code only ever lowers it. A short album
                // therefore caps the preload count for later instances too.
                if(mAllImages != null && listCount < sNeedLoadCacheBeforeScroll)
                {
                    sNeedLoadCacheBeforeScroll = listCount;
                }
                return;
            }
        }


        // Reached when no list was built or the list is empty; leaves full screen.
        finish();
    }

    private void initWithImageList(ImageManager.IImageList imageList, int position, String catagory)
    {
        if(imageList!=null && position>=0)
        {
            mAllImages = imageList;
            mCurrentAlbumCatagory = catagory;
            mCurrentPosition = position;
            ImageManager.IImage img = mAllImages.getImageAt(mCurrentPosition);
            if(img==null) 
            {
                // A stored position beyond the end of the list falls back to the last image.
                mCurrentPosition = mAllImages.getCount()-1;
                img = mAllImages.getImageAt(mCurrentPosition);
            }
            if (img!=null && img.isDrm())
            {
                mDrmRequestPos = position;
            }
        }
    }

    private void initWithoutImageList(String catagory, Uri destinate)
    {
        final Uri uri = getIntent().getData();
        if((uri!=null)||(mContext==null))
        {
            // The query is stripped before the scheme and authority are read, and before the Uri
            // is matched against list entries.
            final Uri parsedUri = uri.buildUpon().query(null).build();
            final String uriSchema = parsedUri.getScheme();
            final String uriAuthority = parsedUri.getAuthority();
            final ImageManager.IImageList thisImageList;
            
            final String sh = mPrefs.getString("pref_gallery_sort_key", null);
            final int sort;
            // Only the exact value "ascending" selects sort 1; a missing or any other value
            // selects 2.
            final boolean b = sh!=null ? sh.equals("ascending") : false;
            if (b)
            {
                sort=1;
            }
            else
            {
                sort=2;
            }
            mCurrentAlbumCatagory = catagory;
            // These five built-in categories all build their list from the category name, with
            // CAMERA_SHOTS as the third argument.
            if (catagory!=null && (catagory.equals("com.htc.HTCAlbum.CAMERA_SHOTS") || catagory.equals("com.htc.HTCAlbum.ALL_PHOTOS") 
                    || catagory.equals("com.htc.HTCAlbum.ALL_VIDEOS") || catagory.equals("com.htc.HTCAlbum.ALL_DOWNLOADS")
                    || catagory.equals("com.htc.HTCAlbum.MY_FAVORITES"))) 
            {
                thisImageList = AlbumObjectManager.makeList(mContext, catagory, "com.htc.HTCAlbum.CAMERA_SHOTS");
            } 

            else if(catagory!=null && catagory.equals("com.htc.HTCAlbum.LOCAL_FOLDER")) 
            {
                // Folder categories take the folder from the "folderId" intent extra, not from the
                // Uri.
                String folderId = getIntent().getStringExtra("folderId");
                thisImageList = AlbumObjectManager.makeList(mContext, folderId, "com.htc.HTCAlbum.LOCAL_FOLDER");
            }
            else if(catagory!=null && catagory.equals("com.htc.HTCAlbum.PHONE_STORAGE"))
            {
                String folderId = getIntent().getStringExtra("folderId");
                thisImageList = AlbumObjectManager.makeList(mContext, folderId, "com.htc.HTCAlbum.PHONE_STORAGE");
            }
            else
            {
                mViewSingleImage = getIntent().getBooleanExtra("viewSingleImage", false);
                boolean bShareAndDelete = getIntent().getBooleanExtra("shareAndDelete",false);
                boolean filterAlbumArt = !getIntent().getBooleanExtra("external_viewer", false);// hide album art from external viewers
                if (!mViewSingleImage && parsedUri!=null)
                {

                    // A non-content Uri, such as a file Uri, always opens as a single image.
                    if(!"content".equals(uriSchema))
                    {
                        mViewSingleImage = true;
                    }
                    else if ("media".equals(uriAuthority) && "drm".equals(uriAuthority))
                    {
                        mViewSingleImage = false;
                    }
                    else
                    {
                        // Other content Uris also open as a single image; the gmail-ls authority
                        // is flagged as a mail attachment preview.
                        mIsGmailPreview = "gmail-ls".equals(uriAuthority);
                        mViewSingleImage = true;
                    }
                }
                thisImageList = ImageManager.makeImageList(uri, mContext, sort, mViewSingleImage, bShareAndDelete, filterAlbumArt);
            }
            

            if(thisImageList!=null)
            {
                final int listCount = thisImageList.getCount();
                if(listCount>0)
                {
                    Log.v("FullScreenView", "full screen list count = "+listCount);
                    mAllImages = thisImageList;
                    // When a destination Uri is given, the position is resolved later by the
                    // caller through comparePath.
                    if(destinate!=null)
                    {
                        Log.d("FullScreenView", "has specify destinate uri "+destinate);
                        return;
                    }
                        
                    comparePath(parsedUri);
                    return;
                }
            }
            Log.e("FullScreenView", "can not create image list or list has no image");
        }
    }

    private void comparePath(Uri compare)
    {
        // An image that is not found opens the first image instead.
        mCurrentPosition = findPositionInList(compare, mAllImages);
        if(mCurrentPosition<0) 
        {
            mCurrentPosition = 0;
        }

        ImageManager.IImage curImage = mAllImages.getImageAt(mCurrentPosition);
        // A DRM image at the start position goes through the rights check before it is shown.
        if (curImage.isDrm())
        {
            checkDrmProcess((ImageManager.DrmMedia)curImage, mCurrentPosition);
        }
    }

    /**
     * Linear scan that returns the first match, or -1. File Uris are matched by data path, and all
     * other Uris by full-size image Uri. Throws if the list or the Uri is null.
     */
    public static int findPositionInList(Uri compare, ImageManager.IImageList imageList)
    {
        if(imageList==null || compare==null)
        {
            throw new IllegalArgumentException("you must called this after create image list or you " +
            "must sepcify what path need to be compared");
        }
        Log.i("FullScreenView", "compared path "+compare);
        int position = -1;
        final int listCount = imageList.getCount();
        final boolean absFileType = compare.getScheme().equals("file");
        final String comparePath = absFileType ? compare.getPath() : null;
        for (int i = 0; i < listCount; i++) 
        {
            ImageManager.IImage curImage = imageList.getImageAt(i);
            if(absFileType && comparePath!=null)
            {
                if (curImage.getDataPath().equals(comparePath)) {
                    position = i;
                    break;
                }
            }
            else if(curImage.fullSizeImageUri().equals(compare))
            {
                position = i;
                break;
            }
        }
        return position;
    }

    private Prefetcher mAlbumPrefetch = null;
    public void startPrefetch()
    {
        if(!mIsOnlineAlbum)
        {
            if (mAlbumPrefetch == null) {
                // Local albums prefetch with a window of 7. The Prefetcher is created once, with
                // the list count at that moment.
                mAlbumPrefetch = new Prefetcher(7, mLocalAlbumTask, mAllImages.getCount());
            }
            if (mAlbumPrefetch != null) {
                mAlbumPrefetch.get(mCurrentPosition);
            }
        }
    }

    private void initOnLinePhoto(Activity context, Bundle bundle, Handler handler)
    {
        ScaleFastBitmapDrawble.ClearUsingFastDrawble();
        mIsOnlineAlbum = bundle.getBoolean("online_album", false);
        if(!mIsOnlineAlbum)
        {
            Log.e("FullScreenView", "this is not online album");
            finish();
        }

        initFullScreenView(context, handler);

        AbstractPhotosAdapter adapter;
        mLoadingIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.downloading);
        // The photo array is taken from the hosting MainActivity's adapter, and only when that
        // adapter is an OnlinePhotosAdapter.
        adapter = ((MainActivity)context).mAdapter;
        try 
        {
            if(adapter instanceof OnlinePhotosAdapter) 
            {
                mOnlinePhotos = ((OnlinePhotosAdapter)adapter).getPhotos();
            }

        } 
        catch (ClassCastException e) 
        {
            Log.e("FullScreenView", "class cast error when get photos", e);
        } 
        catch (NullPointerException e) 
        {
            Log.e("FullScreenView", "can not get online photos", e);
        }

        int nImageCount = 0;
        if(mOnlinePhotos!=null)
        {
            nImageCount = mOnlinePhotos.length;
        }

        if(nImageCount==0)
        {
            Log.e("FullScreenView", "there is no online photos in this serivce");
            finish();
        }

        mOnlineUserName = bundle.getString("itemName");
        mAlbumId = bundle.getString("albumId");
        try 
        {
            mOnlineService = bundle.getString("servicetype");
            mDataCenter = OnlineDataCenter.getDataCenter(mOnlineService, context);
        }
        catch (Exception e)
        {
            Log.e("FullScreenView", "create online service fail", e);
        }
        mOnlineAlbumTask = new OnlineAlbumTask(mDataCenter, mOnlinePhotos, mHandler);

        mDataCenter.registerThumbCB(mAlbumId, mOnlineAlbumTask);

        // Online albums use a larger prefetch window of 21 than the local 7.
        mAlbumPrefetch = new Prefetcher(21, mOnlineAlbumTask, nImageCount);
        mAlbumPrefetch.get(mCurrentPosition);

        ImageButton btn = (ImageButton)findViewById(R.id.btncomment);
        if(null!=btn)
        {
            btn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Marks the tap as handled, so the image view's own touch handling does not
                    // also act on it.
                    mCancelImgViewTouchClick = true;
                    mFullScreenMenu.doMenuAction(com.htc.album.R.id.menu_comments, null);
                }
            });
        }
        ImageView iv = (ImageView)findViewById(R.id.commentbg);
        if(iv!=null){
            iv.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    View cv=findViewById(R.id.commentbar);
                    if(null!=cv&&cv.getVisibility()==View.VISIBLE)
                    {
                        mCancelImgViewTouchClick = true;
                        mFullScreenMenu.doMenuAction(com.htc.album.R.id.menu_comments, null);
                    }
                }
            });
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        // Online albums always turn captions on when they open.
        editor.putBoolean("showCaption", true);
        editor.commit();
        mCommentFetcher= new CommentFetcher();
        mCommentFetcher.start();
        setImage(mCurrentPosition, true);
    }

    public int getPhotosCountOnline()
    {
        int nCount = 0;
        if(mOnlinePhotos!=null)
        {
            nCount = mOnlinePhotos.length;
        }
        return nCount;
    }

    public CachePhoto getPhotoOnline(int nIndex)
    {
        CachePhoto photo = null;
        int nCount = getPhotosCountOnline();
        // Returns null when there are no photos or when nIndex is not below the count.
        if(nCount>0&&nCount>nIndex)
        {
            photo = mOnlinePhotos[nIndex];
        }
        return photo;
    }

    private void finish()
    {
        // Without a context there is nothing to close, so this only logs.
        if(mContext==null)
        {
            Log.w("FullScreenView", "No context in fullscreen finish.");
        }
        else if(mContext instanceof MainActivity)
        {
            // Inside MainActivity the view returns to the album rather than finishing the
            // activity; the DRM state is reset first.
            resetDrmState();
            ((MainActivity)mContext).backFromFullScreen();
        }
        else
        {
            mContext.finish();
        }
    }

    private void resetDrmState()
    {
        // Only local DRM images carry a check state; online albums are skipped.
        if(!mIsOnlineAlbum && mAllImages!=null)
        {
            final ImageManager.IImage img = mAllImages.getImageAt(mCurrentPosition);
            if(img!=null&&img.isDrm())
            {
                ((ImageManager.DrmMedia)img).setDrmStateToNonCheck();
            }
        }
    }

     // Splits the DRM message into at most two lines for portrait and landscape widths
     private void measureDrmText(String pathName){
        if((pathName!=null) && (mDrmMsgPaint!=null)){
             mDrmMsgPaint.setColor(0xffffffff);
             mDrmMsgPaint.setTextSize(LayoutConstants.DRM_MESSAGE_SIZE);
             mDrmMsgPaint.setAntiAlias(true);
             int size = pathName.length();
             // Portrait width is the shorter screen side and landscape width the longer, each less
             // 10 pixels of margin, so the result does not depend on the current orientation. With
             // a 320x480 screen, portraitW is 310 and landW is 470.
             int portraitW = (mScreenW<mScreenH) ? mScreenW - 10 : mScreenH - 10;
             int landW = (mScreenW<mScreenH) ? mScreenH - 10 : mScreenW - 10;
                 if (size > 0) {
                 int nameWidth = (int) mDrmMsgPaint.measureText(pathName);
                 // Average glyph width, used to turn excess pixels into a character count. For
                 // example, a 40-character name measuring 400 pixels gives fontWidth 10.
                 int fontWidth = nameWidth / size;
                 ArrayList<String> list = new ArrayList<String>();
                 // measure portrait width
                 int w = nameWidth;
                 if (w < portraitW) {
                     mDrmTapViewPortraitX = (portraitW - w) / 2;
                 }
                 boolean enter = false;
                 if (w >= portraitW) {
                     // Characters to move to the second line. With the numbers above, i = (400 -
                     // 310) / 10 = 9 and pos = 31, so the first line holds characters 0 to 30 and
                     // the second holds the last 9.
                     int i = (w - portraitW) / fontWidth;
                     int pos = size - i;
                     String str = pathName.substring(0, pos);
                     list.add(str);
                     if (!enter) {
                         int firstLineWidth = (int) mDrmMsgPaint.measureText(str);
                         // The X offset centres the first line, not the whole message.
                         mDrmTapViewPortraitX = (portraitW - firstLineWidth) / 2;
                     }
                     String str2 = pathName.substring(pos, size);
                     w = (int) mDrmMsgPaint.measureText(str2);
                     // The second line is kept only if it fits the width; otherwise the message
                     // shows just the first line.
                     if (w < portraitW) {
                         list.add(str2);
                     }
                     enter = true;
                 }
                 if (!enter) {
                     list.add(pathName);
                 }
                 mDrmTapToViewMsgPortrait = list.toArray();
                 list.clear();
                 // measure landscape width
                 w = nameWidth;
                 if (w < landW) {
                     mDrmTapViewLandscapeX = (landW - w) / 2;
                 }
                 enter = false;
                 if (w >= landW) {
                     // Same split as portrait, against the wider landscape width. With the
                     // 400-pixel example and landW 470, no split happens and the name stays on one
                     // line.
                     int i = (w - landW) / fontWidth;
                     int pos = size - i;
                     String str = pathName.substring(0, pos);
                     list.add(str);
                     if (!enter) {
                         int firstLineWidth = (int) mDrmMsgPaint.measureText(str);
                         mDrmTapViewLandscapeX = (landW - firstLineWidth) / 2;
                     }
                     String str2 = pathName.substring(pos, size);
                     w = (int) mDrmMsgPaint.measureText(str2);
                     if (w < landW) {
                         list.add(str2);
                     }
                     enter = true;
                 }
                 if (!enter) {
                     list.add(pathName);
                 }
                 mDrmTapToViewMsgLandscape = list.toArray();
             }
         }
     }
}
