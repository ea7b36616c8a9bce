/*
 * Builds a share dialog for an image URI and launches the app the user picks. getShareViaDialog
 * stores the activity and the exit flag in static fields and builds a plain ACTION_SEND intent,
 * plus a vendor message intent when MMS is supported, for HtcShareViaMultipleAdapter. The
 * listeners read those static fields later, so each call overwrites what dialogs built earlier
 * will use. Picking a target, the cancel button and backing out each finish the activity when the
 * exit flag is set.
 */
package com.htc.photoenhancer.gif;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcShareViaDialogOnClickListener;
import com.htc.lib1.cc.widget.HtcShareViaMultipleAdapter;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.PEUtils;

import java.util.ArrayList;
import java.util.List;

public class GifShareViaManager {
	
	/**
	 * Shared with every listener class below and overwritten by each getShareViaDialog call.
	 */
	static Activity mInnerActivity = null;
	static boolean m_bExit=false;
	
	public static HtcAlertDialog getShareViaDialog( Activity activity, Uri output, final boolean bExit){
		mInnerActivity = activity;
		m_bExit=bExit;
		// The same MIME type goes into both intents and into the chooser listener.
		String mimeType = "image/jpeg";
        final ArrayList<Intent> intents = new ArrayList<Intent>();

        // Without MMS support, the adapter receives only the ACTION_SEND intent.
        if(PEUtils.isMMSSupported()){
        	intents.add(createShareMessageIntent(mimeType, output));
        }
		Log.i("GifShareViaManager","mimeType = " + mimeType + ", audioUri = "+ output);
        intents.add(createShareIntent(mimeType, output));
        final HtcShareViaMultipleAdapter adapter = new HtcShareViaMultipleAdapter(intents, mInnerActivity);
        final HtcShareViaDialogOnClickListener listener = new HtcShareViaDialogOnClickListener( adapter, new ShareChooserOnClickListener( adapter, mimeType, output, bExit ));

        // Item 0 is preselected through setSingleChoiceItems.
        HtcAlertDialog alertDialog = new HtcAlertDialog.Builder(mInnerActivity).setTitle(
                R.string.common_string_share_title).setSingleChoiceItems( adapter, 0, listener)
                .setNegativeButton( R.string.enhancer_comm_btn_cancel, new NegativeButtonClickListener())
                .setOnCancelListener(new CancelDialogListener()).create();
        return alertDialog;
	} 
	
	 static class ShareChooserOnClickListener implements DialogInterface.OnClickListener { 
	        /**
	         * Instance copy of the exit flag; onClick reads this one, not the static m_bExit of
	         * the same name.
	         */
	        private boolean m_bExit=false;
	        private final Uri mAudioUri;
	        private final String mMimeType;
	        
			HtcShareViaMultipleAdapter mAdapter = null;
	        
	        ShareChooserOnClickListener(HtcShareViaMultipleAdapter adapter,
		                String mimeType, Uri audioUri,boolean bExit) {
	        	mAdapter = adapter;
		        mMimeType = mimeType;
		        mAudioUri = audioUri;
		        m_bExit=bExit;
		    }
	        
			/**
			 * True when any activity resolving shareIntent with MATCH_DEFAULT_ONLY has the given
			 * class name; the package is not compared. It reads the static mInnerActivity, so
			 * getShareViaDialog must have run first.
			 */
			private boolean isActionSendMsg(String targetActivityName,
					Intent shareIntent) {
				PackageManager pm = mInnerActivity.getPackageManager();
				List<ResolveInfo> targets = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo target : targets) {
					if (target != null) {
						String activityName = target.activityInfo.name;
						if (activityName.equals(targetActivityName)) {
							return true;
						}
					}
				}
				return false;
			}
	 
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	Log.i("GifShareViaManager","GifShareViaManager.ShareChooserOnClickListener.onClick()");
	
	            // A null item ends the click without dismissing the dialog.
	            final ResolveInfo resolveInfo = (ResolveInfo)  mAdapter.getItem(which);
	            if (resolveInfo == null){
	                  return;
	             }
	            final String packageName = resolveInfo.activityInfo.packageName;
	            final String className = resolveInfo.activityInfo.name;
		            
	            // use the message intent only if the chosen activity handles it
	            Intent intent = createShareMessageIntent(mMimeType, mAudioUri);
	            if (!isActionSendMsg(className, intent )) {
	            	intent = createShareIntent(mMimeType, mAudioUri);
	            }
	            // Setting the component sends the intent straight to the chosen activity instead
	            // of the system chooser.
	            intent.setComponent(new ComponentName(packageName, className));
	            dialog.dismiss();
	 
	            if ( mInnerActivity != null  && intent != null) {
	            	 	mInnerActivity.startActivityForResult( intent, 100 );
			            if( m_bExit )
					        mInnerActivity.finish();
	            }
			}
	    } 
		
	/** Cancel closes the dialog; with bExit the calling activity finishes too. */
	static class NegativeButtonClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (m_bExit && mInnerActivity != null)
				mInnerActivity.finish();
		}
	}

	/** Back on the dialog: as Cancel. */
	static class CancelDialogListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (m_bExit && mInnerActivity != null)
				mInnerActivity.finish();
		}
	}

   	    /**
   	     * Plain share: the URI goes in EXTRA_STREAM, not in the intent data.
   	     */
   	    static Intent createShareIntent( String mimeType, Uri audioUri ) {
		 	Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.setType(mimeType);
		    intent.putExtra(Intent.EXTRA_STREAM, audioUri);
		    return intent;
	    }
		
		/**
		 * Unlike createShareIntent, the URI is set as the intent data together with the type, with
		 * no stream extra.
		 */
		static Intent createShareMessageIntent( String mimeType, Uri audioUri ) {
				
	         Intent intent = new Intent("com.htc.intent.action.SEND_MSG");
	         intent.setDataAndType(audioUri,mimeType);
	            
	         return intent;
		}
		
}
