/*
 * Drives a native 3D effect for one source image. A season index selects up to seven bitmaps,
 * which are handed to MatrixJNILib. Text and image components for the chosen typography template
 * are laid onto template meshes through a TypographyManager. Public setters only store values or
 * raise the mSetupEffect and mUpdateTextBitmap flags; the actual work is deferred to
 * updateEffectParams, the base renderer hook. setupEffect raises the text flag itself, so a season
 * change rebuilds the effect first and the text second in the same pass. Saving writes either a
 * JPEG at the source size or, through SaveVideoFileTask, a video of the whole animation.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.renderscript.Float3;
import android.util.Log;

import com.htc.matrix.MatrixJNILib;
import com.htc.matrix.TextureLoader;
import com.htc.matrix.TypographyManager;
import com.htc.matrix.TypographyManager.ComponentId;
import com.htc.matrix.TypographyManager.ComponentsGroup;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.effect3d.Effect3DFourSeasonTemplateXmlParser.FourSeasonTemplate;
import com.htc.photoenhancer.effect3d.Effect3DTextBitmapUtils;
import com.htc.photoenhancer.effect3d.Effect3DTextBitmapUtils.Effect3DTextBitmapParam;
import com.htc.photoenhancer.effect3d.TypographyData.TypographyTemplate;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.widget.Effect3DBaseSurfaceView.Effect3DBaseRenderer;
import com.htc.photoenhancer.widget.Effect3DBaseSurfaceView.EffectParam;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Holds the state that the deferred updates read; values from the public setters take effect the
 * next time updateEffectParams finds a flag raised.
 */
class FourSeasonsRenderer extends Effect3DBaseRenderer {

    /**
     * Season index passed to set3DCameraEffect and used by setParticle to pick an asset slice;
     * only 0 to 7 have mappings.
     */
    private int mSeason = 0;
    /**
     * Seven slots handed to the native effect: slots 0 to 3 always take a season's first four
     * bitmaps, slots 4 and 5 take two more or null, and slot 6 always takes assets[42]. release
     * sets this array to null, after which setEffectParam returns early.
     */
    private Bitmap mAssets[] = new Bitmap[7];

    /**
     * Pending flag: when true, the next updateEffectParams call reruns setupEffect and then clears
     * it.
     */
    private boolean mSetupEffect = false;
    /**
     * Pending flag for rebuilding all typography components; raised by setupEffect, setParticle
     * and forceUpdateTextBitmap.
     */
    private boolean mUpdateTextBitmap = false;
    private Context mContext = null;
    
    /**
     * Used both as the index into mTemplateList and as the key for TypographyTemplate.getKey, so
     * the list order must match the template key order.
     */
    private int mCurrentTemplate = 0;
    private ArrayList<FourSeasonTemplate> mTemplateList = null;
    
    private boolean mShowDateInfo = false;
    private boolean mShowLocationInfo = false;
    
    /**
     * Date strings passed unchanged to every text bitmap build; three empty entries until setDate
     * is called.
     */
    private String[] mDateString = {"","",""};
    private String mLocationString = "";
    
    public FourSeasonsRenderer(Context context)
    {
        super(context);
        this.mContext = context;
    }

    /**
     * Applies pending work in a fixed order. setupEffect runs first and raises mUpdateTextBitmap
     * itself, so the text check right after it picks that up in the same call. Each flag is
     * cleared only after its step returns.
     */
    @Override
    protected void updateEffectParams() {
        if(mSetupEffect) {
            setupEffect();
            mSetupEffect = false;
        }
        // If the two blocks were swapped, the text rebuild requested by setupEffect would wait
        // until the next call.
        if(mUpdateTextBitmap) {
            updateTextBitmap();
            mUpdateTextBitmap = false;
        }
    }

    /**
     * Stores the params in the base class, then loads the season-0 asset layout directly. It
     * neither changes mSeason nor raises any flag, so the native effect is not set up from here.
     */
    @Override
    public void setEffectParam(EffectParam params)
    {
        super.setEffectParam(params);

        // Skips the copy once release has nulled the slots.
        if (mAssets == null || mAssets.length != 7)
            return;

        // The params' asset array must hold at least 43 bitmaps, since index 42 is read.
        Bitmap[] assets = params.getEffectAssets();
        mAssets[0] = assets[0];
        mAssets[1] = assets[1];
        mAssets[2] = assets[2];
        mAssets[3] = assets[3];
        mAssets[4] = null;
        mAssets[5] = null;
        // Slot 6 takes the same entry for every season; setParticle repeats this assignment.
        mAssets[6] = assets[42];
    }

    /**
     * Hands the season index and the seven slots to the native effect. The text rebuild it
     * schedules runs later in the same updateEffectParams call.
     */
    @Override
    protected void setupEffect() {

        MatrixJNILib.set3DCameraEffect(mSeason, mAssets, 0);
        mUpdateTextBitmap = true; // update text bitmap for whole template component

    }

    /**
     * After the base preparation, sets the native animation clock to the full animation duration,
     * so the saved still is taken at the end of the animation.
     */
    @Override
    protected void prepareSave() {
        super.prepareSave();
        MatrixJNILib.setAnimationTime(MatrixJNILib.getAnimationDuration());
    }

    /**
     * Encodes the rendered pixel buffer as a JPEG using the source bitmap's width and height, so
     * the buffer must hold pixels at that size; returns the helper's success result.
     */
    @Override
    protected boolean doSave(String savePath, String saveFileName, ByteBuffer pixelBuffer) {
        return FileSaveUtils.saveBufferToJPEG(savePath, saveFileName, pixelBuffer, mEffectParam.getSrcBmpWidth(), mEffectParam.getSrcBmpHeight(), 95, false);
    }

    /**
     * Recycles every non-null bitmap in the slots that is not already recycled, then drops the
     * array. The slots reference entries of the params' asset array, so those same bitmap objects
     * become unusable wherever else they are held.
     */
    @Override
    public void release() {
        super.release();
        for ( Bitmap btnmap : mAssets)
        {
            if ( btnmap!=null && !btnmap.isRecycled())
                btnmap.recycle();            
        }
        mAssets = null;
    }

    /**
     * Only stores the index; nothing is rebuilt until a later flag raise such as
     * forceUpdateTextBitmap or setParticle.
     */
    public void setCurrentTemplate(int currentTemplate) {
        this.mCurrentTemplate = currentTemplate;
    }

    /**
     * Kept by reference and indexed by mCurrentTemplate during each text rebuild; it must be set
     * before the first rebuild.
     */
    public void setTemplateList(ArrayList<FourSeasonTemplate> templateList) {
        this.mTemplateList = templateList;
    }
    
    /**
     * Read at the end of each text rebuild to enable or disable the DATE_INFO group. Changing it
     * alone shows nothing until the next rebuild.
     */
    public void setShowDateInfo(boolean showDateInfo) {
        this.mShowDateInfo = showDateInfo;
    }
    
    /**
     * Read at the end of each text rebuild to toggle the GPS_INFO group.
     */
    public void setShowLocationInfo(boolean showLocationInfo) {
        this.mShowLocationInfo = showLocationInfo;
    }

    /**
     * Kept by reference and passed to every text bitmap built afterwards.
     */
    public void setDate(String[] dateString) {
        this.mDateString = dateString;
    }

    public void setLocation(String locationString) {
        this.mLocationString = locationString;
    }

    /**
     * Requests a rebuild of all typography components on the next updateEffectParams call. The
     * template, date and location setters raise no flag themselves, so they need this or
     * setParticle to take effect.
     */
    public void forceUpdateTextBitmap() {
        mUpdateTextBitmap = true;
    }

    /**
     * Returns how many components updateTextBitmap adds for the current template: 3 for title
     * slide, 5 for album, 7 each for calendar and movie, 8 for magazine, and 0 otherwise. The
     * switch reads mCurrentTemplate; its one caller passes that same field.
     */
    private int getTemplateComponent(int currentTemplate) {
        int templateComponent = 0;
        switch (TypographyTemplate.getKey(mCurrentTemplate)) {
          case TEMPLATE_TITLE_SLIDE: //title slide
              templateComponent = 3;
              break;
          case TEMPLATE_ALBUM: //album
              templateComponent = 5;
              break;
          case TEMPLATE_CALENDAR: //calendar
              templateComponent = 7;  
              break;
          case TEMPLATE_MOVIE: //movie 
              templateComponent = 7;
              break;
          case TEMPLATE_MAGAZINE: //magazine
              templateComponent = 8;
              break;
          default:
              break;
        }
        return templateComponent;
    }

    /**
     * Enables or disables the DATE_INFO group to match mShowDateInfo. It runs after updateTemplate
     * in each rebuild.
     */
    private void updateDateTextGroup(TypographyManager typographyManager)
    {
        if (mShowDateInfo) {
            typographyManager.enableTextComponentGroup(ComponentsGroup.DATE_INFO, true);
        }
        else {
            typographyManager.enableTextComponentGroup(ComponentsGroup.DATE_INFO, false);
        }
    }

    /**
     * Enables or disables the GPS_INFO group to match mShowLocationInfo, in the same way as the
     * date group.
     */
    private void updateLocationTextGroup(TypographyManager typographyManager)
    {
        if (mShowLocationInfo) {
            typographyManager.enableTextComponentGroup(ComponentsGroup.GPS_INFO, true);
        }
        else {
            typographyManager.enableTextComponentGroup(ComponentsGroup.GPS_INFO, false);
        }
    }

    /**
     * Bundles the current template index, context, date array and location string with the given
     * template and data type for createTextBitmap. A new object is made on each call, but the date
     * array is shared by reference.
     */
    private Effect3DTextBitmapParam getEffect3DTextBitmapParam(FourSeasonTemplate template, int dataType) {
        Effect3DTextBitmapParam textBitmapParam = new Effect3DTextBitmapParam();
        textBitmapParam.currentTemplate = this.mCurrentTemplate;
        textBitmapParam.context = this.mContext;
        textBitmapParam.template = template;
        textBitmapParam.dataType = dataType;
        textBitmapParam.dateString = this.mDateString;
        textBitmapParam.locationString = this.mLocationString;
        return textBitmapParam;
    }

    /**
     * Builds the text bitmap for one data type, places it on the mesh of the template field that
     * type maps to, and recycles it. For example, dateFlag 6 renders with dataType 6 and takes the
     * size and position of template.month's mesh. Unknown flags still build a bitmap, but they
     * only log and add no component.
     */
    private void addTypographyComponentByDataType(TypographyManager typographyManager, int dateFlag, int componentId, int groupId) {
        // Throws if mTemplateList is null or mCurrentTemplate is out of its range.
        FourSeasonTemplate template = mTemplateList.get(mCurrentTemplate);
        Bitmap bitmap = Effect3DTextBitmapUtils.createTextBitmap(this.getEffect3DTextBitmapParam(template, dateFlag));
        
        // the data type selects which mesh of the template the text is placed on
        switch (dateFlag) {
            case 0:
            case 4:
            case 5:
                // Flags 0, 4 and 5 share the year mesh.
                typographyManager.addComponent(componentId,
                    groupId,
                    bitmap, 
                    bitmap.getWidth(), 
                    bitmap.getHeight(), 
                    template.year.mesh.width, 
                    template.year.mesh.height,
                    new Float3(template.year.mesh.x, template.year.mesh.y, template.year.mesh.z));
                break;
            // Flags 1 and 6 share the month mesh.
            case 1:
            case 6:
                typographyManager.addComponent(componentId,
                    groupId,
                    bitmap, 
                    bitmap.getWidth(), 
                    bitmap.getHeight(), 
                    template.month.mesh.width, 
                    template.month.mesh.height,
                    new Float3(template.month.mesh.x, template.month.mesh.y, template.month.mesh.z));
                break;
            case 2:
                typographyManager.addComponent(componentId,
                    groupId,
                    bitmap, 
                    bitmap.getWidth(), 
                    bitmap.getHeight(), 
                    template.week.mesh.width, 
                    template.week.mesh.height,
                    new Float3(template.week.mesh.x, template.week.mesh.y, template.week.mesh.z));
                break;
            // Flags 3 and 8 share the district mesh.
            case 3:
            case 8:
                typographyManager.addComponent(componentId,
                        groupId,
                        bitmap, 
                        bitmap.getWidth(), 
                        bitmap.getHeight(), 
                        template.district.mesh.width, 
                        template.district.mesh.height,
                        new Float3(template.district.mesh.x, template.district.mesh.y, template.district.mesh.z));
                break;
            case 7:
                typographyManager.addComponent(componentId,
                    groupId,
                    bitmap, 
                    bitmap.getWidth(), 
                    bitmap.getHeight(), 
                    template.day.mesh.width, 
                    template.day.mesh.height,
                    new Float3(template.day.mesh.x, template.day.mesh.y, template.day.mesh.z));
                break;
            case 9:
                typographyManager.addComponent(componentId,
                    groupId,
                    bitmap, 
                    bitmap.getWidth(), 
                    bitmap.getHeight(), 
                    template.city.mesh.width, 
                    template.city.mesh.height,
                    new Float3(template.city.mesh.x, template.city.mesh.y, template.city.mesh.z));
                break;       
            default: 
                Log.d("FourSeasonsRenderer", "[addTypographyComponentByData] unknown dateFlag: "+dateFlag);
        }

        // The bitmap is recycled as soon as addComponent returns, for known and unknown flags
        // alike.
        if (bitmap != null) {
            bitmap.recycle();
        }  
    }

    //update Text Bitmap
    private void updateTextBitmap() {
        // Rebuilds every component of the current template in a fresh TypographyManager. Text
        // fields go through addTypographyComponentByDataType, icons are decoded from drawables,
        // and the magazine blocks are 1x1 solid-colour bitmaps. Each component is tagged with
        // DATE_INFO or GPS_INFO so its visibility follows the matching show setting.
        TypographyManager typographyManager = new TypographyManager();
        FourSeasonTemplate template = mTemplateList.get(mCurrentTemplate);

        // Component ids run from COMPONENT0 upward in the order components are added, so the
        // highest id used plus one equals the count that getTemplateComponent reports. A key with
        // no case adds nothing and leads to a count of 0.
        switch (TypographyTemplate.getKey(mCurrentTemplate))
        {
            case TEMPLATE_TITLE_SLIDE: //title slide
            {
                // Places the year text (flag 4) in the date group, then city (9) and district (8)
                // in the location group.
                this.addTypographyComponentByDataType(
                    typographyManager,4, 
                    ComponentId.COMPONENT0.getValue(),
                    ComponentsGroup.DATE_INFO.getValue());
                
                this.addTypographyComponentByDataType(
                        typographyManager,
                        9,
                        ComponentId.COMPONENT1.getValue(),
                        ComponentsGroup.GPS_INFO.getValue());
                    
                this.addTypographyComponentByDataType(
                        typographyManager,
                        8,
                        ComponentId.COMPONENT2.getValue(),
                        ComponentsGroup.GPS_INFO.getValue());
            }
            break;
          case TEMPLATE_ALBUM: //album
            {
                this.addTypographyComponentByDataType(
                    typographyManager,
                    2,
                    ComponentId.COMPONENT0.getValue(),
                    ComponentsGroup.DATE_INFO.getValue());

                this.addTypographyComponentByDataType(
                    typographyManager,
                    1,
                    ComponentId.COMPONENT1.getValue(),
                    ComponentsGroup.DATE_INFO.getValue());

                this.addTypographyComponentByDataType(
                    typographyManager,
                    0,
                    ComponentId.COMPONENT2.getValue(),
                    ComponentsGroup.DATE_INFO.getValue());

                this.addTypographyComponentByDataType(
                    typographyManager,
                    3,
                    ComponentId.COMPONENT3.getValue(),
                    ComponentsGroup.GPS_INFO.getValue());

                // The location icon is decoded at its resource size and stretched to the
                // effectLocation mesh. It sits in GPS_INFO, so it hides together with the location
                // text.
                Bitmap bitmap1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.effect_location);
                
                typographyManager.addComponent(ComponentId.COMPONENT4.getValue(),                //component id                    
                    ComponentsGroup.GPS_INFO.getValue(),           // group id                         
                    bitmap1, 
                    bitmap1.getWidth(), bitmap1.getHeight(), 
                    template.effectLocation.mesh.width, template.effectLocation.mesh.height,
                    new Float3(template.effectLocation.mesh.x, template.effectLocation.mesh.y, template.effectLocation.mesh.z));
                bitmap1.recycle();
            }
            break;
          case TEMPLATE_CALENDAR: //calendar
            {
                this.addTypographyComponentByDataType(
                    typographyManager,
                    7,
                    ComponentId.COMPONENT0.getValue(),          //component id
                    ComponentsGroup.DATE_INFO.getValue());                          // group id

                this.addTypographyComponentByDataType(
                    typographyManager,
                    2,
                    ComponentId.COMPONENT1.getValue(),            //component id
                    ComponentsGroup.DATE_INFO.getValue());                                // group id

                // The dots graphic sits in DATE_INFO, so it shows and hides together with the date
                // fields.
                Bitmap bitmap2 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.effect_dots);
                typographyManager.addComponent(ComponentId.COMPONENT2.getValue(),     //component id
                    ComponentsGroup.DATE_INFO.getValue(),                                // group id
                    bitmap2, 
                    bitmap2.getWidth(), bitmap2.getHeight(), 
                    template.effectDots.mesh.width, template.effectDots.mesh.height,
                    new Float3(template.effectDots.mesh.x, template.effectDots.mesh.y, template.effectDots.mesh.z));
                bitmap2.recycle();

                this.addTypographyComponentByDataType(
                        typographyManager,
                        5,
                        ComponentId.COMPONENT3.getValue(),     //component id
                        ComponentsGroup.DATE_INFO.getValue());

                this.addTypographyComponentByDataType(
                    typographyManager,
                    8,
                    ComponentId.COMPONENT4.getValue(),     //component id
                    ComponentsGroup.GPS_INFO.getValue());     // group id
                
                this.addTypographyComponentByDataType(
                    typographyManager,
                    9,
                    ComponentId.COMPONENT5.getValue(),             //component id
                    ComponentsGroup.GPS_INFO.getValue());     // group id

                Bitmap bitmap3 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.effect_location);
                typographyManager.addComponent(ComponentId.COMPONENT6.getValue(),        // component id  
                        ComponentsGroup.GPS_INFO.getValue(),                                // group id
                        bitmap3, 
                        bitmap3.getWidth(), 
                        bitmap3.getHeight(), 
                        template.effectLocation.mesh.width, 
                        template.effectLocation.mesh.height,
                        new Float3(template.effectLocation.mesh.x, template.effectLocation.mesh.y, template.effectLocation.mesh.z));
                bitmap3.recycle();
            }
            break;
          case TEMPLATE_MOVIE: //movie 
            {
                this.addTypographyComponentByDataType(
                    typographyManager,
                    0,
                    ComponentId.COMPONENT0.getValue(),            //component id
                    ComponentsGroup.DATE_INFO.getValue());                          // group id

                // The arrow graphic is placed on the effectArraw mesh, in the date group.
                Bitmap bitmap2 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.effect_arrow);
                typographyManager.addComponent(ComponentId.COMPONENT1.getValue(),     //component id
                    ComponentsGroup.DATE_INFO.getValue(),                                // group id
                    bitmap2, 
                    bitmap2.getWidth(), bitmap2.getHeight(), 
                    template.effectArraw.mesh.width, template.effectArraw.mesh.height,
                    new Float3(template.effectArraw.mesh.x, template.effectArraw.mesh.y, template.effectArraw.mesh.z));
                bitmap2.recycle();

                this.addTypographyComponentByDataType(
                    typographyManager,
                    7,
                    ComponentId.COMPONENT2.getValue(),             //component id
                    ComponentsGroup.DATE_INFO.getValue());     // group id

                this.addTypographyComponentByDataType(
                    typographyManager,
                    6,
                    ComponentId.COMPONENT3.getValue(),             //component id
                    ComponentsGroup.DATE_INFO.getValue());     // group id

                this.addTypographyComponentByDataType(
                    typographyManager,
                    2,
                    ComponentId.COMPONENT4.getValue(),             //component id
                    ComponentsGroup.DATE_INFO.getValue());     // group id

                this.addTypographyComponentByDataType(
                    typographyManager,
                    9,
                    ComponentId.COMPONENT5.getValue(),             //component id
                    ComponentsGroup.GPS_INFO.getValue());     // group id

                this.addTypographyComponentByDataType(
                    typographyManager,
                    8,
                    ComponentId.COMPONENT6.getValue(),             //component id
                    ComponentsGroup.GPS_INFO.getValue());     // group id
            }
            break;
          case TEMPLATE_MAGAZINE: //magazine
            {   
                // get text bitmap
                this.addTypographyComponentByDataType(
                    typographyManager,
                    0,
                    ComponentId.COMPONENT0.getValue(),    //component id
                    ComponentsGroup.DATE_INFO.getValue());                          // group id

                this.addTypographyComponentByDataType(
                    typographyManager,
                    1,
                    ComponentId.COMPONENT1.getValue(),    //component id
                    ComponentsGroup.DATE_INFO.getValue());                          // group id

                this.addTypographyComponentByDataType(
                    typographyManager,
                    2,
                    ComponentId.COMPONENT2.getValue(),    //component id
                    ComponentsGroup.DATE_INFO.getValue());                          // group id

                this.addTypographyComponentByDataType(
                    typographyManager,
                    3,
                    ComponentId.COMPONENT3.getValue(),    //component id
                    ComponentsGroup.GPS_INFO.getValue());                          // group id

                // add the fillColor of rectangles
                Bitmap color_truchuse = TextureLoader.createColorBitmap(Color.argb(255, 255, 178, 0), 1, 1);
                Bitmap color_persimmon = TextureLoader.createColorBitmap(Color.argb(255, 255, 102, 64), 1, 1);
                Bitmap color_apricot = TextureLoader.createColorBitmap(Color.argb(255, 246, 216, 195), 1, 1);
                Bitmap color_steel = TextureLoader.createColorBitmap(Color.argb(255, 78, 118, 161), 1, 1);
                // Each 1x1 colour block is stretched to the size of its colorCube mesh, so
                // template.colorCube needs at least four entries.
                typographyManager.addComponent(ComponentId.COMPONENT4.getValue(),                //component id                    
                    ComponentsGroup.DATE_INFO.getValue(),                                // group id
                    color_truchuse, 
                    color_truchuse.getWidth(), 
                    color_truchuse.getHeight(), 
                    template.colorCube[0].mesh.width, 
                    template.colorCube[0].mesh.height,
                    new Float3(template.colorCube[0].mesh.x, template.colorCube[0].mesh.y, template.colorCube[0].mesh.z));

                typographyManager.addComponent(ComponentId.COMPONENT5.getValue(),                //component id                    
                    ComponentsGroup.DATE_INFO.getValue(),                                // group id
                    color_persimmon, 
                    color_persimmon.getWidth(), 
                    color_persimmon.getHeight(), 
                    template.colorCube[1].mesh.width, 
                    template.colorCube[1].mesh.height,
                    new Float3(template.colorCube[1].mesh.x, template.colorCube[1].mesh.y, template.colorCube[1].mesh.z));

                typographyManager.addComponent(ComponentId.COMPONENT6.getValue(),                //component id                    
                    ComponentsGroup.DATE_INFO.getValue(),                                // group id
                    color_apricot, 
                    color_apricot.getWidth(), 
                    color_apricot.getHeight(), 
                    template.colorCube[2].mesh.width, 
                    template.colorCube[2].mesh.height,
                    new Float3(template.colorCube[2].mesh.x, template.colorCube[2].mesh.y, template.colorCube[2].mesh.z));

                typographyManager.addComponent(ComponentId.COMPONENT7.getValue(),                //component id                    
                    ComponentsGroup.DATE_INFO.getValue(),                                // group id
                    color_steel, 
                    color_steel.getWidth(), 
                    color_steel.getHeight(), 
                    template.colorCube[3].mesh.width, 
                    template.colorCube[3].mesh.height,
                    new Float3(template.colorCube[3].mesh.x, template.colorCube[3].mesh.y, template.colorCube[3].mesh.z));
                
                // The four colour bitmaps are recycled only after the last of them has been added.
                color_truchuse.recycle();
                color_persimmon.recycle();
                color_apricot.recycle();
                color_steel.recycle();
            }
            break;
        }

        // Sets the count, then updates the template, and only afterwards applies the date and
        // location group toggles to the components just built.
        typographyManager.setComponentCount(this.getTemplateComponent(mCurrentTemplate));
        typographyManager.updateTemplate();
        this.updateDateTextGroup(typographyManager);
        this.updateLocationTextGroup(typographyManager);
        
    }

    /**
     * Picks which slice of the params' asset array feeds slots 0 to 5 for the given season index,
     * then schedules both native setup and a text rebuild. Seasons 0, 1, 2 and 5 use four bitmaps
     * and leave slots 4 and 5 null; seasons 3, 4, 6 and 7 use six. The slices are not in index
     * order: season 7 reads 18 to 23 and season 4 reads 24 to 29. For example, setParticle(6)
     * fills slots 0 to 5 from assets[36] to assets[41] and slot 6 from assets[42].
     */
    public void setParticle(int nParticle) {
        mSeason = nParticle;

        // Reads mEffectParam, so setEffectParam must have run first.
        Bitmap assets[] = mEffectParam.getEffectAssets();
        switch(mSeason) {
        case 0:
            mAssets[0] = assets[0];
            mAssets[1] = assets[1];
            mAssets[2] = assets[2];
            mAssets[3] = assets[3];
            mAssets[4] = null;
            mAssets[5] = null;
            break;
        case 1:
            mAssets[0] = assets[4];
            mAssets[1] = assets[5];
            mAssets[2] = assets[6];
            mAssets[3] = assets[7];
            mAssets[4] = null;
            mAssets[5] = null;
            break;
        case 2:
            mAssets[0] = assets[8];
            mAssets[1] = assets[9];
            mAssets[2] = assets[10];
            mAssets[3] = assets[11];
            mAssets[4] = null;
            mAssets[5] = null;
            break;
        case 3:
            mAssets[0] = assets[12];
            mAssets[1] = assets[13];
            mAssets[2] = assets[14];
            mAssets[3] = assets[15];
            mAssets[4] = assets[16];
            mAssets[5] = assets[17];
            break;
        case 4:
            mAssets[0] = assets[24];
            mAssets[1] = assets[25];
            mAssets[2] = assets[26];
            mAssets[3] = assets[27];
            mAssets[4] = assets[28];
            mAssets[5] = assets[29];
            break;
        case 5:
            mAssets[0] = assets[30];
            mAssets[1] = assets[31];
            mAssets[2] = assets[32];
            mAssets[3] = assets[33];
            mAssets[4] = null;
            mAssets[5] = null;
            break;
        case 6:
            mAssets[0] = assets[36];
            mAssets[1] = assets[37];
            mAssets[2] = assets[38];
            mAssets[3] = assets[39];
            mAssets[4] = assets[40];
            mAssets[5] = assets[41];
            break;
        case 7:
            mAssets[0] = assets[18];
            mAssets[1] = assets[19];
            mAssets[2] = assets[20];
            mAssets[3] = assets[21];
            mAssets[4] = assets[22];
            mAssets[5] = assets[23];
            break;
        // An index outside 0 to 7 leaves slots 0 to 5 as they were. mSeason still takes the new
        // value, and both flags are still raised.
        default:
            break;
        }

        mAssets[6] = assets[42];
        mSetupEffect = true;
        mUpdateTextBitmap = true;
    }

    /**
     * Starts an AsyncTask that encodes the whole animation to a video file in the background; the
     * result comes back through the renderer's callback.
     */
    public void saveVideo(String saveFilePath)
    {
    	SaveVideoFileTask saveVideoFileTask = new SaveVideoFileTask(this, saveFilePath);
    	saveVideoFileTask.execute();
    }
}
