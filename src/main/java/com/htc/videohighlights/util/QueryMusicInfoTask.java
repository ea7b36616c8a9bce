/*
 * Works out a display title and artist for a project's chosen music off the main thread and
 * returns them as a two-element array, title first.
 */
package com.htc.videohighlights.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.htc.videohighlights.GPpicker.ZoeLibraryMusicPicker;
import com.htc.videohighlights.fragment.picker.ThemeMapping;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.util.FileUtils;

public class QueryMusicInfoTask extends AsyncTask<Void, Void, String[]> {

	final String LOG_TAG = QueryMusicInfoTask.class.getSimpleName(); 	
	final VideoEditorProject mProject;
	final Context mContext;
	
	
	public QueryMusicInfoTask(VideoEditorProject project, Context context) {
		mProject = project;
		mContext = context;
	}

	@Override
    protected String[] doInBackground(Void... arg0) {
        String[] info = null;
        
        String title = null;
        String artist = null;
        
        // A null project ends with null returned at the bottom; every other path returns a new
        // {title, artist} array.
        if(mProject == null) {
        	info = null;
        }
        else{
	        String music = mProject.getUserSelectedMusic();
	        
	        // Checks run in order: Zoe library tracks, then an empty selection meaning the theme's
	        // own track, then a path mapping to a theme, and only then the file's own tags. The
	        // first three all use the Zoe picker string as artist.
	        if (ZoeLibraryMusicPicker.isZoeMusic(music)) {
	            title = ZoeLibraryMusicPicker.getZoeMusicName(mContext, music);
	            artist = mContext.getResources().getString(R.string.vh_music_picker_zoe);
	            Log.d(LOG_TAG, "isZoeMusic " + music);
	        } else if (TextUtils.isEmpty(music)) {
	            // index 3 of the theme info holds the title string resource id
	            int mode = ((Integer) ThemeMapping.getThemeInfoByName(mProject.getZTheme())[3]).intValue();
	            title = mContext.getResources().getString(mode);
	            artist = mContext.getResources().getString(R.string.vh_music_picker_zoe);
	        } else {
	            // A path that resolves to a theme gets the theme title followed by the
	            // trimmed-theme hint.
	            ZeroTheme zeroTheme = ZeroTheme.getZeroThemeByPath(music);
	            if (zeroTheme != null) {
	                int mode = ((Integer) ThemeMapping.getThemeInfoByName(zeroTheme.getName())[3]).intValue();
	                title =
	                        mContext.getResources().getString(mode)
	                                + mContext.getResources().getString(R.string.hint_trimmed_theme_music);
	                artist = mContext.getResources().getString(R.string.vh_music_picker_zoe);
	            } else {
	                // Anything else is read from the track itself, indexed by FileUtils'
	                // TRACK_INFO_TITLE and TRACK_INFO_ARTIST constants.
	                info = FileUtils.getTrackInfoByUri(mContext, music);
	                title = info[FileUtils.TRACK_INFO_TITLE];
	                artist = info[FileUtils.TRACK_INFO_ARTIST];
	            }
	        }
	        Log.d(LOG_TAG, "title=" + title + " artist=" + artist);
	        return new String[] {title, artist};
        }



        // Reached only when mProject is null, so null is returned.
        return info;
    }

}
