/*
 * Hosts the picker screens. onCreate rewrites one external pick action to the internal one, builds
 * the tab drop-list adapter, lets the base create the view, then registers with GalleryViewStack
 * under the current tab tag. fragmentFactory picks the content from the intent action; for other
 * actions it uses the drop-list tab that matches the requested scene. mCurrentTabTag is the shared
 * state: fragmentFactory sets it, saved state restores it, onItemClick swaps it, and the
 * view-stack calls and action-bar title hooks read it. Each enterViewStack is matched by a
 * leaveViewStack for the same tag, in onDestroy or when another tab is picked.
 */
package com.htc.album.picker;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.htc.album.AlbumMain.ActivityMainHostBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.picker.timeline.PickerItemTimelineFragment;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarDropList;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

public class PickerFolderActivity extends ActivityMainHostBase implements AdapterView.OnItemClickListener, IActionBarDropList
{	
	private final static String TAG = "PickerFolderActivity";
	/**
	 * Tag of the tab now shown. It stays null for the action-specific pickers that bypass the drop
	 * list, unless saved state supplies one.
	 */
	private String mCurrentTabTag = null;
	private String RESTORE_KEY_CURRENT_TAB_TAG="current_tab_tag";
	/**
	 * Created in onCreateDropList before super.onCreate; every tab-based branch below tests it for
	 * null before use.
	 */
	private PickerDropListAdapter mDropListAdapter = null;

	@Override
	protected void onCreate(Bundle mSavedInstanceState) 
	{
		Intent Input = getIntent();
		// Rewritten before super.onCreate, so fragmentFactory and onEnableActionBarAppButton see
		// the internal action and pick the timeline fragment. The null check keeps a missing
		// intent from matching.
		if("com.htc.intent.action.HTCALBUM_EVENT_PICK_MULTIPLE_ITEM".equals(Input == null?null:Input.getAction()))
		{
			Input.setAction("com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM");
			Log.d2(TAG, "[PickerFolderActivity] launch from external. Replace action.");
		}
		// prepare tabs, set last time select tab		
		onCreateDropList();
		
		// create and enter top view scene
		super.onCreate(mSavedInstanceState);

		// Fills the tag only when it is still null here, so a tag already chosen, for example by
		// fragmentFactory, wins over the saved one; onRestoreInstanceState applies the same rule.
		if(mSavedInstanceState!=null && null==mCurrentTabTag){
			 mCurrentTabTag = mSavedInstanceState.getString(RESTORE_KEY_CURRENT_TAB_TAG);
			 Log.d(TAG, "[HTCAlbum]["+TAG+"]"+"[onCreate] Restore CurrentTabTag: "+mCurrentTabTag);
		}
		// Registered under the tag current now; onDestroy leaves under whatever tag is current
		// then, and onItemClick keeps the two in step.
		GalleryViewStack.getInstance().enterViewStack(this, mCurrentTabTag);
		
		PickerUtil.onStorePickerParameters(this);
		onCustomizeDualLensBundleData();
	}

    @Override
    protected void onResume() 
    {
    	super.onResume();
    }
    
	@Override
	public void onPause() 
	{
		// Closes an open tab drop list so it does not stay up across the pause.
		ISunnyActionBar actionbar = SunnyActionBar.actionBar(this);
		if(actionbar!=null){
			actionbar.dismissDropdownList();
		}
		super.onPause();
	}
	
    @Override
    public void onDestroy() 
    {
		if(mDropListAdapter!=null)
			mDropListAdapter.onDestroy();
		
		GalleryViewStack.getInstance().leaveViewStack(this, mCurrentTabTag);
		super.onDestroy();
    }
    @Override
    protected void onSaveInstanceState(Bundle outstate){
		// Stored so a recreated activity can reselect the same tab; a null tag is stored as null.
		outstate.putString(RESTORE_KEY_CURRENT_TAB_TAG, mCurrentTabTag);
		super.onSaveInstanceState(outstate);
    }   
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    	super.onRestoreInstanceState(savedInstanceState);
    	if(null==mCurrentTabTag){
    		mCurrentTabTag = savedInstanceState.getString(RESTORE_KEY_CURRENT_TAB_TAG);
    		 Log.d(TAG, "[HTCAlbum]["+TAG+"]"+"[onRestoreInstanceState] CurrentTabTag: "+mCurrentTabTag);
    	}
    }
    public void onCreateDropList(){
		mDropListAdapter= new PickerDropListAdapter(this);
		mDropListAdapter.onCreate();
		mDropListAdapter.onPrepareDropList();
	}
	
    @Override
    protected boolean onActivityResultExt(int requestCode, int resultCode, Intent data) 
	{
		boolean bResult = false;
		// For request 20058 a cancelled result ends the picker, any other result is ignored, and
		// both return false. Any other request goes first to the base, and only if the base does
		// not handle it to PickerFolderHelper, which counts as handled. So every code except 20058
		// returns true.
		switch (requestCode) 
		{
		case 20058:
			if(RESULT_CANCELED==resultCode){
				finish();
			}
			break;
		default:
			bResult = super.onActivityResultExt(requestCode, resultCode, data);
			if(!bResult)
			{
				PickerFolderHelper.onActivityResult(this, requestCode, resultCode, data);
				bResult = true;
			}
			break;
		}
		return bResult;
	}
    
	@Override
	public Fragment fragmentFactory(String sceneIdentify) {
		Fragment fFragment = null;
		Intent intent = getIntent();
		String strActivityAction = intent.getAction();		
		// Action-specific pickers get fixed fragments and leave mCurrentTabTag untouched; only the
		// final branch uses the drop list.
		if("com.htc.album.ACTION_PICK_FOLDER_CREATE".equals(strActivityAction) ||
		   "com.htc.album.ACTION_PICK_VIRTUAL_ALBUM".equals(strActivityAction)){
			fFragment = new PickerFolderCreateFragment();
		}else if("com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM".equals(strActivityAction) ||
				   "com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM".equals(strActivityAction) ||
				   "com.htc.HTCAlbum.action.EVENT_PICKER_FROM_COLLECTIONS".equals(strActivityAction)
				   ){
			fFragment = new PickerItemTimelineFragment();
		}else if("com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS".equals(strActivityAction) ){
			fFragment = new PickerFolderFragment();
		}else if(mDropListAdapter!=null){
			// The scene id maps to a tab tag, which verifyTargetTab may replace, and the verified
			// tag becomes the current tab; if no tab spec matches, null is returned.
			String strTargetTag = mDropListAdapter.targetTab(sceneIdentify);
			mCurrentTabTag = mDropListAdapter.verifyTargetTab(strTargetTag);
			PagerTabSpecWrapper tabspec = mDropListAdapter.findTabSpecByTabTag(mCurrentTabTag);
			if(tabspec != null)
			{
				fFragment = tabspec.getTabFragment(this);
			}
		}
		
		return fFragment;
	}
	
	protected void onCustomizeDualLensBundleData(){
		Intent intent = getIntent();
		// With no intent or no extras nothing is changed.
		Bundle bundle = intent == null ? null : intent.getExtras();

		if(bundle == null){
			Log.d2(TAG, "[onCustomizeDualLensBundleData] bundle = ", bundle);
			return;
		}
		
		String finalMimeTypeFilter = null;
		
		boolean dualLensWithDepthMap = PickerUtil.isDualLensWithDepthMap(bundle);
		boolean requestMediaWithFace = PickerUtil.isRequestMediaWithFace(bundle);
		
		// Two flags pick one of three filters: both set gives the combined value, and one set
		// gives its own value. Neither set leaves the extras untouched.
		if( dualLensWithDepthMap && requestMediaWithFace ){
			finalMimeTypeFilter = "media/dual_lens_with_depthmap_and_face";
		}
		else if( dualLensWithDepthMap ){
			finalMimeTypeFilter = "media/dual_lens_with_depthmap_only";
		}
		else if( requestMediaWithFace ){
			finalMimeTypeFilter = "media/request_media_with_face_only";
		}
		
		if(finalMimeTypeFilter != null){
			// Put back onto the intent so later readers of the intent's extras see the filter.
			bundle.putString("MimeTypeFilter", finalMimeTypeFilter);
			intent.putExtras(bundle);
			if(Constants.DEBUG) Log.d2(TAG, "[onCustomizeDualLensBundleData] finalMimeTypeFilter = ", finalMimeTypeFilter);
		}
	}
	
	@Override
	public boolean onEnableActionBarUpdate() 
	{
		boolean ret = false;
		String strTargetTab = mCurrentTabTag;
		if (null != mDropListAdapter) 
		{
			PagerTabSpecWrapper tabspec = mDropListAdapter.findTabSpecByTabTag(strTargetTab);
			// Plugin tabs always ask for action-bar updates; other tabs, a tag with no spec, or a
			// missing adapter use the base answer.
			if (null != tabspec && tabspec.isTabPlugin()) 
			{
				ret = true;
			}
			else
			{
				ret = super.onEnableActionBarUpdate();
			}
		}
		else
		{
			ret = super.onEnableActionBarUpdate();
		}
		return ret;
	}
	
	@Override
	public String onUpdateActionBarTitle() 
	{
		String ret = null;
		if (null != mDropListAdapter)
		{
			String strTargetTab = mCurrentTabTag;	
			PagerTabSpecWrapper tabspec = mDropListAdapter.findTabSpecByTabTag(strTargetTab);
			// On a plugin tab the title comes from an intent extra; if the extra is absent, ret
			// stays null and the base title is used below.
			if (null != tabspec && tabspec.isTabPlugin()) 
			{
				Intent intent = getIntent();
				if(null != intent)
				{
					String AliveLabel = intent.getStringExtra("action_bar_primary_textLocation_city");
					ret = AliveLabel;	
					Log.d(TAG, "[HTCAlbum]["+TAG+"]"+"[onUpdateActionBarTitle]: "+ret);
				}
			}
		}
		if( null == ret ) 
		{
			ret = super.onUpdateActionBarTitle();
		}
		return ret;
	}
	
	@Override
	public String onUpdateActionBarSecondaryTitle() 
	{
		String ret = null;
		if (null != mDropListAdapter)
		{
			String strTargetTab = mCurrentTabTag;	
			PagerTabSpecWrapper tabspec = mDropListAdapter.findTabSpecByTabTag(strTargetTab);
			// Unlike the primary title, a plugin tab returns the extra as is, even when it is
			// null, with no fallback to the base.
			if (null != tabspec && tabspec.isTabPlugin()) 
			{
				Intent intent = getIntent();
				if(null != intent)
				{
					String AliveLabel = intent.getStringExtra("action_bar_secondary_textLocation_city");
					ret = AliveLabel;	
					Log.d(TAG, "[HTCAlbum]["+TAG+"]"+"[onUpdateActionBarSecondaryTitle]: "+ret);
				}
			}
			else
			{
				ret = super.onUpdateActionBarSecondaryTitle();
			}
		}
		else
		{
			ret = super.onUpdateActionBarSecondaryTitle();
		}
		return ret;
	}
	
	@Override
	protected boolean requestRegisterFileOperationListener() 
	{
		return true;
	}
	
	@Override
	protected int getCustomizeThemeID(){
	    return R.style.gallery_Theme_Override_NoWindBackground;
	}
	
	@Override
	public boolean onEnableActionBarAppButton() 
	{	
		Intent intent = getIntent();
		String strActivityAction = intent.getAction();
		// The six actions that fragmentFactory maps to fixed fragments hide the app button;
		// launches hosted through the drop list show it.
		if("com.htc.album.ACTION_PICK_FOLDER_CREATE".equals(strActivityAction) ||
			"com.htc.album.ACTION_PICK_VIRTUAL_ALBUM".equals(strActivityAction) ||
			"com.htc.album.ACTION_PICK_NF_EVENT_SINGLE_ITEM".equals(strActivityAction) ||
			"com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM".equals(strActivityAction) ||
			"com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS".equals(strActivityAction) ||
	   		"com.htc.HTCAlbum.action.EVENT_PICKER_FROM_COLLECTIONS".equals(strActivityAction)	
			)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean onEnableActionBarBackButton() 
	{
		return true;
	}
	
	@Override
	protected boolean enableRegisterReloadListener() {
		return true;
	}
	
	@Override
	protected boolean enableRegisterImageRotatedListener() {
		return true;
	}

	@Override
	public void onInitDropdownList(ListPopupWindow listPopupWindow)
	{
		ISunnyActionBar actionbar = SunnyActionBar.actionBar(this);
		// The popup is wired only when both the adapter and the action bar exist; otherwise it is
		// left as given.
		if(null != mDropListAdapter && null != actionbar)
		{
			listPopupWindow.setAdapter(mDropListAdapter);
			listPopupWindow.setOnItemClickListener(this);				
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int nIndex,
			long id) 
	{
		ISunnyActionBar actionbar = SunnyActionBar.actionBar(this);
		if(null != actionbar && null != mDropListAdapter)
		{
			actionbar.dismissDropdownList();
			// nIndex is the clicked row in mDropListAdapter, the adapter the popup was given in
			// onInitDropdownList.
			PagerTabSpecWrapper tabspec = mDropListAdapter.getItem(nIndex);
			if( null != tabspec )
			{
				// switch to the selected tab
				String strTargetTab = tabspec.getTabTag();
				// Picking the tab already shown does nothing.
				if(!TextUtils.equals(strTargetTab, mCurrentTabTag))
				{
					replaceFragment(tabspec.getTabFragment(getApplicationContext()));
					// The new tag enters the view stack before the old one leaves, and the field
					// is updated last, so the leave call still uses the previous tag.
					GalleryViewStack.getInstance().enterViewStack(this, strTargetTab);
					GalleryViewStack.getInstance().leaveViewStack(this, mCurrentTabTag);
					mCurrentTabTag = strTargetTab;
				}
			}
		}
	}
}
