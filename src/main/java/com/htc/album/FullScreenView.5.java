package com.htc.album;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.util.MapperHelper;

public class FullScreenView extends FrameLayout
    implements DisplayManager.DisplayComponent, OnMenuCallback {

    int mCurrentPosition = 0;
    private Activity mContext;    
    /**
     * Slot 1 is the image on screen; every menu callback reads and updates mImageViews[1] as the
     * current image.
     */
    private ImageViewTouch[] mImageViews = new ImageViewTouch[3];

    private MenuManager mFullScreenMenu;
    private String mCurrentAlbumCatagory;
    private boolean mViewSingleImage;
    /**
     * Static, so this value is shared by every instance of the view.
     */
    private static boolean mUseBestFit;

    private ImageGetter mGetter;
    private SharedPreferences mPrefs;
    private boolean mIsFromOutSideAp = false;
    private HQDecodeThread mHQDecodeTh;
    private PartialDecodeThread mPartialDecodeTh;
    
    // Offsets of the current image and its neighbours, in load order
    static final int sOrder_adjacents[] = {0, 1, -1};

    protected static final int IMAGE_VIEW_SIZE = LayoutConstants.NON_HQ_BIG_IMAGE_SIZE;
    
    private ImageManager.IImageList mAllImages;

    private Prefetcher mAlbumPrefetch = null;
    private OnlineDataCenter mDataCenter;
    
    private CommentFetcher mCommentFetcher = null;
    private Runnable mDeleteRunnable;
    private Runnable mRotateRunnable;

    private void fetchCommentTitle() {
        TextView tv = (TextView) findViewById(R.id.caption);
        CachePhoto iscphoto = getPhotoOnline(mCurrentPosition);

        if (iscphoto != null && tv != null && mDataCenter != null) {
            String strCaption = null;
            String serviceName = mDataCenter.getServiceName();
            if ("flickr".equals(serviceName)) {
                strCaption = iscphoto.getDescription();
            }
            else if ("facebook".equals(serviceName)) {
                strCaption = iscphoto.getTitle();
            }
            tv.setText(strCaption);
            View v = (View) findViewById(R.id.commentbg);
            // Null and empty captions both hide the background; a service other than the two
            // checked leaves the caption null.
            v.setVisibility((strCaption == null || strCaption.length() <= 0)
                    ? View.INVISIBLE : View.VISIBLE);
        }
    }


    public static void showCommentPanel(FullScreenView vg, boolean bShow) {
        if (vg != null) {
            View v = (View) vg.findViewById(R.id.commentbar);
            if (v != null)
                v.setVisibility(bShow ? View.VISIBLE : View.GONE);
            // Hiding also hides the caption background; showing leaves it as fetchCommentTitle set
            // it.
            if (!bShow) {
                v = (View) vg.findViewById(R.id.commentbg);
                if (v != null)
                    v.setVisibility(View.GONE);
            }
        }
    }

    void createMenu(ImageManager.IImage curImage, Menu menu) {
        if (mImageViews != null && mImageViews[1] != null && curImage != null) {
            int nExcludeFlag = 2048;
            Intent iIntent = getIntent();
            if (iIntent != null) {
				boolean hideAllMenus = iIntent.getBooleanExtra("hideAllMenus",
						false);
				if (hideAllMenus) {
					//Exclude all menu items to hide
					nExcludeFlag |= 0xFFFFFFFF;
				}
            }

            if (mUseBestFit) {
                nExcludeFlag |= 0x20;
            }
            
            if(mImageViews[1].mType == 2){

                // Adds 0x72f in total (0x32f | 0x400).
                nExcludeFlag |= 0x32f | 0x400;
            }

            String strMime = curImage.getMimeType();

            if (strMime != null && strMime.equals("image/gif")
                    && mImageViews[1].mType == 1) {
                // Same bit as best fit, so a GIF in mode 1 excludes the same items.
                nExcludeFlag |= 0x20;
            }

            if (mIsFromOutSideAp && curImage.isDrm()) {
                // The cast is reached only when isDrm() is true.
                ImageManager.DrmMedia dMedia = (ImageManager.DrmMedia)curImage;
                int nType = dMedia.getDrmType();

                if (nType == 2 || nType == 3) {
                    nExcludeFlag |= 4;
                }
            }

            mFullScreenMenu.createLocalIImageMenu(
                    menu,
	                mAllImages,
                    mCurrentPosition,
                    mCurrentAlbumCatagory,
                    mViewSingleImage,
                    mIsFromOutSideAp,
                    nExcludeFlag);
        }
    }

    private void pauseThread() {
        pausePrefetcher();
        cancelPartialDecode();
        cancelHQDecode();
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The menu manager sees every selection first, and the method always reports it handled.
        mFullScreenMenu.onMenuSelected(item.getItemId(), mCurrentPosition);

        switch (item.getItemId()) {
            case 704: {
                MenuManager.launchVod(mContext);
                break;
            }
			case R.id.menu_show_description:
			case R.id.menu_show_caption: {
				mCommentFetcher.append(mCurrentPosition);
				fetchCommentTitle();
				showCommentPanel(this, mPrefs.getBoolean("showCaption", true));
				break;
			}
			case R.id.menu_hide_description:
			case R.id.menu_hide_caption: {
				showCommentPanel(this, false);
				break;
			}
            default:
                break;
        }
        return true;
    }

    public void onMenuDeleteEnd(ImageManager.IImage image, final int deletePos, final int newPosition, boolean delComplete) {
        Log.i("FullScreenView", "[onMenuDeleteEnd] delete Pos " + deletePos + ", new Pos " + newPosition);
        // When the delete fails, nothing here reloads the views or resumes the prefetcher.
        if (delComplete) { // delete ok
       		remove(deletePos);
       		
       		// A reload still pending from an earlier delete is cancelled, so only the newest
       		// position is applied.
       		if (mDeleteRunnable != null && mHandler != null) {
       			mHandler.removeCallbacks(mDeleteRunnable);
       			mDeleteRunnable = null;
       		}
       		mDeleteRunnable = new Runnable() {
				@Override
				public void run() {
					if (mImageViews != null) {
						Log.d("FullScreenView", "new position "+newPosition+", delete position "+deletePos);
						mCurrentPosition = newPosition;
						for (ImageViewTouch iv : mImageViews) {
							if (iv != null) {
					            iv.reset();
					            iv.setImageBitmapResetBase(null, true, true);
					            if(iv.mFullBitmap != null && !iv.mFullBitmap.isRecycled()){
					                // This second call runs only while a full bitmap is still held
					                // and not recycled.
					                iv.setImageBitmapResetBase(null, true, false);
					            }
							}
						}
						// Reloads the current image before its neighbours, in sOrder_adjacents
						// order.
						for (int i = 0; i < sOrder_adjacents.length; i++) {
							loadBitmap(mCurrentPosition + sOrder_adjacents[i]);
						}
						resumePrefetcherAtPos(mCurrentPosition);
						setImage(mCurrentPosition, false);
					}
				}
			};
       		if (mHandler != null) {
       			mHandler.post(mDeleteRunnable);
       		}
        }
    } 

    public boolean onMenuDeleteStart(ImageManager.IImage image) {
        Log.i("FullScreenView", "[onMenuDeleteStart]");
        // Stops prefetching and both decoders before the delete; the posted reload in
        // onMenuDeleteEnd resumes the prefetcher.
        pauseThread();
        return true;
    }

    public Bitmap onMenuDrmThumbnailShow(ImageManager.IImage image) {
        Log.i("FullScreenView", "[onMenuDrmThumbnailShow]");
        Bitmap ret = null;
        // Falls back to the drm_grid drawable when no displayed bitmap is usable.
        if (mImageViews[1].mBitmapDisplayed != null
                && !mImageViews[1].mBitmapDisplayed.isRecycled()) {
            ret = Camera_Util.compressToMiniThumbnail(mImageViews[1].mBitmapDisplayed, false);
        }
        if (ret == null)
            ret = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.drm_grid);
        return ret;
    }
    
    public void onMenuRenameEnd(int position, ImageManager.IImage image, String newFullPath) {
        Log.i("FullScreenView", "[onMenuRenameEnd]");

        mImageViews[1].setPath(newFullPath);
        // Steps back from one past the end, e.g. with a count of 5, position 5 becomes 4.
        if (mCurrentPosition == mAllImages.getCount())
            mCurrentPosition --;

        mHandler.post(new Runnable() {

            public void run() {
                if (mImageViews != null && mImageViews[1] != null) {
                    mImageViews[1].setImageBitmapResetBase(null, true, true);
                }
                
                clear(mCurrentPosition);
                loadBitmap(mCurrentPosition);
                setImage(mCurrentPosition, true);
            }
        }); 

    }
    public void onMenuRenameStart(int position, ImageManager.IImage image) {
        Log.i("FullScreenView", "[onMenuRenameStart]");
        // Both cached forms of the image, kinds 20 and 10, are dropped before the file changes.
        MapperHelper.removeCacheFiles(image, 20);
        MapperHelper.removeCacheFiles(image, 10);        
    }

    public void onMenuRotateEnd(int position, final ImageManager.IImage image, boolean result) {
        Log.i("FullScreenView", "[onMenuRotateEnd]");

        // Clearing and reloading run on the calling thread; only the view update is posted.
        clear(mCurrentPosition);
        loadBitmap(mCurrentPosition);
        
        final AlbumImage albumImage = getItem(mCurrentPosition);
        
        // Without a handler, the view is not refreshed and the prefetcher is not resumed.
        if (mHandler != null) {
            if (mRotateRunnable != null) {
        		mRotateRunnable = null;
        	}
        	
        	mRotateRunnable = new Runnable() {
			public void run() {
	        	if (mImageViews != null) {
	              mImageViews[1].setImageBitmapResetBase(null, false, true);
	              if(mImageViews[1].mFullBitmap != null && !mImageViews[1].mFullBitmap.isRecycled()){
	                  mImageViews[1].setImageBitmapResetBase(null, false, false);
	              }
	              if( albumImage != null ) {
	                  mImageViews[1].mAlbumImage = albumImage;
	              }
	                                
	              // Zoomed in past 1x, a high-quality decode is started for the rotated image.
	              if(mImageViews[1].getScale() > 1f) {
	                  mImageViews[1].startDecodeHQ();
	              }
	                                
	              // Shows the album bitmap first; a full-size bitmap, when loaded, replaces it.
	              mImageViews[1].setImageBitmapResetBase(mImageViews[1].mAlbumImage.b, false, true);
	              ImageManager.IGetBitmap_cancelable mLoad = image.fullSizeBitmap_cancelable(IMAGE_VIEW_SIZE);
	                                
	              if (mLoad != null) {
	                  Bitmap b = mLoad.get();
	                  if (b != null)
	                      mImageViews[1].setImageBitmapResetBase(b, false, false);
	              } else {
	                  startLoadFull(mCurrentPosition);
	              }
	        	}
	            resumePrefetcher();
			}
        	};
        	mHandler.post(mRotateRunnable);
        }
    }
    
    public boolean onMenuRotateStart(int position, ImageManager.IImage image) {
        Log.i("FullScreenView", "[onMenuRotateStart]");
        MapperHelper.removeCacheFiles(image, 20);
        MapperHelper.removeCacheFiles(image, 10);
        ((LocalPhotosAdapter) ((MainActivity)mContext).mAdapter).cacheModified(position);
        pauseThread();
        return true;   
    }

    public Bitmap onMenuShowThumbnail(ImageManager.IImage image) {
        Log.i("FullScreenView", "[onMenuShowThumbnail]");
        Bitmap ret = null;
        // A corrupt image always gets the failure drawable, DRM or not.
        if (mImageViews[1].mbCorrupt) {
            ret = BitmapFactory.decodeResource(getResources(), R.drawable.photo_fail_gridview);
        } else if (!image.isDrm()) {
            if (mImageViews[1].mBitmapDisplayed != null
                && !mImageViews[1].mBitmapDisplayed.isRecycled()){
                    ret = Camera_Util.compressToMiniThumbnail(mImageViews[1].mBitmapDisplayed, false);
            } else {
                Bitmap b = image.thumbBitmap();
                ret = Camera_Util.compressToMiniThumbnail(b, true);
            }
        } else {
            int nDrmType = ((ImageManager.DrmMedia) image).getDrmType();
            // DRM type 1 uses the stored mini thumbnail; other DRM types use the displayed bitmap
            // or drm_grid.
            if (nDrmType == 1) {
                ret = image.miniThumbBitmap();
            } else {
                if (mImageViews[1].mBitmapDisplayed != null
                    && !mImageViews[1].mBitmapDisplayed.isRecycled()){
                        ret = Camera_Util.compressToMiniThumbnail(mImageViews[1].mBitmapDisplayed, false);
                }
                if (ret == null)
                    ret = BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.drm_grid);
            }
        }

        return ret;
    }

	private void raiseDestroyedThreadPriority() {
		Log.d("FullScreenView", "raise all threads priority to high");
		// One try covers all four raises, so an IllegalArgumentException skips the ones after it.
		try {
			if (mGetter != null) {
				mGetter.raisePriorityToTop();
			}
			if (mAlbumPrefetch != null) {
				mAlbumPrefetch.raisePriorityToTop();
			}
			if (mHQDecodeTh != null) {
				mHQDecodeTh.raisePriorityToTop();
			}
			if (mPartialDecodeTh != null) {
				mPartialDecodeTh.raisePriorityToTop();
			}
		} catch (IllegalArgumentException e) {
			Log.w("FullScreenView", "raiseDestroyedThreadPriority ocuurs error", e);
		}
	}
}
