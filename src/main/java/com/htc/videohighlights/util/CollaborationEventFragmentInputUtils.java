/*
 * Turns a collaboration request carried by an Intent into the query and metadata a FragmentInput
 * needs: it picks the event id, name, date and cover, then builds a MediaStore selection from the
 * collaborators' shared file paths or, when there are none, from intent extras or a DCIM filter.
 * setCollaborationEventAsInput does all of this in one pass and ends by packing the values into a
 * VideoHighlightCollection. setCollaborationEventOnDestroy later deletes the project for the three
 * fixed placeholder ids that the private setAs helpers assign. A static flag shared by every
 * caller in the process lets extra streamed clips be added only once.
 */
package com.htc.videohighlights.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.videohighlight.mediacollection.VideoHighlightCoverImage;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.zero.library.collaborate.CollaborateEvent;
import com.htc.zero.library.collaborate.Collaborator;
import com.htc.zero.library.collaborate.MediaItem;
import com.htc.zeroediting.service.ApiService;
import com.htc.zeroediting.service.ZeroEditingApi;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollaborationEventFragmentInputUtils {
	
	protected static final Logger LOG = Logger.getLogger(CollaborationEventFragmentInputUtils.class.getName());
    /**
     * Process-wide, not per activity: once it is cleared after the first zeroAddClips call it
     * stays false until enableHelpToAddClips(true) is called.
     */
    private static boolean mHelpToAddClips = true;
	
    public static void enableHelpToAddClips(boolean enable) {
        mHelpToAddClips = enable;
    }
    
    public static boolean isHelpToAddClips() {
        return mHelpToAddClips;
    }
	
	/**
	 * Gives the input the fixed GC placeholder event id; the two helpers below follow the same
	 * steps with their own ids.
	 */
	private static void setAsGCCollaborateEventData(FragmentInput fragmentInput, Activity activity) {
        int hashCode = activity.hashCode();
        int mActivityHashCode = fragmentInput.getActivityHashCode();
        LOG.log(Level.INFO,"EOPTag mActivityHashCode = " + mActivityHashCode);
        LOG.log(Level.INFO,"EOPTag hashCode = " + hashCode);
        // The old placeholder project is deleted only when the stored activity hash is -1; once
        // another hash has been stored below, later calls on the same input keep the existing
        // project.
        if(mActivityHashCode == -1){
            LOG.log(Level.INFO,"EOPTag deteleProjectByID = GC_COLLABORATION_EVENT_DATA");
            ApiService.deteleProjectByID(activity, "new_collaborator_event_from_gc");        
        }
        fragmentInput.setActivityHashCode(hashCode);
        LOG.log(Level.INFO,"EOPTag  it's GC_COLLABORATION_EVENT_DATA");   
        fragmentInput.setEventId("new_collaborator_event_from_gc");
	}
	
	/**
	 * Same steps as the GC helper, using the DCIM placeholder id for events built without
	 * collaborate_event JSON.
	 */
	private static void setAsPseudoCollaborateEventData(FragmentInput fragmentInput, Activity activity) {
        int hashCode = activity.hashCode();
        int mActivityHashCode = fragmentInput.getActivityHashCode();
        LOG.log(Level.INFO,"EOPTag mActivityHashCode = " + mActivityHashCode);
        LOG.log(Level.INFO,"EOPTag hashCode = " + hashCode);
        if(mActivityHashCode == -1){
            LOG.log(Level.INFO,"EOPTag deteleProjectByID = PSEUDO_COLLABORATION_EVENT_DATA");
            ApiService.deteleProjectByID(activity, "new_collaborator_event_from_dcim");        
        }
        fragmentInput.setActivityHashCode(hashCode);
        LOG.log(Level.INFO,"EOPTag  it's PSEUDO_COLLABORATION_EVENT_DATA");        
        fragmentInput.setEventId("new_collaborator_event_from_dcim");
	}
	
	/**
	 * Same steps again with the remix placeholder id, used when a parsed event has an empty id.
	 */
	private static void setAsRemixCollaborateEventData(FragmentInput fragmentInput, Activity activity) {
        int hashCode = activity.hashCode();
        int mActivityHashCode = fragmentInput.getActivityHashCode();
        LOG.log(Level.INFO,"EOPTag mActivityHashCode = " + mActivityHashCode);
        LOG.log(Level.INFO,"EOPTag hashCode = " + hashCode);
        if(mActivityHashCode == -1){
            LOG.log(Level.INFO,"EOPTag deteleProjectByID = REMIX_COLLABORATION_EVENT_DATA");
            ApiService.deteleProjectByID(activity, "new_remix_collaborator_event");
        }
        fragmentInput.setActivityHashCode(hashCode);
        LOG.log(Level.INFO,"EOPTag  it's REMIX_COLLABORATION_EVENT_DATA");        
        fragmentInput.setEventId("new_remix_collaborator_event");
	}
	

    
    /**
     * Fills fragmentInput from the intent in a fixed order: event source, event id, name, date,
     * cover, selection and args, then the collection. The collection reads those values back, so
     * that step must stay last. Any exception inside the try stops the fill at that point, but the
     * streamed-clip step after it still runs.
     */
    public static void setCollaborationEventAsInput(FragmentInput fragmentInput, Activity activity, Intent intent) {
        try {
            Gson gson = new Gson();
            String collaborationData = intent.getStringExtra("collaborate_event");
            LOG.log(Level.INFO, "EOPTag Collaborate.COLLABORATE_EVENT = "
                            + collaborationData);
            if (collaborationData != null) {
                // A parsed event is marked non-pseudo; the GC action checked below still overrides
                // its id.
                fragmentInput.setCollaborateEvent(gson.fromJson(collaborationData, CollaborateEvent.class));
                fragmentInput.setPseudoCollaborateEventData(false);
            } else if(!fragmentInput.isPrismEvent()) { // new Pseudo Collaboration event data
            	fragmentInput.setCollaborateEvent(new CollaborateEvent());
            	fragmentInput.setPseudoCollaborateEventData(true);
            }            
           
            fragmentInput.setMediaProviderUri(ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI);
            
            CollaborateEvent ce = fragmentInput.getCollaborateEvent();           
            List<Collaborator>  collaborators = ce.getCollaborators();
            // Event id precedence: the GC action wins, then the pseudo flag, then the event's own
            // id, with the remix id used when that id is empty.
            if (Constants.INTENT_ACTION_ZOE_EDITOR_FROM_GC.equals(intent.getAction())){               
                setAsGCCollaborateEventData(fragmentInput, activity);
            } else if (fragmentInput.isPseudoCollaborateEventData()){                
                setAsPseudoCollaborateEventData(fragmentInput, activity);
            } else  {
                String ceEventId = ce.getEventId();
                fragmentInput.setEventId(ceEventId);
                LOG.log(Level.INFO, "it's COLLABRATION EVENT, mEventId = " + ceEventId);
                if (ceEventId.isEmpty()) {
                    // no event id given, use the remix event instead
                    setAsRemixCollaborateEventData(fragmentInput, activity);
                    LOG.log(Level.INFO, "update it's COLLABRATION EVENT, mEventId = " + ce.getEventId());
                }                            
            }            
            
            // Cleared first so that if a later step throws, no selection from an earlier call is
            // left behind.
            fragmentInput.setWhere(null);
            fragmentInput.setWhereArgs(null);

            fragmentInput.setEventName(ce.getTitle());
            LOG.log(Level.INFO,"CollaborateEvent mEventName = "+ce.getTitle());
			
			String mEventDate = null;
			try {
				// createTime is read as epoch milliseconds; a null or non-numeric value throws,
				// and the date falls back to the current time, or stays null when activity is
				// null.
				long lTime = Long.parseLong(ce.getCreateTime());
				mEventDate = FileUtils.getEventDateString(activity, lTime);
			} catch (Exception nfe) {
			    if (activity!=null)
			        mEventDate = FileUtils.getEventDateString(activity, System.currentTimeMillis());
				nfe.printStackTrace();
			}
			fragmentInput.setEventDate(mEventDate);
            LOG.log(Level.INFO,"addfile date mEventDate =  " +  mEventDate);
            
            // A cover is set only when its path resolves to a content Uri in the zero media
            // provider; otherwise the cover image and cover ids keep their previous values.
            if(ce.getCover()!=null && ce.getCover().getPath()!=null) {
                Uri cover = FileUtils.getFileContentUri(activity.getApplicationContext(),
                    ce.getCover().getPath(),
                    ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI, null);                
                LOG.log(Level.INFO, "CollaborateEvent cover uri = "+cover);
        
                if(cover!=null){
                    VideoHighlightCoverImage coverImage = new VideoHighlightCoverImage();
                    coverImage.setDataPath(ce.getCover().getPath());
                    coverImage.setHtcType(0);
                    coverImage.setId(ContentUris.parseId(cover));
                    coverImage.setMediaType(1);
                    coverImage.setMimeType(ce.getCover().getMimeType());
                    fragmentInput.setCoverImage(coverImage);
                    
                    // The cover id is the Uri's last segment narrowed to int, e.g. a Uri ending in
                    // /42 gives {42}.
                    int [] ids = {(int) ContentUris.parseId(cover)}; //set which content as cover picture
                    fragmentInput.setCoverIds(ids);
                }
            }
    		
            // Share lists are concatenated in collaborator order; a collaborator with a null list
            // adds nothing, and duplicate items are kept.
            List<MediaItem> originalAllitemList = new ArrayList<MediaItem>();
    		if (collaborators != null) {
        		for (int k = 0; k < collaborators.size(); k++) {
            		Collaborator collaborator = collaborators.get(k);
            		List<MediaItem> shareList = collaborator.getShareList();

            		LOG.log(Level.INFO,
            		        "CollaborateEvent DEBUG check collaborator.getFirstName() =  " + collaborator.getFirstName());
            		LOG.log(Level.INFO,
            		        "CollaborateEvent DEBUG check collaborator.getLastName() =  " + collaborator.getLastName());
            		LOG.log(Level.INFO, "CollaborateEvent DEBUG check shareList.size() =  "
            		        + (shareList != null ? shareList.size() : 0));
            		if (shareList != null) {
                		originalAllitemList.addAll(shareList);
                		if(shareList.toArray() != null) {
                    		LOG.log(Level.INFO, "CollaborateEvent DEBUG check shareList[] =  " + Arrays.toString(shareList.toArray()));
                		}
            		}
            }
            
    		}
    		
            // Items with a null or empty path are dropped because each remaining path becomes a
            // bound argument. They are gathered first and removed afterwards so the iterator is
            // not invalidated.
            List<MediaItem> allitemList = new ArrayList<MediaItem>(originalAllitemList);
    		List<MediaItem> temp_toremove = new ArrayList<MediaItem>();
    	
            Iterator<MediaItem> iterator = allitemList.iterator();
            MediaItem mi;
            while(iterator.hasNext()) {
                mi = iterator.next();
                LOG.log(Level.INFO, "CollaborateEvent DEBUG check path =  " + mi.getPath());
                if (TextUtils.isEmpty(mi.getPath())) {
                    temp_toremove.add(mi);
                }
            }
            allitemList.removeAll(temp_toremove);
            LOG.log(Level.INFO,"CollaborateEvent item size = "+  allitemList.size());
            
            StringBuilder where = new StringBuilder();
            String[] pathsArgs = null;
            // One placeholder per path, e.g. three items give _data IN (?, ?, ?) with the three
            // paths as args in the same order; count keeps the placeholder and argument index
            // aligned.
            if (allitemList.size() > 0)
            {
                pathsArgs = new String[allitemList.size()];
                int count = 0;
                
                where.append(Images.ImageColumns.DATA + " IN (");
                for (iterator = allitemList.iterator(); iterator.hasNext();)
                {
                    MediaItem item = iterator.next();
                    if (count > 0)
                        where.append(", ");
                    where.append('?');                    
                    pathsArgs[count] = item.getPath();
                    LOG.log(Level.INFO,"CollaborateEvent iitem.getPath() = "+ item.getPath());
                    count++;
                }
                where.append(')');
                
                if (intent != null) {
                    String localContentWhereString = intent.getStringExtra(
                        Constants.KEY_INTENT_EXTERNAL_WHERE_STRING);
                    if (localContentWhereString != null) {
                        where.insert(0, "( ").append(" ) OR ( ").append(localContentWhereString).append(" )");
                        LOG.log(Level.INFO, "add for content picker local content");
                    }
                }
            }
            else
            {         
                // With no usable paths, the selection comes from intent extras, tried in this
                // order: a custom Uri with its selection, then a GC id list alone, then a DCIM
                // default.
                Uri customContentUri = intent.getParcelableExtra("key_custom_content_uri");
                String customDbSelection = intent.getStringExtra("key_custom_db_selection");
                String[] customDbSelectionArgs = intent.getStringArrayExtra("key_custom_db_selection_args");
                ArrayList<String> selectedGCContentIds = intent.getStringArrayListExtra("GC_DOWNLOADED_FILE_ID_LIST");  //KEY_INTENT_GC_SELECT_URI_ID
                
                String localContentWhereString = intent.getStringExtra(
                    Constants.KEY_INTENT_EXTERNAL_WHERE_STRING);
                Uri providerUri = intent.getParcelableExtra(
                    Constants.KEY_INTENT_PROVIDER_URI);
                LOG.log(Level.INFO, 
                    "add new Collaboration event : " + CommonUtils.parseIntentInfo(intent));
                
                // Both custom extras are needed; the query then goes to customContentUri with the
                // caller's own args.
                if (customContentUri != null && customDbSelection != null)
                {
                    where.append(customDbSelection);
                    
                    appendGCWhereString(selectedGCContentIds, where);
                                                                                    
                    pathsArgs = customDbSelectionArgs;
                    fragmentInput.setMediaProviderUri(customContentUri);
                }
                else if (customContentUri == null && customDbSelection == null && selectedGCContentIds != null)
                {
                    LOG.log(Level.INFO, "for GC startActivity case, we have prepare local content where string");
                    where.append(localContentWhereString);
                    appendGCWhereString(selectedGCContentIds, where);

                    pathsArgs = customDbSelectionArgs;
                    
                    fragmentInput.setMediaProviderUri(providerUri);
                }
                else {
                    // Default selection: media under the export storage's DCIM folder, skipping
                    // any path containing /. and keeping only image or video mime types. The
                    // storage path is written into the SQL text, so pathsArgs stays null.
                    File externalStorageFile = FileUtils.getExportStorage();
                    String externalStorage = externalStorageFile.toString();
                    if (externalStorage != null) {
                        LOG.log(Level.INFO, "externalStorage path = " + externalStorage);
                        where.append(Images.ImageColumns.DATA +" LIKE '%" + externalStorage + "/DCIM%'"
                                + " AND _data not LIKE '%/.%' AND ( mime_type like '%video%'  OR mime_type like '%image%' )");
                    } else {
                        where.append(Images.ImageColumns.DATA +" LIKE '%/storage/emulated/0/DCIM%'"
                                + " AND _data not LIKE '%/.%' AND ( mime_type like '%video%'  OR mime_type like '%image%' )");
                    }
                }
            }
            fragmentInput.setWhere(where.toString());
            fragmentInput.setWhereArgs(pathsArgs);

            VideoHighlightCollection colleciton = new VideoHighlightCollection ();
            
            // The single | evaluates isDataAvailable even for pseudo events.
            fragmentInput.setCEDataEnough(
                fragmentInput.isPseudoCollaborateEventData() | CollaborateUtil.isDataAvailable(ce));
            // Values are read back by index from fragmentInput and cast, so they must all be set
            // above before this point; a failing cast throws into the catch below and no
            // collection is set.
            colleciton.setId((String) fragmentInput.getEventValue(0));
            colleciton.setDateName((String) fragmentInput.getEventValue(7));
            colleciton.setName((String) fragmentInput.getEventValue(3));
            colleciton.setWhereParams((String) fragmentInput.getEventValue(1), 
                (String[]) fragmentInput.getEventValue(2));
            colleciton.setCoverId((int[])fragmentInput.getEventValue(4));
            colleciton.setCover(
                (VideoHighlightCoverImage) fragmentInput.getEventValue(5));
            colleciton.setCollectionType("collection_regular_bucket");
            // Fixed latitude, longitude and time values; none of them come from the event.
            colleciton.setLatitudes(255.0F, 255.0F, 255.0F);
            colleciton.setLongitudes(255.0F, 255.0F, 255.0F);
            colleciton.setTimes(0, 0, 0);
            fragmentInput.setCollection(colleciton);
            
        } catch (Exception e) {
            // Failures are only logged; fragmentInput keeps whatever was set before the failing
            // step.
            LOG.log(Level.INFO,"setArgsFromCollaborateEvent Exception !!",e);            
           
        }
        
        // Runs outside the try, so streamed clips are added even if the fill failed, but only on
        // the first such call in the process.
        if (intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null && isHelpToAddClips()) { 
            // upload the additional streamed contents, only once
            LOG.log(Level.INFO, "CollaborateEvent with additional contents which need to upload, upload them!");
            IntentHelper.zeroAddClips(activity, intent);
            enableHelpToAddClips(false);
        }
    }
    
    /* Appends an id list for the GC content ids to sb, OR-ed with the existing where string */
    private static void appendGCWhereString(ArrayList<String> selectedGCContentIds, StringBuilder sb) {
        // No-op for a null or empty list. Ids are written into the SQL as given, not bound: [5, 9]
        // gives _id IN (5, 9 ), and an sb of x becomes ( x) OR (_id IN (5, 9 ) ).
        if (selectedGCContentIds != null && selectedGCContentIds.size() > 0) {
            StringBuilder sbGC = new StringBuilder();
            sbGC.append(Images.Media._ID + " IN (");
            final int end = selectedGCContentIds.size();
            for (int i = 0; i < end; i++)
            {
                sbGC.append(selectedGCContentIds.get(i));
                if (i + 1 < end) {
                    sbGC.append(", ");
                }
            }
            
            sbGC.append(" )");
            LOG.log(Level.INFO, "GC StringBuilder = " + sbGC.toString());
            sb.insert(0, "( ").append(") OR (").append(sbGC.toString()).append(" )");  // add orig local string to where string
        }
    }
    
    /**
     * Deletes the project only for the three placeholder ids set by the helpers above, so projects
     * of events with their own id are kept. A missing collection throws and is only logged.
     */
    public static void setCollaborationEventOnDestroy(FragmentInput fragmentInput, Activity activity){
        try {
            if("new_collaborator_event_from_dcim".equals(fragmentInput.getCollection().getId()) || 
               "new_remix_collaborator_event".equals(fragmentInput.getCollection().getId()) ||
               "new_collaborator_event_from_gc".equals(fragmentInput.getCollection().getId())){
                
                LOG.log(Level.INFO,"EOPTag  onDestroy deteleProjectByID = "+ fragmentInput.getCollection().getId());
                ApiService.deteleProjectByID(activity, fragmentInput.getCollection().getId());
            }
        } catch (Exception e){
            LOG.log(Level.INFO,"EOPTag onDestroy, exception = "+e);
            
        }
    }
}
