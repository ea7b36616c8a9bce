/*
 * Runs the video export on a background thread and then reports the result through the renderer's
 * callback. Any exception thrown by start is caught and reported as a failure.
 */
package com.htc.photoenhancer.widget;

import android.os.AsyncTask;

import java.io.IOException;

class SaveVideoFileTask extends AsyncTask<Object, Boolean, Boolean>
{
    private FourSeasonsRenderer mRenderer = null;
    private String mSaveFilePath = null;
    
    public SaveVideoFileTask(FourSeasonsRenderer mRenderer, String saveFilePath)
    {
        this.mRenderer = mRenderer;
        this.mSaveFilePath = saveFilePath;
    }
    
    @Override 
    protected Boolean doInBackground(Object... params) 
    {   
        boolean isSaveSuccessed = false;
        // The output reads the renderer's source size here, so the renderer's effect params must
        // already be set.
        FourSeasonsVideoOutput videoOutput = new FourSeasonsVideoOutput(this.mRenderer,mSaveFilePath);
        
        try
        {
            videoOutput.start();
            isSaveSuccessed = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            isSaveSuccessed = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            isSaveSuccessed = false;
        }
        
        return isSaveSuccessed;
    }
    
    /**
     * Passes the video MIME type, the success flag and the path; nothing is reported if the
     * renderer has no callback.
     */
    @Override
    protected void onPostExecute(Boolean result) 
    {
        IRendererCallback callback = this.mRenderer.getEffectRendererCallback();
        if ( callback!= null )
        {
            callback.OnFileSaveCompleted("video/*", result, this.mSaveFilePath);
        }
    }
}
