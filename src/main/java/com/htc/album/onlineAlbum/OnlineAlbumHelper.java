/*
 * Decodes local photos and video frames into square or bounded thumbnails, caching each result as
 * a JPEG whose file name is the hash of the source path, the target size and, optionally, a file
 * time. The loaders share cropCenter, countNewSize, calcSquareSize and the name generators. It
 * also builds and remembers the online-album cache directories and hands them to the social
 * network client. It saves album and friend-id lists with Java serialization, formats feed times
 * for display using a lazily cached system date format, and cuts a bitmap to the shape of a mask
 * resource. The cache paths and date format are static, process-wide state filled on first use.
 */
package com.htc.album.onlineAlbum;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.htc.album.Constants;
import com.htc.album.LayoutConstants;
import com.htc.album.R;
import com.htc.album.onlineItem.CacheAlbum;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.util.media.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class OnlineAlbumHelper {
    private static final String tag = "OnlineAlbumHelper";
    private static final String PREFIX = "helper";
    /**
     * Built once by getCachePath and kept for the process; it ends with a separator so that
     * generated file names can be appended directly.
     */
    private static String sCachePath = null;
    /**
     * Built once by getThumbCachePath, with the same trailing-separator rule as sCachePath.
     */
    private static String sThumbCachePath = null;
    /**
     * Cached DATE_FORMAT setting, filled lazily by getSystemDateFormat or getCacheDateFormat and
     * replaced on each updateSystemDateFormat call.
     */
    private static String sSysDateFormat = null;

    // date/time related
    private static final String HOURS_24 = "24";
    /**
     * Fallback pattern used whenever the system date format setting is empty: abbreviated weekday,
     * abbreviated month, day of month and four-digit year.
     */
    private static final String DEFAULT_DATE_FORMAT = "EE, MMM d, yyyy";


    // Load square bitmap from file
    public synchronized static Bitmap loadSquareBitmap(String sFileName, int nIdealSize) {
        // Decodes straight to an nIdealSize square and never reads or writes the cache. The first
        // decode only measures the file, the second produces a scaled bitmap, and cropCenter trims
        // it.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile allocates no pixels and only fills outWidth and
        // outHeight, so measuring a large photo costs almost nothing.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sFileName, opts);
        int[] photoSize = new int[] {
                opts.outWidth, opts.outHeight
        };

        Bitmap bitmapDecoded = null;
        // A file that cannot be decoded leaves the measured sizes below 1, so the method returns
        // null without attempting a load.
        if (photoSize[0] >= 1 && photoSize[1] >= 1) {
            // Scales so that the shorter side reaches nIdealSize. For example, 4000x3000 at 200
            // gives a scale of max(0.05, 0.0667), which is 0.0667, so the decode size is 266x200.
            int[] decodedSize = calcSquareSize(photoSize[0],photoSize[1],nIdealSize,nIdealSize);
            bitmapDecoded = ImageUtil.loadBitmap(sFileName, photoSize[0], photoSize[1],
                    decodedSize[0], decodedSize[1]);

            // Trims the scaled bitmap to its middle; with the example above, a 200x200 region
            // starting at x=33.
            Bitmap bitmap = cropCenter(bitmapDecoded, nIdealSize);
            if (bitmap != null) {
                // createBitmap can hand back the very object it was given when the region covers
                // the whole bitmap, so recycling in that case would destroy the result.
                if (bitmap != bitmapDecoded) bitmapDecoded.recycle();
                bitmapDecoded = bitmap;
            }else {
                // The crop failed, so the uncropped bitmap is released and the method reports
                // failure with null.
                if (bitmapDecoded != null) bitmapDecoded.recycle();
                bitmapDecoded = null;
            }
        }

        return bitmapDecoded;
    }


    // Load square bitmap
    public synchronized static Bitmap loadSquareBitmap_HashUpgrade(String sFileName,
            String sCachePath, int nIdealSize, long lFiletime) {
        // Same square load as the cached loadSquareBitmap, except that the cache name also hashes
        // lFiletime, so a change in that value produces a new cache entry. Passing -1 yields the
        // same name as the version without a time.
        Bitmap bit = null;
        String cacheFileFullPath = generateFullFileName2(sFileName, sCachePath,
                nIdealSize, nIdealSize,lFiletime);
        try {
            File outFile = new File(cacheFileFullPath);

            // An existing but empty cache file, for instance one left by an interrupted write,
            // counts as a miss and is regenerated.
            if (outFile.exists() && outFile.length() > 0) { // If bitmap was cached before, load
                // it for reuse
                bit = BitmapFactory.decodeFile(cacheFileFullPath);
            } else {
                // First run or maybe due to sdcard full ,
                // so load file from android system
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(sFileName, opts);
                int[] photoSize = new int[] { opts.outWidth, opts.outHeight };

                Bitmap bitmapDecoded = null;
                if (photoSize[0] >= 1 && photoSize[1] >= 1) {
                    int[] decodedSize = null;
                    // A source that is already exactly nIdealSize square is decoded at its own
                    // size, with no scaling.
                    if (photoSize[0] == nIdealSize && photoSize[1] == nIdealSize) {
                        decodedSize = photoSize;
                    } else {
                        // countNewSize returns a size only when both sides are at least
                        // nIdealSize. Otherwise the fallback is a square of the shorter side, so
                        // nothing is scaled up. For example, 150x400 becomes 150x150, and
                        // cropCenter then keeps it whole.
                        int[] size = countNewSize(photoSize[0], photoSize[1], nIdealSize,
                                nIdealSize);
                        if (size != null) {
                            decodedSize = size;
                        } else {
                            if (photoSize[0] > photoSize[1]) {
                                decodedSize = new int[] {
                                        photoSize[1], photoSize[1]
                                };
                            } else {
                                decodedSize = new int[] {
                                        photoSize[0], photoSize[0]
                                };
                            }
                        }
                    }

                    bitmapDecoded = ImageUtil.loadBitmap(sFileName, photoSize[0], photoSize[1],
                            decodedSize[0], decodedSize[1]);

                    Bitmap bitmap = cropCenter(bitmapDecoded, nIdealSize);
                    // If cropping fails, the uncropped bitmap is kept and returned rather than
                    // dropped.
                    if (bitmap != null && bitmap != bitmapDecoded) {
                        bitmapDecoded.recycle();
                        bitmapDecoded = bitmap;
                    }

                    bit = bitmapDecoded;

                    // The timer starts after decoding, so the logged duration covers only the JPEG
                    // write to the cache.
                    long nStartTime4 = System.currentTimeMillis();

                    if (bitmapDecoded != null) {
                        FileOutputStream out = new FileOutputStream(outFile);
                        // 100 means no compression, the lower you go,
                        // the stronger the compression
                        bitmapDecoded.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        Log.d(tag, "[HTCAlbum][" + tag + "][loadSquareBitmap_HashUpgrade]: save to cache: "
                                + (System.currentTimeMillis() - nStartTime4) + "ms");
                    }
                } else {
                    // This is the only path that returns null without the trailing log line.
                    return null;
                }
            }
        } catch (FileNotFoundException e) {
            // Failing to open the cache file for writing lands here after bit was already
            // assigned, so the decoded bitmap is still returned, just without being cached.
            Log.e(tag, "[HTCAlbum][" + tag + "][loadSquareBitmap_HashUpgrade]: FileNotFoundException: "
                    + e.getMessage() + e.getCause());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(tag, "[HTCAlbum][" + tag + "][loadSquareBitmap_HashUpgrade]: Exception: " + e.getMessage());
        }

        if (bit == null) {
            Log.e(tag, "[HTCAlbum][" + tag + "][loadSquareBitmap_HashUpgrade]: null bimtap");
        }

        return bit;
    }


    /**
     * Defaults reloadThumb to true, meaning the cache is both read and written.
     */
    public synchronized static Bitmap loadSquareBitmap(String sFileName, String sCachePath,
            int nIdealSize) {
        return loadSquareBitmap(sFileName, sCachePath, nIdealSize, true);
    }

    // Load square bitmap
    public synchronized static Bitmap loadSquareBitmap(String sFileName, String sCachePath,
            int nIdealSize, boolean reloadThumb) {
        // With reloadThumb false, the cache file is neither read nor written, so the photo is
        // always decoded afresh. The cache name hashes only path and size.
        Bitmap bit = null;
        String cacheFileFullPath = generateFullFileName(sFileName,
                  sCachePath, nIdealSize, nIdealSize);
        try {
            File outFile = new File(cacheFileFullPath);

            // A zero-length cache file is treated as absent and rebuilt.
            if (reloadThumb && outFile.exists() && outFile.length() > 0) { // If bitmap was cached before, load
                // it for reuse
                bit = BitmapFactory.decodeFile(cacheFileFullPath);
            } else {
                // First run or maybe due to sdcard full ,
                // so load file from android system
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(sFileName, opts);
                int[] photoSize = new int[] {
                        opts.outWidth, opts.outHeight
                };

                Bitmap bitmapDecoded = null;
                if (photoSize[0] >= 1 && photoSize[1] >= 1) {
                    int[] decodedSize = null;
                    if (photoSize[0] == nIdealSize && photoSize[1] == nIdealSize) {
                        decodedSize = photoSize;
                    } else {
                        int[] size = countNewSize(photoSize[0], photoSize[1], nIdealSize, nIdealSize);
                        if (size != null) {
                            decodedSize = size;
                        } else {
                            if (photoSize[0] > photoSize[1]) {
                                decodedSize = new int[] {
                                        photoSize[1], photoSize[1]
                                };
                            } else {
                                decodedSize = new int[] {
                                        photoSize[0], photoSize[0]
                                };
                            }
                        }
                    }

                    bitmapDecoded = ImageUtil.loadBitmap(sFileName, photoSize[0], photoSize[1],
                            decodedSize[0], decodedSize[1]);

                    Bitmap bitmap = cropCenter(bitmapDecoded, nIdealSize);
                    if (bitmap != null && bitmap != bitmapDecoded) {
                        bitmapDecoded.recycle();
                        bitmapDecoded = bitmap;
                    }

                    bit = bitmapDecoded;

                    // Only the reloadThumb mode refreshes the cache; the other mode leaves any
                    // existing file untouched.
                    if (reloadThumb && bitmapDecoded != null) {
                        FileOutputStream out = new FileOutputStream(outFile);
                        // 100 means no compression, the lower you go,
                        // the stronger the compression
                        bitmapDecoded.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                } else {
                    return null;
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(tag, "[HTCAlbum][" + tag + "][loadSquareBitmap]: FileNotFoundException: " + e.getMessage()
                    + e.getCause());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(tag, "[HTCAlbum][" + tag + "][loadSquareBitmap]: Exception: " + e.getMessage());
        }

        if (bit == null) {
            Log.e(tag, "[HTCAlbum][" + tag + "][loadSquareBitmap]: null bimtap");
        }

        return bit;
    }



    // Load video bitmap
    public static Bitmap loadSquareBitmapFromVideoFile(String sFileName, String sCachePath,
            int nIdealSize) {
        // Not synchronized itself, but it takes the class lock through the synchronized overload
        // it calls.
        return loadSquareBitmapFromVideoFile(sFileName, sCachePath, nIdealSize, true);
    }

    // Load video bitmap
    public synchronized static Bitmap loadSquareBitmapFromVideoFile(String sFileName, String sCachePath,
            int nIdealSize, boolean reloadThumb) {
        // Builds a square thumbnail from one video frame: grab the frame, scale it down so the
        // shorter side meets nIdealSize, crop the centre, then optionally cache it as a JPEG under
        // the same naming as the photo loader.
        Bitmap bit = null;
        String cacheFileFullPath = generateFullFileName(sFileName, sCachePath, nIdealSize, nIdealSize);
        try {
            File outFile = new File(cacheFileFullPath);
            if (reloadThumb && outFile != null && outFile.exists() && outFile.length() > 0) {
                // If bitmap was cached before, load it for reuse
                bit = BitmapFactory.decodeFile(cacheFileFullPath);
            } else {
                // First run or maybe due to sdcard full, so load file frame from system
                Bitmap bitmapDecoded = null;
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(sFileName);
                    // A negative time asks the retriever to choose a representative frame itself
                    // rather than one at a specific position.
                    bitmapDecoded = mmr.getFrameAtTime(-1L);
                } catch (Exception ex) {
                    Log.e(tag, "[HTCAlbum][" + tag
                            + "][loadSquareBitmapFromVideoFile]: Exception: " + sFileName);
                    return null;
                } finally {
                    // The retriever is released in finally, so its resources are freed on the
                    // early return null in the catch above as well.
                    mmr.release();
                }

                if (bitmapDecoded != null) {
                    // Assigned early so that an exception during scaling or cropping still returns
                    // the raw frame.
                    bit = bitmapDecoded;
                    int[] photoSize = new int[] {
                            bitmapDecoded.getWidth(), bitmapDecoded.getHeight()
                    };
                    // For a 1920x1080 frame at 200, the scale is 200/1080, about 0.185, giving
                    // 355x200. The crop below then starts at x=77.
                    int[] decodedSize = countNewSize(photoSize[0], photoSize[1], nIdealSize,
                            nIdealSize);

                    if (decodedSize == null) {
                        if (photoSize[0] > photoSize[1]) {
                            decodedSize = new int[] {
                                    photoSize[1], photoSize[1]
                            };
                        } else {
                            decodedSize = new int[] {
                                    photoSize[0], photoSize[0]
                            };
                        }
                    }

                    // Filtering is off, so scaling samples nearest pixels instead of smoothing.
                    Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmapDecoded,
                            decodedSize[0], decodedSize[1], false);

                    if (bitmapScaled != null && bitmapScaled != bitmapDecoded) {
                        bitmapDecoded.recycle();
                        bitmapDecoded = bitmapScaled;
                    }

                    // Crop thumbnail square size
                    bitmapScaled = cropCenter(bitmapDecoded, nIdealSize);

                    // As in the photo path, recycle only a distinct object, since the crop may
                    // return the scaled bitmap itself.
                    if (bitmapScaled != null && bitmapScaled != bitmapDecoded) {
                        bitmapDecoded.recycle();
                        bitmapDecoded = bitmapScaled;
                    }

                    bit = bitmapDecoded;

                    // Save thumbnail to cache folder
                    if (reloadThumb && bitmapDecoded != null) {
                        // Quality 100 keeps the cached JPEG as close to the decoded frame as JPEG
                        // allows.
                        FileOutputStream out = new FileOutputStream(outFile);
                        bitmapDecoded.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                }else{
                    Log.w(tag, "[HTCAlbum][" + tag + "][loadSquareBitmapFromVideoFile]: unable to decode: "
                            + sFileName);
                    return null;
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(tag, "[HTCAlbum][" + tag + "][loadSquareBitmapFromVideoFile]: FileNotFoundException: "
                    + e.getMessage() + e.getCause());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(tag, "[HTCAlbum][" + tag + "][loadSquareBitmapFromVideoFile]: Exception: "
                    + e.getMessage());
        }

        if (bit == null) {
            Log.e(tag, "[HTCAlbum][" + tag + "][loadSquareBitmapFromVideoFile]: bitmap is null");
        }

        return bit;
    }


    /**
     * Loads a downscaled but uncropped bitmap that covers an nIdealWidth x nIdealHeight box,
     * cached under a name keyed by the decoded size rather than the requested one.
     */
    public synchronized static Bitmap loadRecBitmap(String sFileName, String sCachePath,
            int nIdealWidth, int nIdealHeight) {
        Bitmap bit = null;
        int[] photoSize = ImageUtil.getOriginalSize(sFileName);
        if (photoSize[0] >= 1 && photoSize[1] >= 1) {
            int[] decodedSize = countNewSize(photoSize[0], photoSize[1], nIdealWidth, nIdealHeight);
            // The source is smaller than the box in at least one dimension, so it is loaded at its
            // original size and never enlarged.
            if (decodedSize == null) {
                decodedSize = photoSize;
            }
            // Because the key uses decodedSize, two requests that resolve to the same decoded size
            // share one cache file.
            String cacheFileFullPath = generateFullFileName(sFileName, sCachePath,
                    decodedSize[0], decodedSize[1]);
            try {
                File outFile = new File(cacheFileFullPath);

                Log.d(tag, "[HTCAlbum][" + tag + "][loadRecBitmap]: source: " + sFileName);
                Log.d(tag, "[HTCAlbum][" + tag + "][loadRecBitmap]: cache: " + sCachePath);

                // If bitmap was cached before, load it for reuse
                if (outFile.exists() && outFile.length() > 0) {
                    bit = BitmapFactory.decodeFile(cacheFileFullPath);
                } else {
                    // first run , so load file from android system
                    Bitmap bitmapDecoded = ImageUtil.loadBitmap(sFileName, photoSize[0],
                            photoSize[1], decodedSize[0], decodedSize[1]);
                    bit = bitmapDecoded;

                    // Only a successful decode is written, so a failed load never leaves an empty
                    // cache file behind.
                    if (bitmapDecoded != null) {
                        FileOutputStream out = new FileOutputStream(outFile);
                        // 100 means no compression, the lower you go,
                        // the stronger the compression
                        bitmapDecoded.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e(tag, "[HTCAlbum][" + tag + "][loadRecBitmap]: FileNotFoundException: " + e.getMessage()
                        + e.getCause());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(tag, "[HTCAlbum][" + tag + "][loadRecBitmap]: Exception: " + e.getMessage());
            }
            if (bit == null) {
                Log.e(tag, "[HTCAlbum][" + tag + "][loadRecBitmap]: bitmap is null");
            }
        }
        return bit;
    }

    /**
     * Returns the centred region of at most nEdgeLength on each side. For a 266x200 bitmap and
     * 200, that is a 200x200 region starting at (33, 0). A side already shorter than the edge is
     * kept whole, so the result can be non-square. It returns null for a null bitmap or when
     * createBitmap throws.
     */
    public static Bitmap cropCenter(Bitmap bmp, int nEdgeLength) {
        if (null == bmp)
            return null;
        int w = bmp.getWidth(); // 得到图片的宽，高
        int h = bmp.getHeight();
        int nw = w < nEdgeLength ? w : nEdgeLength;
        int nh = h < nEdgeLength ? h : nEdgeLength;

        int retX = (w - nw) / 2;
        int retY = (h - nh) / 2;

        Bitmap retBitmap = null;
        try {
            retBitmap = Bitmap.createBitmap(bmp, retX, retY, nw, nh);
        } catch (Exception e) {
            retBitmap = null;
        }
        return retBitmap;
    }

    /**
     * Computes a size that fills a width x height box while keeping the aspect ratio, using the
     * larger of the two ratios. It returns null when either old side is below the box, so it never
     * enlarges. Example: 4000x3000 into 200x200 gives scale 0.0667, so the result is 266x200.
     */
    public static int[] countNewSize(int oldWidth, int oldHeight, int width, int height) {
        int[] newSize = null;

        if (oldWidth >= width && oldHeight >= height) {
            float scale = Math.max((float)width / (float)oldWidth, (float)height / (float)oldHeight);

            // The side with the larger ratio is pinned to its exact target, which avoids rounding
            // it down by a pixel through the float multiply.
            if ((float)width / (float)oldWidth > (float)height / (float)oldHeight) {
                newSize = new int[] {
                        width, (int)(oldHeight * scale)
                };
            } else {
                newSize = new int[] {
                        (int)(oldWidth * scale), height
                };
            }
        }

        return newSize;
    }

    /**
     * Same fill-the-box scaling as countNewSize, but it never returns null and will enlarge. For
     * example, 100x50 into 200x200 takes scale max(2, 4) = 4, giving 400x200.
     */
    public static int[] calcSquareSize(int oldWidth, int oldHeight, int width, int height) {
        float widthScale = (float)width /(float) oldWidth;
        float heightScale = (float)height /(float) oldHeight;
        float scale = Math.max(widthScale, heightScale);
        return new int[] {
                (int) ((float) oldWidth * scale), (int) ((float) oldHeight * scale)
        };
    }
    

    /**
     * Reads CacheAlbum objects one after another from a file written as a stream of serialized
     * objects, and returns them as an array, or null when none could be read.
     */
    public static CacheAlbum[] reStoreAlbumArray(String fileName) {
        CacheAlbum[] feedArray = null;
        ArrayList<CacheAlbum> feedSeq = new ArrayList<CacheAlbum>();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The loop has no exit condition: reaching the end of the stream throws, and that
            // exception ends the read, which is why the catch also logs on a normal finish.
            while (true) {
                CacheAlbum feedObj = (CacheAlbum)ois.readObject();
                feedSeq.add(feedObj);
            }
        } catch (Exception e) {
            Log.e(tag, "[HTCAlbum][" + tag + "][reStoreAlbumArray]: Exception: ");
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception ex) { }
            }
        }

        // Objects read before the exception are kept; a missing or empty file yields null rather
        // than an empty array.
        if (feedSeq.size() != 0) { // exception to abort above 'while(true)'
            feedArray = feedSeq.toArray(new CacheAlbum[1]);
        }
        return feedArray;
    }


    /**
     * Set the cache directories for caching photos and small photos.
     */

    public static boolean setCacheDir(Context ctx, SocialNetworkClient client) {
        // Returns true only if both caches were configured without an exception; a failure in the
        // thumbnail step leaves the photo cache already set.
        boolean bRet = false;
        try {
            ctx.getCacheDir();
            String sProfilePath = getCachePath(ctx);
            client.setPhotoCache(sProfilePath, 10718592L, true);

            String sThumbsPath = getThumbCachePath(ctx);
            client.setSmallPhotoCache(sThumbsPath, 2048*1024, true);
            bRet = true;
        } catch (Exception e) {
            Log.e(tag, "[HTCAlbum][" + tag + "][setCacheDir]: Exception: ");
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * The path is computed from the app cache directory on the first call and reused afterwards.
     * Every call runs mkdirs, so the directory is recreated if it was cleared in between.
     */
    public static String getCachePath(Context ctx) {
        if (null == sCachePath) {
            File profilePath = ctx.getCacheDir();
            sCachePath = profilePath.getAbsolutePath() + File.separator + "onlinealbum" + File.separator;
            Log.d(tag, "[HTCAlbum][" + tag + "][getCachePath]: " + sCachePath);
        }
        File profilePath = new File(sCachePath);
        profilePath.mkdirs();
        return sCachePath;
    }

    /**
     * Same lazy path and per-call mkdirs as getCachePath, but for the separate thumbnail
     * directory.
     */
    public static String getThumbCachePath(Context ctx) {
        if (null == sThumbCachePath) {
            File thumbcachePath = ctx.getCacheDir();
            sThumbCachePath = thumbcachePath.getAbsolutePath() + File.separator + "onlinethumbs" + File.separator;
            Log.d(tag, "[HTCAlbum][" + tag + "][getThumbCachePath]: " + sThumbCachePath);
        }
        File thumbcachePath = new File(sThumbCachePath);
        thumbcachePath.mkdirs();
        return sThumbCachePath;
    }

    /**
     * Maps the numeric error codes 2000 through 2017 to their symbolic names for logging; any
     * other code gives null.
     */
    public static String getErrorMsg(int errorNumber) {
        String errorMsg = null;
        switch (errorNumber) {
            case 2000:
                errorMsg = "ERROR_EXCEPTION";
                break;

            case 2001:
                errorMsg = "ERROR_CACHESIZE_FULL";
                break;

            case 2002:
                errorMsg = "CACHEPATH_NOT_EXIST";
                break;

            case 2003:
                errorMsg = "PATH_NOT_WRITABLE";
                break;

            case 2004:
                errorMsg = "NO_PHOTO_PATH";
                break;

            case 2005:
                errorMsg = "PHOTO_TOO_LARGE";
                break;

            case 2006:
                errorMsg = "ERROR_NETWORK_ISSUE";
                break;

            case 2007:
                errorMsg = "ERROR_URL_ISSUE";
                break;

            case 2008:
                errorMsg = "ERROR_IO_ISSUE";
                break;

            case 2009:
                errorMsg = "API_NOT_SUPPORT";
                break;

            case 2010:
                errorMsg = "ERROR_NO_CONNECTION";
                break;

            case 2011:
                errorMsg = "MIME_NOT_SUPPORT";
                break;

            case 2012:
                errorMsg = "DISPLAYSIZE_NOT_SET";
                break;

            case 2013:
                errorMsg = "INAVLID_TOKEN";
                break;

            case 2014:
                errorMsg = "SQL_QUERY_ERROR";
                break;

            case 2015:
                errorMsg = "INVALID_SQL_ARGUMENT";
                break;

            case 2016:
                errorMsg = "USERID_NOT_SET";
                break;

            case 2017:
                errorMsg = "SERVICE_NOT_AVAILABLE";
                break;
                
            default:
                break;
        }
        return errorMsg;
    }

    /**
     * Refreshes the shared display size fields from the default display and derives the portrait
     * flag from them, so it must run before code that reads those fields. A square display counts
     * as not portrait.
     */
    public static void updateDisplaySize(Context ctx) {
        // Update Display Width and Height
        WindowManager w = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        LayoutConstants.WINDOW_DISP_HEIGHT = d.getHeight();
        LayoutConstants.WINDOW_DISP_WIDTH = d.getWidth();
        Constants.SCREEN_PORTRATE = LayoutConstants.WINDOW_DISP_WIDTH < LayoutConstants.WINDOW_DISP_HEIGHT;
    }

    public static void saveSelectedFriendIds(Context ctx, String user_id,
            ArrayList<String> arrFriendIds) {
        try {
            // The file is named after user_id in app-private storage. MODE_PRIVATE replaces any
            // earlier list for the same user.
            FileOutputStream fos = ctx.openFileOutput(user_id + ".ser", Context.MODE_PRIVATE);

            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(arrFriendIds);
            // Closing the object stream flushes its buffered bytes; the stream must be closed
            // before fos for the data to reach the file.
            out.close();
            fos.close();
        } catch (Exception e) {
            Log.e(tag, "[HTCAlbum][" + tag + "][saveSelectedFriendIds]: Exception: ");
            e.printStackTrace();
        }
    }

    /**
     * Reads back the list stored by saveSelectedFriendIds for the same user_id. A missing file, a
     * read error or a wrong type all yield null.
     */
    public static ArrayList<String> getSelectedFriendIds(Context ctx, String user_id) {
        ArrayList<String> favFriendIds = null;
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(user_id + ".ser");
            ObjectInputStream ois = new ObjectInputStream(fis);
            favFriendIds = (ArrayList<String>)ois.readObject();
        } catch (Exception e) {
            favFriendIds = null;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception ex) { }
            }
        }
        return favFriendIds;
    }

    /**
     * Convert time of feeds to string for display. "hh:mm" for same date, "Yesterday" for adjacent
     * day, day of week within 6 days, the system date format for other days.
     *
     * @param time time of feed
     * @return time string for display, like: "12:00 pm", "Yesterday", "Tuesday"
     */
    public static String ConvertToTimeString(Context ctx, long time) {
        // Chooses the label by comparing calendar fields of the feed time and now: same day shows
        // the clock time, the previous day shows "yesterday", a smaller difference within the same
        // month shows the weekday, and anything else uses the system date format.
        String sReturn = null;
        long sys_time = System.currentTimeMillis();

        Calendar sCalTime = Calendar.getInstance();
        sCalTime.setTimeInMillis(time);
        Calendar sCalSysTime = Calendar.getInstance();
        sCalSysTime.setTimeInMillis(sys_time);

        // These are plain field differences, so a feed from the last day of the previous month
        // gives sMonths = 1 and falls through to the full date even though it was yesterday.
        int sYears = sCalSysTime.get(Calendar.YEAR) - sCalTime.get(Calendar.YEAR);
        int sMonths = sCalSysTime.get(Calendar.MONTH) - sCalTime.get(Calendar.MONTH);
        int days = sCalSysTime.get(Calendar.DAY_OF_MONTH)
                - sCalTime.get(Calendar.DAY_OF_MONTH);

        if (0 == days && 0 == sMonths && 0 == sYears) {
            String sFormat = Settings.System.getString(ctx.getContentResolver(),
                    Settings.System.TIME_12_24);
            SimpleDateFormat sFormatter = new SimpleDateFormat();
            // The TIME_12_24 setting holds "24" when the user picked a 24-hour clock. "kk" prints
            // hours 1 to 24, and "hh" with "a" prints a 12-hour clock with AM/PM.
            if (HOURS_24.equals(sFormat)) {
                sFormatter.applyPattern("kk:mm ");
            } else {
                sFormatter.applyPattern("hh:mm a ");
            }
            sReturn = sFormatter.format(sCalTime.getTime());
        }
        else if (1 == days && 0 == sMonths && 0 == sYears) {
            sReturn = "" + ctx.getText(R.string.yesterday);
        } else if (days < 7 && 0 == sMonths && 0 == sYears) {
            // For example, day 10 against a feed on day 7 of the same month gives days = 3 and
            // returns that feed's full weekday name.
            int day = sCalTime.get(Calendar.DAY_OF_WEEK);
            return DateUtils.getDayOfWeekString(day, DateUtils.LENGTH_LONG).toString();
        } else {
            // The date format comes from the lazily cached setting, so a change made in system
            // settings shows only after updateSystemDateFormat runs.
            CharSequence dateString = DateFormat.format(getSystemDateFormat(ctx),
                    sCalTime.getTime());
            sReturn = dateString.toString();
        }
        return sReturn;
    }

    /**
     * Builds a local path by appending the last path segment of strCode to strSource. For example,
     * "a/b/c.jpg" gives strSource + "c.jpg". Null, empty or separator-free codes give null.
     */
    public static String getThumbFilePathByUrl(Context ctx, String strSource, String strCode) {
        String strFilename = null;
        if (strCode != null && strCode.length() != 0) {
            int index = strCode.lastIndexOf(File.separator);
            if (index == -1) {
                strFilename = null;
            } else {
                try {
                    strFilename = strSource + strCode.substring(index + 1);
                } catch (Exception e) {
                    strFilename = null;
                }
            }
        }
        return strFilename;
    }

    /**
     * Names an image by its source and the hash of its url, for example source + "_" + hash. Equal
     * urls map to the same name, and a null or empty url gives null.
     */
    public static String getImageFileName(Context ctx, String source, String url) {
        String result = null;
        if (url != null && url.length() != 0) {
            try {
                result = source + '_' + url.hashCode();
            } catch(Exception e) {
                result = null;
            }
        }
        return result;
    }
    
    /**
     * Returns a new ARGB bitmap the size of the mask resource, holding pSrc stretched to that size
     * with the mask's alpha drawn over it in CLEAR mode, so the picture is removed where the mask
     * is drawn. pSrc itself is not changed.
     */
    public static Bitmap getApplyMaskBitmap(Resources res, Bitmap pSrc, int pMaskId){
        Bitmap pOverlay = BitmapFactory.decodeResource(res, pMaskId);
        // extractAlpha gives a bitmap holding only the alpha channel, so the mask's colours play
        // no part in what gets cleared.
        Bitmap pOverlayAlpha = pOverlay.extractAlpha();

        Bitmap pOut = Bitmap.createBitmap(
                pOverlayAlpha.getWidth(), pOverlayAlpha.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas pOutCanvas = new Canvas(pOut);
        // Scales the whole source to the mask's dimensions, so a source with a different aspect
        // ratio is stretched.
        pOutCanvas.drawBitmap(pSrc, new Rect(0, 0, pSrc.getWidth(), pSrc.getHeight()),
                new Rect(0, 0, pOut.getWidth(), pOut.getHeight()), null);

        Paint pPaint = new Paint();
        pPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        pOutCanvas.drawBitmap(pOverlayAlpha, new Rect(0, 0, pOverlayAlpha.getWidth(), pOverlayAlpha.getHeight()),
                new Rect(0, 0, pOut.getWidth(), pOut.getHeight()), pPaint);
        
        // recycle resources
        if (pOverlay != null) {
            // Both mask bitmaps are only needed while drawing; pOut keeps its own pixels, so
            // recycling them here does not affect the result.
            pOverlay.recycle();
        }
        if (pOverlayAlpha != null) {
            pOverlayAlpha.recycle();
        }
        return pOut;
    }
    /**
     * Reads the system setting only when no format is cached yet, so repeated calls avoid querying
     * the content resolver.
     */
    public static String getSystemDateFormat(Context ctx) {
        if (TextUtils.isEmpty(sSysDateFormat)) {
            updateSystemDateFormat(ctx);
        }
        return sSysDateFormat;
    }
    /**
     * Returns the cached format, or falls back to the default without consulting system settings,
     * storing that default so that later getSystemDateFormat calls also return it.
     */
    public static String getCacheDateFormat(Context ctx) {
        if(TextUtils.isEmpty(sSysDateFormat))  {
            sSysDateFormat = DEFAULT_DATE_FORMAT;
        }
        return sSysDateFormat;
    }
    
    /**
     * Always re-reads DATE_FORMAT from system settings, replacing the cached value. An unset or
     * empty setting becomes DEFAULT_DATE_FORMAT, so the result is never empty.
     */
    public static String updateSystemDateFormat(Context ctx) {
        sSysDateFormat = Settings.System.getString(ctx.getContentResolver(), 
                Settings.System.DATE_FORMAT);
        
        if(TextUtils.isEmpty(sSysDateFormat)) {
            sSysDateFormat = DEFAULT_DATE_FORMAT;
        }

        return sSysDateFormat;
    }

    /**
     * Passes -1 as the file time, which generateFileName treats as no time, so the name depends on
     * path and size only.
     */
    private static String generateFullFileName(String sourcePath, String sCachePath,
            int width, int height) {
        return sCachePath + generateFileName(sourcePath, width, height, -1L);
    }

    private static String generateFullFileName2(String sourcePath, String sCachePath, int width,
            int height, long lFileTime) {
        return sCachePath + generateFileName(sourcePath, width, height, lFileTime);
    }

    /**
     * Hashes "path_width_height", with "_time" appended unless lFileTime is -1. For example,
     * "/p.jpg" at 200x200 hashes "/p.jpg_200_200". The hash can be negative, so the name may start
     * with a minus sign.
     */
    public static String generateFileName(String sourcePath, int width, int height,
            long lFileTime) {
        String szHashSource;
        if (-1L == lFileTime) {
            szHashSource = sourcePath + '_' + width + '_' + height;
        } else {
            szHashSource = sourcePath + '_' + width + '_' + height + '_' + lFileTime;
        }
        return "" + szHashSource.hashCode();
    }

}
