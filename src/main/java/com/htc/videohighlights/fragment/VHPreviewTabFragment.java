/*
 * Builds a row of three tabs, for themes, music and content, each as wide as an equal share of the
 * screen width left after two dividers. All three tabs get white text, and only the content tab is
 * focusable.
 */
package com.htc.videohighlights.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.videohighlights.resources.R;
import com.htc.videohighlights.widget.VHIconButton;

public class VHPreviewTabFragment extends Fragment{
    
    private String LOG_TAG = "VHPreviewTabFragment";
    
    private VHIconButton mThemeTab = null;
    private VHIconButton mMusicTab = null;
    private VHIconButton mContentTab  = null;
    /**
     * Filled with the display size in initUI, where its x value sets the tab width.
     */
    private Point mScreenResolution = new Point();
    
    /**
     * Index 0 is themes, 1 is music and 2 is content, as initUI uses them; the array length, 3, is
     * the divisor for tab width.
     */
    private String[] mTabTitles = new String[]{"THEMES", "MUSIC", "CONTENT"};
    
    private int mWhiteColor = 0; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.vh_preview_tab, container, false);
        initUI(getActivity(),view);
        return view;
    }
    
    private void initUI(Context context,View view){
        
        Drawable div_Drawable = getResources().getDrawable(R.drawable.common_b_div);
        // The cast expects common_b_div to be a nine-patch; its intrinsic width is the width of
        // one divider.
        int divWidth = ((NinePatchDrawable)div_Drawable).getIntrinsicWidth();
        Log.d(LOG_TAG,"divWidth="+divWidth);
        
        // screen width minus the two dividers, shared evenly between the tabs
        getActivity().getWindowManager().getDefaultDisplay().getSize(mScreenResolution);
        // For example, a 1080-pixel screen with 2-pixel dividers gives (1080 - 4) / 3 = 358, and
        // integer division drops the 2 leftover pixels.
        int tabWidth = (mScreenResolution.x -2*divWidth )/mTabTitles.length;
        
        mWhiteColor = context.getResources().getColor(R.color.white);
        
        mContentTab = (VHIconButton)view.findViewById(R.id.content_tab);
        mContentTab.setWidth(tabWidth);
        mContentTab.setText(mTabTitles[2]);
        mContentTab.setTextColor(mWhiteColor);
        // Only the content tab is focusable; the theme and music tabs are set not focusable.
        mContentTab.setFocusable(true);
        
        mThemeTab = (VHIconButton)view.findViewById(R.id.theme_tab);
        mThemeTab.setWidth(tabWidth);
        mThemeTab.setText(mTabTitles[0]);
        mThemeTab.setTextColor(mWhiteColor);
        mThemeTab.setFocusable(false);
        
        mMusicTab = (VHIconButton)view.findViewById(R.id.music_tab);
        mMusicTab.setWidth(tabWidth);
        mMusicTab.setText(mTabTitles[1]);
        mMusicTab.setTextColor(mWhiteColor);
        mMusicTab.setFocusable(false);
    }  
    
    
}
