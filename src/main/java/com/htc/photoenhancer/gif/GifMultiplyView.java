/*
 * A selectable overlay view. While it is selected, each draw paints an optional shadow drawable
 * and then a drawable tinted with the theme color, and shows the highlight text view in place of
 * the normal one; when not selected, it only swaps the text views back. The owner sets the
 * drawable IDs and the text view pair through the setters, and the theme color is read once in the
 * constructor.
 */
package com.htc.photoenhancer.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.htc.photoenhancer.CustSkinnable;

/**
 * This class is for some view like filter view, 3d effect view, to show some
 * highlight feature when touch that view.
 */
public class GifMultiplyView extends View {
	public final static int ID_OVERLAY_COLOR = com.htc.photoenhancer.R.color.overlay_color;
    
	private final Context myContext;
	private TextView m_HighlightTextView = null;
	private TextView m_NormalTextView = null;

	private int m_nMultiplyDrawablePressedId = 0;
	private int m_nShadowResId = 0;
	private int m_nMultiplyColor = 0;
    
	public GifMultiplyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;

		// Used both as the tint in drawMultiplyImage and as the highlight text color.
		m_nMultiplyColor = CustSkinnable.getColor_Theme(myContext);

	}

	/**
	 * drawMultiplyImage loads this ID with no zero check whenever the view is selected, so it
	 * needs a valid drawable resource before the first selected draw.
	 */
	public void setMultiplyResId(int rId) {
		m_nMultiplyDrawablePressedId = rId;
	}
    
	public void setShadowResId(int rId) {
		m_nShadowResId = rId;
	}
    
	public void setHighlightTextView(TextView normalTextView,
			TextView HighlightTextView) {
		m_NormalTextView = normalTextView;
		m_HighlightTextView = HighlightTextView;
		// Both views must be non-null; the highlight one is recolored at once.
		m_HighlightTextView.setTextColor(m_nMultiplyColor);
	}
    
	private void showHighlightTextView(boolean bShowHight) {

		// Returns only when neither view is set, so both must be supplied together, as
		// setHighlightTextView does.
		if (m_HighlightTextView == null && m_NormalTextView == null) {
			return;
		}

		if (bShowHight) {
			m_HighlightTextView.setVisibility(View.VISIBLE);
			m_NormalTextView.setVisibility(View.INVISIBLE);
		} else {
			m_HighlightTextView.setVisibility(View.INVISIBLE);
			m_NormalTextView.setVisibility(View.VISIBLE);
		}
	}
    
    private void drawMultiplyImage(Canvas canvas){
    	// Zero means no shadow. The shadow is drawn first so the tinted image lies over it.
    	if(m_nShadowResId!=0){	    	
    		Drawable i = myContext.getResources().getDrawable(m_nShadowResId);
    		if(i!=null){
    			i.setBounds(0, 0, getWidth(), getHeight());
    			i.draw(canvas);
    		}
		}
		Drawable i = myContext.getResources().getDrawable(
				m_nMultiplyDrawablePressedId);
		if (i != null) {
			// SRC_ATOP keeps the drawable's alpha and replaces its color with the theme color.
			i.setColorFilter(m_nMultiplyColor, PorterDuff.Mode.SRC_ATOP);
			i.setBounds(0, 0, getWidth(), getHeight());
			i.draw(canvas);
		}    	
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Visibility is re-synced on every draw, so the text views follow the selected state only
		// when this view redraws.
		if (isSelected()) {
			drawMultiplyImage(canvas);
			showHighlightTextView(true);
            
		} else {
			showHighlightTextView(false);
		}
	}
}
