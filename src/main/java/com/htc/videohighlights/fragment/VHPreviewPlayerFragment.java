/*
 * Inflates the preview player layout and shows its cover image on a white background.
 */
package com.htc.videohighlights.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.htc.videohighlights.resources.R;

public class VHPreviewPlayerFragment extends Fragment{
    
    private String LOG_TAG = "VHPreviewPlayerFragment";
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.vh_preview_player, container, false);
        initUI(getActivity(),view);
        return view;
    }
    
    /**
     * The layout must contain cover_image_viewp, because the result of findViewById is used
     * without a null check.
     */
    private void initUI(Context context,View view){
        
        ImageView cover = (ImageView)view.findViewById(R.id.cover_image_viewp);
       
        cover.setVisibility(View.VISIBLE);
        cover.setBackgroundColor(context.getResources().getColor(R.color.white));
        
        Log.d(LOG_TAG," initUI "+cover);
        
       
    }  
	
}
