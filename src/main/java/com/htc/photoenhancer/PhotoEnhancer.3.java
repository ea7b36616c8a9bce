package com.htc.photoenhancer;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.dualLens.dualLensEngine;
import com.htc.photoenhancer.edit.IEditor;
import com.htc.photoenhancer.filters.CustomFilterFragment;
import com.htc.photoenhancer.imagefile.BurstImageFileHelper;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.NewZoeImageFile;
import com.htc.photoenhancer.imagefile.NewZoeImageFileHelper;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoEnhancer extends BaseActivity {
    private static final String TAG = PhotoEnhancer.class.getName();
    
    private ToolBoxLayout mToolBoxLayout = null;
    private SlidingMenu mSlidingMenu = null;
    private EnhancerHost mRelativeLayout = null;
    private ImageView mImageView = null;
    
    private TwoWayGallery mTwoWayGalleryFilters = null;
    private TwoWayGallery mTwoWayGalleryFrames  = null;
    private TwoWayGallery mTwoWayGalleryEffects = null;
    private TwoWayGallery mTwoWayGalleryTools   = null;
    private TwoWayGallery mTwoWayGalleryCustomFilter    = null;
    private TwoWayGallery mTwoWayGalleryCrop = null;
    private RelativeLayout mGalleries       = null;
    private AdapterFilterDropList mAdapterAddFilter = null;
    private CustomFilterFragment mCustomFilterFragment = null;
    
    private EffectController mEffectController = null;
    private String externalGivenOutputPath = null;
    private int mInitDrawerIndex = -1;
    
    private SystemUiController mSystemUiController;    
    private ImageBufferController mImageBufferController;    
    private FiltersAdapter         mFiltersAdapter         = null;
    private FrameAdapter           mFrameAdapter           = null;
    private BasicTwoWayGalleryAdapter          mEffectsAdapter         = null;
    private BasicTwoWayGalleryAdapter          mTouchupBeautyAdapter   = null;
    private BasicTwoWayGalleryAdapter          mToolsAdapter           = null;
    private CustomFilterAdapter    mCustomFilterAdapter    = null;
    private CropAdapter     mCropAdapter        = null;  
    
    /** LiveRetouch: Launch LiveRetouch edit for Image */
    private boolean bUseGroupRetouch        = false; 
    private boolean bUseObjectRemoval       = false;
    private boolean bUseTimeBreak           = false;
    private boolean bUseMakeup              = false;
    private boolean bCustomPreset           = false;
    private int mTransformStart             = 2;
    
    /** LiveRetouch: if launch camera command, save the path to mLiveRetouchFilePath */
    private String mLiveRetouchFilePath = null;
    /**
     * Picks where the edited image is written. An external output path always wins over any name
     * derived from the source file.
     */
    private String getDstFilePath(){
        String path = null;
        //  if we are designated a specific file path, return it
        if(externalGivenOutputPath != null)
        {
            path = externalGivenOutputPath;
        }
        else
        {
            // Without an external path, mImageFile must already be set; the output goes in the
            // same folder as the source image.
            File src = new File(mImageFile.getFilePath());
            File dir = new File(src.getParent());
            String fileName = src.getName();
            try {
                // A name with no dot makes lastIndexOf return -1, so substring throws; the
                // exception is caught and the full name is kept as the base.
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            } catch (Exception e) {
                Log.d(TAG, "fileName " + fileName + " get substring exception: " + e.getMessage());
            }
            /* for burst */
            if(isZoeBurst())
            {
                fileName = namingBurstZoe(fileName);
            }
            /* Live Retouch */
            if(!isZoeBurst() ||  mLiveRetouchFilePath == null)
            {
                int i = 1;
                // Probes base_1.jpg, base_2.jpg and so on, and takes the first one not on disk.
                // For example, if IMAG0001_1.jpg exists, the result is IMAG0001_2.jpg.
                while (true) {
                    path = dir.toString() + "/" + fileName + "_" + i + ".jpg";
                    File file = new File(path);
                    if (!file.exists()) {
                        break;
                    }
                    ++i;
                }
                Log.d(TAG, "mSaveBtn_onClick: file candidate is " + path);
             }
             else
             {
                 /* Live Retouch: update result for Zoe image */
                 path = mLiveRetouchFilePath;
                 Log.d(TAG, "getDstFilePath path for LiveRetouch result " + path);
             }  
         }
         return path;
     }

    private PresetStore mPresetStore = new PresetStore();

    private ImageFile mImageFile = null;
    private NewZoeImageFileHelper mNewZoeImageFileHelper = null;
    private BurstImageFileHelper mBurstImageFileHelper = null;
    
    private State mCurrentState = null;

    private void initGalleryControls() {

        /* galleryController*/
        mGalleries       = (RelativeLayout)  findViewById(R.id.galleries);
        // These lookups need the content view to be set already, or each one returns null and the
        // calls below throw.
        mTwoWayGalleryFilters = (TwoWayGallery)  findViewById(R.id.twowaygallery_filters);
        mTwoWayGalleryFrames  = (TwoWayGallery)  findViewById(R.id.twowaygallery_frames);
        mTwoWayGalleryEffects = (TwoWayGallery)  findViewById(R.id.twowaygallery_effects);
        mTwoWayGalleryTools   = (TwoWayGallery)  findViewById(R.id.twowaygallery_tools);
        mTwoWayGalleryCustomFilter    = (TwoWayGallery)  findViewById(R.id.twowaygallery_filter);
        mTwoWayGalleryCrop              = (TwoWayGallery) findViewById(R.id.twowaygallery_crop);

        // keep the galleries themselves from taking focus
        mTwoWayGalleryFilters.setFocusable(false);
        mTwoWayGalleryFrames.setFocusable(false);
        mTwoWayGalleryEffects.setFocusable(false);
        mTwoWayGalleryTools.setFocusable(false);
        mTwoWayGalleryCustomFilter.setFocusable(false);
        mTwoWayGalleryCrop.setFocusable(false);
        
        /* for drag and drop, set EffectHost to TwoWayGallery*/
        mTwoWayGalleryFilters.setDragComponent(mRelativeLayout, mPresetStore, TwoWayGallery.TwoWayGalleryMode.EFFECTS);
        mTwoWayGalleryFilters.setHandler(handler);
        mTwoWayGalleryFilters.setAcceptLongClick(false); // no long click animation
        mTwoWayGalleryFilters.setItemFocusable(false);

        mTwoWayGalleryFrames.setDragComponent(mRelativeLayout, mPresetStore, TwoWayGallery.TwoWayGalleryMode.FRAMES);
        mTwoWayGalleryFrames.setHandler(handler);
        mTwoWayGalleryFrames.setItemFocusable(false);

        mTwoWayGalleryEffects.setDragComponent(mRelativeLayout, mPresetStore, TwoWayGallery.TwoWayGalleryMode.TOUCHUP);
        mTwoWayGalleryEffects.setHandler(handler);
        mTwoWayGalleryEffects.setItemFocusable(false);

        // This overrides the initial value of 2, so the tools gallery starts its items at offset
        // 0.
        mTransformStart = 0;   
        
        mTwoWayGalleryTools.setItemStartOffset(mTransformStart);

        mTwoWayGalleryTools.setDragComponent(mRelativeLayout, mPresetStore, TwoWayGallery.TwoWayGalleryMode.TRANSFORM);
        mTwoWayGalleryTools.setHandler(handler);
        mTwoWayGalleryTools.setItemFocusable(false);

        mTwoWayGalleryCustomFilter.setDragComponent(mRelativeLayout, mPresetStore,
                TwoWayGallery.TwoWayGalleryMode.FILTER);
        mTwoWayGalleryCustomFilter.setHandler(handler);
        // Only the custom filter gallery accepts long clicks, and the filters gallery turns them
        // off.
        mTwoWayGalleryCustomFilter.setAcceptLongClick(true);
        
        mTwoWayGalleryCrop.setHandler(handler);

        mAdapterAddFilter = new AdapterFilterDropList(this);
        mAdapterAddFilter.onCreate();

    }

    private void initGalleryAdapters() {

        mFiltersAdapter = new FiltersAdapter(this);
        mFrameAdapter   = new FrameAdapter(this);
        mEffectsAdapter = new BasicTwoWayGalleryAdapter(this, 5L);
        mTouchupBeautyAdapter   = new BasicTwoWayGalleryAdapter(this, 8L);
        mToolsAdapter   = new BasicTwoWayGalleryAdapter(this, 2L);
        mCustomFilterAdapter = new CustomFilterAdapter(this);
        
        mCropAdapter        = new CropAdapter(this);
    
        mTwoWayGalleryFilters.setOnItemClickListener(galleryClick);
        // Only the filters gallery gets a long-click listener.
        mTwoWayGalleryFilters.setOnItemLongClickListener(galleryLongClick);
        mTwoWayGalleryFrames.setOnItemClickListener(galleryClick);
        mTwoWayGalleryEffects.setOnItemClickListener(galleryClick);
        mTwoWayGalleryTools.setOnItemClickListener(galleryClick);
        mTwoWayGalleryCustomFilter.setOnItemClickListener(galleryClick);
        mTwoWayGalleryCrop.setOnItemClickListener(galleryClick);
        
        mTwoWayGalleryFilters.setHorizontal(true);
        mTwoWayGalleryFrames.setHorizontal(true);
        mTwoWayGalleryEffects.setHorizontal(true);
        mTwoWayGalleryTools.setHorizontal(true);
        mTwoWayGalleryCustomFilter.setHorizontal(true);
        mTwoWayGalleryCrop.setHorizontal(true);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");

        // Stores -1 when no drawer index has been chosen.
        outState.putInt("htc:drawer_index", mInitDrawerIndex);

        super.onSaveInstanceState(outState);
    }

    private void updateSavePresetBtnState() {

    }
    
    private void showFilterControlPanel(boolean bShow, int... nParams) {
        int position = 0;
        if (mCustomFilterFragment != null) {
            if (bShow) {
                // The position defaults to 0 when no index is passed. Nothing happens if the
                // fragment is null.
                if ( nParams.length > 0) {
                    position = nParams[0];
                }
                 // An empty adapter returns early so that getItem is never called with position 0.
                 if (mCustomFilterAdapter.getCount() == 0 ) {
                     return;
                 }
                 Preset preset = (Preset) mCustomFilterAdapter.getItem(position);
                 if ( preset != null ) { 
                     mCustomFilterFragment.showPreset(this, preset);
                 }
                    
            } else {
                mCustomFilterFragment.hide();
            }
        }
    }

    // to apply effects on all gallery thumbnails
    private void applyEffectToThumbnails() {
        Log.d(TAG, "getEffectThumbnails");
        // The thumbnail source bitmap is loaded before any render is queued.
        mEffectController.loadThumbnailRenderBitmap();
        
        // Preset id 0 is read as the root group, and its children are rendered one by one as
        // thumbnails.
        Preset preset1 = mPresetStore.getPresetById(0);
        if (preset1 != null && preset1 instanceof PresetGroup) {
            PresetGroup presetGroup = ((PresetGroup)preset1);
            int size = presetGroup.getCount();
            for(int i = 0; i < size; ++i) {
                preset1 = presetGroup.getPresetByPosition(i);
                if (preset1 == null) {
                    continue;
                }
                // The reset option depends on position 0, not on the first non-null preset. If
                // position 0 is null, no REMOVE_THUMBNAIL pass is issued.
                if (i == 0) {
                    // the first render removes the earlier thumbnail tasks
                    Log.d(TAG, "getEffectThumbnails, reset effect thumbnail tasks for the first time");
                    mEffectController.applyEffect(
                            this,
                            preset1,
                            EffectController.getThumbnailRenderType(),
                            new ThumbnailApplyEffectCallback(this, preset1.getId()), 
                            PEConst.RenderOptions.REMOVE_THUMBNAIL, getEdiotrTimestamp() /* give a timestamp to avoid older tasks */);
                } else {
                    mEffectController.applyEffect(
                            this,
                            preset1,
                            EffectController.getThumbnailRenderType(),
                            new ThumbnailApplyEffectCallback(this, preset1.getId()), PEConst.RenderOptions.NORMAL, getEdiotrTimestamp());
                }
            }
        }
    }

    @Override
    public void onBackPressed() { 
        // An open sliding menu is closed first. After that, the current state handles back, and
        // the activity only gets the default behavior when the state returns false.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle();
        } else if (!mCurrentState.onBackKeyPressed()) {
            super.onBackPressed();
        }
    }


    private void openEditor(Preset preset) {
        if (preset != null){
            IEditor iEditor = preset.getEditor();
            if (iEditor != null) {
                ((AbsPhotoEnhancerEditor)iEditor).setTarget(this);
                iEditor.open();
            }
        }
    }

    private void initFooterButtonOnClickListeners() {

    }

    private String namingBurstZoe(String fileName)
    {
        Log.d(TAG, "namingBurstZoe fileName:" + fileName);
        // Group 1 is the prefix through _BURST, _ZOE or _SELFIE, and group 4 is the trailing
        // digits. For example, IMAG0012_BURST003 becomes IMAG0012_BURSTSHOT003, and
        // IMAG0012(1)_ZOE05 becomes IMAG0012(1)_ZOESHOT05.
        String procedureREx = "^(IMAG\\d+(\\(??\\d?\\)??)+(_BURST|_ZOE|_SELFIE))(\\d+)";
        Pattern procPattern = Pattern.compile(procedureREx);
        Matcher matcher = procPattern.matcher(fileName);
        boolean isFindSuccess = matcher.find();
        String pattern;
        if (isFindSuccess) {
            pattern = matcher.group(1) + "SHOT" + matcher.group(4);
        }
        else
        {
            // A name that does not match the pattern is returned unchanged.
            pattern = fileName;
        }
        Log.d(TAG, "namingBurstZoe pattern:" + pattern);
        return pattern;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent");
        // The event goes to the image view first. The return value always comes from the base
        // class, whatever the image view did with the event.
        mImageView.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private void showHideControls() {
        showHideControls(true);
    }

    private void showHideControls(boolean handleControlPanel) {
        // The branch reads the current visibility before toggle(), so showing the system UI also
        // shows the galleries and tool box, and hiding it hides them.
        if (mSystemUiController.isVisible()) {
            getActionBar().hide();
            mGalleries.setVisibility(View.INVISIBLE);
            mToolBoxLayout.setVisibility(View.INVISIBLE);
            mCurrentState.onSystemUiHide();
        } else {
            getActionBar().show();
            mGalleries.setVisibility(View.VISIBLE);
            mToolBoxLayout.setVisibility(View.VISIBLE);
            mCurrentState.onSystemUiShow();
        }
        mSystemUiController.toggle();
    }
    /**
     * Both the preview buffer and the original buffer must be at least the tile size in both
     * dimensions. For example, a 256x256 tile with a 240x320 preview gives false.
     */
    private boolean canApplyEffect(int tileSizeWidth, int tileSizeHeight) {
        boolean canApplyEffectPreview = false;
        boolean canApplyEffectOriginal = false;
        boolean canApplyEffect = false;

        if ((mImageBufferController.getPreviewImageWidth() >= tileSizeWidth) &&
            (mImageBufferController.getPreviewImageHeight() >= tileSizeHeight)) {
            canApplyEffectPreview = true;
        }

        if ((mImageBufferController.getOriginalImageWidth() >= tileSizeWidth) &&
            (mImageBufferController.getOriginalImageHeight() >= tileSizeHeight)) {
            canApplyEffectOriginal = true;
        }

        if (canApplyEffectPreview && canApplyEffectOriginal) {
            canApplyEffect = true;
        }
        return canApplyEffect;
    }

    private void launchDrawingBoard(String filePath) {
        Log.w(TAG, "launchDrawingBoard() with path = " + filePath);           
        Intent intent = new Intent();       
        intent.setAction("com.htc.drawingboard.internal.LAUNCH_DRAWING");
        // The path is passed as a Uri. A missing drawing board activity is only logged.
        intent.putExtra("fileUri", Uri.parse(filePath));
        intent.putExtra("request_high_quality", true);
        intent.putExtra("is_temp_file", true);

        try {
            startActivityForResult(intent, 2001);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "launchDrawingBoard() e = " + e);
        }
    }

    /**
     * dualLensEngine get status
     *
     */
    private int getDualLenStatus(String filePath) {
        // The engine result is cast to int before it is returned.
        int ret = (int)dualLensEngine.getDualLensImageStatus(filePath);
        return ret;
    }

    private void launchCameraTouchup(long transformId)
    {
        String action =null;

        // Only ids 9001, 9002 and 9003 set an action. Any other id leaves the action null but
        // still builds and starts the intent. The flag set here is not cleared in this method.
        if (transformId == 9003L) {
            bUseObjectRemoval   = true;
            action="com.htc.liveretouch.EDIT_OBJECTREMOVAL";
        }
        else if (transformId == 9002L) {
            bUseGroupRetouch    = true;
           action="com.htc.liveretouch.EDIT_GROUPRETOUCH";
        }
        else if(transformId == 9001L){
            bUseTimeBreak  = true;
            action="com.htc.liveretouch.EDIT_TIMEBREAKIN";
        }
     
        Intent intent = new Intent();
        intent.setAction(action);
        // For a non-Zoe image, MustHave is the file path and FilePath is the whole burst list. For
        // a Zoe image, MustHave is the Zoe index and FilePath holds only this file.
        if (!mNewZoeImageFileHelper.identify()) {
                    intent.putExtra("MustHave", mImageFile.getFilePath());
                    intent.putStringArrayListExtra("FilePath", mBurstImageFileHelper.getFilePathList());
        } else {
            // The cast requires mImageFile to be a NewZoeImageFile whenever identify() is true.
            intent.putExtra("MustHave", ((NewZoeImageFile) mImageFile).getZoeIndex());
            ArrayList<String> filePathList = new ArrayList<String>();
            filePathList.add(mImageFile.getFilePath());
            intent.putStringArrayListExtra("FilePath", filePathList);
        }
        try {
           // Request code 2000 marks LiveRetouch results, and 2001 marks drawing board results.
           startActivityForResult(intent, 2000);
        } catch (ActivityNotFoundException e) {
           Log.w(TAG, "launchCameraTouchup() e = " + e);
        }
    }

    private void sendCameraBroadCast(String action)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        if (!mNewZoeImageFileHelper.identify()) {
                intent.putExtra("MustHave", mImageFile.getFilePath());
                intent.putStringArrayListExtra("FilePath", mBurstImageFileHelper.getFilePathList());
        } else {
                // Unlike launchCameraTouchup, the Zoe case here still sends the burst helper's
                // file list.
                intent.putExtra("MustHave", (((NewZoeImageFile)mImageFile)).getZoeIndex());
                intent.putStringArrayListExtra("FilePath", mBurstImageFileHelper.getFilePathList());
        }
        sendBroadcast(intent) ;

    }

    public boolean getUseObjectRemoval()   {
       return bUseObjectRemoval;
    }

    
    public boolean getUseGroupRetouch()   {
      return bUseGroupRetouch;
    }
    
    public boolean getUseTimeBreak()   {
       return bUseTimeBreak;
    }
    
    public boolean isZoeBurst()  {                        
           // This is false whenever the burst helper is null.
           return mBurstImageFileHelper != null && mBurstImageFileHelper.identify(this);                 
    }
    
    public boolean getUseMakeup() {
        return bUseMakeup ;
    }
    
    public boolean getIfCustomPreset() {
        return bCustomPreset ;
    }

}
