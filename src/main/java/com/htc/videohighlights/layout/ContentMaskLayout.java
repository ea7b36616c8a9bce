/*
 * A RelativeLayout whose background switches among sixteen tiled images about every 33 ms while
 * the view is visible. On construction, a background task decodes four drawable resources and adds
 * each one at 0, 90, 180 and 270 degrees to a shared synchronized list. Visibility callbacks start
 * a TimeAnimator whose listener calls showNextBackground, which picks a random index into that
 * list. stopAnimation tears the animator down on hide, on window invisibility and on detach, and
 * detach also cancels the loader. Because the list fills on a background thread, early ticks may
 * see a partial or empty list and skip switching while it is empty.
 */
package com.htc.videohighlights.layout;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.zeroediting.R;
import com.htc.zeroediting.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentMaskLayout extends RelativeLayout{
    protected static final Logger LOG = Logger.getLogger(ContentMaskLayout.class.getName());
    private static final int UNIT_ROTATION = 90;
    private CreateBackgroundAsyncTask mCreateBackgroundAsyncTask;

    /**
     * Shared by the UI thread, which reads it in showNextBackground, and the loader thread, which
     * appends to it. The synchronized wrapper makes single calls such as size, get and add atomic.
     * Sixteen is the number of entries the loader adds.
     */
    private final List<BitmapDrawable> mImageList = Collections.synchronizedList(new ArrayList<BitmapDrawable>(16));

    /**
     * Minimum elapsed animator time between background switches, checked in TimeManager.
     */
    private static final long NEXT_IMAGE_DURATION_MILLIS = 33;

    private TimeAnimator mTimeAnimator;
    private int mImageIndex = 0;

    public ContentMaskLayout(Context context) {
        super(context);
        init(context);
    }

    public ContentMaskLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentMaskLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Starts loading as soon as the view is constructed, using the view's own context rather than
     * the parameter. Each constructor calls this once, so each view gets its own loader filling
     * its own list.
     */
    public void init(Context context){
        mCreateBackgroundAsyncTask = new CreateBackgroundAsyncTask(getContext(), mImageList);
        mCreateBackgroundAsyncTask.execute();
    }

    public void stopAnimation() {
        // Listeners are removed before cancel so the TimeManager cannot fire again. Nulling the
        // field marks that no animator is live; calling this with no animator only logs.
        if (mTimeAnimator != null) {
            mTimeAnimator.removeAllListeners();
            mTimeAnimator.removeAllUpdateListeners();
            mTimeAnimator.cancel();
            mTimeAnimator = null;
        }
        LOG.log(Level.INFO, "stopAnimation()");
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only INVISIBLE is handled here; restarting the animation is left to onVisibilityChanged.
        if (visibility == INVISIBLE) {
            stopAnimation();
            LOG.log(Level.INFO, "The window is invisible");
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            // Any running animator is torn down first so two animators never drive the background
            // at once.
            stopAnimation();
            mTimeAnimator = new TimeAnimator();
            mTimeAnimator.setTimeListener(new TimeManager(this));
            mTimeAnimator.start();
            LOG.log(Level.INFO, "Change visibility to visible");
        } else {
            stopAnimation();
            LOG.log(Level.INFO,"Change visibility to invisible");
        }
    }

    /**
     * Adds a random step between 1 and size minus 1, then wraps, so with two or more images the
     * result differs from index. Example with all 16 images, index 5 and Math.random() returning
     * 0.5: round(0.5 * 14) + 1 = 8, and (5 + 8) % 16 = 13.
     */
    public int nextRandomIndex(int index) {
        int move = (int) Math.round(Math.random() * ((double) (mImageList.size() - 2))) + 1;
        return (index + move) % mImageList.size();
    }

    public void showNextBackground() {
        // Guards the first ticks, before the loader has added anything, because the modulo in
        // nextRandomIndex would divide by zero on an empty list.
        if (mImageList.size() > 0) {
            // mImageIndex may come from a smaller list seen on an earlier tick. The modulo in
            // nextRandomIndex still keeps the new index within the current size.
            mImageIndex = nextRandomIndex(mImageIndex);
            setBackground(mImageList.get(mImageIndex));
        } else {
            LOG.log(Level.INFO, "Empty image list " + mImageList );
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mCreateBackgroundAsyncTask != null){
            // Passing false lets a decode already in progress finish. The call only marks the task
            // cancelled and stops it from starting if it has not started yet.
            mCreateBackgroundAsyncTask.cancel(false);
        }
        stopAnimation();
        LOG.log(Level.INFO, "onDetachedFromWindow()");
    }

    /**
     * Holds the layout weakly so the animator's listener does not keep a detached layout in
     * memory. If the layout has been collected, ticks only update the counter.
     */
    private static class TimeManager implements TimeAnimator.TimeListener {

        private final WeakReference<ContentMaskLayout> mContentMaskLayout;
        /**
         * Starts at the threshold so the first tick switches the background at once rather than
         * after a 33 ms wait.
         */
        long sum = NEXT_IMAGE_DURATION_MILLIS;

        public TimeManager(ContentMaskLayout targetView) {
            mContentMaskLayout = new WeakReference<ContentMaskLayout>(targetView);
        }

        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            ContentMaskLayout contentMaskLayout = mContentMaskLayout.get();
            sum = sum + deltaTime;
            // Resets whenever the threshold is reached, so leftover time is dropped rather than
            // carried over. Example: ticks of 16 ms give sums of 16, 32 and 48; at 48 the
            // background changes and the sum restarts at 0. A negative sum also resets it.
            if (sum >= NEXT_IMAGE_DURATION_MILLIS || sum < 0) {
                sum = 0;
                if (contentMaskLayout != null) {
                    contentMaskLayout.showNextBackground();
                }
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the layout; it writes only into the list it is
     * given.
     */
    public static class CreateBackgroundAsyncTask extends AsyncTask<Void, Void, Void> {
        private final List<BitmapDrawable> mImageList;
        private final Context mContext;

        public CreateBackgroundAsyncTask (Context context, List<BitmapDrawable> imageList) {
            this.mImageList= imageList;
            this.mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Context context = mContext;
            double start = ViewUtils.getSeconds();// measure initialization time
            BitmapDrawable bitmapDrw;
            // The matrix is rotated 90 degrees here and twice more below. postRotate accumulates,
            // so the three rotated groups come out at 90, 180 and 270 degrees.
            Matrix mtx = new Matrix();
            mtx.postRotate(UNIT_ROTATION);

            Bitmap bmp1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_highlight_empty_bkg_01_src);
            Bitmap bmp2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_highlight_empty_bkg_02_src);
            Bitmap bmp3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_highlight_empty_bkg_03_src);
            Bitmap bmp4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_highlight_empty_bkg_04_src);

            // List order is: entries 0 to 3 are the four images unrotated, 4 to 7 are at 90
            // degrees, 8 to 11 at 180 and 12 to 15 at 270. Each drawable repeats its bitmap in
            // both directions to fill the view.
            bitmapDrw = new BitmapDrawable(context.getResources(), bmp1);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            bitmapDrw = new BitmapDrawable(context.getResources(), bmp2);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            bitmapDrw = new BitmapDrawable(context.getResources(), bmp3);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            bitmapDrw = new BitmapDrawable(context.getResources(), bmp4);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            // createBitmap with the matrix returns a rotated copy of the whole source bitmap;
            // false turns off filtering.
            Bitmap resizedbmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp1);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            Bitmap resizedbmp2 = Bitmap.createBitmap(bmp2, 0, 0, bmp2.getWidth(), bmp2.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp2);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            Bitmap resizedbmp3 = Bitmap.createBitmap(bmp3, 0, 0, bmp3.getWidth(), bmp3.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp3);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            Bitmap resizedbmp4 = Bitmap.createBitmap(bmp4, 0, 0, bmp4.getWidth(), bmp4.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp4);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            // This second rotation brings the total to 180 degrees.
            mtx.postRotate(UNIT_ROTATION);

            resizedbmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp1);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            resizedbmp2 = Bitmap.createBitmap(bmp2, 0, 0, bmp2.getWidth(), bmp2.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp2);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            resizedbmp3 = Bitmap.createBitmap(bmp3, 0, 0, bmp3.getWidth(), bmp3.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp3);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            resizedbmp4 = Bitmap.createBitmap(bmp4, 0, 0, bmp4.getWidth(), bmp4.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp4);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            // This third rotation brings the total to 270 degrees.
            mtx.postRotate(UNIT_ROTATION);

            resizedbmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp1);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            resizedbmp2 = Bitmap.createBitmap(bmp2, 0, 0, bmp2.getWidth(), bmp2.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp2);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            resizedbmp3 = Bitmap.createBitmap(bmp3, 0, 0, bmp3.getWidth(), bmp3.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp3);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);

            resizedbmp4 = Bitmap.createBitmap(bmp4, 0, 0, bmp4.getWidth(), bmp4.getHeight(), mtx, false);
            bitmapDrw = new BitmapDrawable(context.getResources(), resizedbmp4);
            bitmapDrw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mImageList.add(bitmapDrw);
            LOG.log(Level.INFO,"Spend " + (ViewUtils.getSeconds() - start) + " to initialize animation images");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
