/*
 * Grid adapter for DLNA media that merges list payloads arriving as Messages into the inherited
 * list and refreshes the view. The three sync handlers differ in how they report update status and
 * in the kind of change notification they send. continueBrowseDown asks the service manager for
 * the next block of items, and the SectionIndexer methods expose a single blank section.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.os.Message;
import android.widget.SectionIndexer;

import com.htc.album.AlbumUtility.Log;

public class AdapterDlnaGridview extends AdapterDlnaMediumItem implements SectionIndexer{
    
    /**
     * Never changed in this class, so every syncListItem call here receives true.
     */
    private boolean bAddVirtualMoreItem = true;
    private boolean bLoadingMoreItems = false;    
    /**
     * One-shot flag: the next onSyncList sends a full invalidation instead of a change notice,
     * then clears it.
     */
    protected boolean mInvalidateAdapter = false;
    public AdapterDlnaGridview(Activity activity) {
        super(activity);
    }
    
    @Override
    public String getIdentity() {
        return "AdapterDlnaMediumItem";
    }
    
    
    protected void setInvalidateAdapter(boolean isInvalidate) {
    	mInvalidateAdapter = isInvalidate;
    }
    
    @Override
    protected void onSyncRecentList(Message msg) {
    	// A message without a payload is ignored. A NullPointerException from merging is logged,
    	// and the notifications below still run.
    	if(msg.obj != null){
    		Log.i("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaGridview][onSyncRecentList][DLNAFlow]...");
    		try{
    			syncListItem(msg.obj, bAddVirtualMoreItem);
    		}catch(NullPointerException e){
    			Log.w("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaGridview][onSyncRecentList]: " + e);
    		}
    		onNotifyUpdateComplete();
    		onNotifyUpdating(true);
    		this.notifyDataSetChanged();
    	}
    }
    @Override
    protected void onSyncList(Message msg){
        if( msg.obj != null ){
            // Server-info payloads carry no list items, so they are dropped before merging.
            if( msg.obj instanceof DLNAServerInfo ){
                Log.w("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaGridview][onSyncList][DLNAFlow]: skip server info notify...");       
                return;
            }
            Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaGridview][onSyncList]: ...");
            try{
                syncListItem(msg.obj, bAddVirtualMoreItem);
                
            }catch(NullPointerException e){
                Log.w("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaGridview][onSyncList]: " + e);
            }
            onNotifyUpdating(true);
            if (mInvalidateAdapter) {
            	notifyDataSetInvalidated();
            	mInvalidateAdapter = false;
            }
            else
            	notifyDataSetChanged();
        }
    }
    @Override
    protected void onSyncListComplete(Message msg){
        if( msg.obj != null ){
            Log.d("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaGridview][onSyncListComplete][DLNAFlow]: ...");
            try{
                syncListItem(msg.obj, bAddVirtualMoreItem);
                
            }catch(NullPointerException e){
                Log.w("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaGridview][onSyncListComplete]: " + e);
            }
            // Unlike the other handlers, this reports updating as finished and clears the
            // load-more flag.
            onNotifyUpdating(false);
            notifyDataSetChanged();
            setLoadMoreState(false);
        }
    }	
    
    protected void browseCancel(String deviceID, String folderID, long startIndex){
        if(mServiceManager != null){
            mServiceManager.browseCancel(deviceID, folderID, startIndex);
        }
    }
    
    /**
     * Requests the next block after the items already browsed. Example: 50 items whose first and
     * last media entries have mIndexID 0 and 49 give doContinueBrowseDown(0, 50, 199, 50). Nothing
     * is requested when the list is empty or holds 199 or more entries.
     */
    protected void continueBrowseDown(){

        if( mServiceManager != null ){
            
            int browsedCount = mList.size();
            
            //if no video item
            if( browsedCount <= 0 ){
                return ;
            }
            
            if( browsedCount >= 199 ){
                return ;
            }
            
            int startIndex = 0;
            int firstIndex = 0;
            DLNAMediumInfo mediumInfo ;
            Object obj;
            // Scans from the end for the last media entry and skips other objects. If none is
            // found, both indexes stay 0. The cast keeps only the low 32 bits of mIndexID.
            for( int i=browsedCount-1 ; i>=0 ; i-- ){
                obj = mList.get(i);
                if( obj != null ){
                    if( obj instanceof DLNAMediumInfo ){                        
                        mediumInfo = (DLNAMediumInfo)obj;
                        startIndex = (int)mediumInfo.mIndexID;
                        break;
                    }
                }
            }            
            
            Log.i("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaGridview][continueBrowseDown]" + "startIndex:"+startIndex);
            
            for( int i=0;i<browsedCount;i++ ){
                obj = mList.get(i);
                if( obj != null ){
                    if( obj instanceof DLNAMediumInfo ){
                        mediumInfo = (DLNAMediumInfo)obj;
                        firstIndex = (int)mediumInfo.mIndexID;
                        break;
                    }
                }
            }            
            
            Log.i("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaGridview][continueBrowseDown]" + "firstIndex:"+firstIndex);
            Log.i("AdapterDlnaMediumItem", "[HTCAlbum][AdapterDlnaGridview][continueBrowseDown]" + "browsedCount:"+browsedCount);            
            
            mServiceManager.doContinueBrowseDown(firstIndex, startIndex+1, 199, browsedCount);
        }        
    }    
    
    public void setLoadMoreState(boolean bState) {
        bLoadingMoreItems = bState;
    }
    
    public boolean getLoadMoreState() {
        return bLoadingMoreItems;
    }

    @Override
    public Object[] getSections() {
        // A single blank section makes every position map to section 0 and back to position 0.
        String[] sections = new String[1];
        sections[0] = " ";
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {                
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {        
        return 0;
    }
}
