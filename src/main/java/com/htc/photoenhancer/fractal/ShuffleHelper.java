package com.htc.photoenhancer.fractal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

/**
 * Runs a random pick on an AsyncTask. From parallel mask and thumbnail resource id arrays it draws
 * shuffleTimes distinct entries, decodes them in the background and hands each bitmap to the
 * listener on the UI thread with its original position. The final pick is decoded from its mask id
 * and published first with isLast set; the others are then decoded from their thumbnail ids.
 * onShuffleEnd reports the final pick's position. Starting again cancels the previous task, and
 * the Context is held weakly, so nothing is decoded once it is gone.
 */
public class ShuffleHelper
{
    public interface OnShuffleListener
    {
        void onShuffleStart();

        void onShuffleProcessing(Bitmap maskBmp, int position, boolean isLast);

        void onShuffleEnd(int selectPosition);

        void onShuffleCancel();
    }

    private OnShuffleListener mOnShuffleListener = null;

    private WeakReference<Context> mContext = null;

    /**
     * Volatile because the background thread writes it while callers on other threads read it; it
     * is true only during decoding.
     */
    private volatile boolean mShuffleStarted = false;

    private ShuffleTask mShuffleTask;

    public ShuffleHelper(Context context)
    {
        mContext = new WeakReference<Context>(context);
    }

    public void startShuffle(int[] maskId, int[] thumbnailId, int shuffleTimes)
    {
        // Any running task is cancelled first, even when no listener is set and no new task
        // starts.
        cancelShuffle();
        if (mOnShuffleListener != null)
        {
            ShuffleArgs args = new ShuffleArgs();
            args.mMaskIds = maskId;
            args.mThumbIds = thumbnailId;
            args.mShuffleTimes = shuffleTimes;
            mShuffleTask = new ShuffleTask();
            mShuffleTask.execute(args);
        }
        else
        {
            Log.w("ShuffleHelper", "no callback register, skip");
        }
    }

    public void cancelShuffle()
    {
        if (mShuffleTask != null)
        {
            // Passing true lets the worker thread be interrupted; the result is false when the
            // task has already finished or been cancelled.
            boolean result = mShuffleTask.cancel(true);
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                Log.d("ShuffleHelper", "cancelShuffle, result:"+result);
        }
    }

    public void setOnShuffleListener(OnShuffleListener listener)
    {
        mOnShuffleListener = listener;
    }

    public boolean isShuffling()
    {
        return mShuffleStarted;
    }

    private static class ShuffleArgs
    {
        int[] mMaskIds;
        int[] mThumbIds;
        int mShuffleTimes;
    }

    private static class Mask
    {
        Bitmap mMask;
        int mMaskId;
        int mThumbId;
        int mPosition;
        boolean mIsLast = false;
    }

    private class ShuffleTask extends AsyncTask<ShuffleArgs, Mask, Mask>
    {

        @Override
        protected void onPreExecute()
        {
            if (mContext.get() != null && mOnShuffleListener != null)
                mOnShuffleListener.onShuffleStart();
        }

        @Override
        protected Mask doInBackground(ShuffleArgs... params)
        {
            ShuffleArgs args = params[0];
            // The two arrays are paired by index, so unequal lengths fail inside the background
            // work.
            if (args.mMaskIds.length != args.mThumbIds.length)
            {
                throw new IllegalStateException("mask length is not equal to thumb");
            }
            ArrayList<Mask> masks = new ArrayList<Mask>();
            for (int i = 0, length = args.mMaskIds.length; i < length; i++)
            {
                Mask m = new Mask();
                m.mMaskId = args.mMaskIds[i];
                m.mThumbId = args.mThumbIds[i];
                m.mPosition = i;
                masks.add(m);
            }
            Random random = new Random();
            // Drawing is without replacement: with 5 entries and 3 draws, nextInt picks from 5,
            // then 4, then 3, because each removal shrinks the list, so no entry repeats, and
            // mPosition keeps each one's original index.
            Mask[] selected = new Mask[args.mShuffleTimes];
            for (int i = 0; i < args.mShuffleTimes; i++)
            {
                int result = random.nextInt(masks.size());
                selected[i] = masks.remove(result);
            }

            // use thumb for pre-animation and last full-size is "the best choise" :)
            Context context = mContext.get();
            Mask last = null;
            if (context != null)
            {
                Resources res = context.getResources();
                mShuffleStarted = true;
                final int length = selected.length;
                // The final draw is the result: it is decoded from its mask id and published
                // before the thumbnail frames, so the listener receives it first with isLast true.
                last = selected[length - 1];
                last.mIsLast = true;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferQualityOverSpeed = true;
                last.mMask = BitmapFactory.decodeResource(res, last.mMaskId);
                publishProgress(last);
                for (int i = 0; i < length - 1; i++)
                {
                    Mask m = selected[i];
                    m.mMask = BitmapFactory.decodeResource(res, m.mThumbId);
                    publishProgress(m);
                    // Cancellation is checked after each published frame; breaking still returns
                    // last, but AsyncTask then calls onCancelled instead of onPostExecute.
                    if (isCancelled())
                    {
                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                            Log.d("ShuffleHelper", "ShuffleTask cancel doInBackground");
                        break;
                    }
                }
            }
            // Cleared even when the Context was gone and nothing was decoded.
            mShuffleStarted = false;
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                Log.d("ShuffleHelper", "ShuffleTask doInBackground, last: "+last);
            return last;
        }

        /**
         * Runs on the UI thread in place of onPostExecute once cancel has been called, and tells
         * the listener, if one is set, that the shuffle was cancelled.
         */
        @Override
        protected void onCancelled(Mask result)
        {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                Log.d("ShuffleHelper", "ShuffleTask onCancelled, result: "+result);
            if (mOnShuffleListener != null)
                mOnShuffleListener.onShuffleCancel();
        }

        @Override
        protected void onProgressUpdate(Mask... values)
        {
            Mask m = values[0];
            // Frames already queued when cancel was called are dropped here.
            if (isCancelled() == false && mOnShuffleListener != null)
            {
                mOnShuffleListener.onShuffleProcessing(m.mMask, m.mPosition, m.mIsLast);
            }
        }

        @Override
        protected void onPostExecute(Mask result)
        {
            // result is null only when the Context was collected before decoding.
            if (result != null)
            {
                if (isCancelled() == false && mOnShuffleListener != null)
                    mOnShuffleListener.onShuffleEnd(result.mPosition);
            }
            else
            {
                Log.w("ShuffleHelper", "decode mask failed!");
            }
        }

    }
}
