/*
 * Builds and sends the intents this app uses to reach its editing service, its own settings,
 * picker and player screens, and the sharing and collaboration components. Every method is static
 * and keeps no state of its own. Each fills an Intent with extras and starts a service or an
 * activity, so answers come back only through the caller's onActivityResult or through a Messenger
 * passed in. The service calls all target the same ApiService class and differ by the integer "op"
 * extra and the extras sent with it. Several launchers read the current collection or collaborate
 * event from FragmentInput.getCurrent() and let a HighlightViewManager add its own extras, so
 * those must be set up before the call.
 */
package com.htc.videohighlights.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.videohighlights.CollaboratorSelectActivity;
import com.htc.videohighlights.VideoHighlightActivity;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.MainPageFragment;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zero.library.collaborate.CollaborateEvent;
import com.htc.zero.library.collaborate.Collaborator;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;

import java.util.ArrayList;
import java.util.logging.Logger;

public class IntentHelper {

	private static final String LOG_TAG = "IntentHelper";
	protected static final Logger LOG = Logger.getLogger(IntentHelper.class.getName());

	/***************************************************************************************************
	 * switchExportZeroSpeedStatus: asks the ApiService to switch the export speed.
	 * @param context
	 * @param speedStatus : export speed type
	 *****************************************************************************************************/
	public static void switchExportZeroSpeedStatus(Context context, int speedStatus, Messenger messenger) {
		// A null context makes the call a logged no-op, while a null messenger is still sent as
		// is, unlike updateExportMessenger, which refuses it.
		if(context == null) {
        	Log.d(LOG_TAG, "ExportZero going to switchExportSpeedStatus, but context == null");
        	return;
		}
		Intent it = new Intent();
		// setClassName(context, ...) resolves ApiService inside the caller's own package, and the
		// action names the same class.
		it.setAction("com.htc.zeroediting.service.ApiService");
		it.setClassName(context, "com.htc.zeroediting.service.ApiService");
		// Each ApiService request in this class carries its own op value; this one sends 19 with
		// the speed and the reply messenger.
		it.putExtra("op", 19);
		it.putExtra("speed", speedStatus); 
		it.putExtra("MESSENGER", messenger);
		context.startService(it);
	}
	
	/***************************************************************************************************
	 * update the Messenger for export
	 *****************************************************************************************************/
	public static void updateExportMessenger(Context context, Messenger messenger) {
		// Both are required here because the only payload of op 510 is the new messenger itself.
		if(context == null ||messenger == null) {
        	Log.d(LOG_TAG, "ExportZero going to updateExportMessenger, but context == null || messenger == null");
        	return;
		}
		Log.d(LOG_TAG, "ExportZero going to updateExportMessenger");
		Intent it = new Intent();
		it.setAction("com.htc.zeroediting.service.ApiService");
		it.setClassName(context, "com.htc.zeroediting.service.ApiService");
		it.putExtra("op", 510);
		it.putExtra("MESSENGER", messenger);
		context.startService(it);
	}
	
	
	
	/***************************************************************************************************
	 * queryExportStatus: asks the ApiService for the export status.
	 * @param context
	 * @param queryWhat : 0 or 1; with 1 the project path is sent as well
	 * @param messenger : receives the result
	 *****************************************************************************************************/
	public static void queryExporStatus(Context context, String exportedFileName, String project, String eventId, int queryWhat,
			Messenger messenger, boolean isFinish) {
		// Without a messenger there is nowhere to deliver the answer, so the query is dropped with
		// a log line.
		if(context == null ||messenger == null) {
        	Log.d(LOG_TAG, "ExportZero going to queryIsExporState, but context == null || messenger == null");
        	return;
		}
		Intent it = new Intent();
		it.setClassName(context, "com.htc.zeroediting.service.ApiService");
		it.setAction("com.htc.zeroediting.service.ApiService");
		it.putExtra("op", 23);
		// Only 0 and 1 add a "query what" extra, and only 1 adds the project path; any other
		// value, e.g. 2, leaves both out.
		if(queryWhat == 0) {
			it.putExtra("query what", 0);
		}
		else if(queryWhat == 1) {
			it.putExtra("query what", 1);
			it.putExtra("project", project);
		}

		// These extras go out on every query whatever queryWhat is; isFinish travels under the key
		// "keepService".
		it.putExtra("eventId", eventId);
		it.putExtra("MESSENGER", messenger);
		it.putExtra("filename",exportedFileName);
		it.putExtra("keepService", isFinish);
		context.startService(it);
	}	
	
	/***************************************************************************************************
	 * launchVideoSetting: go to videosetting activity
	 * @param context
	 * @param projectPath : path of the project file
	 *****************************************************************************************************/
	public static void launchVideoSetting(Activity context, String projectPath, String theme, String preTrimmedMusic, 
			String userSelectedMusic, int gainMode, long suggestedSegment, long preTrimmedStartTime,
			long preTrimmedEndTime, boolean includeSourceAudio, boolean chronological_playback) {
       
		if(context == null) {
        	Log.d(LOG_TAG, "launchVideoSetting context = null");
        	return;
		}
		
        Intent videosettingIntent = new Intent();
        // An explicit component in the editing package, so the settings screen is reached without
        // matching any intent filter.
        ComponentName comp = new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME, "com.htc.videohighlights.settings2.VideoSettingsActivity");
        videosettingIntent.setComponent(comp);
    	// All values go into one Bundle that putExtras copies into the intent, so the settings
    	// screen reads them under these keys.
    	Bundle extra = new Bundle();
    	extra.putString("PROJECT_FILE_PATH", projectPath);
    	extra.putString("TRIMMING_AUDIO_FILE_PATH", preTrimmedMusic);
    	extra.putString("USER_SELECTED_FILE_PATH", userSelectedMusic);
    	extra.putInt("GAIN_MODE", gainMode);
    	extra.putLong("SUGGESTED_SEGMENT", suggestedSegment);
    	extra.putLong("TRIMMING_AUDIO_START_TIME", preTrimmedStartTime);
    	extra.putLong("TRIMMING_AUDIO_END_TIME", preTrimmedEndTime);
    	extra.putBoolean("OPTION_INCLUDE_SOURCE_AUDIO", includeSourceAudio);
    	extra.putBoolean("OPTION_CHRONOLOGICAL_PLAYBACK", chronological_playback);
    	videosettingIntent.putExtras(extra);
    	
		// The result comes back to the activity's onActivityResult with request code REQUEST_TRIM.
		context.startActivityForResult(videosettingIntent, VideoHighlightActivity.REQUEST_TRIM);
	}


	/***************************************************************************************************
	 * launchRemixAlertDialogActivity: go to remix activity window.
	 * @param context
	 * @param requestCode : request code for Activity Result
	 *****************************************************************************************************/
	public static void launchRemixAlertDialogActivity(Activity context, int requestCode) {
		// The caller must pass a non-null activity; the result arrives in its onActivityResult
		// with the given requestCode.
		Intent remixIntent = new Intent();
        ComponentName comp = new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME, "com.htc.videohighlights.fragment.view.RemixAlertDialogActivity");
        remixIntent.setComponent(comp);
		context.startActivityForResult(remixIntent, requestCode);	
	}
	
	/***************************************************************************************************
	 * getAudioContentUri: get uri of audio file
	 * @param context
	 * @param filepath
	 * @return content uri of this filepath
	 *****************************************************************************************************/
	private static Uri getAudioContentUri(Context context, String filePath) {
		Log.d(LOG_TAG, "[MBEAT][getAudioContentUri] filePath = " + filePath);
		Uri baseUri = null;
		// Searches the MediaStore external audio table for the row whose DATA column equals
		// filePath, fetching only its _ID.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + "=? ", new String[] { filePath }, null);

		try {
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
			baseUri = Uri.parse("content://media/external/audio/media");

			return Uri.withAppendedPath(baseUri, "" + id);
		} else if (filePath != null) {
			// if the file is not in database
			// create the path and return
			ContentValues values = new ContentValues();
			// When no row matches, a new MediaStore row holding only the path is inserted, so this
			// lookup changes the media database; the insert's URI, which can be null, is returned.
			values.put(MediaStore.MediaColumns.DATA, filePath);

			return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			// Reached only when the query found nothing and the path is null.
			return null;
		}
		}
		finally {
			// The finally block closes the cursor on every return path, after the return value has
			// been computed.
			if(cursor != null) {
				cursor.close();
			}
		}
	}	
	

	/***************************************************************************************************
	 * launchMusicSearch: go to music selection page
	 * @param context
	 * @param requestCode : request code for Activity Result
	 *****************************************************************************************************/
	public static void launchMusicSearch(Activity context, int requestCode, String AudioURI, boolean isUserSelected, int activatedPage, boolean needKbd) {

		if(context == null) {
		    Log.d(LOG_TAG, "going to launchMusicSearch, but context == null");
		    return;
		}		
		Intent choosemusicfromGPIntent = new Intent();
		choosemusicfromGPIntent.addCategory(Intent.CATEGORY_DEFAULT);
		choosemusicfromGPIntent.putExtra("initial_page", activatedPage);
		choosemusicfromGPIntent.putExtra("open_search", needKbd);
		// current_music_path is sent only for a user-selected track, while the data URI below is
		// set whenever any path is known.
		if (isUserSelected) {
			choosemusicfromGPIntent.putExtra("current_music_path", AudioURI);
		}
		
		// The data URI comes from AudioURI if given, otherwise from the music held by
		// HighlightViewManager; if both are null the intent carries no data. Either lookup may
		// insert a MediaStore row through getAudioContentUri.
		if(AudioURI != null) {
			Uri audioUri = getAudioContentUri(context, AudioURI);
			Log.d(LOG_TAG, "[MBEAT][startRefineMusic] audioUri = " + audioUri);
			choosemusicfromGPIntent.setData(audioUri);
		} else {
			if(HighlightViewManager.getSelectMusic() != null) {
				Log.d(LOG_TAG, "[MBEAT][startRefineMusic] mProject.getUserSelectedMusic() = " + HighlightViewManager.getSelectMusic());
				Uri audioUri = getAudioContentUri(context, HighlightViewManager.getSelectMusic());
				Log.d(LOG_TAG, "[MBEAT][startRefineMusic] audioUri = " + audioUri);
				choosemusicfromGPIntent.setData(audioUri);
			}
		}

		ComponentName musicPicker = new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME, "com.htc.videohighlights.GPpicker.ViewPagerMusicPickerActivity");

		choosemusicfromGPIntent.setComponent(musicPicker);      
		context.startActivityForResult(choosemusicfromGPIntent, requestCode);
	}	
	
	
	public static void launchFullScreenPlayer(Activity mContext, HighlightViewManager mHLViewManager, boolean mFromNotification) {

        // Both are required, since the view manager writes its own extras into the intent.
        if (mContext == null || mHLViewManager == null) {
            Log.d(LOG_TAG, "going to launchFullScreenPlayer, but context or hvManager == null");
            return;
        }
        
		// this intent is for fullscreen activity
		Intent i = new Intent("com.htc.videohighlights.launch_fullscreen");
		// The collection is the current FragmentInput event value at index 6, cast to
		// VideoHighlightCollection; a value of another type throws ClassCastException here.
		i.putExtra("collection_data", (VideoHighlightCollection)FragmentInput.getCurrent().getEventValue(6));
		// The prism cover and title are put after the manager's extras, so on any shared key they
		// replace what the manager wrote.
		mHLViewManager.setFullScreenIntentPar(i);
		i.putExtra("collection_cover_path_prism",FragmentInput.getCurrent().getPrismCoverPath());
		i.putExtra("collection_title_prism",FragmentInput.getCurrent().getPrismTitle());
		mContext.startActivity(i);
	}
	
    public static boolean launchIntroductionBroadcastOnZero(Context mContext,VideoHighlightCollection mVideoHighlightCollection,ArrayList stream,
            String coverpath, String title,String theme,String script,String music,int music_start, int music_end, String event_id,String event_name) {
        int skipIntroductionBroadcast = 1;
        if (mContext == null) {
            Log.d(LOG_TAG, "going to launchIntroductionBroadcastOnZero, but context == null");
            return false;
        }
        // The flag is read from Settings.Global from API 17 on and from Settings.System before. It
        // defaults to 1 when unset, and 1 means skip, so the introduction launches only when the
        // setting exists with another value, e.g. 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            skipIntroductionBroadcast = Settings.Global.getInt(mContext.getContentResolver(), "com.htc.zero.SHARE_INTRODUCTION", 1);
        } else {
            skipIntroductionBroadcast = Settings.System.getInt(mContext.getContentResolver(), "com.htc.zero.SHARE_INTRODUCTION", 1);
        }        
        if (skipIntroductionBroadcast == 1) {
            return false;
        }
        
        boolean ret = false;
        
        // Launched by action only, so whichever installed activity declares this action handles
        // it.
        Intent intent = new Intent("com.htc.zero.SHARE_INTRODUCTION");
        Gson gson = new Gson();
        // The stream list travels as a Gson JSON string rather than as parcelables, so the
        // receiver has to parse it back.
        String stream_json = gson.toJson(stream);
        intent.putExtra(Intent.EXTRA_STREAM, stream_json);
        intent.putExtra("collection", mVideoHighlightCollection);
        intent.putExtra("collection_cover_path_prism", coverpath);
        intent.putExtra("collection_title_prism", title);
        intent.putExtra("theme", theme);
        intent.putExtra("script", script);
        // audio_included comes from HighlightViewManager's static state, not from the arguments.
        intent.putExtra("audio_included", HighlightViewManager.getIsSourceIncluded());
        intent.putExtra("event_id", event_id);
        intent.putExtra("event_name", event_name);
        // The music range is sent only together with a track; without one, music_start and
        // music_end are left out too.
        if(music != null) {
            intent.putExtra("music", music);
            intent.putExtra("music_start", music_start);
            intent.putExtra("music_end",music_end);
        }

        // Any exception from startActivity, such as no matching activity, is logged and turns into
        // a false return; true means the launch call returned normally.
        try {
            mContext.startActivity(intent);
            ret = true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "launchIntroductionBroadcastOnZero startActivity exception!!");
        }
        
        return ret;
    }

    public static boolean launchBroadcastOnZero(Activity mContext, Bundle mExportBundle) {
        if (mContext == null) {
            Log.d(LOG_TAG, "going to launchBroadcastOnZero, but context == null");
            return false;
        }       
        
        boolean ret = false;
        
        try {
            Intent intent = new Intent("com.htc.zero.SHARE_ZERO");
            // The export bundle's entries become top-level extras, and the activity's own launch
            // extras ride along nested under "export_bundle".
            intent.putExtras(mExportBundle);
            intent.putExtra("export_bundle", mContext.getIntent().getExtras());
            
            // The result returns with request code ZERO_SHARE_REQUEST_CODE, and false is returned if launching
            // throws.
            mContext.startActivityForResult(intent, MainPageFragment.ZERO_SHARE_REQUEST_CODE);/*launch Zero broadcast*/
            ret = true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "launchBroadcastOnZero startActivity exception!!, " + e);
        }
       
        return ret;
    }

    /**
     * Resolved by action alone, with the event attached under collaborate_event.
     */
    public static void launchChoose_Collaborater_clips(Activity activity, CollaborateEvent ce){
		
		Intent i = new Intent();
		// The action string must match the receiving activity's filter character for character.
		// The result returns with request code CE_CONTENT_REQUEST_CODE.
		i.setAction("com.htc.zero.MULTIPLE_PCIKER");
		i.putExtra("collaborate_event", ce);
		activity.startActivityForResult(i, MainPageFragment.CE_CONTENT_REQUEST_CODE);
    
    }
	
	
    public static void launchInviteFriends(Activity activity, String is_from, ArrayList<Uri> uriList, String collaborateCoverId){

		// The event id and name come from the current FragmentInput collaborate event, which must
		// be non-null here or a NullPointerException is thrown.
		Intent intent = new Intent("com.htc.zero.INVITE_FRIENDS");	
		FragmentInput.getCurrent();
		intent.putExtra("event_id", FragmentInput.getCurrent().getCollaborateEvent().getCollaborateId());
		intent.putExtra("event_name", FragmentInput.getCurrent().getCollaborateEvent().getTitle());
		Log.d(LOG_TAG, "launchInviteFriends event_name = "+FragmentInput.getCurrent().getCollaborateEvent().getTitle());
		activity.startActivity(intent);
    }
    
    
    /**
     * Sends op 24 to ApiService with no other extras; a null activity makes this a no-op.
     */
    public static void launchShareVia(Activity mAct){
    	if(mAct != null){
	    	Intent it = new Intent();
	    	it.setAction("com.htc.zeroediting.service.ApiService");
	    	it.setClassName(mAct, "com.htc.zeroediting.service.ApiService");
	    	it.putExtra("op", 24);
	    	mAct.startService(it);
    	}
    }
    
    public static void launchRemoveClips(Activity activity,HighlightViewManager mHLViewManager) {

    	// The view manager is used without a check, so it must be non-null whenever activity is.
    	if( activity != null){
	        Intent i = new Intent();
	  	       ComponentName comp = new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME, "com.htc.videohighlights.RemoveClipsSelectActivity");
	        i.setComponent(comp);		
			// This passes the same collection extra and view manager parameters as the full-screen
			// player. The result returns with request code RC_CONTENT_REQUEST_CODE.
			i.putExtra("collection_data", (VideoHighlightCollection)FragmentInput.getCurrent().getEventValue(6));	
			mHLViewManager.setFullScreenIntentPar(i);	
	  				
			activity.startActivityForResult(i, MainPageFragment.RC_CONTENT_REQUEST_CODE);
    	}

    }  
    
    /** Opens the start/end clip picker on the current collection, as launchRemoveClips does for removing. */
    public static void launchChoose_start_end_clips(Activity activity, HighlightViewManager mHLViewManager) {
        if (activity != null) {
            Intent i = new Intent();
            i.setComponent(new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME, "com.htc.videohighlights.StartEndClipSelectActivity"));
            i.putExtra("collection_data", (VideoHighlightCollection) FragmentInput.getCurrent().getEventValue(6));
            mHLViewManager.setFullScreenIntentPar(i);
            // Started without a request code, so nothing comes back through onActivityResult.
            activity.startActivity(i);
        }
    }

    /** Opens the music picker, where the theme's own track is chosen back. */
    public static void launchRestoreDefaultTrack(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent().setComponent(new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME, "com.htc.videohighlights.MusicPickerActivity")));
        }
    }

    /** Opens the clip selection, whose menu restores the clips' date order. */
    public static void launchRestoreChronological(Activity activity) {
        if (activity != null) {
            // This opens CollaboratorSelectActivity with the collection only, with no view-manager
            // extras and no collaborator id, unlike launchCollaborator_clips.
            Intent i = new Intent().setComponent(new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME, "com.htc.videohighlights.CollaboratorSelectActivity"));
            i.putExtra("collection_data", (VideoHighlightCollection) FragmentInput.getCurrent().getEventValue(6));
            activity.startActivity(i);
        }
    }

    public static void zeroAddClips(Activity act, Intent data) {
    	// A service intent by action alone with no package or class set, whereas zeroRemoveClips
    	// names CollaborateService in com.htc.zero.
    	Intent addClipsIntent = new Intent("com.htc.zero.ADD_CLIPS");
		Log.d(LOG_TAG, "[ETester] ADD_CLIPS ce: " + FragmentInput.getCurrent().getCollaborateEvent());
		// event_id is attached only when a collaborate event is current; the picker's stream list
		// is forwarded either way, so data must be non-null.
		if(FragmentInput.getCurrent().getCollaborateEvent()!=null){
			Log.d(LOG_TAG, "[ETester] ADD_CLIPS  id: " + FragmentInput.getCurrent().getCollaborateEvent().getCollaborateId());
			addClipsIntent.putExtra("event_id", FragmentInput.getCurrent().getCollaborateEvent().getCollaborateId());
		}

	    addClipsIntent.putExtra(Intent.EXTRA_STREAM, data.getParcelableArrayListExtra(Intent.EXTRA_STREAM));				
		act.startService(addClipsIntent);
    }
    
    public static void zeroRemoveClips(Activity activity, Intent data) {
    	
    	Intent removeClipsIntent = new Intent("com.htc.zero.REMOVE_CLIPS");     
    	removeClipsIntent.setClassName("com.htc.zero", "com.htc.zero.services.CollaborateService");		
		Log.d(LOG_TAG, "[ETester] REMOVE_CLIPS ce: " + FragmentInput.getCurrent().getCollaborateEvent());
		if(FragmentInput.getCurrent().getCollaborateEvent()!=null){
			Log.d(LOG_TAG, "[ETester] REMOVE_CLIPS  id: " + FragmentInput.getCurrent().getCollaborateEvent().getCollaborateId());
			// The id sent here is the FragmentInput event value at index 0 cast to String, while
			// zeroAddClips sends the event's collaborate id; the null check still tests the
			// collaborate event.
			removeClipsIntent.putExtra("event_id", (String)FragmentInput. getCurrent().getEventValue(0));
		}

    	// The EXTRA_STREAM list from the picker result is copied over unchanged.
    	removeClipsIntent.putExtra(Intent.EXTRA_STREAM, data.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		
		activity.startService(removeClipsIntent);
           
    }    	
    
    /***************************************************************************************************
	 * launchCollaborator_clips
	 * @param activity
	 * @param collaborator
	 *****************************************************************************************************/
	public static void launchCollaborator_clips(Activity activity,Collaborator collaborator,HighlightViewManager mHLViewManager) {
		if (activity != null) {
			Intent i = new Intent();
			ComponentName comp = new ComponentName(ZeroEditingPublicResource.PACKAGE_NAME, "com.htc.videohighlights.CollaboratorSelectActivity");

			i.setComponent(comp);

			// COLLABORATOR_ID is set only for a given collaborator; without one the screen gets
			// just the collection and the view-manager extras.
			if (null != collaborator) {
				i.putExtra(CollaboratorSelectActivity.COLLABORATOR_ID, collaborator.getId());	
			}
			
			i.putExtra("collection_data", (VideoHighlightCollection)FragmentInput.getCurrent().getEventValue(6));	
			mHLViewManager.setFullScreenIntentPar(i);	
	  				
			// A negative request code makes startActivityForResult deliver no result, so this acts
			// like startActivity.
			activity.startActivityForResult(i, -1);
		}
	}  
	
	
	
}
