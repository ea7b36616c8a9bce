/*
 * Holds a theme choice, its asset bitmaps and a set of user-defined settings (mask, rotation, 3D
 * toggle, color and intensity triples), and can copy those settings or recycle the assets.
 */
package com.htc.fractal;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.EnumSet;

public class Elements {
	private ElementsTheme mTheme = Elements.ElementsTheme.SAKURA;
	private Bitmap[] mAssetsArray = null;
	private Bitmap mUserDefMask = null;
	private float mUserDefRotation = 0.0f;
	private boolean mUserDefToggle3D = false;
	private int[] mUserDefColor = {255, 255, 255};
	/**
	 * Indexed as intensity, velocity and scale, the order in which setUserDefIntensity writes
	 * them.
	 */
	private int[] mUserDefIntensity = {0, 50, 50};
	
	public enum ElementsTheme {
		SAKURA(0),
		DANDELION(1),
		MAPLE(2),
		SNOW(3),
		RIBBONS(4),
		LIGHTSPOT(5),
		ROSE(6),
		BUBBLE(7),
		SNOW2(8),
		DUST(9),
		SHAPE(10),
		FOG(11),
		
		// When adding new theme, it must be placed in
		// front of this max number.
		NUM_OF_ElementsTheme(12);
		
		private final int value;
		ElementsTheme(int value) { this.value = value; }
		public int getValue() { return this.value; }
		
		/**
		 * Filled at class initialization with every constant, NUM_OF_ElementsTheme included, keyed
		 * by its value.
		 */
		private static SparseArray<ElementsTheme> mElementsThemeArray = new SparseArray<ElementsTheme>(); 
		static { 
		   for (ElementsTheme type : EnumSet.allOf(ElementsTheme.class))
		       mElementsThemeArray.put(type.getValue(), type); 
		} 		
	}
	
	public Elements(ElementsTheme theme, Bitmap[] assetsArray) {
		mTheme = theme;
		mAssetsArray = assetsArray;
	}
	
	public ElementsTheme getTheme() { 
		return mTheme; 
	} 
	
	public Bitmap[] getAssetsArray() {
		return mAssetsArray;
	}
		
	public void setUserDefMask(Bitmap userDefMask) {
		mUserDefMask = userDefMask;
	}
	
	public void setUserDefRotation(float rotation) {
		mUserDefRotation = rotation;
	}
	
	public void setUserDefColor(int R, int G, int B) {
		mUserDefColor[0] = R;
		mUserDefColor[1] = G;
		mUserDefColor[2] = B;
	}
	
	public void setUserDefToggle3D(boolean bToggle3D) {
		mUserDefToggle3D = bToggle3D;
	}
	
	public void setUserDefIntensity(int intensity, int velocity, int scale) {
		mUserDefIntensity[0] = intensity;
		mUserDefIntensity[1] = velocity;
		mUserDefIntensity[2] = scale;
	}	

	public Bitmap getUserDefMask() {
		return mUserDefMask;
	}
	
	public float getUserDefRotation() {
		return mUserDefRotation;
	}

	
	public boolean getUserDefToggle3D() {
		return mUserDefToggle3D;
	}
	
	/**
	 * Returns the internal array itself, so writes by the caller change this object's color;
	 * getUserDefIntensity behaves the same way.
	 */
	public int[] getUserDefColor() {
		return mUserDefColor;
	}
	
	public int[] getUserDefIntensity() {
		return mUserDefIntensity;
	}
	
	/**
	 * The new array holds the same Bitmap objects, so recycling assets through either copy
	 * recycles them for both. Color and intensity are copied element by element into the clone's
	 * own arrays.
	 */
	@Override
	public Elements clone() {
		int assetsSize = mAssetsArray.length;
		Bitmap[] copiedAssetsArray = new Bitmap[assetsSize];
		for (int i=0; i<assetsSize; i++) {
			copiedAssetsArray[i] = mAssetsArray[i];
		}
		Elements copiedElements = new Elements(mTheme, copiedAssetsArray);
		copiedElements.setUserDefMask(mUserDefMask);
		copiedElements.setUserDefRotation(mUserDefRotation);
		copiedElements.setUserDefToggle3D(mUserDefToggle3D);
		copiedElements.setUserDefColor(mUserDefColor[0], mUserDefColor[1], mUserDefColor[2]);
		copiedElements.setUserDefIntensity(mUserDefIntensity[0], mUserDefIntensity[1], mUserDefIntensity[2]);
		return copiedElements;
	}
	
	/**
	 * Recycles each non-null asset and clears the array reference; the user-defined mask is left
	 * alone.
	 */
	public void recyclePredefinedAsset() {
		if (mAssetsArray != null) {
			for (int i=0; i<mAssetsArray.length; i++) {
				if (mAssetsArray[i] != null) {
					mAssetsArray[i].recycle();
					mAssetsArray[i] = null;
				}
			}
			mAssetsArray = null;			
		}
	}
}
