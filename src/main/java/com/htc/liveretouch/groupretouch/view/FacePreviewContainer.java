/*
 * Draws one thumbnail bitmap per face slot, taken from the engine's face preview map and chosen by
 * the engine's per-slot index array. Nothing is drawn unless both the map and the index array
 * exist and the face rect list has the same length as the index array.
 */
package com.htc.liveretouch.groupretouch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.almalence.Seamless;
import com.htc.liveretouch.groupretouch.GroupRetouchEngine;
import com.htc.liveretouch.groupretouch.model.FaceRect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The face preview grid.
 *	 
 */
public class FacePreviewContainer extends View {

	/**
	 * The array list of face rects
	 */
	private ArrayList<FaceRect> mFaceRects;
	/**
	 * The object of group retouch engine.
	 */
	private GroupRetouchEngine mGroupRetouchEngine;

	/**
	 * The face preview container structure
	 * @param context The context of FacePreviewContainer
	 * @param faceRects The array list of face rects
	 * @param groupRetouchEngine The object of group retouch engine
	 */
	public FacePreviewContainer(Context context,
			ArrayList<FaceRect> faceRects, GroupRetouchEngine groupRetouchEngine) {
		super(context);
		mGroupRetouchEngine = groupRetouchEngine;
		mFaceRects = faceRects;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Log.v("FacePreviewContainer","draw() - start");
		Map <Integer, List<Seamless.FaceThumb> > facePreviewMap = mGroupRetouchEngine.getFacePreviewMap();
		int[] arraryOfFaceIndex = mGroupRetouchEngine.getArraryOfFaceIndex();
		if(facePreviewMap == null){
			Log.v("FacePreviewContainer","draw() - facePreviewMap is null)");
			return;
		}else if(arraryOfFaceIndex == null){
			Log.v("FacePreviewContainer","draw() - arraryOfFaceIndex is null");
			return;
		}else if((mFaceRects!=null)&&(mFaceRects.size()==arraryOfFaceIndex.length)){
			Log.v("FacePreviewContainer","draw() - draw each selected face");
			for(int i=0;i<arraryOfFaceIndex.length;i++){
				Integer index = new Integer(i);
				List<Seamless.FaceThumb> facelist = facePreviewMap.get(index);
				if(facelist!= null){
					int faceIndex = arraryOfFaceIndex[i];
					if(mFaceRects.get(i)!=null){
						Rect rect = mFaceRects.get(i).getRect();
						// The index array value picks which candidate thumbnail of slot i is
						// shown; for example, arraryOfFaceIndex[2] == 1 draws the second thumbnail
						// listed under key 2. The face rect only gates drawing, and the bitmap is
						// placed at the thumbnail's own rect origin.
						Seamless.FaceThumb face = facelist.get(faceIndex);
						if(face!=null&&rect!=null)
							canvas.drawBitmap(face.mBitmap, face.mRect.left, face.mRect.top, new Paint());
					}
				}
			}
			// Only this path reaches super.draw; the early returns above skip it.
			super.draw(canvas);
			Log.v("FacePreviewContainer","draw() - end");
		}else{
			Log.v("FacePreviewContainer","draw() - mFaceRects is null or size is not equal");
		}
	}
	

}
