package com.htc.zeroediting;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;

/**
 * The specification of APK ZeroEditing.
 */
public interface ZeroEditingPreviewPlayerInterface {

    /**
     * The constant of FAILED, must be {@value} 
     */
    public final static int FAILED = -1;

    /**
     * The constant of SUCCESS, must be {@value} 
     */
    public final static int SUCCESS = 0;

    /**
     * The constant of ERROR_NO_CONTEXT, must be {@value}
     */
    public final static int ERROR_NO_CONTEXT = 1;

    /**
     * The constant of ERROR_PORJECT_LOADING_FAILURE, must be {@value}
     */
    public final static int ERROR_PORJECT_LOADING_FAILURE = 2;

    /**
     * The constant of ERROR_PORJECT_LOADING_EXCEPTION, must be {@value}
     */
    public final static int ERROR_PORJECT_LOADING_EXCEPTION = 3;

    /**
     * The constant of ERROR_PROJECT_NO_FOUND, must be {@value}
     */
    public final static int ERROR_PROJECT_NO_FOUND = 4;

    /**
     * The constant of ERROR_START_PREVIEW_FAIL, must be {@value}
     */
    public final static int ERROR_START_PREVIEW_FAIL = 5;

    /**
     * The constant of ERROR_NOT_CURRENT_THREAD_FAIL, must be {@value}
     */
    public final static int ERROR_NOT_CURRENT_THREAD_FAIL = 6;

    /**
     * The constant of ERROR_WAIT_ON_START_TIMEOUT, must be {@value}
     */
    public final static int ERROR_WAIT_ON_START_TIMEOUT = 7;

    /**
     * The constant of ERROR_PROJECT_LOADING_EXPIRE, must be {@value}
     */
    public final static int ERROR_PROJECT_LOADING_EXPIRE = 8;

    /**
     * The constant of ERROR_SERVICE_MAIN_THREAD_RESTARTED, must be {@value}
     */
    public final static int ERROR_SERVICE_MAIN_THREAD_RESTARTED = 9;

    /**
     * The state of STATE_UNKNOWN must be {@value}
     */
    public static final int STATE_UNKNOWN = 0;

    /**
     * The state of STATE_LOAD must be {@value}
     */
    public static final int STATE_LOAD = 1;

    /**
     * The state of STATE_PROJECT_LOADING must be {@value}
     */
    public static final int STATE_PROJECT_LOADING     = 2;

    /**
     * The state of STATE_PROJECT_LOADED must be {@value}
     */
    public static final int STATE_PROJECT_LOADED      = 3;

    /**
     * The state of STATE_PROJECT_PREVIEW_INIT must be {@value}
     */
    public static final int STATE_PROJECT_PREVIEW_INIT = 4;

    /**
     * The state of STATE_PROJECT_PREVIEW_STARTING must be {@value}
     */
    public static final int STATE_PROJECT_PREVIEW_STARTING = 5;

    /**
     * The state of STATE_PROJECT_PREVIEW_STARTED must be {@value}
     */
    public static final int STATE_PROJECT_PREVIEW_STARTED = 6;

    /**
     * The state of STATE_PROJECT_PREVIEW_STOPPED must be {@value}
     */
    public static final int STATE_PROJECT_PREVIEW_STOPPED = 7;

    /**
     * The state of STATE_DEINIT must be {@value}
     */
    public static final int STATE_DEINIT = 8;

    /**
     * The state of STATE_ERROR must be {@value}
     */
    public static final int STATE_ERROR = 9;

    /**
     * This feature ID is use to support random and no save theme
     */
    public static final int FEATURE_ENABLE_RANDOM_AND_NO_SAVE_THEME = 1;

    /**
     * Set the duration of project and music in millisecond.
     * @param time of milliseconds
     */
    public void setDuration(double time);

    /**
     * Set listener
     * @param listener The callbacks of ZeroEditingPreviewPlayerListener
     */
    public void setListener(ZeroEditingPreviewPlayerListener listener);

    /**
     * Check the preview state
     * @return the preview state like STATE_PROJECT_LOADED etc.
     */
    public int getState();

    /**
     * Init, always call it in the beginning.
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    @Deprecated
    public int init();

    /**
     * De-Init, always call it when the preview would not be used anymore.
     */
    @Deprecated
    public void deInit();

    /**
     * Load & Init, the best place is during the onLoad callback.
     * @param projectPath the project file path with xml format
     * @param mediaArgsPath the arguments of media clips path
     * @param mediaArgsCount the arguments of media clips count
     * @param themePath the theme name with empty string or the theme file path with DTS format
     * @param musicPath the music file path or empty string
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    @Deprecated
    public int load(String projectPath, String[] mediaArgsPath, int[] mediaArgsCount, String themePath, String musicPath);

    /**
     * Load & Init, the best place is during the onLoad callback.
     * @param projectPath the project file path with xml format
     * @param mediaArgsPath the arguments of media clips path
     * @param mediaArgsCount the arguments of media clips count
     * @param themePath the theme name with empty string or the theme file path with DTS format
     * @param musicPath the music file path or empty string
     * @param renderSize the render size
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    public int load(String projectPath, String[] mediaArgsPath, int[] mediaArgsCount, String themePath, String musicPath, Point renderSize);

    /**
     * Set the feature to ZeroeditingLibrary.
     * @param featureId The ID reference to ZeroEditingPreviewPlayerInterface.
     * @param bundle The parameters which must define in bundle, and it will cast the service to use on the feature.
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    public int setFeature(int featureId, Bundle bundle);

    /**
     * Start to preview including init, load, and start
     * @param surface Render to surface
     * @param deviceId the device (server) Id
     * @param options the options
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    @Deprecated
    public int startPreview(Surface surface, int deviceId, Bundle options);

    /**
     * Start to preview including init, load, and start
     * @param surface Render to surface
     * @param deviceId the device (server) Id
     * @param options the options
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    @Deprecated
    public int startPreview(SurfaceTexture surface, int deviceId, Bundle options);

    /**
     * Set context to initialize the resource correctly.
     * <pre>
     * The supported context are
     *     1. ContextWrapper
     *              - Service
     *              - Application
     *     2. Activity
     *     3. Other null string
     * </pre>
     * @param context the context when do init
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    @Deprecated
    public int init(Context context);

    /**
     * Start the preview.
     * @param textureView Render to surface
     * @param width the device width, if the width < 0 use the layout width instead of device width 
     * @param options the options
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    public int startPreview(TextureView textureView, int width, Bundle options);

    /**
     * Start the preview
     * @param textureView Render to surface
     * @param width the device width, if the width < 0 use the layout width instead of device width 
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    public int startPreview(TextureView textureView, int width);

    /**
     * Stop the preview
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    public int stopPreview();

    /**
     * Transfer context to holder of size change callback for size changed issue such as phone rotate, multi-window switch and so on.
     * @param width the surface width
     * @param height the surface height
     */
    @Deprecated
    public void sizeChange(int width, int height);

    /**
     * Release the SurfaceTexture or null Surface in video playback.
     */
    public void releaseCurrentVideo();

    /**
     * Make the current thread current Thread Of Player. Please to make sure the thread would only make current once. 
     */
    public void makeCurrentThread();

    /**
     * Set context to initialize the resource correctly.
     * <pre>
     * The supported context are
     *     1. ContextWrapper
     *              - Service
     *              - Application
     *     2. Activity
     *     3. Other null string
     * </pre>
     * @param context the context when do init
     */
    @Deprecated
    public void setContext(Context context);

}
