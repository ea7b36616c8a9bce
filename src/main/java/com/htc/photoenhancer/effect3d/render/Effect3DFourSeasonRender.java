/*
 * Renders a season-themed 3D effect through MatrixJNILib, with optional year, date, weekday and
 * location text, and saves the result as JPEG. A season id chooses which entries of the shared
 * asset array fill a seven-slot array. That array is passed to set3DCameraEffect on surface change
 * and on flagged draw updates. Text bitmaps are stored when setTextBitmap is called and uploaded
 * on the GL thread by onUpdateTextBitmap, which also switches date and location text on or off.
 * The constructor requests the last animation frame for saves, and saving follows the same
 * buffer-to-JPEG path as the base class.
 */
package com.htc.photoenhancer.effect3d.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.htc.matrix.MatrixJNILib;
import com.htc.matrix.MatrixJNILib.Typography;
import com.htc.photoenhancer.ExifUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Effect3DFourSeasonRender extends Effect3DBaseRender {
		
    /**
     * Volatile because setTextBitmap writes these on a caller thread while onUpdateTextBitmap
     * reads them on the GL thread.
     */
    protected volatile Bitmap mTextYearBitmap = null;
    protected volatile Bitmap mTextWeekBitmap = null;
    protected volatile Bitmap mTextDateBitmap = null;
    protected volatile Bitmap mTextLocationBitmap = null;
    /**
     * Values 0–3 select an asset group; other values are stored but leave the slots unchanged.
     */
    private int mSeason = 0;   
    private final static String TAG = "Effect3DFourSeasonRender";
    /**
     * Seven slots passed to set3DCameraEffect: slots 0–3 hold the season group, slots 4–5 are
     * filled only for season 3, and slot 6 always comes from data.mAssest[18].
     */
    private Bitmap[] mAssest =  new Bitmap[7];
    private static int mJPGCompressRate = 95;
    
    public Effect3DFourSeasonRender(Context context, EffectBaseParam data, Effect3DRenderCallback cb) {
        super(context, data);
        regExifControlManagerCallback(cb);
        // Makes the first save capture the animation at its end.
        super.onGetLastFrame();
        if(mAssest != null && mAssest.length == 7){
            // Starts with the season 0 group; data.mAssest needs at least 19 entries for index 18.
            mAssest[0] = data.mAssest[0];
            mAssest[1] = data.mAssest[1];
            mAssest[2] = data.mAssest[2];
            mAssest[3] = data.mAssest[3];
            mAssest[4] = null;
            mAssest[5] = null;
            mAssest[6] = data.mAssest[18];
        }
    }
    public void regExifControlManagerCallback(
            Effect3DRenderCallback m_cb) {
        m_effect3DBaseRenderCallback = m_cb;
    }
    
    @Override
    protected void  onUpdateDrawFrame() {
        
        Log.d(TAG, "onUpdateDrawFram ,mSeason = " + mSeason);
        // The effect is rebuilt with the current season and slots, and the stored text is
        // reapplied after it whenever any text bitmap is present.
        MatrixJNILib.set3DCameraEffect(mSeason, mAssest, 0);
        if(mTextLocationBitmap != null||mTextYearBitmap != null || mTextWeekBitmap != null || mTextDateBitmap != null)
            onUpdateTextBitmap();
    }
    @Override
    public Bitmap[] getSeasonAsset()
    {
        // Returns the live array, so holders see later season changes.
        return mAssest;
    }
    @Override
    protected boolean  onParticleChanged(int particleSeason) {
      
        mSeason = particleSeason;
        Log.d(TAG, "onParticleChanged mSeason = " + mSeason);
        // Season s takes indices 4s to 4s+3 for slots 0–3; e.g. season 2 takes 8, 9, 10 and 11 and
        // leaves slots 4–5 null.
        switch (mSeason) {
            case 0:
                mAssest[0] = mData.mAssest[0];
                mAssest[1] = mData.mAssest[1];
                mAssest[2] = mData.mAssest[2];
                mAssest[3] = mData.mAssest[3];
                mAssest[4] = null;
                mAssest[5] = null;
                mAssest[6] = mData.mAssest[18];
                break;
            case 1:
                mAssest[0] = mData.mAssest[4];
                mAssest[1] = mData.mAssest[5];
                mAssest[2] = mData.mAssest[6];
                mAssest[3] = mData.mAssest[7];
                mAssest[4] = null;
                mAssest[5] = null;
                mAssest[6] = mData.mAssest[18];
                break;
            case 2:
                mAssest[0] = mData.mAssest[8];
                mAssest[1] = mData.mAssest[9];
                mAssest[2] = mData.mAssest[10];
                mAssest[3] = mData.mAssest[11];
                mAssest[4] = null;
                mAssest[5] = null;
                mAssest[6] = mData.mAssest[18];
                break;
            case 3:
                mAssest[0] = mData.mAssest[12];
                mAssest[1] = mData.mAssest[13];
                mAssest[2] = mData.mAssest[14];
                mAssest[3] = mData.mAssest[15];
                // Only season 3 fills slots 4 and 5, from indices 16 and 17.
                mAssest[4] = mData.mAssest[16];
                mAssest[5] = mData.mAssest[17];
                mAssest[6] = mData.mAssest[18];
                break;
            // An unknown id is kept in mSeason while the slots keep the previous group, so the
            // next set3DCameraEffect gets that id with the old assets.
            default:
                break;
        }
      
        // Always true; the base setParticle then flags the next frame for onUpdateDrawFrame.
        return true;
    }
    @Override
    protected void onViewChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onViewChanged: "+ mSeason);
        // Runs after native initialize, so the season effect and any text are reapplied after
        // every surface change.
        MatrixJNILib.set3DCameraEffect(mSeason, mAssest, 0);
        if(mTextLocationBitmap != null||mTextYearBitmap != null || mTextWeekBitmap != null || mTextDateBitmap != null)
            onUpdateTextBitmap();
    }

    @Override
    protected boolean onImageFileSaved(int saveType,ByteBuffer outputBuffer ){
        Log.d(TAG,"mData.mImageOriWidth = " + mData.mImageOriWidth+" mData.mImageOriHeight ="+mData.mImageOriHeight);

        // Runs on the SaveFileTask worker thread with a buffer sized from these same dimensions.
        boolean bSave = saveBufferToJPEG(mFileSavedPath, outputBuffer,mData.mImageOriWidth,mData.mImageOriHeight, false);
        m_effect3DBaseRenderCallback.OnFileSaveFinished(bSave, mFileSavedPath, saveType);
        return bSave;
    }

    boolean saveBufferToJPEG(String path, ByteBuffer buf,int width,int height,boolean bFlip )
    {
        Bitmap bmp;
        OutputStream outstream = null;
        try {
            Log.d(TAG, "saveBufferToJPEG");
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            buf.rewind();
            // The buffer was rewound just before, so copying starts at the first pixel.
            bmp.copyPixelsFromBuffer(buf);

            File photoFile = new File(path);
            outstream = new FileOutputStream(photoFile);
            Bitmap reverseBmp ;
            if(bFlip)
            {
                reverseBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas cas = new Canvas();    
                reverseBmp.eraseColor(Color.TRANSPARENT);
                cas.setBitmap(reverseBmp);     
                Matrix mat=new Matrix(); 
                mat.setScale(1f,-1f);    
                float cx = (float)width / 2.0f;
                float cy = (float)height / 2.0f;
                // This pivoted scale replaces the earlier one and maps row y to height − y.
                mat.setScale(1f,-1f,cx,cy);
                cas.drawBitmap(bmp,mat,null);  
                reverseBmp.compress(Bitmap.CompressFormat.JPEG, mJPGCompressRate, outstream);  
                reverseBmp.recycle();
            }
            else
            {
                bmp.compress(Bitmap.CompressFormat.JPEG, mJPGCompressRate, outstream);
            }
            outstream.flush();
            // On success the stream is closed and the bitmap recycled before the Exif step, so
            // Exif works on the finished file.
            outstream.close();
            bmp.recycle();
            ExifUtil.modifiedExifData(mFileSrcPath, path,width,height);
            Log.i(TAG, "save finish: ");
        } catch (Exception e) {
            Log.e(TAG, "save failed!");          
            e.printStackTrace();
            // On any failure the stream is closed if it was opened; a close error is only logged,
            // the Exif step is skipped and false is returned.
            if (outstream != null) {
                try {
                    outstream.close();
                } catch (Exception closeEx) {
                    Log.w(TAG, "close failed");
                }
            }
            return false;
        }
        return true;

    }
    @Override
    protected void onSetupTextBitmap(int nDataType, Bitmap bitmap) {
 
        Log.d(TAG, "onSetupTextBitmap");
        // 0: year, 1: date, 2: week day, 3: location
        if(nDataType == 0)
        {
            mTextYearBitmap = bitmap;
        }
        else if(nDataType == 1)
        {
            mTextDateBitmap = bitmap;
        }
        else if(nDataType == 2)
        {
            mTextWeekBitmap = bitmap;
        }
        else if(nDataType == 3)
        {
            mTextLocationBitmap = bitmap;
        }
        else
            Log.w(TAG, "onSetupTextBitmap fail. Unknow nDataType" + nDataType);
    }
    @Override   
    protected void onUpdateTextBitmap() {
        Log.d(TAG, "onUpdateTextBitmap");
        // Reading each volatile field once means the uploads and the enable decisions below use
        // the same set, even if a setter runs during this call.
        Bitmap yearBitmap = mTextYearBitmap;
        Bitmap weekBitmap = mTextWeekBitmap;
        Bitmap dateBitmap = mTextDateBitmap;
        Bitmap locationBitmap = mTextLocationBitmap;
        if(yearBitmap != null)
        {
            Log.d(TAG, "MatrixJNILib.setTextBitmap  year ");
            MatrixJNILib.setTextBitmap(Typography.DATE_YEAR.ordinal(), yearBitmap);
        }
        if(weekBitmap != null)
        {
            Log.d(TAG, "MatrixJNILib.setTextBitmap  week ");
            MatrixJNILib.setTextBitmap(Typography.DATE_DAY.ordinal(), weekBitmap);
        }
        if(dateBitmap != null)
        {
            Log.d(TAG, "MatrixJNILib.setTextBitmap  date ");
            MatrixJNILib.setTextBitmap(Typography.DATE_DATE.ordinal(), dateBitmap);
        }
        if(locationBitmap != null)
        {
            Log.d(TAG, "setTextBitmap: Location");
            MatrixJNILib.setTextBitmap(Typography.LOCATION.ordinal(), locationBitmap);
        }

        // The season effect is reapplied after the text uploads.
        MatrixJNILib.set3DCameraEffect(mSeason, mAssest, 0);
        // Date text needs year, weekday and date all present; e.g. with year and date set but
        // weekday null, two bitmaps are uploaded but date text is disabled.
        if(yearBitmap != null&&weekBitmap != null&&dateBitmap != null)
        {
            Log.d(TAG, "onUpdateTextBitmap: enableDateText true");
            MatrixJNILib.enableDateText(true);
        }
        else
        {
            Log.d(TAG, "onUpdateTextBitmap: enableDateText false");
            MatrixJNILib.enableDateText(false);
        }
        // Location text is enabled on its own, regardless of the date bitmaps.
        if (locationBitmap != null) {
            Log.d(TAG, "onUpdateTextBitmap: enableLocationText true");
            MatrixJNILib.enableLocationText(true);
        }
        else
        {
            Log.d(TAG, "onUpdateTextBitmap: enableLocationText false");
            MatrixJNILib.enableLocationText(false);
        }
    }
}
