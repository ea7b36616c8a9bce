/*
 * View helpers for animation, selection borders, loading dialogs and timing. Fade animations and
 * the default animation settings convert seconds to milliseconds through SECONDS_TO_MILLIS, and
 * getSeconds supplies a monotonic clock for timing. The border builders render frame drawables
 * into an enlarged bitmap, then crop it back to content size. Loading dialogs are shown and hidden
 * by posting to UI_THREAD_HANDLER, which init creates; until init runs, those calls do nothing,
 * and LOADING_DIALOG keeps at most one dialog open.
 */
package com.htc.zeroediting.util;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.htc.zeroediting.R;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewUtils {

    protected static final Logger LOG = Logger.getLogger(ViewUtils.class.getName());

    public static final double SECONDS_TO_MILLIS = 1.0 * 1000;
    /**
     * Equals 1e-9, so nanoseconds multiplied by this constant give seconds.
     */
    public static final double NANO_TO_SECONDS = 1.0 / TimeUnit.SECONDS.toNanos(1);
    /**
     * Math.round turns this into 495 ms in configDefaultAnimator and configDefaultAnimation.
     */
    public static final double DEFAULT_ANIMATION_SECONDS  = 0.495;
    /**
     * A factor of 3.8 decelerates much more steeply than the default factor of 1.
     */
    public static final Interpolator DEFAULT_ANIMATION_INTERPOLATOR = new DecelerateInterpolator(3.8F);
    /**
     * Read and written only inside runnables posted to UI_THREAD_HANDLER, so show and hide
     * requests take effect in the order they were posted.
     */
    private static ProgressDialog LOADING_DIALOG = null;
    private static Handler UI_THREAD_HANDLER = null;

    /**
     * Handler() binds to the calling thread's looper, so this must run on the UI thread for the
     * dialogs to be handled there. Calling it again replaces the handler.
     */
    public static void init() {
        UI_THREAD_HANDLER = new Handler();
    }

    /**
     * Loads the fade-out resource and overrides its duration, so 0.3 s becomes 300 ms. The
     * callback runs when the animation ends. With startNow false the animation is only configured,
     * and the caller must start it.
     */
    public static Animation fadeOut(final View view, final double durationSeconds,  final Runnable completeCallback, final boolean startNow) {
        final Animation fadeoutAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.vh_fade_out);
        fadeoutAnim.setDuration(Math.round(durationSeconds * SECONDS_TO_MILLIS));
        fadeoutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (completeCallback != null) {
                    completeCallback.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (startNow) {
            view.startAnimation(fadeoutAnim);
        }

        return fadeoutAnim;
    }

    /**
     * Builds a mask that is larger than the content by offset on every side. It draws the rest
     * frame, then the pressed frame tinted with packageColor, and copies the mask into a
     * content-sized bitmap shifted by -offset. For example, content 200x100 with offset 4 gives a
     * 208x108 mask; the 200x100 area starting at (4,4) becomes the result, and the outer 4-pixel
     * band is cut off.
     */
    public static BitmapDrawable createThemeSelectedBorder(Resources mResources, final Point contentRatio, final int packageColor) {
        final double startSeconds = ViewUtils.getSeconds();
        final int offset = mResources.getDimensionPixelOffset(R.dimen.contentpicker_select_border_offset);
        final Bitmap mask = Bitmap.createBitmap(contentRatio.x + 2 * offset, contentRatio.y + 2 * offset, Bitmap.Config.ARGB_8888);
        final Drawable pressedDrawable = mResources.getDrawable(R.drawable.video_highlight_preset_frame_pressed);
        final Drawable restDrawable = mResources.getDrawable(R.drawable.video_highlight_preset_frame_rest);

        final Canvas paintCanvas = new Canvas(mask);

        Bitmap tmp = Bitmap.createBitmap(contentRatio.x, contentRatio.y, Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(tmp);

        pressedDrawable.setBounds(0, 0, mask.getWidth(), mask.getHeight());
        restDrawable.setBounds(0, 0, mask.getWidth(), mask.getHeight());

        final int canvasWidth = mask.getWidth();
        final int canvasHeight = mask.getHeight();
        int frameColor = packageColor;

        // SRC_ATOP replaces the color only where the pressed frame already has pixels, which keeps
        // its shape and alpha.
        pressedDrawable.setColorFilter(frameColor, PorterDuff.Mode.SRC_ATOP);

        // Order matters: the tinted pressed frame is painted over the rest frame.
        restDrawable.draw(paintCanvas);
        pressedDrawable.draw(paintCanvas);

        tmpCanvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect(0 - offset, 0 - offset, -offset + mask.getWidth(), -offset + mask.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        LOG.log(Level.INFO, "Spend " + (getSeconds() - startSeconds) + " to createSelectedBorder");

        return new BitmapDrawable(mResources, tmp);
    }

    /**
     * Same steps as createThemeSelectedBorder, except that the burst frame is painted first,
     * beneath the rest and pressed frames.
     */
    public static BitmapDrawable createSelectedBorder(Resources mResources, final Point contentRatio, final int packageColor) {
        final double startSeconds = ViewUtils.getSeconds();
        final int offset = mResources.getDimensionPixelOffset(R.dimen.contentpicker_select_border_offset);
        final Bitmap mask = Bitmap.createBitmap(contentRatio.x + 2 * offset, contentRatio.y + 2 * offset, Bitmap.Config.ARGB_8888);
        final Drawable pressedDrawable = mResources.getDrawable(R.drawable.video_highlight_preset_frame_pressed);
        final Drawable restDrawable = mResources.getDrawable(R.drawable.video_highlight_preset_frame_rest);
        final Drawable burstFrameDrawable = mResources.getDrawable(R.drawable.gallery_burst_frame);

        final Canvas paintCanvas = new Canvas(mask);

        Bitmap tmp = Bitmap.createBitmap(contentRatio.x, contentRatio.y, Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(tmp);

        burstFrameDrawable.setBounds(0, 0, mask.getWidth(), mask.getHeight());
        pressedDrawable.setBounds(0, 0, mask.getWidth(), mask.getHeight());
        restDrawable.setBounds(0, 0, mask.getWidth(), mask.getHeight());

        int frameColor = packageColor;

        pressedDrawable.setColorFilter(frameColor, PorterDuff.Mode.SRC_ATOP);

        burstFrameDrawable.draw(paintCanvas);
        restDrawable.draw(paintCanvas);
        pressedDrawable.draw(paintCanvas);

        tmpCanvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect(0 - offset, 0 - offset, -offset + mask.getWidth(), -offset + mask.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        LOG.log(Level.INFO, "Spend " + (getSeconds() - startSeconds) + " to createSelectedBorder");

        return new BitmapDrawable(mResources, tmp);
    }

    /**
     * Returns a fully transparent bitmap at content size, the same size as the selected-border
     * results.
     */
    public static BitmapDrawable createDeselectedBorder(Resources mResources, final Point contentRatio) {
        Bitmap mask = Bitmap.createBitmap(contentRatio.x, contentRatio.y, Bitmap.Config.ARGB_8888);
        final Canvas paintCanvas = new Canvas(mask);

        paintCanvas.drawColor(Color.TRANSPARENT);

        return new BitmapDrawable(mResources, mask);
    }

    public static BitmapDrawable createSEDeselectedBorder(Resources mResources, final Point contentRatio) {
        final Bitmap mask = Bitmap.createBitmap(contentRatio.x, contentRatio.y, Bitmap.Config.ARGB_8888);
        final Canvas paintCanvas = new Canvas(mask);

        paintCanvas.drawColor(Color.TRANSPARENT);

        return new BitmapDrawable(mResources, mask);
    }

    /**
     * Mirror of fadeOut using the fade-in resource, with the same duration conversion, callback
     * and startNow rules.
     */
    public static Animation fadeIn(final View view, final double durationSeconds,  final Runnable completeCallback, final boolean startNow) {
        final Animation fadeInAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.vh_fade_in);
        fadeInAnim.setDuration(Math.round(durationSeconds * SECONDS_TO_MILLIS));
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (completeCallback != null) {
                    completeCallback.run();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (startNow) {
            view.startAnimation(fadeInAnim);
        }

        return fadeInAnim;
    }

    /**
     * Posts the work instead of running it, so it can be called from a background thread; it does
     * nothing when init has not run.
     */
    public static void hideRemoteLoadingDialog() {
        if (UI_THREAD_HANDLER != null) {
            UI_THREAD_HANDLER.post(new Runnable() {

                @Override
                public void run() {
                    if (LOADING_DIALOG != null) {
                        LOADING_DIALOG.dismiss();
                        // Clearing the field lets the next show create a new dialog.
                        LOADING_DIALOG = null;
                    }
                }
            });
        }
    }

    /**
     * Posts to the UI handler, and the request is ignored while a dialog is already showing. The
     * dialog is indeterminate and cancelable. Cancelling it does not clear LOADING_DIALOG; only
     * hideRemoteLoadingDialog resets it.
     */
    public static void showRemoteLoadingDialog(final Activity activity, final String title, final String message, final DialogInterface.OnCancelListener cancelListener) {
        if (UI_THREAD_HANDLER != null) {
            UI_THREAD_HANDLER.post(new Runnable() {

                @Override
                public void run() {
                    if (LOADING_DIALOG == null) {
                        LOADING_DIALOG = ProgressDialog.show(activity, title, message, true, true, cancelListener);
                    }
                }
            });
        }
    }

    public static void showAlertDialog(final Activity activity, final String title, final String message, final DialogInterface.OnClickListener clickListener) {
        if (UI_THREAD_HANDLER != null) {
        }
    }

    /**
     * Based on System.nanoTime, so only the difference between two calls is meaningful.
     */
    public static double getSeconds() {
        return System.nanoTime() * NANO_TO_SECONDS;
    }

    /**
     * Applies 495 ms and the decelerating interpolator, then returns the same animator for
     * chaining; configDefaultAnimation does the same for view animations.
     */
    public static Animator configDefaultAnimator(Animator animator) {
        animator.setDuration(Math.round(ViewUtils.DEFAULT_ANIMATION_SECONDS * ViewUtils.SECONDS_TO_MILLIS));
        animator.setInterpolator(ViewUtils.DEFAULT_ANIMATION_INTERPOLATOR);
        return animator;
    }

    public static Animation configDefaultAnimation(Animation animator) {
        animator.setDuration(Math.round(ViewUtils.DEFAULT_ANIMATION_SECONDS * ViewUtils.SECONDS_TO_MILLIS));
        animator.setInterpolator(ViewUtils.DEFAULT_ANIMATION_INTERPOLATOR);
        return animator;
    }

    /**
     * CONTEXT_INCLUDE_CODE lets that package's classes load through the returned context. Throws
     * NameNotFoundException when the package is not installed.
     */
    public static Context createVideoHighlightContext(Context context) throws PackageManager.NameNotFoundException {
        return context.createPackageContext(ZeroEditingPublicResource.PACKAGE_NAME, Context.CONTEXT_INCLUDE_CODE);
    }

    /**
     * getHitRect gives the view's bounds in its parent's coordinates. Each ancestor below ascentor
     * adds its left and top, while ascentor's own position is not added, so the rect ends in
     * ascentor's coordinates. For example, hit rect (10,20,60,70) inside a parent at (5,7), whose
     * own parent is ascentor, yields (15,27,65,77).
     */
    public static Rect getRelativeLocationToAscentor(View view, ViewGroup ascentor) {
        Rect rect = new Rect();

        View currentView = view.getParent() instanceof View ? (View) view.getParent() : null;
        view.getHitRect(rect);

        while (currentView != null) {
            if (currentView != ascentor) {
                rect.offset(currentView.getLeft(), currentView.getTop());
            } else {
                break;
            }

            currentView = currentView.getParent() instanceof View ? (View) currentView.getParent() : null;

        }

        // currentView is non-null here only when the loop stopped at ascentor; reaching the root
        // without meeting it throws.
        if (currentView != null) {
            return rect;
        } else {
            throw new IllegalArgumentException(view + "is not " + ascentor + "'s decentor view");
        }

    }
}
