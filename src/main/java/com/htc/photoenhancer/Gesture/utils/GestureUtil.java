/*
 * Maps touch points from a drawing view's pixel space into a displayed image's pixel space by
 * scaling each axis by image size over view size. getGestureTrackingXY runs getFocusXY over a list
 * of points and collects the results.
 */
package com.htc.photoenhancer.Gesture.utils;

import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GestureUtil {

	public static List<PointF> getGestureTrackingXY(List<PointF> listTmp, int nImageOriWidth , int nImageOriHeight, int width , int height){//listTmp-触摸点 mImageOriWidth-显示图片宽度 mImageOriHeight-显示图片高度 viewW--画板宽度 viewH-画板高度
		
		List<PointF> listRet = new ArrayList<PointF>();
		for(int i = 0; i < listTmp.size(); i++) {
        	PointF tmp = new PointF();
            // Coordinates are truncated to int before mapping. Image width and height must be
            // positive, because a null result from getFocusXY is dereferenced on the next line.
            int[] nXY = getFocusXY((int)listTmp.get(i).x, (int)listTmp.get(i).y, nImageOriWidth, nImageOriHeight, width, height);
        	tmp.x=nXY[0];
        	tmp.y=nXY[1];
        	listRet.add(tmp);
        }
		
		return listRet;
	}
	
	public static int[] getFocusXY(int x, int y, int nImageOriWidth , int nImageOriHeight, int width , int height) {//x-当前触摸点x坐标 y-当前触摸点y坐标 mImageOriWidth-显示图片宽度 mImageOriHeight-显示图片高度 viewW--画板宽度 viewH-画板高度
        int[] f = null;
        if(nImageOriWidth>0 && nImageOriHeight>0) {
            f = new int[2];
            int screenX = x ;
            int screenY = y ;

            // calculate image position
            f[0] = screenX*nImageOriWidth/width;
            f[1] = screenY*nImageOriHeight/height;
            
            Log.d("GestureUtil", String.format("getFoucsXY(): (x,y)=(%d,%d), (imageX,imageY)=(%d,%d)", x, y, f[0], f[1]));
        }else{
        	Log.d("GestureUtil", "getFoucsXY() fail. mImageOriWidth or mImageOriHeight is less than 0");
        }

        return f;
    }
	

}
