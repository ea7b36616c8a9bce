/*
 * An ImageView that shows a selected-icon bitmap only while checked and draws nothing of its own
 * in the Off state. Both constructors capture Resources first, because initialize decodes the icon
 * from them. setChecked and setReset change the state and call invalidate only when the state
 * actually changes, so repeated calls cause no redraw.
 */
package com.htc.liveretouch.timebreakin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.htc.liveretouch.R;

public class ThumbnailCheckBox extends ImageView{
	public enum checkBoxState{
		Off,
		On,
		Pressed
	};

	private RectF bounds;
	private Bitmap iconOn;
    private Paint normalPaint; 
    private Resources res;
    
	private checkBoxState state = checkBoxState.Off;
	
	public ThumbnailCheckBox(Context context) {
		super(context);
		// res must be set before initialize, because decodeResource reads it.
		res = context.getResources();
		
		initialize();
	}

    public ThumbnailCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        res = context.getResources();
        
        initialize();
    }
    
	private void initialize(){
		bounds = null;
		normalPaint = new Paint();
		iconOn = BitmapFactory.decodeResource(res, R.drawable.homepersonalize_icon_btn_selected_dark);
		setImageBitmap(iconOn);
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		// Captured once from the size at the first draw. Later size changes do not update it.
		if(bounds == null){
			bounds = new RectF(0, 0, getWidth(), getHeight());
		}
		
		switch(state){
		// Skipping super.onDraw hides only the icon drawable. View.draw still paints the
		// background.
		case Off:
			break;
		case On:
		// Pressed falls through and draws exactly like On.
		case Pressed:
		default:
			super.onDraw(canvas);			
		}		
	}
	
	public void setChecked(){
		// Unlike setReset, this logs on every call, even when the box is already checked.
		Log.v("ThumbnailCheckBox", "setPress() - w:" + this.getWidth() + ",h:" + this.getHeight());
		
		if(state != checkBoxState.On){
			state = checkBoxState.On;
			invalidate();
		}
	}
	
	public void setReset(){
		if(state != checkBoxState.Off){
			state = checkBoxState.Off;
			Log.v("ThumbnailCheckBox", "setReset() - w:" + this.getWidth() + ",h:" + this.getHeight());
			invalidate();
		}
	}
}
