/*
 * Runs media-maintenance jobs in the background, choosing each job by the intent's action string
 * in onHandleIntent. In onStart, a vfolder-update intent first removes a still-pending request
 * stored under the action's hash before the new intent is passed to the base class. The zoe/burst
 * recovery job is the longest chain: burst, zoe, selfie, RAW and dual-lens scans run in sequence.
 * That job keeps the dual-lens helper alive until onDestroy unbinds it.
 */
package com.htc.mediamanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.mediamanager.retriever.tag.TagBackupAgent;
import com.htc.mediamanager.retriever.timeline.TimelineCollectionRetriever;
import com.htc.mediamanager.retriever.utils.fota.FOTAHelper;
import com.htc.mediamanager.retriever.utils.fota.FOTAHelper_provider;
import com.htc.mediamanager.updatefavorite.BurstScannUtil;
import com.htc.mediamanager.updatefavorite.BurstScannUtil2;
import com.htc.mediamanager.updatefavorite.CloudContentRecovery;
import com.htc.mediamanager.updatefavorite.DualLensScanUtil;
import com.htc.mediamanager.updatefavorite.GalleryCacheStorageSetting;
import com.htc.mediamanager.updatefavorite.RawPhotoRecovery;
import com.htc.mediamanager.updatefavorite.SelfieRecovery;
import com.htc.mediamanager.updatefavorite.ZoeScanUtil;

import java.util.List;

public class IntentServiceMedia extends IntentService {
	
	private static final String TAG="IntentServiceMedia";
	/**
	 * Created by the first recovery job and reused by later ones in this service instance;
	 * onDestroy calls its unbind method only if it was created.
	 */
	private DualLensScanUtil mDualLensScanUtil = null;

	public IntentServiceMedia() {
		super("IntentServiceMedia");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDualLensScanUtil != null){
			mDualLensScanUtil.unbindDualLensService();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		String strAct = intent.getAction();

		LOG.D(TAG, "[onStart] action = "+strAct+", startId = " + startId);
		// Pending entries are keyed by the action string's hashCode, so an older update request
		// still waiting is removed before super.onStart receives the new one.
		if(strAct.equals("com.htc.providers.mediamanager.Intent.ACTION_UPDATE_VFOLDER")){
			int hash = intent.getAction().hashCode();
			LOG.D(TAG, "action = "+intent.getAction()+", hash = "+hash);
            if(hash == "com.htc.providers.mediamanager.Intent.ACTION_UPDATE_VFOLDER".hashCode()){
            	if(hasPendingIntent(hash)){
            		removePendingIntent(hash);
            	}
            }
		}
		super.onStart(intent, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String strAction = intent.getAction();
		
		if(strAction.equals("com.htc.providers.mediamanager.Intent.ACTION_CLEARSOURCES")){
			clearSource(intent);
		}else if(strAction.equals("com.htc.providers.mediamanager.Intent.ACTION_UPDATE_VFOLDER")){
			doUpdateVfolder(intent);
		}else if(strAction.equals("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST")){
            String volume = intent.getStringExtra("volume");
            LOG.D(TAG, "onHandleIntent volume = "+volume);
            // The recovery runs only when the volume extra is non-null and non-empty; otherwise
            // this action does nothing.
            if(volume!=null && !volume.equals("")){
                GalleryCacheStorageSetting.GetCheckWhichStorage(parseVolume(volume));
                Context context = getApplicationContext();
                // Each of the four storage values 1 to 4 gets the burst, second burst and zoe
                // updates, in that order.
                for(int i=1;i<=4;i++){
                    GalleryCacheStorageSetting.CheckWhichStorage checkWhichStorage = GalleryCacheStorageSetting.GetCheckWhichStorage(i);
                    BurstScannUtil.doBrustDBUpdate(context,checkWhichStorage);
                    BurstScannUtil2.doBrustDBUpdate2(context,checkWhichStorage);
                    ZoeScanUtil.doZeoDBUpdate(context,checkWhichStorage);
                }
                // From here on, the empty string rather than the volume extra is what the V2 zoe,
                // selfie and dual-lens steps receive.
                volume="";
                ZoeScanUtil.doZeoDBUpdateV2(context,volume);
                SelfieRecovery.doSelfieDatabaseUpdate(context,volume);
                // RAW recovery runs only when the camera reports RAW support.
                if(com.htc.mediamanager.retriever.Constants.isCameraSupportRAWFeature(context) ){
                    RawPhotoRecovery.doRawPhotoRecovery(context);
                }
                if(mDualLensScanUtil == null){
                    mDualLensScanUtil = new DualLensScanUtil(getApplicationContext());
                }
                if(mDualLensScanUtil != null){
                    mDualLensScanUtil.scanDualLensContents(volume);
                }
            }
		}else if (strAction.equals("com.htc.providers.mediamanager.Intent.ACTION_RESOTRE_TAG")){
			TagBackupAgent tagAgent = new TagBackupAgent(getApplicationContext());
			// The restore runs only when IsRestoreTiming returns true; otherwise this action does
			// nothing.
			if(tagAgent.IsRestoreTiming()){
				tagAgent.doRestore();
			}
		}else if (strAction.equals("com.htc.providers.mediamanager.Intent.ACTION_VFOLDER_TO_CALBUM")){
			FOTAHelper fota = new FOTAHelper_provider(getApplicationContext(),false);
			fota.doFotaFromSense55();
		}else if(strAction.equals("com.htc.providers.mediamanager.Intent.ACTION_RECOVERY_CLOUD_FAVORITE_HTCTYPE")){
			CloudContentRecovery ccr = new CloudContentRecovery();
			ccr.go(getApplicationContext(), 255L);
		}
	}
	
	
	private String parseVolume(String record){
    	String s="";
        if(record==null){
        	 return s;
        }
        Uri uri = Uri.parse(record);
        if(uri == null){
        	return s;
        }
        List<String> li = uri.getPathSegments();
        for(int i=0;i<li.size();i++)
        	s +="/"+li.get(i);
        return s;
    }

	/**
	 * Starts a forced full timeline update. The bundle asks for no collection name and no cover
	 * list with service type 31, and the retriever gets 1023 with nulls for its last two
	 * arguments.
	 */
	private void doUpdateVfolder(Intent intent) {
		LOG.D(TAG, "[doUpdateVfolder] start full update process");
		Bundle txbdl = new Bundle();
		txbdl.putBoolean("force_update", true);
		txbdl.putBoolean("key_boolean_request_collection_name", false);
		txbdl.putBoolean("key_boolean_enable_coverlist", false);
		txbdl.putInt("key_integer_service_type", 31);
		TimelineCollectionRetriever.getTimelineBaseUnit(getApplicationContext(), 1023, txbdl, null, null);
	}

	/**
	 * Clearing sources here only sends the collection-change broadcast through MMService.
	 */
	private void clearSource(Intent intent) {
		MMService.sendCollectionChangeBroadcast(getApplicationContext());
	}
	
}
