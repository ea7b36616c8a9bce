package com.htc.inteabm;

import com.htc.lib1.mediamanager.MediaManagerStore;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.htc.inteabm.faceapp.FaceDBHelper;
import com.htc.inteabm.feature.FeatureProvider;
import com.htc.inteabm.feature.FeatureProvider.E_FEATURE_DB_HANDLE_TYPE;
import com.htc.inteabm.learner.FaceLearner;
import com.htc.inteabm.learner.FirstRoundImageGenerator;
import com.htc.inteabm.learner.GeoInfoLearner;
import com.htc.inteabm.learner.PickLabel;
import com.htc.inteabm.learner.TimeLearner;
import com.htc.inteabm.mservice.BKMediaService;
import com.htc.inteabm.utils.MediaManagerStoreHelper;
import com.htc.inteabm.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Background loader for the picked photo. It ranks up to 21 candidates around it and fills the
 * grid. Every failure path calls cancel(true), so onCancelled runs instead of onPostExecute.
 */
class MultiPhotoSelectActivity$LoadInformationTask extends AsyncTask<Uri, Integer, Void> {
	
    final MultiPhotoSelectActivity this$0;
	
	MultiPhotoSelectActivity$LoadInformationTask (MultiPhotoSelectActivity instance) {
		this$0 = instance;
	}
	
	protected Void doInBackground(Uri... paramUri) {
        // LoadallNeeded runs under FeatureProvider.dblocker so its database reads never overlap
        // other code holding that lock.
        synchronized (FeatureProvider.dblocker)
        {
          this$0.LoadallNeeded();
        }
        // A null URI ends the task at once. The cancel broadcast is sent before returning.
        if (paramUri[0] == null)
        {
          cancel(true);
          this$0.mContext.sendBroadcast(new Intent("com.htc.visual_search.USER_CANCEL_NOTIFICATION"));
          return null;
        }
        String path = MediaManagerStoreHelper.getFilePathFromContentUri(this$0.mContext.getContentResolver(), paramUri[0]);
        String lower_path = path.toLowerCase();
        // Only .jpg and .png, matched case-insensitively, are looked up by path. Otherwise a Zoe
        // cover stands in, and anything else is rejected.
        if ((lower_path.endsWith(".jpg")) || (lower_path.endsWith(".png"))){
        	// indexOf gives -1 when the path was not loaded; that case is handled below.
        	this$0.mInitImgID = MultiPhotoSelectActivity.All_File_Path.indexOf(path);
        }else if (BKMediaService.IsZoe()){
        	if (BKMediaService.getZoeCoverPath().contains("vs_TempCover.jpg")){
	        	com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache("file://" + BKMediaService.getZoeCoverPath(), ImageLoader.getInstance().getDiscCache());
        	}
        	
        	this$0.mInitImgID = MultiPhotoSelectActivity.All_File_Path.indexOf(BKMediaService.getZoeCoverPath());
        	// The cover's slot takes imgid, so later lookups by mInitImgID return the picked
        	// image's ID.
        	MultiPhotoSelectActivity.All_image_ID.set(this$0.mInitImgID, this$0.imgid);
        }else{
        	cancel(true);
        	this$0.mContext.sendBroadcast(new Intent("com.htc.visual_search.USER_CANCEL_NOTIFICATION"));
            return null;
        }
        
        // The image is missing from the loaded lists. It is joined only when skip_progress_dialog
        // is set and at least one sample row exists to size the new feature vector.
        if (this$0.mInitImgID < 0){
        	if (!this$0.skip_progress_dialog || this$0.float_Allsampels.length <= 0) {
        		cancel(true);
        		this$0.mContext.sendBroadcast(new Intent("com.htc.visual_search.USER_CANCEL_NOTIFICATION"));
        		return null;
        	}
        	/* Add this picture to db. */
        	float [] newsample = new float[this$0.float_Allsampels[0].length];
        	long k = 0;
        	String newpath = MediaManagerStoreHelper.queryPath(this$0.getContentResolver(), this$0.imguri, null);
        	k = new FeatureProvider(this$0.mContext, null, null, FeatureProvider.E_FEATURE_DB_HANDLE_TYPE.ADD_DB, null).ForceJoinSingleImageFeature(newpath, this$0.imgid, newsample);
        	// Results of -2 or lower mean failure. Any other value is stored as the image's EXIF
        	// time.
        	if (k <= -2) {
        		cancel(true);
                this$0.mContext.sendBroadcast(new Intent("com.htc.visual_search.USER_CANCEL_NOTIFICATION"));
                return null;
        	}else{
        		// Path, time and ID lists are appended together so they stay index-aligned.
        		// mInitImgID then points at the new last entry.
        		MultiPhotoSelectActivity.All_File_Path.add(newpath);
        		this$0.All_Exif_Time.add(k);
        		MultiPhotoSelectActivity.All_image_ID.add(this$0.imgid);
        		this$0.mInitImgID = MultiPhotoSelectActivity.All_image_ID.size()-1;
        		if (newsample != null){
        			this$0.float_Allsampels = (float[][])Utils.append(this$0.float_Allsampels, newsample);
        		}
        		if (BKMediaService.sync_skip_list != null){
        			BKMediaService.sync_skip_list.add(this$0.imgid);
        		}
        		Log.i("MultiPhotoSelectActivity", "Force join path:" + newpath);
        	}
        }
        	
        // Built after the force join so the generator sees the added image.
        this$0.fr = new FirstRoundImageGenerator(MultiPhotoSelectActivity.All_image_ID.size(), MultiPhotoSelectActivity.All_image_ID);

        // Init learners
        this$0.faceLearner = new FaceLearner(this$0.mContext, true);
        this$0.faceLearner.Init();

        this$0.timeLearner = new TimeLearner();
        this$0.timeLearner.Init(MultiPhotoSelectActivity.All_image_ID, this$0.All_Exif_Time);

        this$0.geoInfoLearner = new GeoInfoLearner(this$0.mContext);
        this$0.geoInfoLearner.Init();
        
        /* Use face mode when the picked image has faces. */
        if (new FaceDBHelper(this$0.mContext).getFaceInfoByImageId(this$0.imgid).size() > 0){
        	this$0.face_mode = true;
        	this$0.stop_iteration = 1;
        }

        this$0.Zoelist = new HashSet<Long>(MediaManagerStoreHelper.queryZoeV1andV2(this$0.getContentResolver(),
                MediaManagerStore.Files.EXTERNAL_CONTENT_URI));
        this$0.Burstlist = new HashSet<Long>(MediaManagerStoreHelper.queryBurstCoverlist(this$0.getContentResolver(),
                MediaManagerStore.Files.EXTERNAL_CONTENT_URI));
        this$0.Panoramalist = new HashSet<Long>(MediaManagerStoreHelper.queryPanoramapluslist(this$0.getContentResolver(),
                MediaManagerStore.Files.EXTERNAL_CONTENT_URI));
        
        if (BKMediaService.IsZoe() || BKMediaService.IsZoeV1()){
        	this$0.Zoelist.add(MultiPhotoSelectActivity.All_image_ID.get(this$0.mInitImgID));
        }
        
        this$0.last_photoIds = new ArrayList<PickLabel>();

        this$0.photoIds = new ArrayList<PickLabel>();
        
        // The picked image always goes first. onPostExecute marks position 0 as selected.
        this$0.photoIds.add(new PickLabel(this$0.mInitImgID, new int[] { 5, 0, 1, 2, 3 }));

        // Each source is asked for 21 candidates. Label codes used below are 0 = knn, 1 = face, 2
        // = time, 3 = gps.
        ArrayList<Integer> facelist = this$0.fr.getFaceSamples(
        		21, this$0.faceLearner, this$0.mInitImgID, this$0.imgid);
        ArrayList<Integer> timelist = this$0.fr.getTimeSamples(
                21, this$0.timeLearner, this$0.imgid);
        ArrayList<Integer> gpslist = this$0.fr.getGpsSamples(
                21, this$0.geoInfoLearner, this$0.imgid);
        ArrayList<Integer> knnlist = this$0.fr.getkNNSamples(
                21, this$0.float_Allsampels, this$0.mInitImgID);
        
        // These working sets shrink as IDs are placed, so lower tiers skip IDs already used. The
        // tier intersections start from the full lists.
        Set<Integer> storeIds_set = new LinkedHashSet<Integer>(facelist);
        Set<Integer> timelist_set = new LinkedHashSet<Integer>(timelist);
        Set<Integer> knnlist_set = new LinkedHashSet<Integer>(knnlist);
        Set<Integer> gpslist_set = new LinkedHashSet<Integer>(gpslist);

        // Top tier: IDs present in all four sources, kept in face-ranking order.
        Set<Integer> store_photoid = new LinkedHashSet<Integer>(facelist);

        store_photoid.retainAll(timelist_set);
        store_photoid.retainAll(knnlist_set);
        store_photoid.retainAll(gpslist_set);

        //first round
        for (int tmp : store_photoid) {
            this$0.photoIds.add(new PickLabel(tmp, new int[] { 0, 1, 2, 3 }));
            	
            storeIds_set.remove(tmp);
            knnlist_set.remove(tmp);
            timelist_set.remove(tmp);
            gpslist_set.remove(tmp);

        }

        // Tier for face, knn and time. The gps set is left untouched here.
        Set<Integer> search_photoid = new LinkedHashSet<Integer>(knnlist);

        search_photoid.retainAll(timelist_set);
        Set<Integer> store_photoid1 = new LinkedHashSet<Integer>(facelist);

        store_photoid1.retainAll(search_photoid);
        
        for (int tmp : store_photoid1) {
            this$0.photoIds.add(new PickLabel(tmp, new int[] { 0, 1, 2 }));
            
            storeIds_set.remove(tmp);
            knnlist_set.remove(tmp);
            timelist_set.remove(tmp);
        }

        Set<Integer> search_photoid2 = new LinkedHashSet<Integer>(knnlist);

        search_photoid2.retainAll(gpslist_set);
        Set<Integer> store_photoid2 = new LinkedHashSet<Integer>(facelist);

        store_photoid2.retainAll(search_photoid2);
        for (int tmp : store_photoid2) {
            this$0.photoIds.add(new PickLabel(tmp, new int[] { 0, 1, 3 }));
            storeIds_set.remove(tmp);
            knnlist_set.remove(tmp);
            gpslist_set.remove(tmp);
        }

        // face, gps & time, no knn
        Set<Integer> store_photoid3 = new LinkedHashSet<Integer>(facelist);

        store_photoid3.retainAll(gpslist_set);
        Set<Integer> store_photoid4 = new LinkedHashSet<Integer>(timelist);

        store_photoid4.retainAll(store_photoid3);
        for (int tmp : store_photoid4) {
            this$0.photoIds.add(new PickLabel(tmp, new int[] { 1, 2, 3 }));
            storeIds_set.remove(tmp);
            gpslist_set.remove(tmp);
            timelist_set.remove(tmp);
        }

        // knn, gps & time, no face
        Set<Integer> knn_photoid5 = new LinkedHashSet<Integer>(knnlist);

        knn_photoid5.retainAll(gpslist_set);
        Set<Integer> knn_photoid4 = new LinkedHashSet<Integer>(timelist);

        knn_photoid4.retainAll(knn_photoid5);
        for (int tmp : knn_photoid4) {
            this$0.photoIds.add(new PickLabel(tmp, new int[] { 0, 2, 3 }));
            gpslist_set.remove(tmp);
            knnlist_set.remove(tmp);
            timelist_set.remove(tmp);
        }

        // The pair tiers follow, each intersecting what is still left in the working sets.
        Set<Integer> store_photoidx = new LinkedHashSet<Integer>(facelist);

        store_photoidx.retainAll(knnlist_set);
        for (int tmp : store_photoidx) {
            this$0.photoIds.add(new PickLabel(tmp, new int[] { 0, 1 }));
            storeIds_set.remove(tmp);
            knnlist_set.remove(tmp);
        }

        Set<Integer> store_photoidy = new LinkedHashSet<Integer>(facelist);

        store_photoidy.retainAll(timelist_set);
        for (int tmp : store_photoidy) {
            this$0.photoIds.add(new PickLabel(tmp, new int[] { 1, 2 }));
            storeIds_set.remove(tmp);
            timelist_set.remove(tmp);
        }

        Set<Integer> search_photoidx = new LinkedHashSet<Integer>(knnlist);

        search_photoidx.retainAll(timelist_set);
        for (int tmp : search_photoidx) {
            this$0.photoIds.add(new PickLabel(tmp, new int[] { 0, 2 }));
            timelist_set.remove(tmp);
            knnlist_set.remove(tmp);
        }
        
        Set<Integer> search_photoidy = new LinkedHashSet<Integer>(knnlist);

        search_photoidy.retainAll(gpslist_set);
        Set<Integer> store_photoidy2 = new LinkedHashSet<Integer>(knnlist);

        store_photoidy2.retainAll(search_photoidy);
        for (int tmp : store_photoidy2) {
            this$0.photoIds.add(new PickLabel(tmp, new int[] { 0, 3 }));
            gpslist_set.remove(tmp);
            knnlist_set.remove(tmp);
        }
        
        Set<Integer> store_photoidz = new LinkedHashSet<Integer>(facelist);

        store_photoidz.retainAll(gpslist_set);
        Set<Integer> store_photoidz2 = new LinkedHashSet<Integer>(facelist);

        store_photoidz2.retainAll(store_photoidz);
        for (int tmp : store_photoidz2) {
            this$0.photoIds.add(new PickLabel(tmp, new int[] { 1, 3 }));
            storeIds_set.remove(tmp);
            gpslist_set.remove(tmp);
        }
        
        // Remaining slots are split between face-only and knn-only picks.
        Iterator<Integer> iter_s = storeIds_set.iterator();
        Iterator<Integer> iter_k = knnlist_set.iterator();
        int k = 0;
        // This goes zero or negative once the tiers already fill 21. Then neither fill loop runs
        // and the trim below caps the list.
        int remain = 21 - this$0.photoIds.size();
        int klen = 0;
        if (storeIds_set.size() < remain) {
            klen = storeIds_set.size();
        } else {
            klen = remain;
        }
        
        // Split the remaining slots between face-only and knn-only picks
        while ((klen + k) < remain) {
            if (storeIds_set.size() > klen)
                klen++;
            if ((klen + k) == remain)
                break;
            k++;
            if ((klen + k) == remain)
                break;
        }

        while (iter_s.hasNext() && klen > 0) {
            int value = (Integer) (iter_s.next());
            // The picked image is skipped without using a slot. A pick already in the list still
            // uses one.
            if(value != this$0.mInitImgID){
            	PickLabel pick = new PickLabel(value, new int[] { 1 });
            	if (!this$0.photoIds.contains(pick))
            		this$0.photoIds.add(pick);
            	klen--;
            }
        }
        
        // In face mode the k slots stay unused.
        if (!this$0.face_mode){
	        while (iter_k.hasNext() && k > 0) {
	            int value = (Integer) (iter_k.next());
	            if(value != this$0.mInitImgID){
	            	PickLabel pick = new PickLabel(value, new int[] { 0 });
	            	if (!this$0.photoIds.contains(pick))
	            		this$0.photoIds.add(pick);
	            	k--;
	            }
	        }
        }
        
        // Keeps at most 21 entries, dropping from the end, where the lowest tiers sit.
        while (this$0.photoIds.size() > 21){
        	this$0.photoIds.remove(this$0.photoIds.size()-1);
        }
        // Copies the final list for later comparison with the next round.
        this$0.last_photoIds.addAll(this$0.photoIds);
		return null;
	}
	
    protected void onPreExecute() {
        super.onPreExecute();
        this$0.UniversalHtcProgressDialog.show();
    }
    protected void onProgressUpdate(Integer... paramArrayOfInteger)
    {
      super.onProgressUpdate(paramArrayOfInteger);
    }
    protected void onPostExecute(Void paramVoid)
    {
      super.onPostExecute(paramVoid);
  	  this$0.m_lstSel = new ArrayList<Long>(MultiPhotoSelectActivity.All_File_Path.size());
      this$0.imageAdapter = new MultiPhotoSelectActivity$ImageAdapter(this$0, this$0.mContext, new ArrayList<Long>());
      this$0.oCond.setAdapter(this$0.imageAdapter);
      this$0.oCond.setOnItemClickListener(this$0.imageAdapter);
      this$0.imageAdapter.resetImages(this$0.photoIds);

      // Guarded because the cancel paths can leave mInitImgID negative.
      if (this$0.mInitImgID >= 0) {
	      // 設定第一張為選取狀態
	      this$0.imageAdapter.mSparseBooleanArray.put(0, true);
      }
	  this$0.m_oBtnSave.setText(this$0.getString(com.htc.visual_search.g.button_finish, Integer.valueOf(this$0.imageAdapter.getPosConunt())));

	  this$0.m_oBtn.setEnabled(true);
	  this$0.m_oBtnSave.setEnabled(true);
	  // Closes the dialog opened in onPreExecute.
	  this$0.UniversalHtcProgressDialog.hide();
	}
    /**
     * Runs on the UI thread for every cancel path, including a null URI, and closes the activity.
     */
    protected void onCancelled()
    {
      super.onCancelled();
      Toast.makeText(this$0.mContext, this$0.mContext.getString(com.htc.visual_search.g.toast_not_support_format), Toast.LENGTH_LONG).show();
      this$0.finish();
    }
}
