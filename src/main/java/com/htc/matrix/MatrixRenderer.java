/*
 * Bridges a GL render callback to the native effect library, holding the depth, image and asset
 * data it needs plus the text bitmaps to overlay. onSurfaceChanged initializes the native side or
 * imports a mesh, hands over and recycles the text bitmaps, and boots the effect chosen by
 * mRenderMode. onDrawFrame first applies any pending mode change requested through setRenderMode.
 * It then renders, or, when mPerformSave is set, reads the frame back and writes it as a JPEG to
 * mSaveString. Mode changes are one-shot: the flag is reset once the mode has booted.
 */
package com.htc.matrix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.htc.photoenhancer.effect3d.render.EffectBaseParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MatrixRenderer implements GLSurfaceView.Renderer {
    private int mCurrentFilter = 0;
    private int mCurrentSeason =0;
    /**
     * Pending mode switch set by setRenderMode: 0 camera, 1 mesh, 2 background filter, -1 none.
     */
    private int mChangeSceneFlag = -1;
    /**
     * To save, set this to a file path and set mPerformSave to true; the next onDrawFrame writes
     * one JPEG and then clears the flag.
     */
    public String mSaveString = null;

    /*Matrix SDK data*/
    private Context mContext = null;
    /**
     * Read only by the save path, for the output width and height; all native setup reads m_Data.
     */
    private EffectBaseParam mData = null;
    private EffectBaseParam m_Data = null;

    private int mRenderMode = 1;
    /**
     * Latest preprocessed depth map, handed to the native mesh or filter setup.
     */
    private byte[] mDepthMapFiness;
    private boolean mIsMatrixReady = false;
    public boolean  mPerformSave   = false;
    private boolean mIsMeshImport = false;
    private boolean OldTemplate = false;

    /**
     * Text bitmaps waiting for onSurfaceChanged, which uploads them, recycles them and sets them
     * to null.
     */
    private Bitmap yearBmp = null;
    private Bitmap dateBmp = null;
    private Bitmap dayBmp = null;
    private Bitmap locationBmp = null;
    /**
     * Record whether text was uploaded at the last onSurfaceChanged; camera mode passes these
     * values to the native text switches.
     */
    private boolean mShowDateTime = false;
    private boolean mShowLocation = false;

    public MatrixRenderer(Context context, EffectBaseParam data, EffectBaseParam param) {
        mContext = context;
        mData = data;
        m_Data =  param;
    }

    /**
     * Types 0 to 3 fill the year, date, day and location slots, and any other type is logged and
     * dropped. The bitmap is recycled after upload, so the caller must not use it afterwards.
     */
    public void setTextBitmap(int nDataType, Bitmap yearBitmap){

        Log.d("MatrixRenderer", "onSetupTextBitmap");
        if(nDataType == 0 ){
            yearBmp = yearBitmap;
        }else if(nDataType == 1 ){
            dateBmp = yearBitmap;
        }else if(nDataType == 2 ){
            dayBmp = yearBitmap;
        }else if(nDataType == 3 ){
            locationBmp = yearBitmap;
        }else{
            Log.w("MatrixRenderer", "onSetupTextBitmap fail. Unknow nDataType" + nDataType);
        }
    }



    @Override
    public void onDrawFrame(GL10 gl) {

        // Mode switches are skipped while a mesh import is active. Otherwise each known flag value
        // boots its mode once and is reset, while an unknown value is left as it is.
        if(!mIsMeshImport) {
            if (mChangeSceneFlag == 0) {
                boot3DCameraModeRenderThread();
                mChangeSceneFlag = -1;
            } else if (mChangeSceneFlag == 1) {
                boot3DMeshModeRenderThread();
                mChangeSceneFlag = -1;
            } else if (mChangeSceneFlag == 2) {
                bootBGFilterModeRenderThread();
                mChangeSceneFlag = -1;
            }
        }

        renderScene(mPerformSave);
    }

    /**
     * With save set, this reads the current frame at the image's size instead of rendering, at 4
     * bytes per pixel; for example, 1280x720 needs 1280 * 720 * 4 = 3,686,400 bytes.
     */
    public void renderScene(boolean save) {
        if(save) {
            int saveWidth = mData.mImage.getWidth();
            int saveHeight = mData.mImage.getHeight();
            ByteBuffer buffer = ByteBuffer.allocate(saveWidth * saveHeight * 4);
            MatrixJNILib.saveImage(buffer, saveWidth, saveHeight);
            // The flag is cleared before the file write, so a failed save is not retried on the
            // next frame.
            mPerformSave = false;
            saveBufferToJPEG(mSaveString, buffer, saveWidth, saveHeight, true);
        } else {
            MatrixJNILib.render();
        }
    }
    /**
     * Copies the raw pixels into an ARGB_8888 bitmap and writes it as a JPEG at quality 100,
     * returning false and closing the stream on any exception. Passing true for
     * usePremultipliedAlpha selects a vertical flip before compression.
     */
    boolean saveBufferToJPEG(String filename, ByteBuffer buffer, int width, int height, boolean usePremultipliedAlpha) {
        OutputStream outStream = null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Rewinds so the copy starts at byte 0, whatever position the native fill left the
            // buffer at.
            buffer.rewind();
            bitmap.copyPixelsFromBuffer(buffer);
            File imagefile = new File(filename);
            outStream = new FileOutputStream(imagefile);
            Log.d("MatrixRenderer","OutputStream: " + filename);
            if(usePremultipliedAlpha) {
                Bitmap flipBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                // Cleared to transparent, so any pixel the draw does not cover has a defined
                // value.
                flipBitmap.eraseColor(Color.TRANSPARENT);
                canvas.setBitmap(flipBitmap);

                Matrix matrix = new Matrix();
                matrix.setScale(1, -1);
                // Mirroring about the centre maps row y to height - y; with a height of 720, row 0
                // goes to 720 and row 720 to 0, which turns the image upside down.
                matrix.setScale(1, -1, width / 2.0f, height / 2.0f);
                canvas.drawBitmap(bitmap, matrix, null);

				/* Compress the bitmap  -> save file */
                flipBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                flipBitmap.recycle();
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            }
            // Closed here on success; the catch block closes the stream only when an exception
            // interrupts before this point.
            outStream.flush();
            outStream.close();
            bitmap.recycle();
            Log.i("MatrixRenderer", "save finish: ");
            return true;
        } catch(Exception e) {
            Log.e("MatrixRenderer", "save failed!");
            e.printStackTrace();
            if (outStream != null) {
                try { outStream.close(); } catch (Exception ignored) { }
            }
            return false;
        }
    }

    /**
     * Sets both the mode used by the next onSurfaceChanged and the one-shot flag that makes the
     * next onDrawFrame boot that mode.
     */
    public void setRenderMode(int mode) { mRenderMode = mode; mChangeSceneFlag = mode; }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The import path passes the asset data and skips text and mode setup; both paths then
        // mark the renderer ready.
        if(mIsMeshImport) {
            Log.d("Matrix","Call from Import");
            MatrixJNILib.import3DMesh(m_Data.mDepthBuffer, m_Data.mDepthRawWidth, m_Data.mDepthRawHeight, m_Data.mImage, m_Data.mAssest, width, height);
        } else {
            Log.d("Matrix","Call from non-Import");

            // Uses the surface width and height; for video output these are the resolution
            // MatrixMediaOutput passes in.
            MatrixJNILib.initialize(m_Data.mDepthBuffer, m_Data.mDepthRawWidth, m_Data.mDepthRawHeight, m_Data.mImage, width, height);


            if(!OldTemplate) {

                Log.d("Matrix", "yearBmp = " + yearBmp  + " dateBmp = " + dateBmp   + " dayBmp = " + dayBmp );

                // Date text needs all three bitmaps; if any one is missing, none are uploaded and
                // the ones present stay held.
                if (yearBmp == null || dateBmp == null || dayBmp == null) {
                    Log.d("Matrix", "no setTextBitmap ");
                    mShowDateTime = false;
                } else {
                    MatrixJNILib.setTextBitmap(MatrixJNILib.Typography.DATE_YEAR.ordinal(), yearBmp);
                    MatrixJNILib.setTextBitmap(MatrixJNILib.Typography.DATE_DATE.ordinal(), dateBmp);        //Date
                    MatrixJNILib.setTextBitmap(MatrixJNILib.Typography.DATE_DAY.ordinal(), dayBmp);

                    // After upload the bitmaps are recycled and set to null, so a later
                    // onSurfaceChanged shows date text only if new bitmaps have been set.
                    yearBmp.recycle();
                    dateBmp.recycle();
                    dayBmp.recycle();
                    yearBmp = null;
                    dateBmp = null;
                    dayBmp = null;
                    mShowDateTime = true;
                }

                if (locationBmp == null) {
                    Log.d("Matrix", "no locationBmp");
                    mShowLocation = false;
                } else {
                    MatrixJNILib.setTextBitmap(MatrixJNILib.Typography.LOCATION.ordinal(), locationBmp);
                    locationBmp.recycle();
                    locationBmp = null;
                    mShowLocation = true;
                }
            }

            // Boots the effect for the stored mode; a value other than 0, 1 or 2 boots nothing.
            switch (mRenderMode) {
                case 0: boot3DCameraModeRenderThread();break;
                case 1: boot3DMeshModeRenderThread();break;
                case 2: bootBGFilterModeRenderThread();break;
            }
        }
        mIsMatrixReady = true;
    }

    public void setCurrentSeason(int nSeason ){
        mCurrentSeason = nSeason;
    }

    private void boot3DCameraModeRenderThread() {
        Log.d("Matrix", "+boot3DCameraModeRenderThread");

        // The text switches use the flags from the last onSurfaceChanged, so text appears only
        // when this runs after it.
        MatrixJNILib.set3DCameraEffect(mCurrentSeason,
                m_Data.mAssest, 1);
        Log.d("Matrix", "mCurrentSeason" + mCurrentSeason);
        MatrixJNILib.enableDateText(mShowDateTime);
        MatrixJNILib.enableLocationText(mShowLocation);

        Log.d("Matrix", "-boot3DCameraModeRenderThread");

    }

    private void boot3DMeshModeRenderThread() {
        // Depth preprocessing with variant 0 feeds the mesh effect, and its output size is read
        // after run.
        DepthPreprocessing depthPreprocessing = new DepthPreprocessing(mContext, m_Data.mDepthBuffer);
        depthPreprocessing.setInputDimension(m_Data.mDepthRawWidth, m_Data.mDepthRawHeight);
        mDepthMapFiness = depthPreprocessing.run(0);
        // The preprocessing picks the output size (a quarter of the raw size, at least 320x180).
        int outputWidth = depthPreprocessing.getOutputWidth();
        int outputHeight = depthPreprocessing.getOutputHeight();
        MatrixJNILib.setup3DMeshEffect(
                mDepthMapFiness,
                outputWidth,
                outputHeight,
                false
        );
    }

    private void bootBGFilterModeRenderThread() {
        Log.d("MatrixRenderer", "MatrixRenderer bootBGFilterModeRenderThread() +");

        // Same preprocessing as the mesh mode but with variant 1; the filter setup gets
        // mCurrentFilter, with null and zeros for its remaining inputs.
        DepthPreprocessing depthPreprocessing = new DepthPreprocessing(mContext, m_Data.mDepthBuffer);
        depthPreprocessing.setInputDimension(m_Data.mDepthRawWidth, m_Data.mDepthRawHeight);
        mDepthMapFiness = depthPreprocessing.run(1);
        // The preprocessing picks the output size (a quarter of the raw size, at least 320x180).
        int outputWidth = depthPreprocessing.getOutputWidth();
        int outputHeight = depthPreprocessing.getOutputHeight();
        MatrixJNILib.setupFilterEffect(
                mDepthMapFiness,
                outputWidth,
                outputHeight,
                null,
                0, 0, mCurrentFilter);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }
}
