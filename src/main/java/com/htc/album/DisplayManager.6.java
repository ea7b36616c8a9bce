package com.htc.album;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.htc.album.onlineAlbum.OnlinePhotosAdapter;
import com.htc.album.util.AlbumLayoutInterface;
import com.htc.album.widget.AlbumAbsListView;
import com.htc.album.widget.AlbumAdapterView;
import com.htc.album.widget.HtcFastScroller;

// Switching the screen to the grid view: arranging the menu bar and title,
// attaching the table's adapter and listeners, and handling item clicks.
public class DisplayManager implements   
OnMenuCallback
, View.OnClickListener
{
	// Reference of MainActivity
	private MainActivity mActivity;
	
	public int currentLayout;
	public int mPreviousLayoutState;

	/** OnOff status of delete mode*/  
	public static boolean isDeleteModeFlag = false;
	
	private LinearLayout mMainView;	
	private RelativeLayout mParentView;
	public FullScreenView mFullScreen;
	private LinearLayout mMenuBar;
	private MyGallery mGallery;
	private MyTableView mGridView;
	AlbumLayoutInterface mTable;
	private LinearLayout mTitle;
	private RelativeLayout mGridTitleBar;
	private TextView mGridTitleText;
	private TextView mGridTitleShadow;
	private Button mButtonNext;
	private boolean backFromInnerActivity = false;	

	private DrmManager.OnRenewRightListener mRenewRightListener;	
	private int SET_AS_TYPE = 0;
	

	static boolean backFromFullScreen = false;
	private int lastPos;
	private CustomizationCommandBar mCustomizationCommandBar;
	
	// Grid View

	
	@SuppressWarnings("deprecation")
	public void changeToGrid(){
		changeToGrid(false);
	}
	
	/**
	 * Rebuilds the grid screen. changeOrientation true keeps the current position for pickers and
	 * skips the camera-folder jump to the last item.
	 */
	@SuppressWarnings("deprecation")
	public void changeToGrid(boolean changeOrientation){
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToGrid]: Begin");
		DrmManager.registerRenewRightListener(mRenewRightListener);
		
		MainActivity.sStopCBBitmap = false;
		mActivity.setThreadPriority(-8);
		
		setupMenuBar(false);
			
		// Must run before currentLayout is set to 10, so mPreviousLayoutState holds the layout
		// being left; the check for 40 below depends on it.
		savePreviousLayoutState();
		
		currentLayout = 10;

		isDeleteModeFlag=false;
		mMainView.setVisibility(View.VISIBLE);
		
		if(mGallery!= null){
			mGallery.setVisibility(View.GONE);
		}
		
		if(mGridView != null){
			mGridView.setVisibility(View.VISIBLE);
		}
		
		mTable = mGridView;
		
		// Early exit still clears backFromInnerActivity, so the next call is not taken as a return
		// from an inner activity.
		if(mTable == null){
			Log.e("DisplayManager", "[HTCAlbum][DisplayManager][changeToGrid]: null table view");
			backFromInnerActivity=false;
			return;
		}
		
		if(Constants.SCREEN_PORTRATE ){
			mTable.setPadding(0,0,0,0);
		}				
		else{
			mTable.setPadding( LayoutConstants.TABLE_PADDING_GRID_SIDE - 1 ,0,LayoutConstants.TABLE_PADDING_GRID_SIDE,0);
		}
		
		mTable.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); 
		
		// The default restore position is the activity's current item; leaving full screen (layout
		// 40) overrides it with the full-screen position.
		lastPos = mActivity.mCurrentPosition;
		backFromFullScreen = false;
		if(mPreviousLayoutState == 40 )
		{
			if( mFullScreen !=null){
				mParentView.removeView( mFullScreen );
				lastPos = mFullScreen.getCurrPosition();							
				mFullScreen = null;		
				// Static one-shot flag: the first onScroll that sees a new first item uses lastPos
				// instead of that item, then clears the flag.
				backFromFullScreen = true;
			}			
		}

		mActivity.mAdapter.setChildLayoutFlag(10,100);
		
		mTitle.setVisibility(View.GONE);
		mGridTitleBar.setVisibility(View.VISIBLE);
		mMenuBar.setVisibility(View.VISIBLE);
		
		//update table title
		if(mActivity.isPicker){
			mGridTitleText.setText(R.string.select_a_photo);
			mGridTitleShadow.setText(R.string.select_a_photo);
		}else{
			mGridTitleText.setText(checkFolderName(mActivity.folderName, mGridTitleText, mActivity.mAdapter.getCount()));
			mGridTitleShadow.setText(checkFolderName(mActivity.folderName, mGridTitleShadow, mActivity.mAdapter.getCount()));
		}
		
		// check if we need to setup the command bar to other method
		mCustomizationCommandBar.doCustomize();

		mTable.setAdapter(mActivity.mAdapter);	

		if(mActivity.mAdapter instanceof OnlinePhotosAdapter){
			((OnlinePhotosAdapter)mActivity.mAdapter).setThumbCallback(true);
		}
		
		mTable.setNumColumns(Constants.SCREEN_PORTRATE? 
								LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_PORT:
								LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_LAND);
	
		mTable.setHorizontalSpacing( 1 );
		mTable.setVerticalSpacing( 1 );

		mTable.setOnScrollListener(new AlbumAbsListView.OnScrollListener() { // new table
				// Starts at -1 so the first onScroll call always counts as a change of first item.
				int lastIndex = -1;
				// -1 before any state change, so the first onScroll may touch the adapter.
				private int mScrollState = -1;
				public void onScroll(AlbumAbsListView arg0,int firstVisibleItem, int visibleItemCount, int totalItemCount) {				
				// Positions are not tracked while the table width differs from the screen width.
				if(mTable == null || mTable.getWidth() != mActivity.mScreenW) return;	// don't check lastIndex in rotation because all columns are crumbed together
				if(mActivity.mAdapter == null) return;								// on complete, set prefetch disable prevent from doing worker if super.onDestroy is doing but view.onScroll is call
				if(lastIndex != firstVisibleItem){
					lastIndex = firstVisibleItem;			
					// touch the adapter only while not scrolling
					if( !(mScrollState == 2
							|| mScrollState == 1) ){
						mActivity.mAdapter.setPrefetchEnable( true );
						mActivity.mAdapter.touch(lastIndex);
					}
					if(!mActivity.isPicker){
						if( backFromFullScreen ){
							mActivity.mCurrentPosition = lastPos;
							backFromFullScreen = false;
						}
						else{
							mActivity.mCurrentPosition = firstVisibleItem;			
						}
					}				
				}
				
				if(mTable != null){
					HtcFastScroller scroller = mTable.getFastScroller();
					if(scroller != null){
						scroller.onScroll(null, firstVisibleItem, visibleItemCount, totalItemCount);
					}
				}				
			}
			
			public void onScrollStateChanged(AlbumAbsListView arg0,int scrollState) {
				// Runs before the null check on mActivity below.
				if(scrollState == 0 && mActivity.mAdapter != null){
					mActivity.mAdapter.onScrollEnd();
				}
				
				if(mActivity == null || mActivity.mAdapter == null){
					return;
				}
				mScrollState = scrollState;
				switch (scrollState) {
				
				case 2:
				case 1:
					mActivity.mAdapter.setPrefetchEnable(false);
					break;
				
				case 0:
					mActivity.mAdapter.setPrefetchEnable(true);
					mActivity.mAdapter.touch(lastIndex);
					break;
				}
				// Thumb work is enabled at state 0 and disabled at state 2; state 1 leaves it as
				// it was.
				if(mActivity.mAdapter instanceof LocalPhotosAdapter){
					switch(scrollState){
					case 0:
						((LocalPhotosAdapter)mActivity.mAdapter).setThumbWorkerEnable(true);
						break;					
						
					case 2:
						((LocalPhotosAdapter)mActivity.mAdapter).setThumbWorkerEnable(false);
						break;
					}
				}				
			}
		}); 
		
		setContextMenuOnTable();
		
		mTable.setOnItemSelectedListener(new AlbumAdapterView.OnItemSelectedListener() {

			public void onItemSelected(AlbumAdapterView<?> arg0, View arg1, int position,
					long arg3) {				
				if( !mActivity.isPicker){
					mActivity.mCurrentPosition = position;
					Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onItemSelected]: 2:" + mActivity.mCurrentPosition)	;			
				}
			}

			public void onNothingSelected(AlbumAdapterView<?> arg0) {
			}

			public void onScrollStateChanged(AlbumAdapterView<?> parent, boolean scrollInFling) {
			}
		});

		mTable.setOnItemClickListener(new AlbumAdapterView.OnItemClickListener() {
			public void onItemClick(AlbumAdapterView<?> parent, View v, int position,
					long id) {
				// Layout 50 toggles the clicked item in the pick list, shows the pick count in the
				// title, and enables Next only while the list is non-empty.
				if(currentLayout==50){
					mActivity.mAdapter.storePickIndex(position, false, false);
					ImageWithCheckBox iwcb = (ImageWithCheckBox)v;
					iwcb.setChecked(!iwcb.getChecked());					
					iwcb.invalidate();
					String str = null;
					if(mActivity.mMediaType == 16){
						str = (String)mActivity.getText(R.string.select_videos);
					}						
					else{
						str = (String)mActivity.getText(R.string.select_photos);						
					}
					mGridTitleText.setText(checkFolderName(str, mGridTitleText, mActivity.mAdapter.getPickList().size()));
					mGridTitleShadow.setText(checkFolderName(str, mGridTitleText, mActivity.mAdapter.getPickList().size()));					
					
					if(mActivity.mAdapter.getPickList().size() == 0){
						mButtonNext.setEnabled(false);
						mButtonNext.setFocusable(false);
					}
					else{
						mButtonNext.setEnabled(true);
						mButtonNext.setFocusable(true);
					}
				}
				else if(currentLayout==60){
					// Layout 60 tries these in order: a crop request, a GET_CONTENT or PICK
					// result, a pending shared intent, then set-as.
					Bundle myExtras = mActivity.getIntent().getExtras(); 
					String cropValue = null;
					if (myExtras != null) {
						cropValue = myExtras.getString("crop");
					}

					if(cropValue!=null){
						Bundle newExtras = new Bundle();
						if (cropValue.equals("circle")){
							newExtras.putString("circleCrop", "true");
						}
						Intent cropIntent = new Intent();
						cropIntent.setData(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri());
						cropIntent.setClassName("com.htc.album", "com.htc.album.CropImage");
						cropIntent.putExtras(newExtras);
						// Added after newExtras, so a key in the caller's extras replaces one of
						// the same name set above.
						cropIntent.putExtras(myExtras);
						mActivity.startActivityForResult(cropIntent, 3);
					}
					else if(mActivity.getIntent() != null && mActivity.getIntent().getAction()!= null && (mActivity.getIntent().getAction().equals(Intent.ACTION_GET_CONTENT) 
							|| mActivity.getIntent().getAction().equals(Intent.ACTION_PICK))){
						mActivity.setResult(Activity.RESULT_OK, 
								new Intent().setData(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri()));
						mActivity.finish();
					}
					else if(mActivity.mSharedIntent!=null){
						if( mActivity.mSharedIntent.getComponent().getPackageName().equals("com.android.mms") ){
							// special instruction for Android MMS
							mActivity.mSharedIntent.setAction("android.intent.action.SEND_MSG");
							mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri());
							mActivity.mSharedIntent.setType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
						}
						else if( mActivity.mSharedIntent.getComponent().getPackageName().equals("com.htc.mmsmediaproxy") ){
							//new MMS/data

							// a drm image can not be sent, so its data is not attached
							ImageManager.IImage image = (ImageManager.IImage)mActivity.mAdapter.getItem(position);
							if( !image.isDrm() ){
								mActivity.mSharedIntent.setDataAndType(image.fullSizeImageUri(), image.getMimeType());
							}
						}
						else if (mActivity.mSharedIntent.getComponent().getPackageName().equals("com.android.htccontacts")) {
							Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToGrid]: Set As Contact");
							mActivity.mSharedIntent.setDataAndType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri(), ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
						}
							
						else{						
							// Just action send for all others
							mActivity.mSharedIntent.setAction("android.intent.action.SEND");
							mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri());
							mActivity.mSharedIntent.setType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
						}
						try{
							mActivity.startActivity(mActivity.mSharedIntent);
						} catch(ActivityNotFoundException e) {
							Toast.makeText(mActivity, "Sorry, target service not found", Toast.LENGTH_SHORT).show();
							exitPicker();
						}	
						// Cleared whether or not the start succeeded, so a shared intent is used
						// by at most one click.
						mActivity.mSharedIntent = null;
					}
					else{// set as
						try
						{
							// Only types 20, 30 and 40 start anything; any other value does
							// nothing, and the type is reset to 0 afterwards in every case.
							if(SET_AS_TYPE == 20){
								final Intent lintent = new Intent("android.intent.action.SET_LOCKSCREEN");
								lintent.setDataAndType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri(), ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
								mActivity.startActivity(lintent);				    					
							}
							else if(SET_AS_TYPE == 30){
								final Intent lwintent = new Intent();
								lwintent.setClassName( "com.htc.album", "com.htc.album.Wallpaper");
								lwintent.setDataAndType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri(), ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
								mActivity.startActivity(lwintent);
							}
							else if(SET_AS_TYPE == 40){
								final Intent lfootintent = new Intent("com.htc.android.setasFootprint");
								lfootintent.setClassName("com.htc.android.footprints", "com.htc.android.footprints.activity.FootprintDetailEditActivity");
								lfootintent.setClassName("com.htc.album", "com.htc.album.CropImage");
								lfootintent.setDataAndType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri(), ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
								lfootintent.putExtra("crop", "true");
								lfootintent.putExtra("aspectX", 1); // aspect ratio is 1:1
								lfootintent.putExtra("aspectY", 1);
								lfootintent.putExtra("outputX", 400); // output size is XY
				    			lfootintent.putExtra("outputY", 400);
				    			//  get what cut area user selects when returnData is true
				    			lfootintent.putExtra("return-data", true);
				    			mActivity.startActivityForResult(lfootintent, 7);
							}
						}
						catch( ActivityNotFoundException e){
							Toast.makeText(mActivity, "Sorry, target service not found", Toast.LENGTH_LONG).show();
							exitPicker();
						}
						
						// reinitialize SET_AS_TYPE
						SET_AS_TYPE = 0;			
					}
				}
				else{
					displayContent(position,v);
				}
			}
		});
		
		// Picks the item to scroll to. For example, on a fresh entry into the camera folder with
		// 50 items and lastPos 0, lastPos becomes 49 if 50 is above GRID_SCROLLER_COUNT_PORT.
		int count = mActivity.mAdapter.getCount();
		final int asisFirstBottomItem = LayoutConstants.GRID_SCROLLER_COUNT_PORT;
		if(!backFromInnerActivity && !changeOrientation)
		{
			if( mActivity.folderType.equals("com.htc.HTCAlbum.CAMERA_SHOTS") 
				&& (mPreviousLayoutState != 40)
				&& (lastPos == 0)  
				&& !mActivity.isPicker ){
				if( count > asisFirstBottomItem ){
					lastPos = count -1;
				} 
			}
		}
		
		// Applied last, so it overrides both the full-screen position and the camera jump. A
		// picker opened without a rotation, or a list no longer than GRID_SCROLLER_COUNT_PORT,
		// always starts at 0.
		if( ( mActivity.isPicker && !changeOrientation)|| (count-asisFirstBottomItem) <=0 ){
			lastPos = 0;
		} 
		
		Log.d("DisplayManager", "set grid lastPos=" + lastPos );		
		mTable.setSelection(lastPos);

		if (!mActivity.isPicker) {
			// Done toast for contact icon
			if (MainActivity.SET_CONTACT && MainActivity.ACTIVITY_SET_CONTACT_ICON) {
				Toast.makeText(mActivity, R.string.msg_set_as_contact_done,	Toast.LENGTH_LONG).show();
			}
			// Both flags are cleared on every non-picker grid entry, so the done toast appears at
			// most once.
			MainActivity.ACTIVITY_SET_CONTACT_ICON = false;
			MainActivity.SET_CONTACT = false;
		}
		
		mTable.invalidate();
			

		showGVAnim();
			
		mMainView.requestFocus();
		
		// Consumed here, so only the first grid entry after an inner activity skips the
		// camera-folder jump.
		backFromInnerActivity=false;
		
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToGrid]: End");
	}

	
	
}
