/*
 * Shows how many of 16 clip slots are selected, as a text label plus a row of small bar images.
 * Setup inflates the layout and reads the bar drawable's pixel size without decoding its pixels.
 * It then derives the gap between bars from the time bar's layout width and draws both parts. Each
 * setNumClips call redraws the label and bars from scratch. The first mCurrentNumClips bars are
 * tinted with the theme overlay color and the rest are white, each bar followed by an empty spacer
 * view.
 */
package com.htc.zeroediting.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.zeroediting.R;
import com.htc.zeroediting.util.ThemeColorsUtils;

public class LimitedSelectedClipView extends LinearLayout{
    /**
     * Slot total used for the label, the bar count and the gap calculation.
     */
    private static int DEFAULT_TOTAL_NUM_CLIPS = 16;
    private static int DEFAULT_BOUNDARY_BLUE_GREEN = 4;
    private static int DEFAULT_BOUNDARY_GREEN_ORANGE = 9;
    
    /**
     * Fallback bar size. setupView overwrites both with the drawable's bounds, and because the
     * fields are static every instance shares the values read last.
     */
    private static int sTimeBarItemWidth = 51;
    private static int sTimeBarItemLength = 16;
        
    private final static String TAG = LimitedSelectedClipView.class.getSimpleName();
    private Context mContext = null;
    private TextView mNumClipsTextView = null;
    private LinearLayout mTimeBar = null;
    private int mIntervalWidth = 0;
    private boolean mIsZeroTheme = false;
    
    /* The number of clips that has been selected.*/
    private int mCurrentNumClips = 0;

    public LimitedSelectedClipView(Context context) {
        super(context);
        mContext = context;
        setupView(mContext);
    }

    public LimitedSelectedClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setupView(mContext);
    }

    public LimitedSelectedClipView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setupView(mContext);
    }
    
    private void setupView(Context context) {
        LayoutInflater.from(context).inflate(
                R.layout.vh_limited_selected_clips_view,
                this, true);
        mNumClipsTextView = (TextView) findViewById(R.id.left_text);
        mTimeBar = (LinearLayout) findViewById(R.id.time_bar);
        
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.zoe_timebar, opts);
        sTimeBarItemWidth = opts.outWidth;
        sTimeBarItemLength = opts.outHeight;
        
        countIntervalWidth();
        updateViews();
    }

    /**
     * Spreads the leftover width over the 15 gaps between 16 bars. Example: a 1000 px time bar
     * with 51 px bars leaves 1000 - 816 = 184, so each gap is 12 px after integer division. The
     * layout params must hold a fixed pixel width for this to be meaningful.
     */
    private void countIntervalWidth() {
        mIntervalWidth = (mTimeBar.getLayoutParams().width - sTimeBarItemWidth * DEFAULT_TOTAL_NUM_CLIPS)
                / (DEFAULT_TOTAL_NUM_CLIPS - 1);
    }
    
    /**
     * A value outside 0..16 is logged and ignored, and the previous label and bars stay on screen.
     */
    public void setNumClips(int numClips) {
        mCurrentNumClips = numClips;
        updateViews();
    }
    
    
    private void updateViews() {
        if (islegalNumClips() == false) {
            Log.e(TAG, "error numClips, " + mCurrentNumClips);
            return;
        }
        
        updateNumClipsTextView();
        updateTimeBar();
    }
    
    private boolean islegalNumClips() {
        if (mCurrentNumClips > DEFAULT_TOTAL_NUM_CLIPS || mCurrentNumClips < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Fills the format string's two placeholders with the selected count and the slot total, for
     * example 3 and 16.
     */
    private void updateNumClipsTextView() {
        String clips = String.format(mContext.getString(R.string.selected_clips_status), mCurrentNumClips,
                DEFAULT_TOTAL_NUM_CLIPS);
        mNumClipsTextView.setText(clips);
    }

    /**
     * Clears the bars first so repeated updates don't stack them. Each redraw adds 16 bars and 16
     * spacers, so a spacer also trails the last bar.
     */
    private void updateTimeBar() {
        mTimeBar.removeAllViews();
        
        createZoeColorSection(mCurrentNumClips);
        createGreySection(DEFAULT_TOTAL_NUM_CLIPS - mCurrentNumClips);
    }

    private void createZoeColorSection(int num) {
        if (num > 0) {
            for (int i = 0; i < num; i++) {
                createOneSection(ThemeColorsUtils.getOverlayColorI(mContext));
            }
        }

    }

    private void createGreySection(int num) {
        if (num > 0) {
            for (int i = 0; i < num; i++) {
                createOneSection(Color.WHITE);
            }
        }
    }
    
    
    /**
     * mutate() gives this drawable its own state, so tinting one bar doesn't recolor other
     * drawables loaded from the same resource.
     */
    private void createOneSection(int color){
        // section
        Drawable section = getResources().getDrawable(R.drawable.zoe_timebar);
        section.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ImageView imageView = new ImageView(mContext);
        imageView.setImageDrawable(section);
        mTimeBar.addView(imageView, sTimeBarItemWidth, sTimeBarItemLength);
        // interval
        createOneInterval();

    }

    private void createOneInterval() {
        ImageView imageView = new ImageView(mContext);
        mTimeBar.addView(imageView, mIntervalWidth, sTimeBarItemLength);
    }

}
