/*
 * Loads the current highlight project into a preview player on a background thread. It attaches
 * the given listener, reads the model path, project ID, input files, theme, music and event data
 * from the current FragmentInput, and passes them to the player's load call along with the media
 * provider URI in a Bundle. Each remaining load argument is a fixed null, -1 or 0L.
 */
package com.htc.videohighlights.util;

import android.os.AsyncTask;
import android.os.Bundle;

import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV3;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListener;

public class LoadProjectAsyncTask extends AsyncTask<Void, Void, Void> {

	private final ZeroEditingPreviewPlayerInterfaceV3 mPlayer;
	private final ZeroEditingPreviewPlayerListener mListener;

	public LoadProjectAsyncTask(final ZeroEditingPreviewPlayerInterfaceV3 player, final ZeroEditingPreviewPlayerListener listener) {
		mPlayer = player;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(final Void... params) {
		// The listener is attached before load, so any callbacks the player raises while loading
		// can reach it.
		mPlayer.setListener(mListener);


        String modelPath = (String)FragmentInput.getCurrent().getEventValue(1);
        String projectId = (String)FragmentInput.getCurrent().getEventValue(0);
        // Each cast lets a null value through, but a stored value of another type throws
        // ClassCastException on the background thread.
        String[] inputFiles = (String[])FragmentInput.getCurrent().getEventValue(2);        
		String theme = (String)FragmentInput.getCurrent().getEventValue(3);
        String music = (String)FragmentInput.getCurrent().getEventValue(7);
        int[] eventData = (int[])FragmentInput.getCurrent().getEventValue(4);

        Bundle extras = new Bundle();
        // The media provider URI travels in the extras Bundle under the key
        // LOAD_MEDIA_PROVIDER_URI, not as a direct load argument.
        extras.putParcelable("LOAD_MEDIA_PROVIDER_URI", FragmentInput.getCurrent().getMediaProviderUri());

		// The call runs on the background thread, so the UI thread is not held while load works.
		mPlayer.load(modelPath, inputFiles, eventData, projectId, theme, music, null, null, null, -1, null, 0L, 0L, null, extras);

		return null;
	}
}
