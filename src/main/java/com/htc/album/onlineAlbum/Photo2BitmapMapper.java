/*
 * Turns a CachePhoto into a display bitmap for the album view. transform first tries the locally
 * cached full photo; if that fails, it asks the adapter to download the photo and falls back to
 * the cached thumbnail. File paths come from the data center's lookup by URL. loadBitmap then
 * either asks the data center for a square bitmap (layout 10) or scales the image for the current
 * layout and builds a reflected bitmap. Reflected bitmaps are written to a disk cache under a name
 * hashed from the source path and target size, so later calls decode that file instead of
 * rebuilding it.
 */
package com.htc.album.onlineAlbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.htc.album.LayoutConstants;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.util.AbstractAlbumMapper;
import com.htc.album.util.BitmapLoader;
import com.htc.album.util.MapperHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.util.media.ImageUtil;

import java.io.File;

//this class for loading the static reflection bitmap
public class Photo2BitmapMapper extends AbstractAlbumMapper<CachePhoto>{

    private static final String tag = "Photo2BitmapMapper";
    private String mCachePath = null;
    private OnlineDataCenter mDataCenter = null;
    private final OnlinePhotosAdapter adapter;
    private final BitmapLoader mBmpLoader = new BitmapLoader();

    public Photo2BitmapMapper(Context context, String cachepath, OnlinePhotosAdapter adapter,OnlineDataCenter datacenter) {
        super(context);
        mCachePath = cachepath;
        this.adapter = adapter;
        mDataCenter = datacenter;
    }

    @Override
    public void pauseThumbnailCreation(boolean pause) {
    }

    public Bitmap transform(CachePhoto arg0, Bitmap arg1) {
        return null;
    }

    /**
     * Returns null when neither source can be loaded or memory runs out. The download is requested
     * only when the full photo yields nothing.
     */
    @Override
    public Bitmap transform(int position, CachePhoto data) {
        CachePhoto photo = data;
        Bitmap bmp = null;
        try {
            //try the cached full photo first
            bmp = createBitmapFromSource(photo,false, data);
            if (bmp==null) {
                //request the download and fall back to the cached thumbnail
                adapter.requestDownload(position, photo.getUrl(), photo.getPhotoInd());
                bmp = createBitmapFromSource(photo,true, data);
            }
        } catch (OutOfMemoryError e) {
        }
        return bmp;
    }

    //load the bitmap from the cached full photo or from its cached thumbnail
    public Bitmap createBitmapFromSource(CachePhoto photo,boolean thumb, CachePhoto fromData) {
        Bitmap bitmap = null;
        if (photo!=null) {
            String fsid = null;
            // A thumbnail is looked up by the photo's thumbnail URL, the full photo by its main
            // URL. A null path passes through, and loadBitmap turns it into null.
            if (thumb) {
                fsid = mDataCenter.peekPhotoThumbByUrl(photo.getThumbUrl());
            } else {
                fsid = photo.getUrl();
                fsid = mDataCenter.peekPhotoPathByUrl(fsid);
            }
            bitmap = loadBitmap(fsid, fromData);
        }
        return bitmap;
    }

    //load a bitmap sized for the current layout
    private Bitmap loadBitmap(String original,CachePhoto fromData) {
        Bitmap bmp = null;
        if (original!=null) {
            final File source = new File(original);
            if (source!=null && source.exists()) {
                final int[] originalSize = ImageUtil.getOriginalSize(original);
                // Rejects files whose dimensions could not be read, so later sizing never divides
                // by or scales to zero.
                if (originalSize[0] >= 1 && originalSize[1] >= 1) {
                    // Layout 10 skips both the reflection and the disk cache; getNewSizeByLayout
                    // also returns null for this flag.
                    if (mLayoutFlag == 10) {
                        bmp = mDataCenter.loadSquareBitmap(original, LayoutConstants.HEIGHT_GRID);
                    } else {

                        // newSize is null for layout flags other than 20, 25 and 30, and
                        // loadReflectionBitmap then returns null.
                        final int[] newSize = getNewSizeByLayout(originalSize);
                        bmp = loadReflectionBitmap(original, newSize, originalSize, fromData);
    
                    }
                }
            }
        }
        return bmp;
    }

    private Bitmap loadReflectionBitmap(String original, int[] newSize, int[] originalSize,CachePhoto fromData) {
        Bitmap bmp = null;
        if (original!=null && newSize!=null) {
            String fileName = generateFileName(original, mCachePath, newSize[0], newSize[1]);
            File file = new File(fileName);
            if (file.exists() && file.length()>0) {
                // The timestamp is taken before decoding. If the cache file is deleted or
                // rewritten during the decode, the result is discarded. A null decode of an
                // unchanged file means the cache file is unreadable, so it is deleted and rebuilt
                // below. After a discard the file usually still exists, so the rebuild is skipped
                // and null is returned.
                long lastModify_rcf=file.lastModified();
                bmp = mBmpLoader.decodeFile(fileName);
                if(!file.exists()){
                    if (bmp!=null) {
                        bmp.recycle();
                        bmp = null;
                    }
                    android.util.Log.d(tag,"loadReflectionBitmap: deleted "+fromData.getPhotoInd()+" " +fileName);
                }else if(file.lastModified()!=lastModify_rcf){
                    if (bmp!=null) {
                        bmp.recycle();
                        bmp = null;
                    }
                    android.util.Log.d(tag,"loadReflectionBitmap: modified "+fromData.getPhotoInd()+" " +fileName);
                }else if(bmp==null){
                    file.delete();
                }
            }

            // Rebuilds from the source image when there is no non-empty cache file.
            if(!file.exists() || file.length()<=0){
                try {
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // so the sample size can be chosen first.
                    option.inJustDecodeBounds = true;
                    option.inPreferredConfig = Bitmap.Config.RGB_565;
                    BitmapFactory.decodeFile(original, option);
                    option.inJustDecodeBounds = false; 
                    int sampleSize = option.outHeight/LayoutConstants.HEIGHT_FILMSTRIP;
                    if(sampleSize==0) sampleSize=1;
                    // Caps the decoded area at about 307200 pixels. For a 4000x3000 source whose
                    // first sample size still leaves more than that, sqrt(12000000/307200) = 6.25,
                    // which rounds up to 7.
                    boolean beBig = option.outWidth*option.outHeight/(sampleSize*sampleSize) > 307200;
                    if (beBig) {
                        sampleSize = (int)Math.ceil(Math.sqrt(option.outWidth*option.outHeight/307200.0)); 
                    }
                    option.inSampleSize = sampleSize;
                    
                    // This timestamp belongs to the cache file. The decode is dropped if the
                    // source file disappears or the cache file changes meanwhile.
                    long lastModify_ocf=file.lastModified();
                    bmp = BitmapFactory.decodeFile(original,option);
                    if(!new File(original).exists()){
                        if (bmp!=null) {
                            bmp.recycle();
                            bmp = null;
                        }
                        android.util.Log.d(tag,"loadReflectionBitmap: 137 deleted "+fromData.getPhotoInd()+" " +fileName);
                    }else if(file.lastModified()!=lastModify_ocf){
                        if (bmp!=null) {
                            bmp.recycle();
                            bmp = null;
                        }
                        android.util.Log.d(tag,"loadReflectionBitmap: 137 modified "+fromData.getPhotoInd()+" " +fileName);
                    }

                    if (bmp==null) return null;

                    // Over-wide images are cropped before resizing, and the width is clamped to
                    // match. This changes the caller's newSize array.
                    if(newSize[0]>LayoutConstants.WIDTH_FILMSTRIP_MAX){
                        bmp = MapperHelper.CropForExtraWidth(bmp, newSize, LayoutConstants.WIDTH_FILMSTRIP_MAX);
                        newSize[0] = LayoutConstants.WIDTH_FILMSTRIP_MAX;
                    }
                    bmp = MapperHelper.resize(bmp, newSize[0], newSize[1]);
                    bmp = MapperHelper.addReflection(bmp, mReflectionBkg);
                } catch (OutOfMemoryError e) {
                    // Frees whichever bitmap was last assigned before giving up with null.
                    if (bmp!=null) bmp.recycle();
                    return null;
                }

                if (bmp!=null) {
                    try {
                        // Saved at quality 85 under the cache file's name. If the write fails, the
                        // error is only printed and the bitmap is still returned.
                        mDataCenter.writeToCacheDir(bmp,85,file.getName());
                    } catch (SocialNetworkException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bmp;
    }

    /**
     * Layouts 20 and 25 scale to mMaxHeight. Layout 30 bounds a landscape image by mMaxWidth and
     * any other image by mMaxHeight. Every other flag gives null.
     */
    private int[] getNewSizeByLayout(int[] originalSize) {
        int[] newSize = null;
        switch (mLayoutFlag) {
            case 20:
            case 25:
                newSize = MapperHelper.countNewSize(originalSize[0], originalSize[1], mMaxHeight);
                break;
            case 10: break;
            case 30:
                if(originalSize[0] > originalSize[1]){
                    newSize = ImageUtil.countNewSize(originalSize[0], originalSize[1], mMaxWidth, Integer.MAX_VALUE);
                } else{
                    newSize = ImageUtil.countNewSize(originalSize[0], originalSize[1], Integer.MAX_VALUE, mMaxHeight);
                }
                break;
            default: break; 
        }

        return newSize;
    }

    private static String generateFileName(String original, String parent, int width, int height) {
        // For example, a source path, 200 and 150 hash the string "path_200_150". The id is
        // appended to parent with no separator added, so parent must already end with one.
        int id = (original + "_" + width + "_" + height).hashCode();
        return parent+id;
    }
}
