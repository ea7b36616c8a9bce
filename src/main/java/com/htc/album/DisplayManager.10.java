package com.htc.album;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DisplayManager implements View.OnClickListener, OnMenuCallback {
	private static final String TAG = "DisplayManager";
	private MainActivity mActivity;

	private boolean exitPickerWhenBack;
    
    public int currentLayout;
	
    /**
     * Builds the share-target list for what the adapter holds, picks a click handler by folder
     * type and shows the chooser dialog. If nothing is sharable it only shows a toast and returns.
     */
    private void shareItems() {
		
    	Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems]: Begin");

        final boolean DRM_FILTER;
        final boolean ALL_DRM;
        // Assigned exactly once in each folder branch below. Being final, a new branch that skips
        // the assignment will not compile.
        final int FOLDER_TYPE;
        final ArrayList<IComparableRI> mergedComparableList = new ArrayList<IComparableRI>();
        
        // The dialog opens when any one of the four counts is above zero. Only an adapter with no
        // non-DRM and no sharable DRM items, of either kind, stops here.
        if (   
        		((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmImageCount() <= 0 &&
        		((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmVideoCount() <= 0 &&
        		((LocalPhotosAdapter)mActivity.mAdapter).getSharableDrmImageCount() <= 0 &&
        		((LocalPhotosAdapter)mActivity.mAdapter).getSharableDrmVideoCount() <= 0
        		) {
        	Toast.makeText(mActivity, R.string.no_way_to_share_image, Toast.LENGTH_SHORT).show();
        	Log.w(TAG, "[HTCAlbum][DisplayManager][shareItems]: just exits");
        }
        else{

        	
            PackageManager pm = mActivity.getPackageManager();
    		
                    final Intent msgIntent = new Intent("android.intent.action.SEND_MSG");
                    msgIntent.setType("image/*");
                    msgIntent.setType("video/*");
                    List<ResolveInfo> tmpList = pm.queryIntentActivities(msgIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    CompListUtil.addComparableRIList(mergedComparableList, tmpList, "android.intent.action.SEND_MSG",mActivity);
    	            
    		final Intent sendVideoIntent = new Intent(Intent.ACTION_SEND);
    		sendVideoIntent.setType("video/*");
    		final Intent sendImageIntent = new Intent(Intent.ACTION_SEND);
    		sendImageIntent.setType("image/*");
    		final Intent sendMultipleImageIntent_android = new Intent(Intent.ACTION_SEND_MULTIPLE);
    		sendMultipleImageIntent_android.setType("image/*");
    		final Intent sendMultipleVideoIntent_android = new Intent(Intent.ACTION_SEND_MULTIPLE);
    		sendMultipleVideoIntent_android.setType("video/*");
    		final Intent sendMultipleImageIntent = new Intent("htc.intent.action.SEND_MULTIPLE");
    		sendMultipleImageIntent.setType("image/*");
    		final Intent sendMultipleVideoIntent = new Intent("htc.intent.action.SEND_MULTIPLE");
    		sendMultipleVideoIntent.setType("video/*");

    		final List<ResolveInfo> imageList = pm.queryIntentActivities(sendImageIntent, PackageManager.MATCH_DEFAULT_ONLY);
    		final List<ResolveInfo> videoList = pm.queryIntentActivities(sendVideoIntent, PackageManager.MATCH_DEFAULT_ONLY);

			final List<ResolveInfo> multiImageList_android = pm.queryIntentActivities(sendMultipleImageIntent_android, PackageManager.MATCH_DEFAULT_ONLY);
			final List<ResolveInfo> multiVideoList_android = pm.queryIntentActivities(sendMultipleVideoIntent_android, PackageManager.MATCH_DEFAULT_ONLY);
    		final List<ResolveInfo> multiImageList = pm.queryIntentActivities(sendMultipleImageIntent, PackageManager.MATCH_DEFAULT_ONLY);
    		final List<ResolveInfo> multiVideoList = pm.queryIntentActivities(sendMultipleVideoIntent, PackageManager.MATCH_DEFAULT_ONLY);

    		
        	final SharedAdapter.OnListClickListener onClickListener;
        	
            // True whenever some item is neither a non-DRM image nor a non-DRM video. Example: 10
            // items, 7 non-DRM images and 2 non-DRM videos give 9 != 10, so true.
            DRM_FILTER = ((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmImageCount() + ((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmVideoCount() != mActivity.mAdapter.getCount();
        	// Only when every item counts as DRM content is the target list cut down in the
        	// branches below.
        	ALL_DRM = ((LocalPhotosAdapter)mActivity.mAdapter).getAllDrmContentCount() == mActivity.mAdapter.getCount();
        	
        	// The branch depends only on non-DRM counts. A folder holding DRM images but no
        	// non-DRM images is also handled as a video folder here.
        	if (((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmImageCount() <= 0) {
        		// Folder type is Video
        		CompListUtil.addComparableRIList(mergedComparableList, videoList, "android.intent.action.SEND",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiVideoList_android, "android.intent.action.SEND_MULTIPLE",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiVideoList, "htc.intent.action.SEND_MULTIPLE",mActivity);
        		if (ALL_DRM) {
        			CompListUtil.FilterOutItemsExceptMailAndMMSAndBT(mergedComparableList);
        		}
        		// 0, 10 and 30 select the handler in the switch below. 0 and 10 share one handler.
        		FOLDER_TYPE = 10;
        	}
        	else if (((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmVideoCount() <= 0) {
        		// Folder type is Image
        		CompListUtil.addComparableRIList(mergedComparableList, imageList, "android.intent.action.SEND",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiImageList_android, "android.intent.action.SEND_MULTIPLE",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiImageList, "htc.intent.action.SEND_MULTIPLE",mActivity);
        		if (ALL_DRM) {
        			CompListUtil.FilterOutItemsExceptMailAndMMSAndBT(mergedComparableList);
        		}
        		FOLDER_TYPE = 0;
        	}
        	else {
        		// Folder type is MIXED
        		CompListUtil.addComparableRIList(mergedComparableList, videoList, "android.intent.action.SEND",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, imageList, "android.intent.action.SEND",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiVideoList_android, "android.intent.action.SEND_MULTIPLE",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiImageList_android, "android.intent.action.SEND_MULTIPLE",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiVideoList, "htc.intent.action.SEND_MULTIPLE",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiImageList, "htc.intent.action.SEND_MULTIPLE",mActivity);
        		if (ALL_DRM) {
        			CompListUtil.FilterOutItemsExceptMailAndMMSAndBT(mergedComparableList);
        		}
        		FOLDER_TYPE = 30;
        	}
        	
        	
			// Duplicates must go before the handlers are built. Each handler reads
			// mergedComparableList by dialog position, and ITEMS_TYPE is sized from this list.
			CompListUtil.FilterOutDuplicateItems(mergedComparableList);
			// The sorted order is the dialog order. A position from the dialog is used directly as
			// an index into this list.
			Collections.sort(mergedComparableList);
			
			for (IComparableRI ri : mergedComparableList) {
				String szLabel = ri.getLabel();
	    		Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems]: " + szLabel );
			}
			
	           // Prepare customer share items
            final ImageManager.IImage currentImage = (ImageManager.IImage) mActivity.mAdapter.getItem(mActivity.mCurrentPosition);
            MenuManager.prepareCustomerShareItem(mActivity, currentImage, mergedComparableList);
            
			switch(FOLDER_TYPE) {
			case 0:
			case 10:
				Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems]: Image/Video Folder");
				final boolean drmFilter = DRM_FILTER;
				onClickListener = new SharedAdapter.OnListClickListener() {
					@Override
					public void onClick(DialogInterface dialog, SharedAdapter adapter, int position) {
						
						// Cleared on every choice, whichever branch follows.
						exitPickerWhenBack = false;
			    		mActivity.mSharedApInfo = mergedComparableList.get(position).getResolveInfo();
        	            mActivity.mSharedIntent = adapter.intentForPosition(position);
        	            
        	            // An activity counts as multi-send capable if its class name appears in
        	            // either SEND_MULTIPLE query result. Only the activity class name is
        	            // compared, not the package.
        	            HashSet<String> miltiImageMap = new HashSet<String>();
                		Iterator<ResolveInfo> iter = multiImageList_android.iterator();
                		while(iter.hasNext()) {
                			ResolveInfo rs = iter.next();
                			miltiImageMap.add(rs.activityInfo.name);
                		}
                		iter = multiImageList.iterator();
                		while(iter.hasNext()) {
                			ResolveInfo rs = iter.next();
                			miltiImageMap.add(rs.activityInfo.name);
                		}
                		HashSet<String> miltiVideoMap = new HashSet<String>();
                		iter = multiVideoList_android.iterator();
                		while(iter.hasNext()) {
                			ResolveInfo rs = iter.next();
                			miltiVideoMap.add(rs.activityInfo.name);
                		}
                		iter = multiVideoList.iterator();
                		while(iter.hasNext()) {
                			ResolveInfo rs = iter.next();
                			miltiVideoMap.add(rs.activityInfo.name);
                		}
                		boolean isMultiple = miltiImageMap.contains(mActivity.mSharedApInfo.activityInfo.name) 
                						|| miltiVideoMap.contains(mActivity.mSharedApInfo.activityInfo.name);
            			
        	            
        	            String sharedPkgName = mActivity.mSharedApInfo.activityInfo.packageName;
        				Log.i("sharedApListDialog", "choose ap " + position + ", name " + sharedPkgName );
        	            
        	            // Package checks run before isMultiple, so these packages get their fixed
        	            // pick mode even when they also accept multiple items.
        	            if (sharedPkgName.equals("com.htc.socialnetwork.facebook") || sharedPkgName.equals("com.htc.socialnetwork.flickr")) {
        					Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems][onClick]: Facebook or Flickr");
        	            	if (drmFilter) {
	        	                mActivity.showMultiPickMode(17);
        	            	}
        	            	else {
	        	                mActivity.showMultiPickMode();
        	            	}
        	            }
        	            else if (sharedPkgName.equals("com.htc.android.mail")) {
        	            	if (drmFilter) {
	        	                mActivity.showMultiPickMode(153);
        	            	}
        	            	else {
	        	                mActivity.showMultiPickMode();
        	            	}
        	            }
        	            else if (sharedPkgName.equals("com.android.mms")) {
        					if (drmFilter) {
	        	                mActivity.showSinglePickMode(17);
        	            	}
        	            	else {
	        	                mActivity.showSinglePickMode();
        	            	}
        	            }
        	            else if (sharedPkgName.equals("com.android.bluetooth")) {
        	            	// Uses single pick when the chosen intent is ACTION_SEND and multi
        	            	// pick for any other action. Assumes intentForPosition returns an
        	            	// intent with an action set; a null action throws here.
        	            	if (mActivity.mSharedIntent.getAction().equals(Intent.ACTION_SEND)) {
        	            		if (drmFilter) {
		        	                mActivity.showSinglePickMode(9);
        	            		}
        	            		else {
		        	                mActivity.showSinglePickMode(1);
        	            		}
        	            	}
        	            	else {
        	            		if (drmFilter) {
		        	                mActivity.showMultiPickMode(153);
        	            		}
        	            		else {
		        	                mActivity.showMultiPickMode();
        	            		}
        	            	}
        	            }
        	            else if (mActivity.mSharedApInfo.activityInfo.packageName.equals("com.android.mms")) {
        					// Direct share only when currentLayout is 20 and the current item is
        					// not DRM. The picker is skipped, and mSharedIntent is cleared after
        					// starting.
        					if (currentLayout == 20 && !currentImage.isDrm()) {
        	            		mActivity.mSharedIntent.setAction("android.intent.action.SEND_MSG");
        	                    mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, currentImage.fullSizeImageUri());
        	                    mActivity.mSharedIntent.setType(currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        	                    mActivity.mSharedIntent = null;
        					}
        					else if (drmFilter) {
	        	                mActivity.showSinglePickMode(153);
        	            	}
        	            	else {
	        	                mActivity.showSinglePickMode();
        	            	}
        	            }
        	            else if (sharedPkgName.equals("com.htc.mmsmediaproxy")) {
        					if (currentLayout == 20 && !currentImage.isDrm()) {
        	            		// Here the URI goes in as the intent data rather than as
        	            		// EXTRA_STREAM.
        	            		mActivity.mSharedIntent.setDataAndType(currentImage.fullSizeImageUri(), currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        					}
        					else {
        	            		mActivity.showSinglePickMode(9);
        					}
        	            }
        	            else if (isMultiple) {
        	            	if (drmFilter) {
	        	                mActivity.showMultiPickMode(17);
        	            	}
        	            	else {
	        	                mActivity.showMultiPickMode();
        	            	}
        	            }
        	            else {
        					if (currentLayout == 20 && !currentImage.isDrm()) {
        	            		mActivity.mSharedIntent.setAction(Intent.ACTION_SEND);
        	                    mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, currentImage.fullSizeImageUri());
        	                    mActivity.mSharedIntent.setType(currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        	                    mActivity.mSharedIntent = null;
        					}
        					else if (drmFilter) {
	        	                mActivity.showSinglePickMode(17);
        	            	}
        	            	else {
	        	                mActivity.showSinglePickMode();
        	            	}
        	            }
                        dialog.dismiss();
					}
				};
				break;
				
			case 30:
				Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems]: Mixed Folder");
				
		    	// Indexed in step with mergedComparableList, so the position passed to onClick
		    	// selects both the target and its type.
		    	final int[] ITEMS_TYPE = new int[mergedComparableList.size()];
				final HashSet<String> imageMap = new HashSet<String>();
				final HashSet<String> videoMap = new HashSet<String>();
				final HashSet<String> multiImageMap_android = new HashSet<String>();
				final HashSet<String> multiVideoMap_android = new HashSet<String>();
				final HashSet<String> multiImageMap = new HashSet<String>();
				final HashSet<String> multiVideoMap = new HashSet<String>();
				
				Iterator<ResolveInfo> iter = imageList.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					imageMap.add(rs.activityInfo.name);
				}
			
				iter = videoList.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					videoMap.add(rs.activityInfo.name);
				}
				
				iter = multiImageList_android.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					multiImageMap_android.add(rs.activityInfo.name);
				}
				iter = multiVideoList_android.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					multiVideoMap_android.add(rs.activityInfo.name);
				}
				iter = multiImageList.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					multiImageMap.add(rs.activityInfo.name);
				}
				iter = multiVideoList.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					multiVideoMap.add(rs.activityInfo.name);
				}

				// Classify each share target: 40 single image, 50 single video, 60 single both,
				// 70 multi image, 80 multi video, 90 multi both
				for (int i = 0; i < mergedComparableList.size(); i++) {
					String aiName = mergedComparableList.get(i).getResolveInfo().activityInfo.name;
					// The Android SEND_MULTIPLE sets are checked before the vendor ones. An
					// activity found in Android multi-image but only in vendor multi-video gets
					// 70, not 90.
					if (multiImageMap_android.contains(aiName)) {
						if (multiVideoMap_android.contains(aiName)) {
							ITEMS_TYPE[i] = 90;
						}
						else {
							ITEMS_TYPE[i] = 70;
						}
					}
					else if (multiVideoMap_android.contains(aiName)) {
						ITEMS_TYPE[i] = 80;
					}
					else if (multiImageMap.contains(aiName)) {
						if (multiVideoMap.contains(aiName)) {
							ITEMS_TYPE[i] = 90;
						}
						else {
							ITEMS_TYPE[i] = 70;
						}
					}
					else if (multiVideoMap.contains(aiName)) {
						ITEMS_TYPE[i] = 80;
					}
					else if (imageMap.contains(aiName)) {
						if (videoMap.contains(aiName)) {
							ITEMS_TYPE[i] = 60;
						}
						else {
							ITEMS_TYPE[i] = 40;
						}
					}
					else {
						// Anything found in none of the sets lands here, including targets that
						// came only from the SEND_MSG query.
						ITEMS_TYPE[i] = 50;
					}
				}
			
				final boolean drmFilter_mixed = DRM_FILTER;
				onClickListener = new SharedAdapter.OnListClickListener() {
					@Override
					public void onClick(DialogInterface dialog, SharedAdapter adapter, int position) {
						
						exitPickerWhenBack = false;
			    		mActivity.mSharedApInfo = mergedComparableList.get(position).getResolveInfo();
        	            mActivity.mSharedIntent = adapter.intentForPosition(position);
        	            
        	            String chosenAppName = mActivity.mSharedApInfo.activityInfo.packageName;
        				Log.i("sharedApListDialog", "choose ap " + position + ", name " + chosenAppName );
        	            
        	            if (chosenAppName.equals("com.htc.socialnetwork.facebook") || chosenAppName.equals("com.htc.socialnetwork.flickr")) {
	        	            // In mixed folders these packages always get mode 1, whatever the DRM
	        	            // filter says.
	        	            mActivity.showMultiPickMode(1);
        	            }
        	            else if (chosenAppName.equals("com.htc.android.mail")) {
        	            	if (drmFilter_mixed) {
	        	                mActivity.showMultiPickMode(153);
        	            	}
        	            	else {
	        	                mActivity.showMultiPickMode();
        	            	}
        	            }
        	            else if (chosenAppName.equals("com.android.mms")) {
        					// Same direct-share rule as the image/video handler: layout 20 and a
        					// non-DRM current item.
        					if (currentLayout == 20 && !currentImage.isDrm()) {
        	            		mActivity.mSharedIntent.setAction("android.intent.action.SEND_MSG");
        	                    mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, currentImage.fullSizeImageUri());
        	                    mActivity.mSharedIntent.setType(currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        	                    mActivity.mSharedIntent = null;
        					}
        					else if (drmFilter_mixed) {
	        	                mActivity.showSinglePickMode(17);
        	            	}
        	            	else {
	        	                mActivity.showSinglePickMode();
        	            	}
        	            }
        	            else if (chosenAppName.equals("com.android.bluetooth")) {
        	            	if (mActivity.mSharedIntent.getAction().equals(Intent.ACTION_SEND)) {
        	            		if (drmFilter_mixed) {
		        	                mActivity.showSinglePickMode(9);
        	            		}
        	            		else {
		        	                mActivity.showSinglePickMode(1);
        	            		}
        	            	}
        	            	else {
        	            		if (drmFilter_mixed) {
		        	                mActivity.showMultiPickMode(153);
        	            		}
        	            		else {
		        	                mActivity.showMultiPickMode();
        	            		}
        	            	}
        	            }
        	            else if (chosenAppName.equals("com.htc.mmsmediaproxy")) {
        					if (currentLayout == 20 && !currentImage.isDrm()) {
        	            		mActivity.mSharedIntent.setDataAndType(currentImage.fullSizeImageUri(), currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        					}
        					else {
        	            		mActivity.showSinglePickMode(9);
        					}
        	            }
        	            else {
        					// Direct share only when the target takes the current item's kind.
        					// Type 60 takes either kind, 40 only images and 50 only videos.
        					if (currentLayout == 20 
        							&& !currentImage.isDrm()
        							&& (ITEMS_TYPE[position] == 60 
        									|| (ITEMS_TYPE[position] == 40 && !currentImage.isVideo()) 
        									|| (ITEMS_TYPE[position] == 50 && currentImage.isVideo()))){
        	            		mActivity.mSharedIntent.setAction(Intent.ACTION_SEND);
        	                    mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, currentImage.fullSizeImageUri());
        	                    mActivity.mSharedIntent.setType(currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        	                    mActivity.mSharedIntent = null;
        					}
        					else if (ITEMS_TYPE[position] == 40) { 
	        	            	mActivity.showSinglePickMode(1);
        					}
        					else if (ITEMS_TYPE[position] == 50) {
	        	            	mActivity.showSinglePickMode(16);
        					}
        					else if (ITEMS_TYPE[position] == 70) { 
	        	            	mActivity.showMultiPickMode(1);
        					}
        					else if (ITEMS_TYPE[position] == 80) {
	        	            	mActivity.showMultiPickMode(16);
        					}
        					else if (ITEMS_TYPE[position] == 90) {
            	            	if (drmFilter_mixed) {
	            	                mActivity.showMultiPickMode(17);
            	            	}
            	            	else {
	            	                mActivity.showMultiPickMode();
            	            	}
	        	            }
        	            	else if (drmFilter_mixed) {
        	            		mActivity.showSinglePickMode(17);
        	            	}
        	            	else {
        	            		mActivity.showSinglePickMode();
        	            	}
        	            }

        	            dialog.dismiss();
					}
	    		};
				break;
				
			default:
				// FOLDER_TYPE is always 0, 10 or 30 here. This only satisfies definite assignment
				// of the final onClickListener.
				onClickListener = null;
			}
        	Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems]: Ends");
        	
        	// The dialog receives the same list the handlers index, so the list must not be
        	// reordered or changed after the handlers are built.
        	MenuManager.menuIconListDialog(mActivity, 34078882, mergedComparableList, onClickListener);
        }
        
        
    }
}
