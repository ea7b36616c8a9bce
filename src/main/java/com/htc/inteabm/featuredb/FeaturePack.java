package com.htc.inteabm.featuredb;

import android.util.Log;

import com.htc.inteabm.faceapp.FaceInfo;

import java.nio.FloatBuffer;

/**
 * FeaturePack: pack features, return float array
 * method:
 * GetFeatureArray(..): return float array for final feature
 * ResetFaceFeature(..): reset face features with 0.0 values
 * GetUseORBFeature(..): whether a feature version contains ORB features
 * PrepareFinalFeatures(..): allocate a buffer sized for a feature version
 * FeaturesVersionUpgrade2To3(..): drop ORB features from a version 2 feature
 */
public class FeaturePack {
	private final String TAG = "FeaturePack";
	final int VER_FEATURE_UNKNOWN = 0; 
	static final int VER_FEATURE_IN_DOUBLE = 1; // color + texture + ORB + face
	static final int VER_FEATURE_IN_FLOAT = 2; // color + texture + ORB + face
	static final int VER_FEATURE_ADD_TIME_AND_GPS = 4; // version 4: no ORB features
	final int VER_FEATURE_COLOR_TEXTURE_FACE = 3; // version 3: color + texture + face
	
    /**
     * Layout is color 108 (15+81+12), then texture 45, ORB 150 and face 2, for a total of 305.
     * Versions without ORB hold 155 values.
     */
    private final int VIMA_COLOR_COUNT = 15 + 81 + 12;
    private final int VIMA_TEXTURE_COUNT = 45;
    private final int ORB_FEATURE_COUNT = 150;	
    private final int FACE_FEATURE_COUNT = 2;
    private final int TOTAL_FEATURE_COUNT = VIMA_COLOR_COUNT + VIMA_TEXTURE_COUNT + ORB_FEATURE_COUNT + FACE_FEATURE_COUNT;
    
    public FeaturePack(){
    }

    public float[] FeaturesVersionUpgrade2To3(float[] in)
    {
	    float[] retfea = null;
		// Only a full 305-value vector is accepted. Any other length is logged and null is
		// returned.
		if( in.length != TOTAL_FEATURE_COUNT ){
			Log.e(TAG, "FeaturesVersionUpgrade2To3: wrong length of feature length");
		}else {
			FloatBuffer fb = PrepareFinalFeatures(VER_FEATURE_COLOR_TEXTURE_FACE);
			fb.put(in, 0, VIMA_COLOR_COUNT);
			fb.put(in, VIMA_COLOR_COUNT, VIMA_TEXTURE_COUNT);
			// The 150 ORB values are skipped. The two face values at offsets 303..304 land at
			// 153..154.
			fb.put(in, VIMA_COLOR_COUNT + VIMA_TEXTURE_COUNT + ORB_FEATURE_COUNT, FACE_FEATURE_COUNT);			
			retfea = fb.array();
		}
		return retfea;
	
    }
    
    /**
     * Only versions 2 and 3 have a size here. Any other version returns null.
     */
    public FloatBuffer PrepareFinalFeatures(int version){
		FloatBuffer fb = null;
		
		switch(version){		
			case FeaturePack.VER_FEATURE_IN_FLOAT:
				fb = FloatBuffer.allocate(TOTAL_FEATURE_COUNT);
				break;
			case VER_FEATURE_COLOR_TEXTURE_FACE:
				fb = FloatBuffer.allocate(VIMA_COLOR_COUNT + VIMA_TEXTURE_COUNT + FACE_FEATURE_COUNT);
				break;
			default:
				break;
		}		
		return fb;
    }
    
    /**
     * An unknown version is logged and reported as false, so GetFeatureArray gives it the
     * 155-value layout.
     */
    public boolean GetUseORBFeature(int version){
		boolean ret = false;
		switch(version){
		case FeaturePack.VER_FEATURE_IN_DOUBLE:
		case FeaturePack.VER_FEATURE_IN_FLOAT:
			ret = true;
			break;
		case VER_FEATURE_COLOR_TEXTURE_FACE:
		case FeaturePack.VER_FEATURE_ADD_TIME_AND_GPS:
			ret = false;
			break;
		default:
			Log.e(TAG, "GetUseORBFeature: No supported version " + version);
			break;
		}
		return ret;
	}
    
    /**
     *  @param  version feature version
     *  @param  color color features
     *  @param  texture texture features
     *  @param  face face and how many face found. If cannot find faces  face.length=0; if doesn't use faces then face = null 
     *  @param  orb  ORB feature. null if unavailable, zeros are stored then
     */
    public float[] GetFeatureArray(int version, FloatBuffer color, FloatBuffer texture, FaceInfo[] face, float[] orb) {
		float[] ret = null;
			
		if(GetUseORBFeature(version)){
			ret = new float [TOTAL_FEATURE_COUNT];
		}else {
			ret = new float [VIMA_COLOR_COUNT + VIMA_TEXTURE_COUNT + FACE_FEATURE_COUNT];
		}
		for (int i = 0; i < VIMA_COLOR_COUNT; i++) {
			ret[i] = color.get(i);
		}
		for (int i = 0; i < VIMA_TEXTURE_COUNT; i++) {
			ret[VIMA_COLOR_COUNT + i] = texture.get(i);
		}
		
		// nTmpIdx is the first face slot: 303 with ORB, 153 without.
		int nTmpIdx = -1;
		if(GetUseORBFeature(version)){
			if(orb != null){
				for(int i = 0; i < ORB_FEATURE_COUNT; i++){
					ret[i + VIMA_COLOR_COUNT + VIMA_TEXTURE_COUNT] = orb[i];
				}
			}else {
				for(int i = 0; i < ORB_FEATURE_COUNT; i++){
					ret[i + VIMA_COLOR_COUNT + VIMA_TEXTURE_COUNT] = 0.0f;
				}
			}
			nTmpIdx = VIMA_COLOR_COUNT + VIMA_TEXTURE_COUNT + ORB_FEATURE_COUNT;			
		}else {
			nTmpIdx = VIMA_COLOR_COUNT + VIMA_TEXTURE_COUNT;			
		}
		
		// The first face value is 1 when face detection was used, else 0. The second is the face
		// count divided by 10, e.g. 3 faces give 0.3. An empty array gives 1 and 0.
		if (face == null) {
			ret[nTmpIdx] = 0.0f;
		} else {
			ret[nTmpIdx] = 1.0f;
		}					
		if (face == null) {
			ret[nTmpIdx+1] = 0.0f;
		} else {								
			ret[nTmpIdx+1] = (float) (face.length / 10.0);
		}
		return ret;
	}

    /**
     * Zeroes offsets 153 and 154, the face slots of the 155-value layout. Returns false on null
     * input or at the first row shorter than 155; rows before that row are already zeroed.
     */
    public boolean ResetFaceFeature(float[][] in){
		boolean ret = false;
		
		if(in != null){
			for(int i=0; i<in.length; i++){
				float []tmp = in[i];
				if(tmp != null 
				   && tmp.length >= (VIMA_COLOR_COUNT+VIMA_TEXTURE_COUNT+FACE_FEATURE_COUNT)){
					tmp[VIMA_COLOR_COUNT+VIMA_TEXTURE_COUNT] = 0.0f;
					tmp[VIMA_COLOR_COUNT+VIMA_TEXTURE_COUNT+1] = 0.0f;
				}else {
					Log.e(TAG, "ResetFaceFeature error2");
					return false;
				}
			}
			Log.i(TAG, "ResetFaceFeature successfully. " + in.length + " images");
			ret = true;
		}else {
			Log.e(TAG, "ResetFaceFeature error1");
			return false;
		}
		
		return ret;
	}

}
