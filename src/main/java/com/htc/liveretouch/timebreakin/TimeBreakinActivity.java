/*
 * Runs the Time Breakin editor screen, which shows up to five frames as thumbnails and lets the
 * user choose which ones go into the combined photo. The class creates a TimeBreakinEngine, gives
 * it its input, and uses the engine's sizes to lay out the preview, the thumbnail slots and the
 * bounding-box layer. Public methods then fill in the thumbnails, preview, initial selection and
 * per-frame object boxes. m_FrameVisibilies is the shared selection state; changeFrameVisibility
 * keeps the check boxes, Done button and boxes in line with it. doInitializeUI must run before the
 * other UI methods, because it creates the views and sizes they use.
 */
package com.htc.liveretouch.timebreakin;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.liveretouch.EditorActivityBase;
import com.htc.liveretouch.EngineBase;
import com.htc.liveretouch.EngineState;
import com.htc.liveretouch.R;
import com.htc.liveretouch.SafeBitmapDrawable;
import com.htc.liveretouch.Size;

import java.util.ArrayList;
import java.util.List;

public class TimeBreakinActivity extends EditorActivityBase {
     
    /**
     * Layout ids of the five fixed thumbnail slots; the five-element arrays below use the same
     * index, so frame i always maps to slot i.
     */
    private static final int[] THUMB_IMAGE_VIEW_ID = { 
        R.id.fixed_thumbnail_image_1,   
        R.id.fixed_thumbnail_image_2,  
        R.id.fixed_thumbnail_image_3, 
        R.id.fixed_thumbnail_image_4,
        R.id.fixed_thumbnail_image_5,  
    };
     
    private final ImageView[] m_ThumbImageViews = new ImageView[5];     
    private final View[] m_ThumbMaskViews = new View[5]; 
    private final ThumbnailCheckBox[] m_ThumbCheckBoxs = new ThumbnailCheckBox[5];
    /**
     * Selection per frame (true means chosen). It drives the check boxes, the Done button, the
     * object boxes and the list passed to processImages, and it is saved across recreation.
     */
    private final boolean[] m_FrameVisibilies = new boolean[5]; 
     
    Size m_PhotoSize;     
    Size m_ScreenSize;  
    Size m_UIContainerSize;  
    /**
     * First taken from the resolution context in doInitializeUI, then recomputed in
     * onThumbnailsLoaded to fit the editor container's width.
     */
    Size m_ThumbnailSize;  
    Size m_FullScreenPhotoSize; 
    
    TimeBreakinEngine m_TBEngine;  
     
    private ViewGroup m_ObjectBoudingGroup;   
    /**
     * Foreground boxes per frame, from the engine. It stays null until onFirstLaunchFinished
     * succeeds, and whether it is null is saved so that method runs again on restore.
     */
    List<ArrayList<TimeBreakinEngine.ForegroundBoundingBox>> m_ObjectList;     
    
    /**
     * Count of pending progress-bar shows; the editor is re-enabled only when it returns to zero.
     */
    int m_CounterSwiftProcessing=0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");       
        // Both timers start before super.onCreate, so the base-class setup falls inside the
        // measured intervals; they end in onFirstLaunchFinished and onThumbnailsLoaded.
        IntervalRecorder.AllReady.Start();
        IntervalRecorder.ThumbnailsShown.Start();
        
        super.onCreate(savedInstanceState);      
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy(); 
        IntervalRecorder.ResetAll();              
    }    
    
    @Override
    public void finish() {
        if(m_TBEngine != null){
            // Released in finish rather than onDestroy, so a configuration-change destroy, which
            // does not call finish, leaves the engine alive for the restore path in
            // onInitializeUI.
            m_TBEngine.release();             
        }      
        super.finish();
    }
     
    @Override 
    protected EngineBase createEngine() {
        // Keeps a typed reference for the engine-specific calls; the base class only sees
        // EngineBase.
        m_TBEngine = new TimeBreakinEngine(this);
        return m_TBEngine;
    
    } 
     
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
         
        switch(msg.what){ 
            // Message 1001 carries a Runnable in obj that runs on the main thread, as posted from
            // onInitializeUI; other codes are handled only by super.
            case 1001: 
                Runnable invokeItem = (Runnable)msg.obj;
                if(invokeItem != null){  
                    invokeItem.run();               
                }else{
                    Log.e(TAG, "invokeItem is null");
                } 
                break;
        }
    }  
     
    @Override
    protected void onInitializeEngine(){    
        //Set input paths for TimeBreakin engine
        if (getIsInputPaths()) {
            // With loose files, the engine gets every input path plus the first must-have path;
            // otherwise it gets a package and an index. Inputs must be set before
            // super.onInitializeEngine starts the engine.
            m_TBEngine.setFiles(getInputFilePaths(), getMustHaveFilePaths().get(0)); 
        } else {
            m_TBEngine.setFiles(getInputZoePackage(), getMustHaveIndexInPackage());
        }
        super.onInitializeEngine();  
    }
    
    @Override
    protected void onInitializeUI(Bundle savedInstanceState) {
        super.onInitializeUI(savedInstanceState);        
         // set action bar title
        setActionBarTitle(R.string.title_timebreakin_activity_main);                
        //add touch listener for FullScreen Preview image view
        getFullScreenObjectContainer().setOnTouchListener(new View.OnTouchListener() {                

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getEngine() == null) {
                    Log.w(TAG, "onTouch() - Engine is null");
                } else {
                    switch (getEngine().getState()) {
                        case NEW:
                        case INITIALIZING:
                            // do nothing here
                            Log.w(TAG, "onTouch() - Engine hasn't been initialized, "
                                    + "touch event should have been blocked by processing dialog");
                            break;
                        default:
                            Log.d(TAG, "onTouch() - current state is " + getEngine().getState()
                                    .toString());
                            // Only ACTION_DOWN toggles the editor UI and the box layer together.
                            // Returning false leaves the event unconsumed, so the rest of the
                            // gesture is not delivered here and each tap toggles once.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                setEditorUIVisibility(!isEditorUIVisible());
                                // Relies on doInitializeUI having already created
                                // m_ObjectBoudingGroup.
                                m_ObjectBoudingGroup.setVisibility(isEditorUIVisible()? View.VISIBLE:View.GONE); 
                            }
                            break;                   
                    }
                }
                return false;
            }
        });
        
        getFullScreenObjectContainer().setBackgroundColor(0xFF000000);
        
        // restore information when rotation or resume from process kill
        Log.v(TAG, "onInitializeUI() - saveInstanceSate exist = " + (savedInstanceState != null));
        if(savedInstanceState != null) {
            Log.v(TAG, "onInitializeUI() - UIResolution exist = " + savedInstanceState.getBoolean("UIResolution_Exist"));
        }
        // Restore path, after rotation or process recreation: rebuilds the UI from data the engine
        // still holds instead of recomputing it.
        if (savedInstanceState != null) {
            Log.v(TAG, "onInitializeUI() - restore information from engine");
            // Takes the engine the base class now holds, so later calls in this method reach that
            // instance.
            m_TBEngine = (TimeBreakinEngine) getEngine();
            
            //restore photo size and thumbnail size
            m_TBEngine.updateUIResolution();
            // Must come before the steps below, which use the preview view, thumbnail slots and
            // bounding-box group it sets up.
            doInitializeUI(m_TBEngine.getUIResContext());    
             
            //restore fullscreen preview if it has been created
            if(savedInstanceState.getBoolean("Preview_Exist")){
                getFullScreenPreviewImageView().setImageDrawable(new SafeBitmapDrawable(m_TBEngine.getPreview()));                  
            }                    
             
            //restore thumbnail list if they have been loaded
            if(savedInstanceState.getBoolean("Thumbnail_Exist")){ 
                 
                // Posted as message 1001, so onThumbnailsLoaded runs on a later main-thread turn
                // rather than inside onInitializeUI.
                sendMessageToMainThread(1001, 0, 0, new Runnable(){ 
                    
                    @Override
                    public void run() {
                        onThumbnailsLoaded(m_TBEngine.getThumbnails());                     
                    }   
                });               
            }             
             
            // The key must match the spelling used in onSaveInstanceState exactly, double t
            // included.
            if(savedInstanceState.getBoolean("ObjectList_Existt")){ 
                onFirstLaunchFinished();                      
            }
             
            //update UI controller's states
            boolean[] frameVisibilities = savedInstanceState.getBooleanArray("Frame_Visibilities");           
             
            if(frameVisibilities != null){
                // The saved array always has five entries, because it comes from
                // m_FrameVisibilies. Running after onFirstLaunchFinished lets
                // changeFrameVisibility also press the boxes of the selected frames.
                for (int i = 0; i < m_TBEngine.getFrameCount(); i++) {  
                    m_FrameVisibilies[i] = frameVisibilities[i]; 
                    changeFrameVisibility(i, m_FrameVisibilies[i]);                
                }
            }
            // The box layer copies the editor UI's visibility, as the touch handler does.
            m_ObjectBoudingGroup.setVisibility(isEditorUIVisible()? View.VISIBLE:View.GONE);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState() - start");
        //save frame visibilities
        outState.putBooleanArray("Frame_Visibilities", m_FrameVisibilies);  
        outState.putBoolean("ObjectList_Existt", m_ObjectList != null);
        //record whether preview/thumbnail have been created
        if(m_TBEngine != null){   
            outState.putBoolean("Preview_Exist", m_TBEngine.getPreview() != null); 
            outState.putBoolean("Thumbnail_Exist", m_TBEngine.getThumbnails() != null);   
            // Read back only for logging in onInitializeUI.
            outState.putBoolean("UIResolution_Exist", m_TBEngine.getUIResContext() == null? false:true);              
        }               
        super.onSaveInstanceState(outState); 
        Log.v(TAG, "onSaveInstanceState() - end");
    }
     
    @Override
    protected void onEngineStateChanged(EngineState prevState, EngineState newState) {
        if (newState.equals(EngineState.ERROR)) {
            Log.e(TAG, "onEngineStateChanged() - error occurred, "
                    + "prepare to show toast and finish activity");
            // Codes 101, 102 and 105 show the camera-unstable message, and 103 and 104 show the
            // unknown-error message. Any other code shows no toast.
            switch (m_TBEngine.getErrorCode()) {
                case 101:
                case 102:
                    Toast.makeText(this, R.string.text_notify_camera_unstable, Toast.LENGTH_LONG).show();
                    break;
                case 103:
                    Toast.makeText(this, R.string.text_unknown_error, Toast.LENGTH_LONG).show();
                    break;
                case 104:
                    Toast.makeText(this, R.string.text_unknown_error, Toast.LENGTH_LONG).show();
                    break;
                case 105:
                    Toast.makeText(this, R.string.text_notify_camera_unstable, Toast.LENGTH_LONG).show();
                    break;
            }
        }
        //Transitions into or out of preview processing are not passed on
        if(!newState.equals(EngineState.PROCESSING_PREVIEW) && 
            !prevState.equals(EngineState.PROCESSING_PREVIEW)){        
            if (newState.equals(EngineState.PROCESSING_FINAL_RESULT)) {
                // Forced hide sets the counter to zero, so any pending nested shows are dropped
                // and the editor is re-enabled before final processing.
                hideSwiftProgressBar(true);
            }  
            super.onEngineStateChanged(prevState, newState);
        }
    } 
     
    public void updateFullScreenImage(Bitmap image){
        getFullScreenPreviewImageView().setImageDrawable(new SafeBitmapDrawable(image));                           
    }
      
    // set parameters for UI resolution 
    public void doInitializeUI(UIResolutionContext resContext){
         
        Log.v(TAG, "doInitializeUI() - start");
         
        //set member variables saved in UI context        
        m_PhotoSize = new Size(resContext.photoSize);             
        Log.v(TAG, "doInitializeUI() - Photo size is " + m_PhotoSize.width + 
                        "x" + m_PhotoSize.height);
         
        m_ScreenSize = new Size(resContext.screenSize);
        Log.v(TAG, "doInitializeUI() - Screen size is " + m_ScreenSize.width + 
                        "x" + m_ScreenSize.height);
         
        // Measured container size; Android reports zero before layout. onThumbnailsLoaded uses
        // this width to size the thumbnails.
        m_UIContainerSize = new Size(getEditorUIContainer().getWidth(), 
                                    getEditorUIContainer().getHeight());
        Log.v(TAG, "doInitializeUI() - UIContainer size is " + m_UIContainerSize.width + 
                        "x" + m_UIContainerSize.height);
                 
        //initialize UI element visibilities       
        for(int i=0; i < m_FrameVisibilies.length; i++){
            m_FrameVisibilies[i] = false; 
        }             
        
        // Set up full-screen photo size        
        m_FullScreenPhotoSize = new Size(resContext.fullScreenPhotoSize);
        Log.v(TAG, "doInitializeUI() - Full-screen photo size is " + m_FullScreenPhotoSize.width + 
                        "x" + m_FullScreenPhotoSize.height);
        
        final ViewGroup.MarginLayoutParams params_preview = 
                        (ViewGroup.MarginLayoutParams)getFullScreenPreviewImageView().getLayoutParams();
                 
        // The same layout-params object is also set on the bounding-box group below, so the box
        // layer gets exactly the preview's pixel size.
        params_preview.width = m_FullScreenPhotoSize.width;
        params_preview.height = m_FullScreenPhotoSize.height;
        
        getFullScreenPreviewImageView().requestLayout();         
        
        // add the bounding box layer to the full-screen object container
        getLayoutInflater().inflate(R.layout.specific_liveretouch_object_boundingbox,
                getFullScreenObjectContainer());     
        
        // The group inflated just above; object boxes are added to it with margins relative to the
        // full-screen photo size.
        m_ObjectBoudingGroup= ((ViewGroup)findViewById(R.id.object_bounds_view));
        m_ObjectBoudingGroup.setLayoutParams(params_preview);
        
        getLayoutInflater().inflate(R.layout.common_liveretouch_swift_progress_bar_layout,  
                getFullScreenObjectContainer()); 

        //calculate image size and apply the size to the thumbnail list
        m_ThumbnailSize = new Size(resContext.thumbnailSize);       
        Log.v(TAG, "doInitializeUI() - Thumbnail size is " + m_ThumbnailSize.width + "x" + 
                        m_ThumbnailSize.height);                       
 
        getLayoutInflater().inflate(R.layout.specific_liveretouch_thumbnail_list_container,  
                ((RelativeLayout)findViewById(R.id.editor_ui_container))); 
         
        // set up frame images, masks, and labels
        for(int i = m_TBEngine.getFrameCount() - 1; i >= 0; i--){
             
            View container = findViewById(THUMB_IMAGE_VIEW_ID[i]);
                
            m_ThumbImageViews[i] = (ImageView)container.findViewById(R.id.thumb_image);
                
            //set thumb image & mask's size
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
            mp.height = m_ThumbnailSize.height;
            mp.width = m_ThumbnailSize.width;            
            container.requestLayout();         
                
            //set up check box
            m_ThumbCheckBoxs[i] = (ThumbnailCheckBox)container.findViewById(R.id.check_box_3);
             
            m_ThumbMaskViews[i] = container.findViewById(R.id.thumb_image_mask);
             
            //connect the image to corresponding "onclick" events           
            final int index = i;
            // Clicks are taken on the mask view that sits over the thumbnail, not on the image
            // view.
            m_ThumbMaskViews[i].setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) { 
                    Log.v(TAG, "click on " + index);
                    onThumbnailImageClick(index); 
                } 
            });          
            // The list stays hidden until onThumbnailsLoaded makes it visible, after the images
            // are set.
            findViewById(R.id.fixed_thumbnail_image_list).setVisibility(View.INVISIBLE);
        } 
         
        Log.v(TAG, "doInitializeUI() - end");
    }
     
    /**
     * When user clicks the thumbnail image, toggle its frame and reprocess.
     * @param index
     */
    private void onThumbnailImageClick(int index){
        // Toggles first, then sends the whole current selection, not just the changed frame.
        changeFrameVisibility(index, !m_FrameVisibilies[index]);
        
        //collect the chosen frames & update main photo image
        List<Integer> chosenFrames = new ArrayList<Integer>();
        // Indices are collected in ascending order, and the list is empty if every frame has been
        // deselected.
        for (int i = 0; i < m_TBEngine.getFrameCount(); i++) {
            if(m_FrameVisibilies[i]) {
                chosenFrames.add(Integer.valueOf(i));
            }
        }
        
        m_TBEngine.processImages(chosenFrames, false, false, true);
    }
     
    // Display full-screen image after displaying fixed-size thumbnails
    public void onBackgroundEstimationCompleted(Bitmap image) {
        Log.v(TAG, "onBackgroundEstimationCompleted() - start");
        // BackgroundShown was started in onThumbnailsLoaded, so this interval measures from
        // thumbnails shown to background shown.
        getFullScreenPreviewImageView().setImageDrawable(new SafeBitmapDrawable(image));
        IntervalRecorder.BackgroundEstimationUI.End();
        IntervalRecorder.BackgroundShown.End();
        Log.v(TAG, "onBackgroundEstimationCompleted() - end");
    }
     
    public void onBestChoiceEstimationCompleted(List<Integer> bestChoice) {
        Log.v(TAG, "onBestChoiceEstimationCompleted() - start");        
        if (bestChoice == null) {
            Log.e(TAG, "onBestChoiceEstimationCompleted() - bestChoice is null");
            return;
        } 
        for (int i = 0; i < bestChoice.size(); i++) {
            // Toggles rather than sets. For example, with nothing selected, bestChoice [0, 2]
            // selects frames 0 and 2 and enables Done (two frames). An index already selected, or
            // listed twice, ends up deselected.
            changeFrameVisibility(bestChoice.get(i), !m_FrameVisibilies[bestChoice.get(i)]);           
        }
        
        Log.v(TAG, "onBestChoiceEstimationCompleted() - end");
    }
    
    public void onFirstLaunchFinished(){
    	 Log.v(TAG, "onFirstLaunchFinished() - start");
         // Any nonzero engine error skips box creation and leaves the AllReady timer running.
         if (m_TBEngine.getErrorCode() == 0){
        	 
        	 m_ObjectList = m_TBEngine.getObjectList();
        	 // There must be at least one list per frame; otherwise no boxes are built, but the
        	 // timer still ends.
        	 if(m_ObjectList != null && m_ObjectList.size() >= m_TBEngine.getFrameCount()){
        	
        		 for (int fid = 0; fid < m_TBEngine.getFrameCount(); fid++){        		 
                	for (int oid = 0; oid < m_ObjectList.get(fid).size(); oid++){      		
	                	ImageView objectView= new BoundingBoxImageView(this);
	                	objectView.setScaleType(ImageView.ScaleType.FIT_XY);
                		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                			RelativeLayout.LayoutParams.MATCH_PARENT,
	                			RelativeLayout.LayoutParams.MATCH_PARENT); 
                		
                		RectF bound = m_ObjectList.get(fid).get(oid).boundary;
                	
                		Log.v(TAG, "onFirstLaunchFinished() - "
                                + "fid=" + fid 
                                + " oid=" + oid
                                + " (l,t,r,b)=("
                                + bound.left + "," 
                                + bound.top + "," 
                                + bound.right + "," 
                                + bound.bottom + ")"); 
	                	
	                	// Bounds are used as fractions of the photo and turned into pixel margins
	                	// inside the full-screen size. For example, with width 1080, left 0.25 and
	                	// right 0.5, leftMargin is 270 and rightMargin is 540, so the box is 270
	                	// px wide.
	                	params.leftMargin = (int)((bound.left)* m_FullScreenPhotoSize.width);
	                	params.topMargin = (int)((bound.top)*m_FullScreenPhotoSize.height);
	                	params.rightMargin = (int)((1-bound.right)* m_FullScreenPhotoSize.width);
	                	params.bottomMargin = (int)((1-bound.bottom)*m_FullScreenPhotoSize.height); 
	                	
	                	objectView.setLayoutParams(params);  
	                	// Stores the view on its box so changeFrameVisibility can press or reset
	                	// it later.
	                	m_ObjectList.get(fid).get(oid).boundingBox = objectView;
	                                                   
                		objectView.requestLayout();
                		                		                		
                		m_ObjectBoudingGroup.addView(objectView);                		
                		
                		((BoundingBoxImageView) objectView).setReset();
                		objectView.setVisibility(View.VISIBLE);                		                		               		
                	} 
                 }
        	 }
        	 IntervalRecorder.AllReady.End();
        	 Log.v(TAG, "onFirstLaunchFinished() - end");
         }
    }  
    
    // Display Thumbnails
    public void onThumbnailsLoaded(Bitmap[] thumbImages) {
        Log.v(TAG, "onThumbnailsLoaded() - start");
         
        final int frameCount = m_TBEngine.getFrameCount();
         
        //Resize thumbnail list to fit edit container
        int thumbSpan = 0;   
        Log.v(TAG, "onThumbnailsLoaded() - container size = " + m_UIContainerSize.width + "x" + 
                        m_UIContainerSize.height);
        if (m_ScreenSize.isLandscape()) {             
            Log.v(TAG, "onThumbnailsLoaded() - resize thumbnail list to fit current layout for landscape mode");                          
            thumbSpan = getResources().getDimensionPixelSize(R.dimen.liveretouch_M2);  
        } else {
            Log.v(TAG, "onThumbnailsLoaded() - resize thumbnail list to fit current layout for portrait mode");
            thumbSpan = getResources().getDimensionPixelSize(R.dimen.liveretouch_M5_TB);                            
        }
        // Five thumbnails with a span before, between and after them means six spans. For example,
        // a 1080-wide container with span 12 gives (1080 - 72) / 5 = 201. A 4000x3000 photo then
        // gives a height of (int)(201 * 0.75) = 150.
        m_ThumbnailSize.width = (m_UIContainerSize.width - (thumbSpan*6))/5; 
        m_ThumbnailSize.height = (int)((double)m_ThumbnailSize.width * ((double)m_PhotoSize.height/ (double)m_PhotoSize.width));
        
        //set thumb image & mask's size        
        for (int i = 0; i < 5; i++) {
            View container = findViewById(THUMB_IMAGE_VIEW_ID[i]);
             
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
            mp.height = m_ThumbnailSize.height;
            mp.width = m_ThumbnailSize.width;            
            container.requestLayout();
        }
         
        // Apply image to image view 
        for (int i = 0; i < frameCount; i++) {
            // Null thumbnails are skipped, and recycled ones are logged and skipped, so their
            // slots keep whatever image they had.
            if (thumbImages[i] != null) {
                if (thumbImages[i].isRecycled()) {
                    Log.e(TAG, "onThumbnailsLoaded() - thumbnail[" + i + "] has been recycled");
                } else {             
                    m_ThumbImageViews[i].setImageDrawable(new SafeBitmapDrawable(thumbImages[i])); 
                }
            }
        }
        
        IntervalRecorder.ImageAlignmentUI.End();
        IntervalRecorder.ThumbnailsShown.End();
        IntervalRecorder.BackgroundShown.Start();

        // check the selection which was stored before
        for (int i = 0; i < frameCount; i++) {            
            if (thumbImages[i] != null) { 
                if (m_FrameVisibilies[i]) {
                    m_ThumbCheckBoxs[i].setChecked();                    
                 } else {    
                     m_ThumbCheckBoxs[i].setReset();
                }
            }
        }
        
         // hide unused thumbnails
        for (int i = frameCount; i < 5; i++) {
             Log.v(TAG, "onThumbnailsLoaded() - thumbnail[" + i + "] doesn't exist, "
                             + "hide related UI");
             findViewById(THUMB_IMAGE_VIEW_ID[i]).setVisibility(View.GONE);
        }
         
        // show grid after loading thumbnail images
        findViewById(R.id.fixed_thumbnail_image_list).setVisibility(View.VISIBLE);
        
        Log.v(TAG, "onThumbnailsLoaded() - end");      
    }
     
    public void onSaveFinalImageFailed() {
        Log.v(TAG, "onSaveFinalImageFailed() - start");
        Toast.makeText(this, R.string.text_photo_save_failed, 
                        Toast.LENGTH_LONG).show();       
        Log.v(TAG, "onSaveFinalImageFailed() - end");
    }

    /**
     * Update corresponding UI when visibility is changed
     * @param index
     * @param isVisible
     */
    private void changeFrameVisibility(int index, boolean isVisible) {
        Log.v(TAG, "changeFrameVisibility(" + index + ", " + isVisible + ")");
        m_FrameVisibilies[index] = isVisible;
        
        //Done is only enabled while more than one frame is visible
        int n = 0;
        for (int i = 0; i < m_FrameVisibilies.length; i++) {
            if (m_FrameVisibilies[i]) {
                n++;              
            }
        }
        final View footerDone = getDoneButtonView();        
        // Done is enabled only while two or more frames are chosen; the isEnabled checks avoid
        // setting a state the button already has.
        if (n <= 1 && footerDone.isEnabled()) {
            footerDone.setEnabled(false);
        } else if (n > 1 && !footerDone.isEnabled()) {
            footerDone.setEnabled(true);
        }        
        
        
        if (isVisible) {
            m_ThumbCheckBoxs[index].setChecked();            
        } else {               
            m_ThumbCheckBoxs[index].setReset();
        }
        
        // Before onFirstLaunchFinished, the list is null and only the check box changes.
        // Afterwards, each box of this frame is pressed when the frame is chosen and reset
        // otherwise.
        if(m_ObjectList != null && m_ObjectList.size() > index){
        	for (int i = 0; i < m_ObjectList.get(index).size(); i++){
        		BoundingBoxImageView boundingView = 
        				(BoundingBoxImageView)m_ObjectList.get(index).get(i).boundingBox;
        		// Boxes whose view was never built are skipped.
        		if (boundingView == null) {
        			continue;
        		}
        		if (m_FrameVisibilies[index]) {
        			boundingView.setPressed();
        		}else{
        			boundingView.setReset(); 
        		}
        	}
        }
    }
    
    public void onTimeBreakinStarted(){
        Log.v(TAG, "onTimeBreakinStarted() - start");                
        showSwiftProgressBar();                  
        Log.v(TAG, "onTimeBreakinStarted() - end");
    }
     
    public boolean onTimeBreakinFinished(){
        boolean isSwifProgressBarDismissed = false;
        Log.v(TAG, "onTimeBreakinFinished() - start" );
        // Returns true only when this call brings the counter to zero and the editor is
        // re-enabled.
        if ( hideSwiftProgressBar(false) == 0){
            isSwifProgressBarDismissed = true;
        }   
        Log.v(TAG, "onTimeBreakinFinished() - end");
        return isSwifProgressBarDismissed;
    }
     
    public int showSwiftProgressBar(){
        // Each show must be matched by hideSwiftProgressBar(false), or the editor stays disabled
        // until a forced hide.
        m_CounterSwiftProcessing ++;
        Log.v(TAG, "showSwiftProgressBar() - count:" + m_CounterSwiftProcessing);
        setActionBarProcessingVisibility(true);
        final View editorContainer = findViewById(R.id.editor_ui_root_container);        
        editorContainer.setEnabled(false); 
        getFullScreenObjectContainer().setEnabled(false);
        return m_CounterSwiftProcessing;
    }
     
    public int hideSwiftProgressBar(boolean forced){ 
        if (forced == false){
            // Clamped at zero, so extra hides cannot make the count negative.
            m_CounterSwiftProcessing = (m_CounterSwiftProcessing > 0)? (m_CounterSwiftProcessing-1): 0;            
        }else{
            m_CounterSwiftProcessing = 0;
        }
        Log.v(TAG, "hideSwiftProgressBar() - count:" + m_CounterSwiftProcessing + " forced:"+forced);
          
        if ( m_CounterSwiftProcessing == 0) {
            setActionBarProcessingVisibility(false);
            final View editorContainer = findViewById(R.id.editor_ui_root_container);        
            editorContainer.setEnabled(true); 
            getFullScreenObjectContainer().setEnabled(true);
        }
        
        return m_CounterSwiftProcessing;
    }
    
   
}
