/*
 * Holds eleven static synchronized lists that every instance shares, so data added through one
 * packer is seen through any other. The constructor creates each list only if it is still null,
 * and the accessors hand out the live lists for callers to fill. The Get...Array methods copy the
 * id, path, feature, time, latitude and longitude lists into primitive or String arrays. The Clear
 * methods empty the lists in groups.
 */
package com.htc.inteabm.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BKListPacker {
	/**
	 * Raw lists; the array getters cast each element, so the id and Exif time lists must hold
	 * Long, latitude and longitude Float, features float[] and paths String.
	 */
	private static List sync_id_list; 
	private static List sync_path_list;
	private static List sync_feature_list;
	private static List sync_ExifTime_list;
	private static List sync_lat_list;
	private static List sync_lon_list;
	private static List sync_faceinfo_list;
	private static List sync_geocity_list;
	private static List sync_faceid_list;
	private static List sync_facelinkid_list;
	private static List sync_facelinkinfo_list;
	
	/**
	 * Only null fields are set, so a new packer never discards lists that earlier instances
	 * filled.
	 */
	public BKListPacker(){
		if(sync_id_list == null) sync_id_list = Collections.synchronizedList(new ArrayList());
		if(sync_path_list == null) sync_path_list = Collections.synchronizedList(new ArrayList());
		if(sync_feature_list == null) sync_feature_list = Collections.synchronizedList(new ArrayList());
		if(sync_ExifTime_list == null) sync_ExifTime_list = Collections.synchronizedList(new ArrayList());
		if(sync_lat_list == null) sync_lat_list = Collections.synchronizedList(new ArrayList());
		if(sync_lon_list == null) sync_lon_list = Collections.synchronizedList(new ArrayList());
		if(sync_faceinfo_list == null) sync_faceinfo_list = Collections.synchronizedList(new ArrayList());
		if(sync_geocity_list == null) sync_geocity_list = Collections.synchronizedList(new ArrayList());
		if(sync_faceid_list == null) sync_faceid_list = Collections.synchronizedList(new ArrayList());
		if(sync_facelinkid_list == null) sync_facelinkid_list = Collections.synchronizedList(new ArrayList());
		if(sync_facelinkinfo_list == null) sync_facelinkinfo_list = Collections.synchronizedList(new ArrayList());
	}
	
	/**
	 * Counts the longitude list only, so it matches the other lists only while callers keep them
	 * the same length.
	 */
	public int GetSize(){
		return sync_lon_list.size();
	}
	
	/**
	 * Empties the six per-image lists; the face, geo city and face link lists keep their entries
	 * until their own Clear methods run.
	 */
	public void ClearFeatureList(){
		sync_id_list.clear();
		sync_path_list.clear();
		sync_feature_list.clear();
		sync_ExifTime_list.clear();
		sync_lat_list.clear();
		sync_lon_list.clear();
	}
	
	public void ClearGeoCityList(){
		sync_geocity_list.clear();
	}
	
	public void ClearFaceList(){
		sync_faceinfo_list.clear();
		sync_faceid_list.clear();
	}
	
	public void ClearFaceLinkList(){
		sync_facelinkid_list.clear();
		sync_facelinkinfo_list.clear();
	}
	
	/**
	 * Returns the shared list itself; changes through it are seen by every packer.
	 */
	public List IDList(){
		return sync_id_list;
	}
	
	public List PathList(){
		return sync_path_list;
	}
	
	public List FeatureList(){
		return sync_feature_list;
	}
	
	public List ExifTime(){
		return sync_ExifTime_list;
	}
	
	public List Latitude(){
		return sync_lat_list;	
	}
	
	public List Longitude(){
		return sync_lon_list;
	}
	
	public List FaceInfo(){
		return sync_faceinfo_list;
	}
	
	public List FaceID(){
		return sync_faceid_list;
	}
	
	public List GeoCity(){
		return sync_geocity_list;
	}
	
	public List FaceLinkID(){
		return sync_facelinkid_list;
	}
	
	public List FaceLinkInfo(){
		return sync_facelinkinfo_list;
	}
	
	/**
	 * Unboxes each element; a null entry throws NullPointerException and a non-Long entry throws
	 * ClassCastException. Example: ids [5L, 9L] become {5, 9}.
	 */
	public long [] GetIDArray(){
		long [] id_array = new long [sync_id_list.size()];
		for(int i = 0 ; i < sync_id_list.size(); i++){			
			id_array[i] = (Long)sync_id_list.get(i);
		}
		
		return id_array;
	}
	
	public String [] GetPathArray(){
		String [] path_array = new String [sync_path_list.size()];
		for(int i = 0 ; i < sync_path_list.size(); i++){					
			path_array[i] = (String)sync_path_list.get(i);
		}
		
		return path_array;
	}
	
	public float [][] GetFeatureArray(){
		// An empty list yields an empty array.
		// Each row becomes the stored array itself, not a copy.
		float [][] sync_instance_array = new float[sync_feature_list.size()][];
		for(int i = 0 ; i < sync_feature_list.size() ; i++){		
			sync_instance_array[i] = (float [])sync_feature_list.get(i);
		}			
		return sync_instance_array;
	}
	
	public long [] GetExifTimeArray(){
		long [] num_ExifTime_list_array = new long [sync_ExifTime_list.size()];
		for(int i = 0 ; i < sync_ExifTime_list.size(); i++){					
			num_ExifTime_list_array[i] = (Long)sync_ExifTime_list.get(i);
		}
		return num_ExifTime_list_array;
	}
	
	/**
	 * Each Float unboxes into the float array in list order; an empty list gives a zero-length
	 * array.
	 */
	public float [] GetLatitudeArray(){
		float [] num_lat_list_array = new float [sync_lat_list.size()];
		for(int i = 0 ; i < sync_lat_list.size(); i++){					
			num_lat_list_array[i] = (Float)sync_lat_list.get(i);
		}
		return num_lat_list_array;
	}
	
	public float [] GetLongitudeArray(){
		float [] num_lon_list_array = new float [sync_lon_list.size()];
		for(int i = 0 ; i < sync_lon_list.size(); i++){					
			num_lon_list_array[i] = (Float)sync_lon_list.get(i);
		}
		return num_lon_list_array;
	}
}
