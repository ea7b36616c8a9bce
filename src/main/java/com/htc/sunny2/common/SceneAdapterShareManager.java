/*
 * Stores scene adapters per activity task id, in slots, so that scenes mapped to the same slot can
 * share one adapter. A fixed table maps scene names to one of eight slot keys, and methods that
 * take a scene ignore names outside it. putAdapter, getAdapter and removeAdapter work on the
 * adapter slots. addScene and removeScene track which scenes of a task are live, so
 * isSceneAdapterShared can tell whether another live scene uses the same slot. All state is static
 * and is shared by every caller in the process.
 */
package com.htc.sunny2.common;

import android.util.SparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SceneAdapterShareManager {
    
    /**
     * The outer key is the task id and the inner key is a slot from the table below, so each task
     * holds at most one adapter per slot.
     */
    private static SparseArray<SparseArray<ISceneAdapter>> mAdapters = new SparseArray<SparseArray<ISceneAdapter>>();
    /**
     * Scenes registered per task id by addScene; a name added twice appears twice.
     */
    private static SparseArray<List<String>> mScenes = new SparseArray<List<String>>();
    /**
     * Maps a scene name to a slot key. Thumbnail and fullscreen scenes of the same kind share a
     * key, e.g. GridScene, FeedScene and FeedGridFullscreenScene all map to 3.
     */
    private static HashMap<String,Integer> mSupportScenes = new HashMap<String,Integer>(15);
    private static int KEY_ALBUM_THUMBNAIL             = 0;
    private static int KEY_TIMELINE_THUMBNAIL          = 1;
    private static int KEY_LOCATION_THUMBNAIL          = 2;
    private static int KEY_FEED_GRID_THUMBNAIL         = 3;
    private static int KEY_PICKER_SINGLE_FEED_GRID_THUMBNAIL   = 4;
    private static int KEY_PICKER_MULTIPLE_FEED_GRID_THUMBNAIL = 5;
    private static int KEY_TAG_THUMBNAIL               = 6;
    private static int KEY_DLSCRSHOT_THUMBNAIL         = 7;
    
    static {
        /* KEY_ALBUM_THUMBNAIL */
        mSupportScenes.put("SceneLocalPhotoThumbnail2D", KEY_ALBUM_THUMBNAIL);      
        mSupportScenes.put("SceneLocalPhotoFullscreen", KEY_ALBUM_THUMBNAIL);
        /* KEY_TIMELINE_THUMBNAIL */
        mSupportScenes.put("TimelineThumbnail2D", KEY_TIMELINE_THUMBNAIL);          
        mSupportScenes.put("TimelineFullscreenScene", KEY_TIMELINE_THUMBNAIL);
        /* KEY_TAG_THUMBNAIL */
        mSupportScenes.put("SceneTagPhotoThumbnail2D", KEY_TAG_THUMBNAIL);          
        mSupportScenes.put("SceneTagPhotoFullscreen", KEY_TAG_THUMBNAIL);
        /* KEY_DLSCRSHOT_THUMBNAIL */
        mSupportScenes.put("SceneDlScrShotThumbnail2D", KEY_DLSCRSHOT_THUMBNAIL);          
        mSupportScenes.put("SceneDlScrShotFullscreen", KEY_DLSCRSHOT_THUMBNAIL);
        /* KEY_LOCATION_THUMBNAIL */
        mSupportScenes.put("SceneLocationThumbnail2D", KEY_LOCATION_THUMBNAIL);     
        mSupportScenes.put("SceneLocationFullscreen", KEY_LOCATION_THUMBNAIL);
        /* KEY_FEED_GRID_THUMBNAIL */
        mSupportScenes.put("GridScene", KEY_FEED_GRID_THUMBNAIL);     
        mSupportScenes.put("FeedScene", KEY_FEED_GRID_THUMBNAIL);
        mSupportScenes.put("FeedGridFullscreenScene", KEY_FEED_GRID_THUMBNAIL);
        /* KEY_PICKER_SINGLE_FEED_GRID_THUMBNAIL */
        mSupportScenes.put("PickerGridSingleItemScene", KEY_PICKER_SINGLE_FEED_GRID_THUMBNAIL);
        mSupportScenes.put("PickerFeedSingleItemScene", KEY_PICKER_SINGLE_FEED_GRID_THUMBNAIL);
        /* KEY_PICKER_MULTIPLE_FEED_GRID_THUMBNAIL */
        mSupportScenes.put("PickerGridMultiItemScene", KEY_PICKER_MULTIPLE_FEED_GRID_THUMBNAIL); 
        mSupportScenes.put("PickerFeedMultiItemScene", KEY_PICKER_MULTIPLE_FEED_GRID_THUMBNAIL);
    }
   
    /**
     * Returns null for any name not in the table, null included, and callers treat that as a
     * signal to do nothing.
     */
    private static Integer getAdapterKey(String scene) {
        return mSupportScenes.get(scene);
    }
    
    /**
     * Add a scene adapter for caching
     * 
     * @param taskId the activity task identifier
     * @param scene the scene identifier
     * @param adapter the adapter which provides data for scene
     */
    public static void putAdapter(int taskId, String scene, ISceneAdapter adapter) {
        // A task id of -1 is rejected, as are null arguments.
        if (taskId == -1 || adapter == null || scene == null) return;
        
        Integer index = getAdapterKey(scene);
        
        if (index != null) {
            SparseArray<ISceneAdapter> adapters = mAdapters.get(taskId);
            if (adapters == null) {
                adapters = new SparseArray<ISceneAdapter>(2);
                mAdapters.put(taskId, adapters);
            }
            // Slots are shared, so putting an adapter for FeedScene replaces the one put earlier
            // for GridScene in the same task, since both map to 3.
            adapters.put(index,adapter);
            
            if (Constants.DEBUG) Log.d2("SceneAdapterShareManager","[HTCAlbum][SceneAdapterShareManager][putAdapter]: "
            ,taskId,", sceneId: ",scene,", adapterId: ",index);
        }
    }
    
    /**
     * Get a scene adapter contained in cache 
     * 
     * @param taskId the activity task identifier
     * @param scene the scene identifier
     * @return a scene adapter for role/scene pair
     */
    public static ISceneAdapter getAdapter(int taskId, String scene) {
        ISceneAdapter adapter = null;
        
        if (taskId != -1 && scene != null) {
            Integer index = getAdapterKey(scene);
            if (index != null) {
                SparseArray<ISceneAdapter> adapters = mAdapters.get(taskId);
                if (adapters != null) {
                    // Any scene mapped to the same slot gets the same adapter, e.g.
                    // SceneLocalPhotoFullscreen receives the one put for
                    // SceneLocalPhotoThumbnail2D. The result is null when the task, scene or slot
                    // has no entry.
                    adapter = adapters.get(index);
                }
            }
        }
        return adapter;
    }
    
    /**
     * Remove a scene adapter from cache
     * 
     * @param taskId the activity task identifier
     * @param scene the scene identifier
     */
    public static void removeAdapter(int taskId, String scene) {
        if (taskId == -1 || scene == null) return;
        Integer index = getAdapterKey(scene);
        if(index != null) {
            SparseArray<ISceneAdapter> adapters = mAdapters.get(taskId);
            if (adapters != null) {
                // Empties the whole slot, so the adapter is gone for every scene that shares it.
                // The task's inner array stays in place even when it becomes empty.
                adapters.remove(index);
                if (Constants.DEBUG) Log.d2("SceneAdapterShareManager","[HTCAlbum][SceneAdapterShareManager][removeAdapter]: "
                        ,taskId,", sceneId: ",scene,", adapterId: ",index);
            }
        }
    }
    
    public static int getAdapterCount(int taskId) {
        int i = 0;

        if (taskId != -1) {
            SparseArray<ISceneAdapter> adapters = mAdapters.get(taskId);
            if (adapters != null) {
                // Counts filled slots, not scenes: two scenes sharing one slot count once.
                i = adapters.size();
            }
        }

        return i;
    }
    
    /**
     * Add a scene for caching
     * 
     * @param taskId the activity task identifier
     * @param scene the scene identifier
     */
    public static void addScene(int taskId, String scene) {
        // The scene is not null-checked here; a null name finds no slot and is ignored.
        if (taskId == -1) return;
        
        Integer index = getAdapterKey(scene);
        if(index != null) {
            List<String> list = mScenes.get(taskId);
            if (list == null) {
                list = new ArrayList<String>(4);
                mScenes.put(taskId, list);
            }
            // Duplicates are kept, so a scene added twice needs two removeScene calls to
            // disappear.
            list.add(scene);
        }
    }

    /**
     * Remove a scene from cache
     * 
     * @param taskId the activity task identifier
     * @param scene the scene identifier
     */
    public static void removeScene(int taskId, String scene) {
        if (taskId == -1) return;
        Integer index = getAdapterKey(scene);
        if(index != null) {
            List<String> list = mScenes.get(taskId);
            if (list != null) {
                // Removes only the first matching entry.
                list.remove(scene);
            }
        }
    }
    
    /**
     * Is the scene in cache shared
     * 
     * @param taskId the activity task identifier
     * @param scene the scene identifier
     */
    public static boolean isSceneAdapterShared(int taskId, String scene) {
        boolean bResult = false;
        if (taskId == -1 || scene == null) return bResult;
        Integer index = getAdapterKey(scene);
        if (index == null) return bResult; 
        List<String> lsScene = mScenes.get(taskId);
        if (lsScene != null) {
            // Entries equal to the asked scene are skipped, so duplicates of one scene never count
            // as sharing. With SceneTagPhotoThumbnail2D and SceneTagPhotoFullscreen both added,
            // asking about either returns true. A task holding only two SceneTagPhotoThumbnail2D
            // entries returns false.
            for (String s : lsScene) {
                if (scene.equals(s)) {
                    continue;
                }
                if (index == getAdapterKey(s)) {
                    bResult = true;
                    break;
                }
            }
            if (Constants.DEBUG) Log.d2("SceneAdapterShareManager","[HTCAlbum][SceneAdapterShareManager][isSceneAdapterShared]: "
                    ,taskId," scene: ",scene," adapter: "," shared: "+bResult);
        }
        return bResult;
    }
    
    /**
     * Empties the task's adapters and scenes but leaves their containers in the outer maps. Unlike
     * the other methods, it does not reject -1.
     */
    public static void clear(int taskId) {
        SparseArray<ISceneAdapter> adapters = mAdapters.get(taskId);
        if (adapters != null) {
            if (Constants.DEBUG) Log.d2("SceneAdapterShareManager","[HTCAlbum][SceneAdapterShareManager][clear]: "
                    ,taskId,", adapter count: ",adapters.size());
            adapters.clear();
        }
        List<String> scenes = mScenes.get(taskId);
        if (scenes != null) {
            if (Constants.DEBUG) Log.d2("SceneAdapterShareManager","[HTCAlbum][SceneAdapterShareManager][clear]: "
                    ,taskId,", scene count: ",scenes.size());
            scenes.clear();
        }
    }
}
