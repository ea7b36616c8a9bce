package com.htc.liveretouch.groupretouch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.htc.liveretouch.EditorActivityBase;
import com.htc.liveretouch.R;
import com.htc.liveretouch.groupretouch.GroupRetouchEngine;
import com.htc.liveretouch.groupretouch.ImageUtils;
import com.htc.liveretouch.groupretouch.model.FaceRect;

import java.util.ArrayList;

/**
 * The view for drawing face mark and providing touch feature.
 *
 */
public class FaceMarkViewContainer extends View {

	/**
	 * The line width of face mark circle
	 */
	private int mLineWidth = 0;
	/**
	 * The edge width of face mark circle
	 */
	private int mEdgeWidth = 0;
	/**
	 * The offset setting of face mark circle
	 */
	private int dr = 0;
	/**
	 * The inside edge color of face mark circle
	 */
	private int inside_edge_color = 0;
	/**
	 * The outside edge color of face mark circle
	 */
	private int outside_edge_color = 0;
	/**
	 * The non-selected line color of face mark circle
	 */
	private int nonselected_line_color = 0;
	/**
	 * The selected line color of face mark circle
	 */
	private int selected_line_background_color = 0;
	/**
	 * The overlay color of face mark circle
	 */
	private int overlay_color = 0;
	/**
	 * The array list of face rects
	 */
	private ArrayList<FaceRect> mFaceRects;
	/**
	 * The selected face index of face rects
	 */
	private int mSelectedIndex;
	/**
	 * The object of group retouch engine.
	 */
	private GroupRetouchEngine mGroupRetouchEngine;
	
	/**
	 * The face mark view container structure  
	 * @param context The context of FaceMarkViewContainer
	 * @param faceRects The array list of face rects
	 * @param groupRetouchEngine The object of group retouch engine
	 */
	public FaceMarkViewContainer(Context context,ArrayList<FaceRect> faceRects,GroupRetouchEngine groupRetouchEngine){
		super(context);
		mFaceRects = faceRects;
		mGroupRetouchEngine = groupRetouchEngine;
		// The engine must not be null here, and the context must be an EditorActivityBase, or this
		// constructor throws.
		mSelectedIndex = mGroupRetouchEngine.getSelectedFaceIndex();
		if(getContext()!=null&&getContext().getResources()!=null){
			mLineWidth = getContext().getResources().getDimensionPixelSize(R.dimen.liveretouch_face_mark_circle_line_width);
			mEdgeWidth = getContext().getResources().getDimensionPixelSize(R.dimen.liveretouch_face_mark_circle_edge_width);
			// Offset of each edge circle from the line radius. For example, a line width of 6 and
			// an edge width of 2 give dr = 5. The line then covers r-3 to r+3, and the edges cover
			// r-6 to r-4 and r+4 to r+6.
			dr = mLineWidth/2+mEdgeWidth;
			Log.v("FaceMarkViewContainer","dr = "+dr);
			inside_edge_color = getContext().getResources().getColor(R.color.liveretouch_inside_edge_color);
			outside_edge_color = getContext().getResources().getColor(R.color.liveretouch_outside_edge_color);
			nonselected_line_color = getContext().getResources().getColor(R.color.liveretouch_nonselected_line_color);
			selected_line_background_color = getContext().getResources().getColor(R.color.liveretouch_selected_line_background_color);
			overlay_color = ((EditorActivityBase) context).getCategoryColor();
		}else{
			// Widths and colors stay 0 here, and a color of 0 is fully transparent.
			Log.w("FaceMarkViewContainer","resources was not found");
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Log.v("FaceMarkViewContainer","draw() - start");
		// The loop index is the face index, so null entries still keep later faces matched to the
		// engine's selected index.
		for(int i=0;i<mFaceRects.size();i++){
			FaceRect faceRect = mFaceRects.get(i);
			if(faceRect!=null){
				Rect rect = faceRect.getRect();
				if(rect!=null)
					drawFaceMarkCircle(canvas,rect,i==mSelectedIndex);
			}
		}
		super.draw(canvas);
		Log.v("FaceMarkViewContainer","draw() - end");
	}
	
	/**
	 * Draws face mark circle.
	 * @param canvas The canvas of face mark circle
	 * @param faceRect The rect of face
	 * @param isSelectedIndex True is when selected index equals to index
	 */
	private void drawFaceMarkCircle(Canvas canvas,Rect faceRect,boolean isSelectedIndex){
		if(canvas==null){
			Log.w("FaceMarkViewContainer","drawFaceRectCircle() - canvas is null");
			return;
		}
		if(faceRect==null){
			Log.w("FaceMarkViewContainer","drawFaceRectCircle() - faceRect is null");
			return;
		}
		
		float r = ImageUtils.getRectRadius(faceRect);
		Log.v("FaceMarkViewContainer","drawFaceRectCircle() - radius = "+r);
		Paint line_paint = new Paint();
		line_paint.setStyle(Paint.Style.STROKE);
		line_paint.setAntiAlias(true);
		
		//inside edge
		line_paint.setStrokeWidth(mEdgeWidth);
		line_paint.setColor(inside_edge_color);
		canvas.drawCircle(faceRect.centerX(), faceRect.centerY(), r-dr, line_paint);
		
		//outside edge
		line_paint.setColor(outside_edge_color);
        canvas.drawCircle(faceRect.centerX(), faceRect.centerY(), r+dr, line_paint);
        
        line_paint.setStrokeWidth(mLineWidth);
        
        if(isSelectedIndex){
			//line
			line_paint.setColor(selected_line_background_color);
			canvas.drawCircle(faceRect.centerX(), faceRect.centerY(), r, line_paint);
			// Painted over the background color on the same circle, so a translucent overlay color
			// blends with it.
			line_paint.setColor(overlay_color);
			canvas.drawCircle(faceRect.centerX(), faceRect.centerY(), r, line_paint);
		}else{
			//line
			line_paint.setColor(nonselected_line_color);
			canvas.drawCircle(faceRect.centerX(), faceRect.centerY(), r, line_paint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any event type that lands inside a face reselects it. Returning false for touches
		// outside faces lets other views handle them.
		if(eventContainsFace(event.getX(),event.getY())){
			if(mGroupRetouchEngine!=null){
				mGroupRetouchEngine.setSelectedFaceIndex(mSelectedIndex);
			}
			invalidate();
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * To know if a face's location includes the touching point; selects that face if so.
	 * @param x The x-axis of touching point
	 * @param y The y-axis of touching point
	 * @return True if touching point in a face
	 */
	private boolean eventContainsFace(float x,float y){
		// A ratio of 1.0 keeps the rectangle coordinates as they are.
		float ratio = 1.0f;
		int index = 0;
		// Faces are checked in list order, so where circles overlap, the lower index wins.
		for(FaceRect faceRect:mFaceRects){
			if(faceRect!=null){
				Rect rect = faceRect.getRect();
				if(rect!=null){
					Rect faceRectRatio = new Rect((int)(rect.left/ratio),(int)(rect.top/ratio),(int)(rect.right/ratio),(int)(rect.bottom/ratio));
					float radius = getRadius(faceRectRatio);
					if(checkDistance(radius, x, y, faceRectRatio.centerX(), faceRectRatio.centerY())){
						mSelectedIndex = index;
						Log.d("FaceMarkViewContainer","Click face :"+index);
						return true;
					}		
				}
			}	
			index++;
		}
		return false;
	}
	
	/**
	 * To know the distance is smaller than radius value.
	 * @param r The radius value of circle.
	 * @param xA The first point of x-axis.
	 * @param yA The first point of y-axis.
	 * @param xB The second point of x-axis.
	 * @param yB The second point of y-axis.
	 * @return True if distance is smaller than radius value.
	 */
	private boolean checkDistance(float r,float xA,float yA,int xB,int yB){
		// Touch coordinates are truncated to int before the squared distance is taken.
		float distance = getSquareOfDistance((int)xA,(int)yA,xB,yB);
		return distance<(r*r);
	}
	
	/**
	 * To get the square of distance between two points
	 * @param xA The first point of x-axis.
	 * @param yA The first point of y-axis.
	 * @param xB The second point of x-axis.
	 * @param yB The second point of y-axis.
	 * @return The square of distance between two points
	 */
	private int getSquareOfDistance(int xA,int yA,int xB,int yB){
		return (xA-xB)*(xA-xB)+(yA-yB)*(yA-yB);
	}
	
	/**
	 * To get radius value
	 * @param rect The rect value of face.
	 * @return The radius value of face
	 */
	private float getRadius(Rect rect){
		// Integer division happens before widening to float. For example, width 101 and height 80
		// give 90, not 90.5.
		return (rect.width()+rect.height())/2;
	}
}
