/*
 * Decodes animation frames in order on a background thread and hands each one, scaled, to the
 * display side through the presenter's shared fields. The presenter's monitor guards the handoff.
 * The thread waits there while a stored frame has not yet been shown, and notifies after it stores
 * each new one. It ends after the last frame, on a failed decode, or once mStop is set.
 */
package com.htc.album.TabPluginDevice;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

class DecodeThread extends Thread {
    final GifPresenter mPresenter;
    DecodeThread(GifPresenter p) {
        mPresenter = p;
    }

    @Override
    public void run() {
        // Single-element arrays act as out-parameters that decode fills with the frame and its
        // durations.
        Bitmap[] bmp = new Bitmap[1];
        int[] duration = new int[2];
        while (mPresenter.mCurrentBmpPos < mPresenter.mFrameCount && (mPresenter.mStop == false)) {
            // A failed decode ends decoding, since the same frame would fail again on every pass.
            boolean decodeOK = mPresenter.mFrameByFrameData.decode(mPresenter.mCurrentBmpPos, bmp, duration);

            if (decodeOK) {
                synchronized (mPresenter) {
                    try {
                        // A stored frame is still unshown while mCurrentBmpPos is ahead of
                        // mCurrentDispPos. For example, with frame 1 stored (pos 2) and only frame
                        // 0 shown (disp 1), this waits until the display side moves disp to 2 and
                        // notifies. This is an if, not a loop, so after Pause's notifyAll the
                        // frame decoded here is still stored before the loop condition sees mStop.
                        if (mPresenter.mCurrentBmpPos > mPresenter.mCurrentDispPos && !mPresenter.mStop) {
                            if (Constants.DEBUG) Log.d("GifPresenter", "[HTCAlbum][GifPresenter][DecodeThread::run] wait begin");
                            mPresenter.wait();
                            if (Constants.DEBUG) Log.d("GifPresenter", "[HTCAlbum][GifPresenter][DecodeThread::run] wait end");
                        }

                        // The first frame fixes the output size, and every later frame is scaled
                        // to that same size.
                        if (mPresenter.mCurrentBmpPos == 0) {
                            Rect frameRes = mPresenter.mFrameByFrameData.getFrameRect(mPresenter.mCurrentBmpPos);
                            if (frameRes != null)
                                mPresenter.newSize = GifPlayer.countSampling(frameRes);
                        }
                        mPresenter.mBitmap = Bitmap.createScaledBitmap(bmp[0], mPresenter.newSize[0],
                                                            mPresenter.newSize[1], false);
                        mPresenter.mCurrentBmpDuration = duration[0];
                        mPresenter.mCurrentBmpPos += 1; // next frame
                        mPresenter.notify(); // wake up display thread to use
                                             // the bitmap created.
                        if (mPresenter.mCurrentBmpPos >= mPresenter.mFrameCount)
                            break;

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (Constants.DEBUG) Log.d(GifPlayer.TAG, "Fail to decode the " + mPresenter.mCurrentBmpPos + "frame.");
                break;
            }
        }

    }

}
