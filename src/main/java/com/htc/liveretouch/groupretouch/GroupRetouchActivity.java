/*
 * Hosts the group retouch editor: it measures the input photo, hands the input paths or package to
 * a GroupRetouchEngine on each resume, and shows the engine's preview bitmap with face preview and
 * face mark overlays stacked in the full-screen object container. The engine is made through
 * createEngine and reports back via onEngineStateChanged, which turns error states into toasts.
 * Touches go to a GestureDetector driven by OneFingerGestureListener, which pages between faces
 * and toggles the editor UI. A first-run quick tip is shown at most once, tracked by a system
 * setting flag read in onCreate. finish releases the engine before the activity closes.
 */
package com.htc.liveretouch.groupretouch;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.lib1.settings.provider.HtcWrapSettings;
import com.htc.liveretouch.EditorActivityBase;
import com.htc.liveretouch.EngineBase;
import com.htc.liveretouch.EngineState;
import com.htc.liveretouch.ImageUtility;
import com.htc.liveretouch.R;
import com.htc.liveretouch.SafeBitmapDrawable;
import com.htc.liveretouch.Size;
import com.htc.liveretouch.groupretouch.model.FaceRect;
import com.htc.liveretouch.groupretouch.view.FaceMarkViewContainer;
import com.htc.liveretouch.groupretouch.view.FacePreviewContainer;
import com.morpho.app.utils.JpegIO;

import java.util.ArrayList;

public class GroupRetouchActivity extends EditorActivityBase 
{
    /**
     * Holds the onCreate timestamp in ms until the first non-null preview arrives, then is
     * overwritten with the elapsed launch time.
     */
    private long                    LaunchTime                      = 0;
    private GroupRetouchEngine      m_Engine;
    private boolean                 m_IsQuickTipsEverShown;
    /**
     * Full-resolution size of the input photo, or null when it could not be read;
     * layoutFullScreenObjectContainer does nothing while it is null.
     */
    private Size                    mPhotoSize                      = null;
    /**
     * Key of the system quick-tip flag shared by queryTipsNeverShown and disableQuickTips.
     */
    private final String            GROUPRETOUCH_QUICKTIP_KEY       = "com.htc.liveretouch.groupretouch";
    /**
     * Current overlay views; they are replaced, not reused, each time the face rects are rebuilt.
     */
    private FaceMarkViewContainer   mFaceMarkViewContainer          = null;
    private FacePreviewContainer    mFacePreviewContainer           = null;
    private GestureDetector         mGestureDetector;
    private android.view.GestureDetector.OnGestureListener mGestureListener;
    private ImageView               m_Imageview;
    private QuickTipPopup           m_QuickTipPopup;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next.
     */
    private Toast                   mToast;

    public Size getPhotoSize()
    {
        return mPhotoSize;
    }

    /**
     * Adds no cases of its own, so every message is handled only by the base class.
     */
    @Override
	protected void handleMessage(Message msg){
		super.handleMessage(msg);
		switch(msg.what){
			default:
				break;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
	    // Stamped before super.onCreate so the launch time measured in updateFullScreenPreview
	    // includes base-class setup.
	    LaunchTime = System.currentTimeMillis(); 
        super.onCreate(savedInstanceState);
        // Fills mPhotoSize, which layoutFullScreenObjectContainer needs to choose between vertical
        // and horizontal margins.
        checkInputPhotoSize(getIsInputPaths());
        // The listener keeps the m_Engine reference it is given here; later changes to the field
        // are not seen by it.
        mGestureListener = new OneFingerGestureListener(this, m_Engine);
        mGestureDetector = new GestureDetector(this, mGestureListener);

        // The stored flag is true while the tip has never been shown, so it is negated here.
        m_IsQuickTipsEverShown = !queryTipsNeverShown(GROUPRETOUCH_QUICKTIP_KEY);

    }
     
    @Override
    protected EngineBase createEngine()
    {
        Log.v(TAG, "createEngine()");
        // Kept in m_Engine as well as returned, so this class can call engine-specific methods
        // without casting.
        m_Engine = new GroupRetouchEngine(this);
        return m_Engine;
    }
    
    @Override
    protected void onInitializeUI(Bundle savedInstanceState) 
    {
        Log.v(TAG, "onInitializeUI() - start");
        super.onInitializeUI(savedInstanceState);
        
        // Set the ActionBar title
        setActionBarTitle(R.string.title_activity_group_retouch);
        
        m_Imageview = getFullScreenPreviewImageView();
        
        // Falls back to the base class's engine when createEngine has not filled the field.
        if (m_Engine == null)
        {
            m_Engine = (GroupRetouchEngine)getEngine();
        }
        
        if (m_Engine != null)
        {
            // Shows whatever preview the engine has so far; a null bitmap leaves the view as it is
            // but still rebuilds the overlays.
            updateFullScreenPreview(m_Engine.getPreviewBitmap());
        }
        
        Log.v(TAG, "onInitializeUI() - end");
    }
    
    /**
     * Reads only the photo's dimensions. Path input uses the first must-have file's JPEG header,
     * and a non-zero return from getJPEGSize leaves mPhotoSize null. Package input takes the size
     * from the Zoe package when a must-have index is set.
     */
    private void checkInputPhotoSize(boolean isInputTypePath)
    {
        if (isInputTypePath)
        {
            if (getMustHaveFilePaths() != null && getMustHaveFilePaths().size()>0 && getMustHaveFilePaths().get(0).getFullPath() != null)
            {
                int[] size = new int[2];
                int ret = JpegIO.getJPEGSize(getMustHaveFilePaths().get(0).getFullPath(), size);
                if (ret != 0)
                {
                    Log.w(TAG, "checkInputPhotoSize() - JpegIO.getJPEGSize is failed");
                }
                else
                {
                    mPhotoSize = new Size(size[0], size[1]);
                    Log.v(TAG, "checkInputPhotoSize() - w:"+mPhotoSize.width+",h:"+mPhotoSize.height);
                }
            }
        }
        else
        {
            if (getInputZoePackage() != null && getMustHaveIndexInPackage() >= 0)
            {
                int[] size = ImageUtility.getImageSizeFromZoePackage(getInputZoePackage());
                mPhotoSize = new Size(size[0], size[1]);
                Log.v(TAG, "checkInputPhotoSize() - w:"+mPhotoSize.width+",h:"+mPhotoSize.height);
            }
        }
    }
    
    @Override
    public void onResume() {
        Log.v(TAG, "onResume() - start");
        super.onResume();
        
        // Input is intact only when the current mode's inputs and the engine all exist; otherwise
        // the activity ends with result code 3.
        boolean isInformationIntact = true;
        if (getIsInputPaths()) {
            if (getInputFilePaths() == null
                    || getMustHaveFilePaths() == null
                    || m_Engine == null) {
                isInformationIntact = false;
            }
        } else {
            if (getInputZoePackage() == null
                    || getMustHaveIndexInPackage() < 0
                    || m_Engine == null) {
                isInformationIntact = false;
            }
        }
        
        if (isInformationIntact) {
            if (getIsInputPaths()) {
                // The inputs are handed to the engine again on every resume, not only the first.
                m_Engine.setPathsCollection(getInputFileStringPaths(), getInputFilePaths(), getMustHaveFilePaths());
            } else {
                m_Engine.setZoePackage(getInputZoePackage(), getMustHaveIndexInPackage());
            }
            // Overlay building is skipped while the engine is still initializing;
            // updateFullScreenPreview also rebuilds them later.
            if (m_Engine.getState() != EngineState.INITIALIZING) {
            	Log.v(TAG, "onResume() - setFaceMarks");
            	// Previews are added before marks so the marks draw above them in the container.
            	initFacePreivews();
                initFaceMarks();
            }
        } else {
            Log.w(TAG, "onResume() - path list check");
            setResult(3);
            finish();
        }
        Log.v(TAG, "onResume() - end");
        
    }

    /**
     * Update full screen preview.
     * 
     * @param photoBitmap
     */
    public void updateFullScreenPreview(Bitmap photoBitmap){
        Log.v(TAG, "updateFullScreenPreview() - start");
        // The overlays are rebuilt even when the bitmap is null, since they depend only on the
        // engine's face rects.
        setImageView(photoBitmap);
        initFacePreivews();
        initFaceMarks();

        if (photoBitmap!=null)
        {
            // Turns the start stamp into elapsed ms, e.g. stamped at 1000 and called at 1850 gives
            // 850 ms.
            LaunchTime = System.currentTimeMillis() - LaunchTime;
            Log.v(TAG, "Performance - total launch time cost : " + LaunchTime + "ms");
        }
        Log.v(TAG, "updateFullScreenPreview() - end");
    }
    
    
    public void setImageView(Bitmap photoBitmap)
    {
        Log.v(TAG, "setImageView() - start");
        if (photoBitmap == null)
        {
            Log.w(TAG, "Photo bitmap is null.");
            return;
        }

        // Before onInitializeUI assigns the view, or after onDestroy clears it, the bitmap is
        // dropped without being shown.
        if (m_Imageview != null)
        {
            Log.v(TAG, "Set image view ,w:"+photoBitmap.getWidth()+",h:"+photoBitmap.getHeight());
            m_Imageview.setImageDrawable(new SafeBitmapDrawable(photoBitmap));
        }
        Log.v(TAG, "setImageView() - end");
    }

    
    /**
     * Centres the container over the preview by margins: a portrait photo gets equal top and
     * bottom margins from the spare screen height, a landscape one equal left and right margins
     * from the spare width. For example a 1920-high screen and a 1440-high preview give 240 px
     * above and below. Returns early while the engine or mPhotoSize is missing.
     */
    public void layoutFullScreenObjectContainer()
    {
        if (m_Engine == null) {
            Log.w(TAG, "m_Engine is null.");
            return;
        }

        if (mPhotoSize == null) {
            Log.w(TAG, "m_Engine is null.");
            return;
        }
        Log.d(TAG, "layoutFullScreenObjectContainer() -mPhotoSize:"+mPhotoSize);
        
        // The casts require the container to be a RelativeLayout whose parent gives it
        // RelativeLayout.LayoutParams, otherwise a ClassCastException is thrown.
        RelativeLayout container = (RelativeLayout)getFullScreenObjectContainer();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
        int dw = 0;
        int dh = 0;

        
        if (mPhotoSize.isPortrait())
        {
            dh = m_Engine.getScreenSize().height - m_Engine.getPreviewHeight(); 
            // Integer division drops an odd pixel, e.g. 241 spare pixels give 120 on each side.
            dh /= 2;
            dw = 0;   
            params.setMargins(dw, dh, dw, dh);
            
        }
        else
        {
            dw = m_Engine.getScreenSize().width - m_Engine.getPreviewWidth(); 
            dw /= 2;
            dh = 0;
            params.setMargins(dw, dh, dw, dh);
            
        }
        
        // Setting the changed params back requests a new layout pass that applies the margins.
        container.setLayoutParams(params);
        
    }
    
    /**
     * Replaces the face preview overlay with one built from the engine's current screen-space face
     * rects; removing the old view first keeps only one in the container. With no container or no
     * rects the existing overlay stays. m_Engine must be non-null here.
     */
    public void initFacePreivews()
    {
        ViewGroup container = getFullScreenObjectContainer();
    	ArrayList<FaceRect> rects = m_Engine.getBaseFrameScreenSizeFaceRects();

    	if (container != null && rects != null && rects.size() > 0) {
            container.removeView(mFacePreviewContainer);
            mFacePreviewContainer = new FacePreviewContainer(this, rects, m_Engine);
            container.addView(mFacePreviewContainer);
        }
    }
    
    /**
     * Only redraws the existing overlay; a changed set of face rects needs initFacePreivews
     * instead.
     */
    public void updateFacePreivews() {
    	Log.v(TAG, " updateFacePreivews()");
        if (mFacePreviewContainer != null) {
        	mFacePreviewContainer.invalidate();
        }
    	Log.v(TAG, " updateFacePreivews() -end");
    }
    
    /**
     * Same replace-on-rebuild pattern as initFacePreivews, for the face mark overlay; callers run
     * it after that method so the marks are the topmost child.
     */
    public void initFaceMarks()
    {
        ViewGroup container = getFullScreenObjectContainer();
        ArrayList<FaceRect> rects = m_Engine.getBaseFrameScreenSizeFaceRects();
        
        if (container != null && rects != null && rects.size() > 0)
        {
            container.removeView(mFaceMarkViewContainer);
            mFaceMarkViewContainer = new FaceMarkViewContainer(this, rects, m_Engine);
            container.addView(mFaceMarkViewContainer);
        }
    }
    

    
    /**
     * Only ever hides the editor UI; the swipe listener calls it when face paging starts.
     */
    public void closeEditorUI()
    {
        if(isEditorUIVisible()){
            setEditorUIVisibility(!isEditorUIVisible());
        }
    }
    
    public void changeEditorUIVisibility()
    {
        setEditorUIVisibility(!isEditorUIVisible());
    }
    
    /**
     * Cancelling the previous toast first stops rapid reports from queueing up one after another.
     */
    public void showToast(int ResID) {

        if(mToast!=null){
           mToast.cancel();
        }
        mToast = Toast.makeText(this, ResID, Toast.LENGTH_SHORT);  
        mToast.show();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        Log.v(TAG, "onSaveInstanceState() - start");
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState() - end");
    }
    
    /**
     * Error states show a toast chosen by the engine's error code: 90001, 90002 and 90004 share
     * one message, 90003 has its own, and any other code gets the generic error text. A READY
     * state with code 90006 shows the save-failed text. The base handler runs afterwards in every
     * case except a null engine, where nothing else happens.
     */
    @Override
    protected void onEngineStateChanged(EngineState prevState, EngineState newState){
        Log.v(TAG, "onEngineStateChanged() - prevState:" + prevState.name() + ",newState:" + newState.name());
        
        if (m_Engine == null) {
            Log.v(TAG, "onEngineStateChanged() - m_Engineis null");
            return;
        }
        
        Log.v(TAG, "onEngineStateChanged() - ErrorCode:" + m_Engine.getErrorCode());
        if (newState.equals(EngineState.ERROR))
        {
            int errorCode = m_Engine.getErrorCode();
            switch (errorCode) {
                case 90001:
                case 90002:
                    showToast(R.string.text_notify_camera_unstable);
                    break;
                case 90003:
                    showToast(R.string.text_no_faces_detect);
                    break;
                case 90004:
                    showToast(R.string.text_notify_camera_unstable);
                    break;
                default:
                    showToast(R.string.text_unknown_error);
                    break;
            }
        }
        else if(newState.equals(EngineState.READY))
        {
            if(m_Engine.getErrorCode()==90006)
            {
                showToast(R.string.text_photo_save_failed);
            }
        }

       super.onEngineStateChanged(prevState, newState);
    }
    
    @Override
    public boolean onTouchEvent (MotionEvent event) 
    {
        // With a detector its result is returned and the base class never sees the event; without
        // one the base class handles it.
        return (mGestureDetector != null) ? mGestureDetector.onTouchEvent(event) : super.onTouchEvent(event); 
    }
    
    /**
     * Hiding dismisses and drops the popup. Showing happens only while the tip has never been
     * shown; the flag is cleared in settings and in memory before display, so later calls and
     * launches skip it.
     */
    public void showQuickTipsPopup(boolean isVisible)
    {
        Log.v(TAG, "showQuickTipsPopup("+isVisible+") - start");
        if (!isVisible)
        {
            if (m_QuickTipPopup != null && m_QuickTipPopup.isShowing())
            {
                m_QuickTipPopup.dismiss();
            }
            m_QuickTipPopup = null;
        }
        else
        {
            Log.v(TAG, "showQuickTipsPopup() - m_IsQuickTipsEverShown:"+m_IsQuickTipsEverShown);
            if (!m_IsQuickTipsEverShown)
            {
                disableQuickTips(GROUPRETOUCH_QUICKTIP_KEY);
                m_IsQuickTipsEverShown = true; 
                if (m_QuickTipPopup == null)
                {
                    m_QuickTipPopup = new QuickTipPopup(this);
                    m_QuickTipPopup.setText(getString(R.string.quick_tips_group_retouch_description));
                }
                if (m_QuickTipPopup != null && !m_QuickTipPopup.isShowing())
                {
                    // Anchored to the full-screen object container, whose window token the popup
                    // uses, and centred on screen.
                    m_QuickTipPopup.showAtLocation(getFullScreenObjectContainer(), Gravity.CENTER, 0, 0);
                }
                Log.v(TAG, "showQuickTipsPopup() - end");
            }
        }
    }

	private void disableQuickTips(String name){
		Log.v(TAG,"disableQuickTips for "+name);
		ContentResolver cr = getContentResolver();
		HtcWrapSettings.System.disableQuickTipFlag(cr,name);
	}
	/**
	 * Returns the raw setting flag; true means the tip has not been shown yet, as onCreate reads
	 * it.
	 */
	private boolean queryTipsNeverShown(String name){
		ContentResolver cr = getContentResolver();
		boolean result = HtcWrapSettings.System.getQuickTipFlag(cr, name);
		Log.v(TAG, "queryTipsEverShown() - result is "+result+" for "+name);
		return result;
	}
	
    @Override
    public void onPause(){
        Log.v(TAG, "onPause()");
        // Dismissed on pause so the popup does not stay attached to the window while the activity
        // is in the background.
        showQuickTipsPopup(false);
        super.onPause();
    }
    
	 @Override
	public void finish()
	{
	    // Releasing here frees the engine as soon as the activity is closing, including the
	    // result-3 path in onResume.
	    if (m_Engine != null){
    		m_Engine.release();
    	}
	    
	    m_Engine = null;
		super.finish();
	}
	
	
	@Override
	protected void onDestroy(){
		Log.w(TAG, "onDestroy() - start");
		if (m_Imageview != null)
		{
		    // Clears the drawable so the view no longer holds the preview bitmap after
		    // destruction.
		    m_Imageview.setImageBitmap(null);
		    m_Imageview = null;
		}
		
		m_QuickTipPopup = null;

		super.onDestroy();
		Log.w(TAG, "onDestroy() - end");
	}
}
