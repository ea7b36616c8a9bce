/*
 * Runs a three-thumb levels control laid over a seek bar. Touches on a separate receiver view pick
 * the white, gray or black thumb, drag it within limits, and turn the thumb positions into 0–255
 * levels that go to a LevelsChangeListener. updateUI(int, float) must run before any drag, because
 * it is the only place that works out the pixel range (m_nMinScale to m_nMaxScale) and the minimum
 * gap that isValidMove and sendValueUpdate rely on. White sits toward the left (255) and black
 * toward the right (0). Gray is held as a ratio between them, so moving an end thumb carries gray
 * along.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.photoenhancer.utility.DisplayUtil;

public class FilterAdjustmentBar {
    final static String TAG = FilterAdjustmentBar.class.getName();

    ///////////////////////////////////////////
    //
    //  Const
    //
    ///////////////////////////////////////////
    private static int  MOVING_WHITE = 100;
    private static int  MOVING_GRAY = 101;
    private static int  MOVING_BLACK = 102;

    ///////////////////////////////////////////
    //
    //  Filter ID
    //
    ///////////////////////////////////////////
    int     mFilterId = 0;

    ///////////////////////////////////////////
    //
    //  UI
    //
    ///////////////////////////////////////////
    private RelativeLayout  mRelativeLayout = null;
    private SeekBarImageView   mSeekBar = null;
    private ImageView           mThumbWhite = null;
    private ImageView           mThumbGray = null;
    private ImageView           mThumbBlack = null;
    private View                mTouchReceiver = null;
    private HtcImageButton      mAutoBtn = null;


    ///////////////////////////////////////////
    //
    //  Event Handler
    //
    ///////////////////////////////////////////
    Handler mPEHandler = null;
    private Context mContext = null;
    Handler         mControlHandler = null;

    ///////////////////////////////////////////
    //
    //  Member
    //
    ///////////////////////////////////////////
    int         m_nMoving = 0;
    private int m_nMinScale = 0;
    private int m_nMaxScale = 0;
    /**
     * A tenth of the seek bar width in pixels. Gray must stay one gap inside the end thumbs, and
     * white and black must stay two gaps apart.
     */
    private int m_nScaleGap = 0;
    int         m_nAutoLevels = 0;
    /**
     * Gray position as a fraction of the span from black (0) to white (1). For example, black at
     * 400 and white at 100 with gray at 250 gives 0.5.
     */
    private float   m_fGrayRatio = 0;
    private int nFooterWidth = 0;
    
    /**
     * Last accepted levels as fractions of 255 (gray as a 0–1 ratio). updateUI() rebuilds the
     * thumb positions from these.
     */
    private float mWhiteValue, mGrayValue, mBlackValue;

    private LevelsChangeListener mOnValueChangeListener;;

    private int mRetryCount = 0;

    public FilterAdjustmentBar(int id, RelativeLayout rl, SeekBarImageView seekBar, ImageView thumbWhite, ImageView thumbGray, ImageView thumbBlack,
    						View touchReceiver, HtcImageButton autoBtn, Handler peHandler, Context context, Handler controlHandler) {

        mFilterId = id;

        mRelativeLayout = rl;
        // The other views are stored before init() installs listeners that read them.
        // seekBar.setTarget(this) links the bar back to this controller.
        mRelativeLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mSeekBar = seekBar;
        mSeekBar.setTarget(this);
        mThumbWhite = thumbWhite;
        mThumbGray = thumbGray;
        mThumbBlack = thumbBlack;

        mTouchReceiver = touchReceiver;
        mAutoBtn = autoBtn;
        
        mPEHandler = peHandler;
        mContext = context;

        mControlHandler = controlHandler;
        
        init();
    }

    public void init() {
    	
        mTouchReceiver.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ACTION_DOWN returns false when no thumb is hit. With a plain receiver view, no
                // further events of that gesture normally arrive, so MOVE and UP mostly see a
                // selected thumb.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_nMoving = 0;
                        m_nAutoLevels = 0;

                        Log.d(TAG, "getx=" + event.getX() + " gety=" + event.getY());

                        // isWithinThumb also records the chosen thumb in m_nMoving as a side
                        // effect.
                        if(isWithinThumb((int)event.getX(), (int)event.getY())) {

                        	// touch down on a thumb
                        	mPEHandler.sendEmptyMessage(1022);
                            Message msg = mControlHandler.obtainMessage(1029);
                            msg.arg1 = mFilterId;
                            mControlHandler.sendMessage(msg);
                            return true;
                        }
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        if(0 != m_nMoving) {
                            moveThumb(event.getX());
                            sendValueUpdate();
                            return true;
                        }

                        return false;

                    case MotionEvent.ACTION_UP:
                        // The final position is applied while m_nMoving still names the thumb, and
                        // only then is the selection cleared.
                        moveThumb(event.getX());
                        m_nMoving = 0;
                        sendValueUpdate();

                    	// touch up
                    	mPEHandler.sendEmptyMessage(1023);

                        Message msg = mControlHandler.obtainMessage(1030);
                        msg.arg1 = mFilterId;
                        mControlHandler.sendMessage(msg);

                        break;
                }
                return false;
            }
        });

        if(null != mAutoBtn) {
            mAutoBtn.setFocusable(false);
            mAutoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before the updates so the listener sees 1 for this reset.
                    m_nAutoLevels = 1;
                    // 113 white, 115 black, 114 gray level
                    updateUI(113, 1.0f);
                    // Gray is placed last because moveThumbGray positions it between the already
                    // moved white and black thumbs.
                    updateUI(115, 0.0f);
                    updateUI(114, 0.5f);
                    sendValueUpdate();
                }
            });
        }
    }


    final boolean isWithinThumb(int nX, int nY) {
        // Each hit box runs from two thumb widths left of the thumb to three widths right, and
        // from 0 down to the bottom of the thumb's parent. For example, x=100 and width 20 gives
        // 60..160. Boxes are tested white, gray, black, so where they overlap the first match
        // wins.
        float left = mThumbWhite.getX() - mThumbWhite.getWidth() * 2, top = 0, right = mThumbWhite.getX() + mThumbWhite.getWidth() * 3, bottom = ((View)(mThumbWhite.getParent())).getBottom();
        RectF rectWhite = new RectF(left, top, right, bottom);
        if(rectWhite.contains(nX, nY)) {
            Log.d(TAG, "in rectWhite");
            m_nMoving = MOVING_WHITE;
            return true;
        }

        left = mThumbGray.getX() - mThumbGray.getWidth() * 2;
        right = mThumbGray.getX() + mThumbGray.getWidth() * 3;
        bottom = ((View)(mThumbGray.getParent())).getBottom();

        RectF rectGray = new RectF(left, top, right, bottom);
        if(rectGray.contains(nX, nY)) {
            Log.d(TAG, "in rectGray");
            m_nMoving = MOVING_GRAY;
            return true;
        }

        left = mThumbBlack.getX() - mThumbBlack.getWidth() *2;
        right = mThumbBlack.getX() + mThumbBlack.getWidth() * 3;
        bottom = ((View)(mThumbBlack.getParent())).getBottom();
        RectF rectBlack = new RectF(left, top, right, bottom);
        if(rectBlack.contains(nX, nY)) {
            Log.d(TAG, "in rectBlack");
            m_nMoving = MOVING_BLACK;
            return true;
        }

        return false;
    }

    /**
     * White must stay inside [m_nMinScale, m_nMaxScale] and at least two gaps left of black; black
     * follows the mirrored rule. Gray only has to stay one gap inside both ends. For example, with
     * a gap of 50 and black at 400, white may go up to 300.
     */
    private boolean isValidMove(float fNew, int nID) {
        if(MOVING_WHITE == nID) {
            if((m_nMinScale <= fNew) && (m_nMaxScale >= fNew) && (fNew <= mThumbBlack.getX() - m_nScaleGap * 2)) {
                return true;
            }

            return false;
        }

        if(MOVING_BLACK == nID) {
            if((m_nMinScale <= fNew) && (m_nMaxScale >= fNew) && fNew >= mThumbWhite.getX() + m_nScaleGap * 2) {
                return true;
            }

            return false;
        }

        if(MOVING_GRAY == nID) {
            if(fNew <= mThumbBlack.getX() - m_nScaleGap && fNew >= mThumbWhite.getX() + m_nScaleGap) {
                return true;
            }

            return false;
        }

        return false;
    }

    private void moveThumbGray() {
        // Rebuilds gray from the kept ratio as black + ratio * (white - black). The int cast drops
        // the fraction.
        int nX = (int)(mThumbBlack.getX() - m_fGrayRatio * (mThumbBlack.getX() - mThumbWhite.getX()));
        if(isValidMove(nX, MOVING_GRAY)) {
            mThumbGray.setX(nX);

        }
        else {
            // When the ratio no longer fits, gray snaps one gap inside whichever end it is nearer
            // to by ratio. The ratio is then recomputed so later level values match where the
            // thumb actually is.
            if(0.5 < m_fGrayRatio) {
                mThumbGray.setX(mThumbWhite.getX() + m_nScaleGap);
            }
            else {
                mThumbGray.setX(mThumbBlack.getX() - m_nScaleGap);
            }

            updateGrayValue();
        }
    }

    final void moveThumb(float fNewX) {
        if(MOVING_WHITE == m_nMoving) {
            if(isValidMove(fNewX, m_nMoving)) {
                mThumbWhite.setX(fNewX);
                moveThumbGray();
            }
            else {
                float fMax = mThumbBlack.getX() - m_nScaleGap * 2;
                if(fNewX > fMax) {
                    mThumbWhite.setX(fMax);
                    moveThumbGray();
                }
            }

        }
        else if(MOVING_BLACK == m_nMoving) {
            if(isValidMove(fNewX, m_nMoving)) {
                mThumbBlack.setX(fNewX);
                moveThumbGray();
            }
            else {
                // Same idea for black: it is clamped only when it would come closer than two gaps
                // to white.
                float fMin = mThumbWhite.getX() + m_nScaleGap * 2;
                if(fNewX < fMin) {
                    mThumbBlack.setX(fMin);
                    moveThumbGray();
                }
            }

        }
        else if(MOVING_GRAY == m_nMoving) {
            if(isValidMove(fNewX, m_nMoving)) {
                mThumbGray.setX(fNewX);
                updateGrayValue();
            }
            else {
                // Gray is clamped to whichever end it overshot, one gap inside, and the ratio is
                // then recomputed from the new position.
                if(fNewX > mThumbBlack.getX() - m_nScaleGap) {
                    mThumbGray.setX(mThumbBlack.getX() - m_nScaleGap);
                    updateGrayValue();
                }
                else if(fNewX < mThumbWhite.getX() + m_nScaleGap) {
                    mThumbGray.setX(mThumbWhite.getX() + m_nScaleGap);
                    updateGrayValue();
                }
            }
        }
    }

    public void updateUI() {
    	// Repositions all thumbs from the stored fractions. As in the auto button, white and black
    	// come before gray.
    	updateUI(113, mWhiteValue);
    	updateUI(115, mBlackValue);
    	updateUI(114, mGrayValue);
    }
    
    public void setValue(int nEffectID, float fValue) {

    	// Stores the value under its effect code before placing the thumb, so a later updateUI()
    	// can restore it. Other codes only reach updateUI(int, float), which ignores them.
    	switch (nEffectID) {
    	
        case 115:
        	mBlackValue = fValue;
        	break;
        	
        case 113:
        	mWhiteValue = fValue;
        	break;
        	
        case 114:
        	mGrayValue = fValue;
        	break;
    	}

    	updateUI(nEffectID, fValue);
    }

    public void updateUI(int nEffectID, float fTmpValue) {
    	// Inverted so that 1.0 lands at the left end of the range. For example, left 0, bar width
    	// 500 and thumb width 20 give a range of 0..480 with a gap of 50. White 1.0 then goes to
    	// x=0 and black 0.0 to x=480.
    	float fValue = 1.0f - fTmpValue;
        Log.d(TAG, "updateUI: mSeekBar.getWidth()=" + mSeekBar.getWidth() + ", mThumbWhite.getWidth()=" + mThumbWhite.getWidth());

        // views not measured yet: ask for a layout fix, a limited number of times
        if((mRetryCount < 20) && ((mSeekBar.getWidth() <= 0) || (mThumbWhite.getWidth() <= 0))){
	    	// mRetryCount is only ever increased, so at most 20 such messages are sent while this
	    	// object lives. The limits below are still computed from whatever widths exist now.
	    	mRetryCount++;
	    	mPEHandler.sendEmptyMessage(1034);
	    }
        m_nMinScale = mSeekBar.getLeft();
        m_nMaxScale = mSeekBar.getLeft() + mSeekBar.getWidth() - mThumbWhite.getWidth();
        m_nScaleGap = mSeekBar.getWidth() / 10;
        Log.d(TAG, "updateUI adjust bar: m_nMinScale="+m_nMinScale+", m_nMaxScale="+m_nMaxScale+", m_nScaleGap="+m_nScaleGap+", fValue="+fValue);
        switch(nEffectID) {
            case 113:
                mThumbWhite.setX(m_nMinScale + (m_nMaxScale - m_nMinScale) * fValue);
                break;

            case 115:
                mThumbBlack.setX(m_nMinScale + (m_nMaxScale - m_nMinScale) * fValue);
                break;

            case 114:
                // For gray, the value as given is the ratio between black and white.
                m_fGrayRatio = fTmpValue;
                moveThumbGray();
                break;
        }

    }

    private void updateGrayValue() {
        // Inverse of the position formula in moveThumbGray. Both end thumbs are at least two gaps
        // apart under isValidMove, so the divisor is normally nonzero.
        m_fGrayRatio = (mThumbGray.getX() - mThumbBlack.getX())/ (mThumbWhite.getX() - mThumbBlack.getX());
    }

    final void sendValueUpdate() {
    	
        float fD = 1.0f * (m_nMaxScale - m_nMinScale);

        // Distances are measured from the right end, so a thumb at m_nMinScale gives 255 and one
        // at m_nMaxScale gives 0. For example, with a range of 0..480, white at 96 gives fW=384
        // and iW=204, black at 384 gives iB=51, and a ratio of 0.5 gives iG=127.
        float fW = fD - (mThumbWhite.getX() - m_nMinScale);
        float fB = fD - (mThumbBlack.getX() - m_nMinScale);

        int iW = (int)(fW / fD * 255.0f);
        int iB = (int)(fB / fD * 255.0f);
        int iG = (int)(iB + (iW - iB) * m_fGrayRatio);
        Log.d(TAG, "sendValueUpdate\uff1a fW=" + fW + ", fB=" + fB + ", iW=" + iW + ", iB=" + iB + ", iG=" + iG);
        
        // Nothing is stored or reported when the order breaks, so the stored fractions and the
        // listener keep the last valid set.
        if (!isParameterValid(iB, iG, iW)){
            Log.d(TAG, "Levels: invalid parameters, return");
        	
        } else {
            
            // Continuing the example gives white 0.8, black 0.2 and gray (127-51)/153, about
            // 0.497. These are the fractions updateUI() later restores.
            mWhiteValue = (float)iW / 255f;
            mBlackValue = (float)iB / 255f;
            mGrayValue = (float)(iG - iB) / (float)(iW- iB) ;

            if (null != mOnValueChangeListener) {
            	mOnValueChangeListener.onValueChanged(iW, iG, iB, m_nAutoLevels);
            }

        }
        
    }

   
    /**
     * Accepts only 0 <= black < gray < white <= 255, with gray between 1 and 254. Integer
     * truncation of nearly touching thumbs can collapse two levels into one and be rejected here.
     */
    private boolean isParameterValid(int nBlack, int nGray, int nWhite) {
        boolean isValid = ((0 <= (nBlack) ? 
      		 (nBlack <= (nGray - 1)) : false)
      		 && (1 <= nGray ? nGray <= 254 : false) 
      		 && (nGray + 1) <= nWhite ? nWhite <= 255 : false);
        return isValid;
    }
    
    /**
     * To set the callback to get the filter values
     *
     * @param listener The Listener to interact with.
     */
    public void setOnValueChangeListener(LevelsChangeListener listener) {
    	mOnValueChangeListener = listener;
    }

    /**
     * Each view is null-checked on its own, so a bar built without an auto button still hides the
     * rest.
     */
    public void hide() {
        if(null != mSeekBar) {
            mSeekBar.setVisibility(View.INVISIBLE);
        }
        if(null != mThumbWhite) {
            mThumbWhite.setVisibility(View.INVISIBLE);
        }
        if(null != mThumbGray) {
            mThumbGray.setVisibility(View.INVISIBLE);
        }
        if(null != mThumbBlack) {
            mThumbBlack.setVisibility(View.INVISIBLE);
        }

        if(null != mTouchReceiver) {
            mTouchReceiver.setVisibility(View.INVISIBLE);
        }

        if(null != mAutoBtn) {
            mAutoBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirrors hide(): the same views are made visible again, each with its own null check.
     */
    public void show() {
        if(null != mSeekBar) {
            mSeekBar.setVisibility(View.VISIBLE);
        }
        if(null != mThumbWhite) {
            mThumbWhite.setVisibility(View.VISIBLE);
        }
        if(null != mThumbGray) {
            mThumbGray.setVisibility(View.VISIBLE);
        }
        if(null != mThumbBlack) {
            mThumbBlack.setVisibility(View.VISIBLE);
        }

        if(null != mTouchReceiver) {
            mTouchReceiver.setVisibility(View.VISIBLE);
        }

        if(null != mAutoBtn) {
            mAutoBtn.setVisibility(View.VISIBLE);
        }
    }
    
	/**
	 * The two branches differ only in the auto button's right margin. With orientation 2 it also
	 * clears the footer width, which is read once and cached in nFooterWidth (0 means not yet
	 * read).
	 */
	public void relayout(int orientation) {
		android.widget.RelativeLayout.LayoutParams layoutParams;
		if (2 == orientation) {
			if (0 == nFooterWidth) {
				nFooterWidth = mContext.getResources().getDimensionPixelSize(R.dimen.htc_footer_width);
			}
			//reposition the auto button
			if (null != mAutoBtn) {
				layoutParams = (android.widget.RelativeLayout.LayoutParams) mAutoBtn.getLayoutParams();
				layoutParams.rightMargin = (nFooterWidth + mContext.getResources().getDimensionPixelSize(R.dimen.margin_l));
				mAutoBtn.setLayoutParams(layoutParams);
			}
			
			layoutParams = (android.widget.RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();
			// The FWVGA check overrides the default width just set, so the FWVGA dimension wins on
			// such displays.
			layoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_width);
			if (DisplayUtil.isFWVGA(mContext)) {
				layoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_width);
			}
			layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_bottom_margin);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mSeekBar.setLayoutParams(layoutParams);
			
			layoutParams = (android.widget.RelativeLayout.LayoutParams) mThumbWhite.getLayoutParams();
			layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_bottom_margin);
			mThumbWhite.setLayoutParams(layoutParams);
			
			layoutParams = (android.widget.RelativeLayout.LayoutParams) mThumbBlack.getLayoutParams();
			layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_bottom_margin);
			mThumbBlack.setLayoutParams(layoutParams);
			
			layoutParams = (android.widget.RelativeLayout.LayoutParams) mThumbGray.getLayoutParams();
			layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_bottom_margin);
			mThumbGray.setLayoutParams(layoutParams);
		} else {
			//reposition the auto button
			if (null != mAutoBtn) {
				layoutParams = (android.widget.RelativeLayout.LayoutParams) mAutoBtn.getLayoutParams();
				layoutParams.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_l);
				mAutoBtn.setLayoutParams(layoutParams);
			}
			
			layoutParams = (android.widget.RelativeLayout.LayoutParams) mSeekBar.getLayoutParams();
			layoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_width);
			if (DisplayUtil.isFWVGA(mContext)) {
				layoutParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_width);
			}
			layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_bottom_margin);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mSeekBar.setLayoutParams(layoutParams);
			
			layoutParams = (android.widget.RelativeLayout.LayoutParams) mThumbWhite.getLayoutParams();
			layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_bottom_margin);
			mThumbWhite.setLayoutParams(layoutParams);
			
			layoutParams = (android.widget.RelativeLayout.LayoutParams) mThumbBlack.getLayoutParams();
			layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_bottom_margin);
			mThumbBlack.setLayoutParams(layoutParams);
			
			layoutParams = (android.widget.RelativeLayout.LayoutParams) mThumbGray.getLayoutParams();
			layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_bottom_margin);
			mThumbGray.setLayoutParams(layoutParams);
		}

		// container occupies the whole height
		if (DisplayUtil.isFWVGA(mContext)) {
			// The container gets fresh layout params: its width comes from the container-height
			// dimension (FWVGA or default) and its height matches the parent.
			layoutParams = new RelativeLayout.LayoutParams(
					mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_effect_control_1bar_container_height),
					RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			layoutParams = new RelativeLayout.LayoutParams(
					mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_effect_control_1bar_container_height),
					RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		// As with the width, the FWVGA right margin replaces the default one when that display
		// check is true.
		layoutParams.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.enhancer_progressbar_right_margin);

		if (DisplayUtil.isFWVGA(mContext)) {
			layoutParams.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.fwvga_enhancer_progressbar_right_margin);
		}
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRelativeLayout.setLayoutParams(layoutParams);
	}
}
