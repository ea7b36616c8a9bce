/*
 * Renders a photo preset through the engine and posts the bitmap to a handler. A preset id is
 * looked up in PresetXML as a map of property maps keyed by position, and
 * getEffectListByProperties turns each non-default entry into a BaseEffect. DoEffect then feeds
 * each effect's parameter to the engine between a pre-render call and a post-render call, for
 * either the full image or a thumbnail. setMorphoEngine must be called before rendering, because
 * the effects reach the engine through this object; without it DoEffect returns null and nothing
 * is posted. renderEffect and renderThumbnails both send message 1, with arg1 0 or 1 and the
 * preset id in arg2.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.photoenhancer.MorphoEngine.ProcParam;
import com.htc.photoenhancer.gif.effect.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotoEffects {
	private static final String TAG = PhotoEffects.class.getName();
    private int aniDuration = 400;
    private boolean DEBUG = true;
	private Context	mContext = null;
    private String pathFile = null;
    private Handler mHandler = null;
    private Handler mRenderHandler = null;
	private int mDegree = 0;
	/**
	 * Holds presetXML.isIntial(). When it is true, the constructor logs an error and leaves the
	 * handlers, path, degree and duration unset, and isError reports true.
	 */
	private boolean bInitial = false;
    private PresetXML mPresetXML = null;
    public int sessionWidth = 0;
    public int sessionHeight = 0;
    /**
     * Package-private so that effect subclasses can call it as photoEffects.mMorphoEngine. It
     * stays null until setMorphoEngine is called.
     */
    MorphoEngine mMorphoEngine = null;
    private ImageBufferController mImageBufferController = null;
	
    /**
     * Create function
     * @param context
     * @param handler receives the rendered bitmaps
     * @param handler2 receives thumbnail render requests
     * @param path path of the photo file
     * @param degree rotation degree
     * @param duration animation duration
     * @param presetXML preset definitions
     */
	public PhotoEffects(Context context, Handler handler, Handler handler2, String path, int degree, int duration, PresetXML presetXML) {
		mContext = context;
		mPresetXML = presetXML;
		bInitial = mPresetXML.isIntial();
		// On this branch mHandler stays null, so renderEffect and renderThumbnails return at once.
		if (bInitial == true) {
		    Log.i(TAG, "Initial Error");
        }
        else {
        	mHandler = handler;
        	mRenderHandler = handler2;
		    setFileName(path);
		    setRotateDegree(degree);
            aniDuration = duration;
        }
	}
	
	public void setMorphoEngine(MorphoEngine engine){
		mMorphoEngine = engine;
	}
	
	public void setImageBufferController(ImageBufferController controller) {
		mImageBufferController = controller;
	}
	
	private void setFileName(String name) {
        pathFile = name;
    }
	
	/**
	 * Normalizes the degree. A negative value gets 360 added once, so -90 becomes 270, and a value
	 * above 360 takes the remainder, so 450 becomes 90. Exactly 360 is kept as is.
	 */
	private void setRotateDegree(int degree) {
		if (degree < 0) {
			degree += 360;
		}
		else if (degree > 360) {
			degree %= 360;
		}
		mDegree = degree;
		Log.d(TAG, "mDegree = " + mDegree);
	}
	
	/**
	 * Render bitmap by registered effect
	 * @param effectcallback effects to apply in order
	 * @param thumbnail true to render the thumbnail instead of the full image
	 * @return the rendered bitmap, or null
	 */
    private Bitmap DoEffect(List<BaseEffect> effectcallback, boolean thumbnail) {
    	if (DEBUG) {
    		Log.d(TAG, "DoEffect: Start Apply Effect");
        }
    	Bitmap dstBitmap = null;
		// With no effect list or no engine, it only logs and returns null, and callers then post
		// nothing.
		if(effectcallback == null || mMorphoEngine == null){
			Log.d(TAG,"DoEffect: effectcallback = " + effectcallback + ", mMorphoEngine = " + mMorphoEngine);
		}else{
    		// Both branches run the same sequence on separate engine calls: a pre-render, then one
    		// render per effect in list order, then a post-render that yields the bitmap.
    		if(true == thumbnail){
    			mMorphoEngine.preRenderThumbnail();
    	    	// An empty list, as when every entry has default settings, still makes one render
    	    	// call, with the first argument true and a null parameter.
    	    	if(effectcallback.isEmpty()){
    	    		mMorphoEngine.renderThumbnail(true,null);// render void preset render
    	    	}else{
			    	Iterator<BaseEffect> iter = effectcallback.iterator();
			        while(iter.hasNext()){
			        	BaseEffect effect = iter.next();
		        		
			        	// applyeffect parses property strings. A missing or non-numeric value
			        	// throws NumberFormatException, which reaches the catch in renderEffect or
			        	// renderThumbnails.
			        	ProcParam param = effect.applyeffect();
	        			mMorphoEngine.renderThumbnail(false,param);
	        		}
    	    	}
    			dstBitmap = mMorphoEngine.postThmubnailRender();
    		}else{
    			mMorphoEngine.preRender();
    	    	if(effectcallback.isEmpty()){
    	    		mMorphoEngine.render(true,null);// render void preset render
    	    	}else{
			    	Iterator<BaseEffect> iter = effectcallback.iterator();
			        while(iter.hasNext()){
			        	BaseEffect effect = iter.next();
	        			ProcParam param = effect.applyeffect();
	        			mMorphoEngine.render(false,param);
	        		}
    	    	}
    	    	dstBitmap = mMorphoEngine.postRender();
    		}
		}
    	return dstBitmap;
    }
    
    /**
     * Gets the property maps for a preset, taking the custom filter for id 100, and converts them
     * to effects; degree is not read here. It returns null if the lookup throws or yields null.
     */
    private List<BaseEffect> getEffectListByPresetId(int presetId, int degree, boolean thumbnail){
    	if (DEBUG) {
    		Log.d(TAG, "getEffectListByPresetId(int, int, boolean): Get Effect List...");
    	}
    	
    	List<BaseEffect> list = null;
    	
    	Map<Integer, Map<String, String>> effectPropertie = null;

		try {
				// 100 is the id of the custom preset
				if (100 == presetId) {
					Log.d(TAG, "PEConst.ID_CUSTOM_PRESET == mPresetId");
					effectPropertie = mPresetXML.getCustomFilter();
				} else 													{
					effectPropertie = mPresetXML.getPropertiesByPresetId(presetId);
					Log.d(TAG, "Preset Name: " + mPresetXML.getNameByPresetId(presetId));
				}
		} catch (Exception e) {
			Log.e(TAG, "getEffectListByPresetId: get properties failed");
			e.printStackTrace();
		} 
        
        if(null == effectPropertie){
        	Log.e(TAG, "null == effectPropertie");
        }else{
        	list = getEffectListByProperties(effectPropertie, thumbnail);
        }
		
    	return list;
    }
    
    /**
     * Same as the three-argument form but without the custom-preset branch, so id 100 goes to
     * getPropertiesByPresetId like any other id.
     */
    private List<BaseEffect> getEffectListByPresetId(int presetId, boolean thumbnail){
    	if (DEBUG) {
    		Log.d(TAG, "getEffectListByPresetId(int, boolean): Get Effect List...");
    	}
    	List<BaseEffect> list = null;
    	
    	Map<Integer, Map<String, String>> effectPropertie = null;
		try {
				effectPropertie = mPresetXML.getPropertiesByPresetId(presetId);
				Log.d(TAG, "Preset Name: " + mPresetXML.getNameByPresetId(presetId));
		} catch (Exception e) {
			Log.e(TAG, "getEffectListByPresetId: get properties failed");
			e.printStackTrace();
		} 
		if(null == effectPropertie){
        	Log.e(TAG, "null == effectPropertie");
        }else{
        	list = getEffectListByProperties(effectPropertie, thumbnail);
        }
		
		return list;
    }
    
    /**
     * Walks integer keys from 0 to size-1 in order, so entries must be keyed consecutively. For
     * example, keys 0, 1 and 3 give a size of 3: index 2 returns null and is skipped, and key 3 is
     * never visited.
     */
    private List<BaseEffect> getEffectListByProperties(Map<Integer, Map<String, String>> effectPropertie, boolean thumbnail){
    	// The capacity of 5 is only an initial size, and the list grows past it.
    	List<BaseEffect> list = new ArrayList<BaseEffect>(5);
    	try {
			
			for(int i = 0; i < effectPropertie.size(); i++){
				 Map<String, String> property = effectPropertie.get(i);
				 if (property == null) {
					Log.e(TAG, "getEffectListByProperties: Current preset property is null. Get Next property");
					continue;
				 }
				 
				 String effectName = property.get("name");
				 if(null == effectName){
					 continue;    			 
				 }
				 else if(effectName.equals("PH_NoEffect")){
					 if(!Utils.isDefaultSetting(property)){
						 break;// if effecttype is NoEffect, then break here, the remaining of the preset will be ignored.
					 }
				 }else{
					 // Unknown names leave newEffect null and are dropped. So are known effects
					 // for which Utils.isDefaultSetting returns true.
					 BaseEffect newEffect = null;
					 if(effectName.equals("PH_AutoEnhance")){
					     newEffect = new AutoEnhanceEffect(this);
	    			 }else if(effectName.equals("PH_Exposure")){
					     newEffect = new ExposureEffect(this);
					 }else if(effectName.equals("PH_Sharpness")){
					     newEffect = new SharpnessEffect(this);	
					 }else if(effectName.equals("PH_Contrast")){
					     newEffect = new ContrastEffect(this);
					 }else if(effectName.equals("PH_WhiteBalance")){
					     // PH_WhiteBalance maps to the temperature and tint effect.
					     newEffect = new TempAndTintEffect(this);
					 }else if(effectName.equals("PH_Saturation")){
					     newEffect = new SaturationEffect(this);
					 }else if(effectName.equals("PH_Noise")){
					     newEffect = new NoiseEffect(this);
					 }else if(effectName.equals("PH_Vignette")){
					     newEffect = new VignetteEffect(this);
					 }else if(effectName.equals("PH_Levels")){
					     newEffect = new LevelsEffect(this);
					 }
					 else if(effectName.equals("PH_Brightness")){
					     newEffect = new BrightnessEffect(this);
					 }
					 
					 if((!Utils.isDefaultSetting(property)) &&  (null != newEffect)){
						 // The effect keeps this property map and parses it only later, when
						 // DoEffect calls applyeffect.
						 newEffect.setProperty(property);
						 list.add(newEffect);		
					 }
				 }
			}
			
			if(0 == list.size()){
				Log.d(TAG, "getEffectListByProperties: No Effect");
			}
			
			return list;
			
		} catch (Exception e) {
			Log.e(TAG, "getEffectListByProperties: Get preset effect list error");
			e.printStackTrace();
		}
		return null;
    }
       
	/**
	 * Renders preset prId at full size on the calling thread and posts it as message 1, with arg1
	 * 0 and arg2 prId. It does nothing if mHandler is null, and a null bitmap or any exception
	 * posts nothing.
	 */
	public void renderEffect(int prId, int degree) {
		if (mHandler == null)
		{
			Log.w(TAG, "RenderEffectRunnable: mHandler is null");
			return;
		}
		Bitmap resizedBitmap = null;
        
		try {
			if (DEBUG) {
	    		Log.d(TAG, "renderFunction: begin do effect bitmap by handler");
	    	}
		    resizedBitmap = DoEffect(getEffectListByPresetId(prId,degree,false),false);
			
			if (resizedBitmap != null) {
				if (DEBUG) {
		    		Log.d(TAG, "renderFunction: Return bitmap by handler");
		    	}
				// Checked again after rendering, in case the field was cleared in the meantime.
				if (mHandler == null)
				{
					Log.w(TAG, "renderFunction: mHandler is null");
					return;
				}
				Message msg = mHandler.obtainMessage(1);
				msg.arg1 = 0;
				msg.arg2 = prId;
				msg.obj = resizedBitmap;
				mHandler.sendMessage(msg);
				
				Log.d(TAG, "renderFunction: Preview thread "+ prId + " end");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.gc();
	}

	/**
	 * Sends message 2008 with the newest custom preset's position in arg1 to mRenderHandler.
	 * Position 0 and positions at or beyond the preset count are ignored.
	 */
	public void RenderThumbnailForNewlyAddedCutsomEffect(){
		if(DEBUG){
			Log.d(TAG, "Start RenderThumbnailForNewlyAddedCutsomEffect custom preset = " + mPresetXML.getLatestCustomEffectPosition());
		}
		int position = mPresetXML.getLatestCustomEffectPosition();
		if(null != mRenderHandler && position > 0 && position < mPresetXML.getPresetSize()){
			Message msg = mRenderHandler.obtainMessage(2008);
			msg.arg1 = position;
			mRenderHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Renders the thumbnail for a preset position, with no custom-filter branch, and posts it as
	 * message 1, with arg1 1 and arg2 the position.
	 */
	public void renderThumbnails(int position){
		if (mHandler == null)
		{
			Log.w(TAG, "RenderThumbnailRunnable: mHandler is null");
			return;
		}		
		List<BaseEffect> effectcallback = null;
		Bitmap resizedBitmap = null;		
		try {
			effectcallback = getEffectListByPresetId(position,true);
			resizedBitmap = DoEffect(effectcallback,true);
            
			if (null == resizedBitmap) {
				Log.w(TAG, "null == tmpBitmap");
			}else{
				
				// Posts a mutable ARGB_8888 copy instead of the bitmap the engine returned.
				Bitmap newMap = resizedBitmap.copy(Bitmap.Config.ARGB_8888, true);
				
				// Reads the field once into a local, so the null check and the send use the same
				// handler.
				Handler handler = mHandler;
				if (handler == null)
				{
					Log.w(TAG, "renderThumbnails: mHandler is null");
					return;
				}
				Message msg = handler.obtainMessage(1);
				msg.arg1 = 1;
				msg.arg2 = position;
				msg.obj = newMap;
				handler.sendMessage(msg);
			}	
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * True when the preset data reported an initialization failure at construction.
	 */
	public boolean isError() {
	    return bInitial;
    }

    // Release the handler and context references.
	public void releaseResource() {
		// mRenderHandler and the engine are kept. Later render calls return early because mHandler
		// is null.
		if (mHandler != null) {
			if (DEBUG) {
		    	Log.d(TAG, "Release handler");
		    }
			mHandler = null;
		}
		if (mContext != null) {
			if (DEBUG) {
		    	Log.d(TAG, "Release context");
		    }
			mContext = null;
		}
	}

}
