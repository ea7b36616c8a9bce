/*
 * A surface view that installs FourSeasonsRenderer as its renderer and forwards season, template,
 * text and save settings to it. Each forwarding method does nothing while mRenderer is null, and
 * every cast relies on createRenderer having produced it.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.photoenhancer.effect3d.Effect3DFourSeasonTemplateXmlParser.FourSeasonTemplate;

import java.util.ArrayList;

public class FourSeasonsSurfaceView extends Effect3DBaseSurfaceView {

    public FourSeasonsSurfaceView( Context context )
    {
        this( context, null );
    }

    public FourSeasonsSurfaceView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * Factory override; the casts in the methods below depend on it returning a
     * FourSeasonsRenderer.
     */
    @Override
    protected Effect3DBaseRenderer createRenderer() {
        return new FourSeasonsRenderer(getContext());
    }

    /**
     * Only forwards the value; the renderer applies it on its next update pass.
     */
    public void setParticle(int nParticle) {
        if (mRenderer != null)
            ((FourSeasonsRenderer) mRenderer).setParticle(nParticle);
    }
    
    public void setCurrentTemplate(int nCurrentTemplate) {
        if (mRenderer != null)
            ((FourSeasonsRenderer) mRenderer).setCurrentTemplate(nCurrentTemplate);
    }

    public void setTemplateList(ArrayList<FourSeasonTemplate> templateList) {
        if (mRenderer != null)
            ((FourSeasonsRenderer) mRenderer).setTemplateList(templateList);
    }

    public void setShowDateInfo(boolean showDateInfo) {
        if (mRenderer != null)
            ((FourSeasonsRenderer) mRenderer).setShowDateInfo(showDateInfo);
    }

    public void setShowLocationInfo(boolean showLocationInfo) {
        if (mRenderer != null)
            ((FourSeasonsRenderer) mRenderer).setShowLocationInfo(showLocationInfo);
    }

    public void setDate(String[] dateString) {
        if (mRenderer != null)
            ((FourSeasonsRenderer) mRenderer).setDate(dateString);
    }

    public void setLocation(String locationString) {
        if (mRenderer != null)
            ((FourSeasonsRenderer) mRenderer).setLocation(locationString);
    }

    /**
     * Needed after the template, date, location or show setters, since those raise no rebuild flag
     * themselves.
     */
    public void forceUpdateTextBitmap2() {
        if (mRenderer != null)
            ((FourSeasonsRenderer) mRenderer).forceUpdateTextBitmap();
    }
    
    /**
     * Forwards to the renderer, which runs the export on an AsyncTask.
     */
    public void saveVideo2(String saveFilePath) {
        if (mRenderer != null)
            ((FourSeasonsRenderer) mRenderer).saveVideo(saveFilePath);
    }
}
