/*
 * Runs the object-removal editing screen on top of an engine that supplies a preview bitmap, one
 * thumbnail per frame and a list of detected object rectangles. doInitializeUI must run first: it
 * stores the sizes, sizes the full-screen preview and inflates the bounding-box group.
 * onThumbnailsLoaded and onFirstLaunchFinished then read those values to build the thumbnail strip
 * and one box view per object. Tapping a thumbnail flips its entry in m_FrameVisibilies, hands the
 * whole array to the engine and updates the matching box and overlay, so thumbnail position i and
 * object i share an index. Engine state changes become error toasts, and non-preview transitions
 * are passed to the base class.
 */
package com.htc.liveretouch.objectremoval;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.almalence.AlmaCLRShot;
import com.htc.lib1.cc.widget.CrabWalkView;
import com.htc.lib1.cc.widget.HtcAdapterView2;
import com.htc.liveretouch.EditorActivityBase;
import com.htc.liveretouch.EngineBase;
import com.htc.liveretouch.EngineState;
import com.htc.liveretouch.R;
import com.htc.liveretouch.SafeBitmapDrawable;
import com.htc.liveretouch.Size;

public class ObjectRemovalActivity extends EditorActivityBase {

	private long LaunchTimeStart;
	private long LaunchTimeEnd;
	/**
	 * Set on each thumbnail tap and logged, so preview update timing can be read from the log.
	 */
	private long ProcTimeStart;
	private ViewGroup m_objectListView;
	private Size m_PhotoSize;
	private Size m_ThumbnailSize;
	/**
	 * Height given to the thumbnail strip, copied from the UI resolution context in
	 * doInitializeUI.
	 */
	private int m_ListViewHeight;
	/**
	 * Fetched from the engine in onFirstLaunchFinished; onSaveInstanceState records only whether
	 * it is non-null.
	 */
	private AlmaCLRShot.ObjectInfo[] m_ObjectList;
	private int mOrientation = -1; // -1 until set to Configuration.ORIENTATION_PORTRAIT
	/**
	 * One box per detected object, in object order. It is left unassigned when the engine reports
	 * no objects.
	 */
	private BoundingImageView[] m_BoundingBox;
	private Size m_ScreenSize;
	private Size m_FullScreenPhotoSize;
	/**
	 * Container for the box views, laid over the preview with the preview's own layout params, so
	 * margins computed in full-screen photo pixels line up with the image.
	 */
	private ViewGroup m_ObjectBoudingGroup;
	/**
	 * Owned by this instance and carried across recreation through the saved state. It holds one
	 * flag per thumbnail. True shows the delete overlay and the pressed bounding box, and the same
	 * array is what gets passed to the engine.
	 */
	private boolean[] m_FrameVisibilies = null;
	/**
	 * Kept so showToast can cancel the previous toast, which stops repeated messages from
	 * queueing.
	 */
	private Toast mToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("ObjectRemovalActivity", "onCreate() start");
		super.onCreate(savedInstanceState);
		Log.v("ObjectRemovalActivity", "onCreate() end");
	}

	@Override
	protected void onDestroy() {
		Log.v("ObjectRemovalActivity", "onDestroy() start");
		m_objectListView = null;
		// The flags belong to this instance and are released here. A new instance starts with
		// null and rebuilds the default all-true flags in onThumbnailsLoaded unless restored.
		m_FrameVisibilies = null;
		super.onDestroy();
		Log.v("ObjectRemovalActivity", "onDestroy() end");
	}
	
    /**
     * Assigned in createEngine and assigned again from getEngine() when state is restored.
     */
    private ObjectRemovalEngine m_OBEngine;
	@Override
	protected EngineBase createEngine() {
		Log.v("ObjectRemovalActivity", "createEngine start");
		m_OBEngine = new ObjectRemovalEngine(this);
		Log.v("ObjectRemovalActivity", "createEngine end");
		return m_OBEngine;
	}

	/**
	 * Picks the input source before the base class starts the engine: either the file paths with
	 * the first must-have path, or the package with its must-have index.
	 */
	@Override
    protected void onInitializeEngine()
    {
        if (getIsInputPaths())
            m_OBEngine.setFiles(getInputFilePaths(), getMustHaveFilePaths().get(0));
        else
            m_OBEngine.setFiles(getInputZoePackage(), getMustHaveIndexInPackage());
        
        super.onInitializeEngine();
    }
    
	@Override
	protected void onInitializeUI(Bundle savedInstanceState) {
		super.onInitializeUI(savedInstanceState);
		Log.v("ObjectRemovalActivity", "onInitializeUI start");

		setActionBarTitle(R.string.title_objectremoval_activity_main);
		
		// Show and hide action bar when tap on picture
        getFullScreenObjectContainer().setOnTouchListener(new View.OnTouchListener() {
			
        	// Toggles the editor UI on ACTION_DOWN only. Returning false leaves the event
        	// unconsumed, so the container's own touch handling still runs.
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
            	if(event.getAction() == MotionEvent.ACTION_DOWN)            		
            		setEditorUIVisibility(!isEditorUIVisible());
            	return false;
            }
        });
        // Reset background to the black as default style
        getFullScreenObjectContainer().setBackgroundColor(Color.BLACK);
		
		// getBoolean returns false for a missing key, so this path runs only when the last save
		// found an engine with a UI resolution context.
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_UIRESOLUTION_EXIST)) {
			// Note: UIResolution existing does not mean preview/thumbnail exist.
			Log.v("ObjectRemovalActivity", "onInitializeUI - KEY_UIRESOLUTION_EXIST");
			m_OBEngine = (ObjectRemovalEngine)getEngine();
			m_OBEngine.updateUIResolution();
			doInitializeUI(m_OBEngine.getUIResContext());
			
			// Restore Frame Visibilies from savedInstanceState
			final boolean[] frameVisibilies = savedInstanceState.getBooleanArray("Frame_Visibilities");
			if(frameVisibilies != null){
				for (int i = 0; i < frameVisibilies.length; i++){
					if (m_FrameVisibilies == null) {
						m_FrameVisibilies = new boolean[frameVisibilies.length];
					}
					m_FrameVisibilies[i] = frameVisibilies[i];
				}
			}
			
			// The order matters. onThumbnailsLoaded guarantees the flag array exists before
			// onFirstLaunchFinished reads it to set each box's state.
			if(savedInstanceState.getBoolean(KEY_THUMBNAIL_EXIST)) {
				onThumbnailsLoaded(m_OBEngine.getThumbnails());
				updateFullScreenImage(m_OBEngine.getPreview());
				onFirstLaunchFinished();
			}
		}
		
		Log.v("ObjectRemovalActivity", "onInitializeUI end");
	}

	private static final String KEY_PREVIEW_EXIST = "Preview_Exist";
	private static final String KEY_THUMBNAIL_EXIST = "Thumbnail_Exist";
	private static final String KEY_UIRESOLUTION_EXIST = "UIResolution_Exist";
	/**
	 * Writes the flags under the key that onInitializeUI reads back. The three existence flags are
	 * written only when an engine exists, so without one the restore path is skipped.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v("ObjectRemovalActivity", "onSaveInstanceState start");
		
		// Save Frame Visibilies instance
		outState.putBooleanArray("Frame_Visibilities", m_FrameVisibilies);
		
		// Save ObjectList instance
		outState.putBoolean("ObjectList_Existt", m_ObjectList != null);
		
		if(m_OBEngine != null)
		{
			outState.putBoolean(KEY_PREVIEW_EXIST, m_OBEngine.getPreview() != null);
			outState.putBoolean(KEY_THUMBNAIL_EXIST, m_OBEngine.getThumbnails() != null);
			outState.putBoolean(KEY_UIRESOLUTION_EXIST, m_OBEngine.getUIResContext() != null);
		}
		
		Log.v("ObjectRemovalActivity", "onSaveInstanceState end");
	}
	
	/**
	 * Passes the tapped position together with the shared flag array itself, so the engine sees
	 * every frame's current state, not just the one that changed.
	 */
	private void onThumbnailImageClick(int nPosition, boolean[] FrameVisibilities) {
		Log.v("ObjectRemovalActivity", "onThumbnailImageClick start");
		ProcTimeStart = System.currentTimeMillis();
		Log.v("ObjectRemovalActivity", "[OB Performance] ThumbClick ProcTimeStart = " + ProcTimeStart);
		m_OBEngine.updatePreviewObject(nPosition, FrameVisibilities);
		Log.v("ObjectRemovalActivity", "onThumbnailImageClick end");
	}

	/**
	 * Builds one box view per detected object over the preview. It depends on doInitializeUI for
	 * the sizes and the group, and on the flag array being at least as long as the object list.
	 */
	public void onFirstLaunchFinished() {
		Log.v("ObjectRemovalActivity", "onFirstLaunchFinished() - start");
		
		m_ObjectList = m_OBEngine.getObjectList();
		int nObjectNum = 0;
		if(m_ObjectList != null) 
		{
			nObjectNum = m_ObjectList.length;
			Log.v("ObjectRemovalActivity", "onFirstLaunchFinished() - nObjectNum = " + nObjectNum);
		} else {
			Log.e("ObjectRemovalActivity", "onFirstLaunchFinished() - m_ObjectList is null");
		}
		
		// With a null or empty object list the array is not created and the loop below does
		// nothing.
		if(nObjectNum != 0) {
			m_BoundingBox = new BoundingImageView[nObjectNum];
		}
		for (int i = 0; i < nObjectNum; i++) {
			BoundingImageView objectView = new BoundingImageView(this);
			objectView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// Maps engine photo coordinates to screen pixels. For example, a photo width of 4000
			// and a full-screen width of 1000 give ratio 4. A rect with left 800 and right 1600
			// then gives a left margin of 200 and a right margin of 1000 - 400 = 600. Top and
			// bottom work the same way against the height.
			float ratio = m_PhotoSize.width / (float) m_OBEngine.getUIResContext().fullScreenPhotoSize.width;
			// The box fills the group and is shrunk to the object by the four margins.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			Rect bound = m_ObjectList[i].getRect();
			layoutParams.leftMargin  = (int) (bound.left  / ratio);
			layoutParams.topMargin = (int) (bound.top / ratio);
			layoutParams.rightMargin = (int) (m_FullScreenPhotoSize.width - (bound.right / ratio));
			layoutParams.bottomMargin  = (int) (m_FullScreenPhotoSize.height - (bound.bottom / ratio));

			objectView.setLayoutParams(layoutParams);
			objectView.requestLayout();
			m_BoundingBox[i] = objectView;
			m_ObjectBoudingGroup.addView(objectView);
			// A true flag shows the box as pressed, matching the delete overlay drawn on the
			// same-index thumbnail.
			if(m_FrameVisibilies[i]){
				objectView.setPressed();
			}else{
				objectView.setReset();
			}
			objectView.setVisibility(View.VISIBLE);
		}
		
		Log.v("ObjectRemovalActivity", "onFirstLaunchFinished() - end");
	}
	
	private HorizontalAdapter mHorizontalAdapter = null;
	private BurstHBouncingListView mHorizontalListView = null;
	/**
	 * Builds the thumbnail strip under the preview. It creates the list view itself if
	 * doInitializeUI has not, and must run after doInitializeUI because the adapter reads
	 * m_ThumbnailSize.
	 */
	public void onThumbnailsLoaded(Bitmap[] thumbImages) {
				
		Log.v("ObjectRemovalActivity", "onThumbnailsLoaded() - start" + " Activity ID = " + this);
			   
		if (mHorizontalListView == null){
			mHorizontalListView = new BurstHBouncingListView(this);
			mHorizontalListView.setVerticalFadingEdgeEnabled(false);
			mHorizontalListView.setListStyle(HtcAdapterView2.ListStyle.HORZ_STYLE_);
			mHorizontalListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));		
			mHorizontalListView.setOnItemClickListener(mListListener);
			mHorizontalListView.setVerticalScrollBarEnabled(false);
			mHorizontalListView.setHorizontalScrollBarEnabled(false);
			// Keep the list selector transparent
			mHorizontalListView.setSelector(android.R.color.transparent);
		}
		// With no restored flags, every frame starts as true, so each thumbnail first shows its
		// delete overlay.
		if(m_FrameVisibilies == null){
			m_FrameVisibilies = new boolean[thumbImages.length];
			for (int i = 0; i < m_FrameVisibilies.length; i++) {
				m_FrameVisibilies[i] = true;
			}
		}

		getEditorUIContainer().addView(getLayoutInflater().inflate(R.layout.specific_liveretouch_objectremoval_layout, null));
		m_objectListView = (ViewGroup) findViewById(R.id.object_list_view);
		// The container is emptied before the shared list view is added to it.
		m_objectListView.removeAllViews();
		m_objectListView.addView(mHorizontalListView);
		m_objectListView.setVisibility(View.VISIBLE);
		
		// A new adapter is built on each call, so the strip always reflects the thumbnails passed
		// in.
		mHorizontalAdapter = new HorizontalAdapter(this, thumbImages);
		mHorizontalListView.setAdapter(mHorizontalAdapter);
		// Keep the list selector transparent
		mHorizontalListView.setSelector(android.R.color.transparent);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mHorizontalListView.getLayoutParams();
		// Both branches give the strip full width, the stored height and bottom alignment.
		// Landscape also aligns it left, and portrait records the orientation.
		if (m_OBEngine.getUIResContext().photoSize.isPortrait())
		{
		    mOrientation = Configuration.ORIENTATION_PORTRAIT;
		    Log.v("ObjectRemovalActivity", "onThumbnailsLoaded() - photoSize.isPortrait()");
		    lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		    lp.height = m_ListViewHeight;
		    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		else
		{
			lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp.height = m_ListViewHeight;			
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}

		mHorizontalListView.requestLayout();
		mHorizontalListView.setVisibility(View.VISIBLE);
		
		
		// Logs how long it took to show the thumbnails, measured from LaunchTimeStart.
		LaunchTimeEnd = System.currentTimeMillis();
		Log.v("ObjectRemovalActivity", "[OB Performance] Show thumbnail timestamp = " + LaunchTimeEnd + " Cost time = " + (LaunchTimeEnd - LaunchTimeStart));
		
		Log.v("ObjectRemovalActivity", "onThumbnailsLoaded() - end");
	}

	/**
	 * Wraps the bitmap in SafeBitmapDrawable before setting it on the preview view.
	 */
	public void updateFullScreenImage(Bitmap image) {
		getFullScreenPreviewImageView().setImageDrawable(new SafeBitmapDrawable(image));
	}

	/**
	 * Applies the engine's UI resolution. A portrait photo locks the screen to portrait, and the
	 * copied sizes are used later by onThumbnailsLoaded, onFirstLaunchFinished and the adapter.
	 */
	public void doInitializeUI(UIResolutionContext resContext) {
		
		Log.v("ObjectRemovalActivity", "doInitializeUI() - start");
		
		if (resContext.photoSize.isPortrait())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		m_PhotoSize = new Size(resContext.photoSize);
		Log.v("ObjectRemovalActivity", "doInitializeUI() - Photo size is " + m_PhotoSize.width + "x" + m_PhotoSize.height);
		
		m_ScreenSize = new Size(resContext.screenSize);
		Log.v("ObjectRemovalActivity", "doInitializeUI() - Screen size is " + m_ScreenSize.width + "x" + m_ScreenSize.height);
		m_FullScreenPhotoSize = new Size(resContext.fullScreenPhotoSize);
		Log.v("ObjectRemovalActivity", "doInitializeUI() - Full-screen photo size is " + m_FullScreenPhotoSize.width + "x" + m_FullScreenPhotoSize.height);

		// The preview image is sized to the full-screen photo size. Box margins are computed
		// against that size.
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getFullScreenPreviewImageView().getLayoutParams();
		layoutParams.width = m_FullScreenPhotoSize.width;
		layoutParams.height = m_FullScreenPhotoSize.height;
		getFullScreenPreviewImageView().requestLayout();
        
        getLayoutInflater().inflate(R.layout.specific_liveretouch_object_boundingbox, getFullScreenObjectContainer());
		m_ObjectBoudingGroup = (ViewGroup)findViewById(R.id.object_bounds_view);
		// The group gets the same params object as the preview, so both keep the same size and
		// margins.
		m_ObjectBoudingGroup.setLayoutParams(layoutParams);
		// The progress bar layout is inflated into the same full-screen container, above the box
		// group.
		getLayoutInflater().inflate(R.layout.common_liveretouch_swift_progress_bar_layout, getFullScreenObjectContainer());
		
		m_ThumbnailSize = new Size(resContext.thumbnailSize);
		Log.v("ObjectRemovalActivity", "doInitializeUI() - Thumbnail size is " + m_ThumbnailSize.width + "x" + m_ThumbnailSize.height);
		m_ListViewHeight = resContext.nListViewHeight;
		
		/* prepare the list view on the bottom */
        if (mHorizontalListView == null){
			mHorizontalListView = new BurstHBouncingListView(this);
			mHorizontalListView.setVerticalFadingEdgeEnabled(false);
			mHorizontalListView.setListStyle(HtcAdapterView2.ListStyle.HORZ_STYLE_);
			mHorizontalListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));		
			mHorizontalListView.setOnItemClickListener(mListListener);
			mHorizontalListView.setVerticalScrollBarEnabled(false);
			mHorizontalListView.setHorizontalScrollBarEnabled(false);
        }
        
        
		// Adds the objectremoval layout to the editor UI and puts the thumbnail list into its list
		// container.
		getEditorUIContainer().addView(getLayoutInflater().inflate(R.layout.specific_liveretouch_objectremoval_layout, null));
		m_objectListView = (ViewGroup) findViewById(R.id.object_list_view);
		m_objectListView.addView(mHorizontalListView);
        m_objectListView.setVisibility(View.VISIBLE);
		
        Log.v("ObjectRemovalActivity", "doInitializeUI() - end");
	}

	/**
	 * Replaces the full-screen image with the engine's newly estimated preview.
	 */
	public void onPreviewEstimationCompleted(Bitmap image) {
		
		Log.v("ObjectRemovalActivity", "onPreviewEstimationCompleted() - start");
		getFullScreenPreviewImageView().setImageDrawable(new SafeBitmapDrawable(image));
		Log.v("ObjectRemovalActivity", "onPreviewEstimationCompleted() - end");
		
	}

	@Override
	protected void onEngineStateChanged(EngineState prevState, EngineState newState) {
		
		Log.v("ObjectRemovalActivity", "onEngineStateChanged() - prevState:" + prevState.name() + ",newState:" + newState.name());

		// onEngineStateChanged( ) may be called before m_OBEngine is created.
    	if(m_OBEngine == null) {
			Log.v("ObjectRemovalActivity", "onEngineStateChanged() - m_Engineis null");
			return;
		}
    	Log.v("ObjectRemovalActivity", "onEngineStateChanged() - ErrorCode:" + m_OBEngine.getErrorCode());
    	// Each ERROR state shows a toast. The first two codes share one message, the third shows
    	// the no-objects message, and any other code shows the generic one.
    	if(newState.equals(EngineState.ERROR))
    	{
    		switch(m_OBEngine.getErrorCode())
            {
                case 10011:
                	showToast(R.string.text_notify_camera_unstable);
                  	break;
                  	
                case 10012:
                	showToast(R.string.text_notify_camera_unstable);
                  	break;
                  	
                case 10013:
                	showToast(R.string.text_no_objects_detect);
                  	break;
                  	
                default:
                	showToast(R.string.text_unknown_error);
                  	break;  
            }
 
    	}
    	// preview processing states are not passed on to the base class
		if(!newState.equals(EngineState.PROCESSING_PREVIEW) && !prevState.equals(EngineState.PROCESSING_PREVIEW)){
			// Entering final-result processing unlocks the UI that showSwiftProgressBar disabled,
			// before the base class handles the change.
			if (newState.equals(EngineState.PROCESSING_FINAL_RESULT)) {
				hideSwiftProgressBar(true);
			}
			super.onEngineStateChanged(prevState, newState);
		}
	}
	/**
	 * Cancels any toast still showing before it makes the new one.
	 */
	public void showToast(int ResID){
		if(mToast != null){
			mToast.cancel();
		}
		mToast = Toast.makeText(this, ResID, Toast.LENGTH_SHORT);
		mToast.show();	
	}
	
	/**
	 * Supplies the thumbnail strip. It reads the outer m_FrameVisibilies array live, so each
	 * redrawn row shows the current flag for its position.
	 */
	private class HorizontalAdapter extends BaseAdapter
	{
		private Bitmap[] m_thumbImages;
		private int m_photoSize;
		private Context mContext;
		private LayoutInflater mInflater;

		private int m_burstItemMargin;

		HorizontalAdapter(Context context, Bitmap[] thumbImages)
		{
			// Rejects a null context or bitmap array when the adapter is built, which keeps
			// getCount and getView from failing later.
			if (null == context || null == thumbImages) {
				throw new RuntimeException("Can't init HorizontalAdapter: context=" + context + ", thumbImages=" + thumbImages);
			}
			mContext = context;
			m_thumbImages = thumbImages;

			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			m_burstItemMargin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_m);
			// Thumbnails are square, with each side set to the thumbnail width.
			m_photoSize  = m_ThumbnailSize.width;
		}

		public int getCount() {
			return m_thumbImages.length;
		}

		public Object getItem(int index) {
			return m_thumbImages[index];
		}

		public long getItemId(int position) {
			return position;
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	// Only newly inflated rows get the square size on their three image layers. Recycled
        	// rows keep the size they were given then.
        	if (convertView == null) // if it's not recycled, initialize some attributes
            {
                RelativeLayout.LayoutParams lp = null;
                convertView = mInflater.inflate(R.layout.specific_liveretouch_object_image_item, null);
                lp = new RelativeLayout.LayoutParams(m_photoSize, m_photoSize);

				ImageView imageViewFrame = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview_frame);
				imageViewFrame.setLayoutParams(lp);

				ImageView imageView = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview);
				imageView.setLayoutParams(lp);
				
				ImageView imageViewDeleteFrame = (ImageView) convertView.findViewById(R.id.thumbnail_image_delete_frame);
				imageViewDeleteFrame.setLayoutParams(lp);
            }

			ImageView imageViewDeleteFrame = (ImageView) convertView.findViewById(R.id.thumbnail_image_delete_frame);
			// Both branches set the image and the background, so a recycled row never keeps the
			// previous position's overlay.
			if (m_FrameVisibilies[position]) {
				imageViewDeleteFrame.setImageResource(R.drawable.common_gridview_delete);
				imageViewDeleteFrame.setBackgroundColor(0xB3000000);
			} else {
				imageViewDeleteFrame.setImageResource(0);
				imageViewDeleteFrame.setBackgroundColor(Color.TRANSPARENT);
			}
			
			final ImageView imageView = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview);
			final ImageView imageViewFrame = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview_frame);
            
			// Every row gets a left margin, and the last row also gets a right margin. With a 12
			// px margin, each row has 12 px on the left and the last has 12 px on both sides.
			int continuousShotHorizontalMargin = m_burstItemMargin + 0;
            if (position == getCount()-1)
            {
                convertView.setPadding(continuousShotHorizontalMargin, 0, continuousShotHorizontalMargin,0);
            }
            else
            {
                convertView.setPadding(continuousShotHorizontalMargin, 0, 0,0);
            }
			
			imageView.setImageDrawable(new SafeBitmapDrawable(m_thumbImages[position]));
			imageViewFrame.setBackgroundResource(R.drawable.gallery_burst_frame);

			return convertView;
		}
	}

	/**
	 * Toggles the tapped frame, tells the engine and updates that row's box and overlay in place,
	 * without rebuilding the list through the adapter.
	 */
	private final HtcAdapterView2.OnItemClickListener mListListener = new HtcAdapterView2.OnItemClickListener()
    {
        @Override
        public void onItemClick(HtcAdapterView2<?> parent, View view, int position, long id)
        {
        	m_FrameVisibilies[position] = !m_FrameVisibilies[position];
        	
        	// pass position and status of all frames to engine
        	onThumbnailImageClick(position, m_FrameVisibilies);
        	
        	// change state of frame and bounding box
        	if(m_FrameVisibilies[position]){
        		m_BoundingBox[position].setPressed();
        	}else{
        		m_BoundingBox[position].setReset();
        	}
        	
			// change style of delete frame
			try{
				ImageView imageViewDeleteFrame = (ImageView) view.findViewById(R.id.thumbnail_image_delete_frame);
				imageViewDeleteFrame.setImageResource(m_FrameVisibilies[position] ? R.drawable.common_gridview_delete : 0);
				imageViewDeleteFrame.setBackgroundColor(m_FrameVisibilies[position] ? 0xB3000000 : Color.TRANSPARENT);
			}
			catch(Exception e){
				Log.v("ObjectRemovalActivity", "find resource exception ");
					e.printStackTrace();
			}

        }
    };

	/**
	 * Horizontal list for the thumbnails. It loads a divider drawable and a padding of margin_m
	 * minus 2 px when a context with resources is given.
	 */
	public class BurstHBouncingListView extends CrabWalkView
	{
		private Context mContext = null;
		private NinePatchDrawable npDivider = null;
		private int horizontalListViewPadding = 0;
		
		public BurstHBouncingListView(Context context)
		{
			super (context);
			mContext = context;
			if (null != mContext && null != mContext.getResources())
			{
				npDivider = (NinePatchDrawable)mContext.getResources().getDrawable(R.drawable.common_b_div_land);
				horizontalListViewPadding = mContext.getResources().getDimensionPixelSize(R.dimen.margin_m) - 2;
			}
		}
		
		@Override
		protected void onDraw (Canvas canvas)
		{
			Log.v("ObjectRemovalActivity", "onDraw");
			// Draws only when the divider loaded. Each draw sets the background again and applies
			// equal top and bottom padding.
			if (null != mContext && null != npDivider)
			{
				mContext.getResources().getDimensionPixelSize(R.dimen.object_removal_listview_topDivider_height);
				
				setBackgroundResource(R.drawable.common_app_bkg_down_full);
				setPadding(0, horizontalListViewPadding, 0, horizontalListViewPadding);
	        	super.onDraw(canvas);				
			}
		}
		
	}
	
    /**
     * Shows the action-bar processing indicator and disables the editor root and the full-screen
     * container, which blocks taps while work runs. hideSwiftProgressBar reverses all three.
     */
    public void showSwiftProgressBar() {
    	setActionBarProcessingVisibility(true);
    	findViewById(R.id.editor_ui_root_container).setEnabled(false);
    	getFullScreenObjectContainer().setEnabled(false);
    }
    public void hideSwiftProgressBar(boolean forced){
    	setActionBarProcessingVisibility(false);
    	findViewById(R.id.editor_ui_root_container).setEnabled(true);
    	getFullScreenObjectContainer().setEnabled(true);
    }
}
