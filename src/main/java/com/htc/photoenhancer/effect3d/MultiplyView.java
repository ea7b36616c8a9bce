/*
 * A custom view that, while selected, paints an optional shadow drawable and then a drawable
 * tinted with the theme color, and swaps which of two paired text views is visible. Callers must
 * set the multiply resource id and the text views before it draws. The theme color is read once in
 * the constructor and is also applied to the highlight text. Visibility switches happen inside
 * onDraw, so they follow selection only when the view redraws.
 */
package com.htc.photoenhancer.effect3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.htc.photoenhancer.CustSkinnable;

public class MultiplyView extends View{
	private final Context myContext;	
	
	private TextView m_HighlightTextView = null;
	private TextView m_NormalTextView = null;
	
	private int m_nMultiplyDrawablePressedId = 0;
	private int m_nShadowResId = 0;
	private int m_nMultiplyColor = 0;
	
	public MultiplyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;
		
		// Read once here, so a theme color change afterward is not picked up by this instance.
		m_nMultiplyColor = CustSkinnable.getColor_Theme(myContext);
	}

	/**
	 * @param nMultiplyDrawablePressedId the m_nMultiplyDrawablePressedId to set
	 */
	public void setMultiplyResId(int nMultiplyDrawablePressedId) {
		m_nMultiplyDrawablePressedId = nMultiplyDrawablePressedId;
	}
	
	public void setShadowResId(int nShadowResId) {
		m_nShadowResId = nShadowResId;
	}
	
	/**
	 * HighlightTextView must be non-null, since its text color is set immediately.
	 */
	public void setHighlightTextView(TextView NormalTextView, TextView HighlightTextView) {
		m_NormalTextView = NormalTextView;
		m_HighlightTextView = HighlightTextView;
		m_HighlightTextView.setTextColor(m_nMultiplyColor);
	}
	
	private void showHighlightTextView(boolean bVisible) {
		if(m_HighlightTextView != null || m_NormalTextView != null) {
			if(bVisible) {
				m_HighlightTextView.setVisibility(View.VISIBLE);
				m_NormalTextView.setVisibility(View.INVISIBLE);
			}	
			else {
				m_HighlightTextView.setVisibility(View.INVISIBLE);
				m_NormalTextView.setVisibility(View.VISIBLE);
			}
		}			
	}
	
	private void drawMultiplyImage(Canvas canvas) {
		
		Drawable drawable = null;
		
		// An id of 0 means no shadow. The shadow is drawn first so the tinted image lands on top
		// of it.
		if(m_nShadowResId != 0) {
			drawable = myContext.getResources().getDrawable(m_nShadowResId);
			if(drawable != null) {				
				drawable.setBounds(0, 0, getWidth(), getHeight());
				drawable.draw(canvas);
			}
		}	
	
		// Fetched on every draw. If setMultiplyResId was never called the id is 0, and the lookup
		// throws Resources.NotFoundException.
		drawable = myContext.getResources().getDrawable(m_nMultiplyDrawablePressedId);
		
		if(drawable != null) {
			// SRC_ATOP keeps the drawable's alpha shape and replaces its colors with the theme
			// color.
			drawable.setColorFilter(m_nMultiplyColor, PorterDuff.Mode.SRC_ATOP);
			drawable.setBounds(0, 0, getWidth(), getHeight());
			drawable.draw(canvas);
		}				
	}
	
	@Override
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);
		
		// When not selected, nothing is painted beyond what View itself draws.
		if(isSelected()) {
			drawMultiplyImage(canvas);
			showHighlightTextView(true);
		}
		else 
			showHighlightTextView(false);
	}
}
