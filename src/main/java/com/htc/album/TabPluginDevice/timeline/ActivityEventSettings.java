/*
 * Shows a one-row settings screen whose checkbox turns event auto-retrieve on or off. It also
 * provides static helpers that read and write that switch as an integer system setting through
 * HtcWrapSettings. onCreate applies the current theme and font scale, builds the action bar and a
 * translucent status bar, and then binds SettingsListAdapter to the list. The stored value is 1
 * for on and 0 for off, and it reads as -1 when never written. A missing value may be filled in
 * from an older boolean kept in the default SharedPreferences.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.htc.album.R;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.album.modules.util.StatusBarUtil;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib3.wrap.android.provider.HtcWrapSettings;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISimpleActionBarHost;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

public class ActivityEventSettings extends Activity implements ISimpleActionBarHost
{
    /**
     * below is for check last launch event setting or not
     */
    public static String KEY_FIRST_LAUNCH_EVENTS = "first_launch_events";
    
    /** item type of every item */
    static int TYPE_ARRAY[] =
    {
        1
    };
    /** position of each item */
    static int POSITION_ITEM_AUTO_RETRIEVE = 0;

    //action bar
    private ISunnyActionBar mActionBar = null;
    /**
     * Built once in onCreate; it reads the stored setting again every time its row is bound, so it
     * keeps no copy of the value.
     */
    private ListAdapter mAdapter;

    /**
     * Theme resource id applied in onCreate; onResume compares it with the current theme to decide
     * whether the screen must be rebuilt.
     */
    private int mThemeId = 0;
	
    /**
     * Font scale captured in onCreate and compared in onResume in the same way as mThemeId.
     */
    private float mFontScale = 0;
	
    /*
     * Override functions
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout picks it up.
        mThemeId = HtcConfigurationHelper.getThemeId(this, HtcConfigurationHelper.THEME_CATEGORY_DEFAULT);
        setTheme(mThemeId);
        CustHtcStyleable.resetAllThemeColors();
        mFontScale = HtcConfigurationHelper.updateHtcFontScale(this);
        setContentView(R.layout.main_gallery_event_settings);
        // Called after setContentView; if the window has no platform action bar, mActionBar stays
        // null.
        initActionBar();

        initStatusBar();

        // create adapter and setup UI
        mAdapter = new SettingsListAdapter(this);
        
        // If the layout has no list with this id, no adapter or click handling is attached and the
        // screen shows no rows.
        final HtcListView lv = (HtcListView) findViewById(android.R.id.list);
        if(null != lv)
        {
            lv.setBackgroundResource(CustSkinnable.getDrawable_App_Background_Down_Full());
            lv.setAdapter(mAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                    // Forwarding row clicks lets a tap anywhere on the row, not only on the
                    // checkbox, change the setting.
                    ActivityEventSettings.this.onListItemClick(parent, view, position, id);
                }
    
            });
        }
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		// If either the theme or the font scale changed since onCreate, a recreate action is
		// posted so the screen is rebuilt with the new values; otherwise resume does nothing
		// extra.
		if(HtcConfigurationHelper.checkHtcThemeChanged(this, HtcConfigurationHelper.THEME_CATEGORY_DEFAULT, mThemeId) 
				|| HtcConfigurationHelper.checkHtcFontScaleChanged(this, mFontScale))
		{
			Log.d("ActivityEventSettings", "[HTCAlbum][ActivityEventSettings][onResume] post recreate action...");
			HtcConfigurationHelper.postHtcChangedAction(this);
		}
	}
	
	/*
	 * Private functions
	 */

    private void initStatusBar(){
        // The status bar is made translucent first; StatusBarUtil then styles it using the content
        // layout view.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        
        View view = findViewById(R.id.listview_content_layout);
        StatusBarUtil.initStatusBarThemeable(this, view);
    }
	
    /**
     * performed when each list item is clicked
     * @param l List view that has been clicked
     * @param v Clicked view
     * @param position Position of clicked view
     * @param id Row id of clicked view
     */
    final void onListItemClick(AdapterView<?> l, View v, int position, long id)
    {
        Log.d("ActivityEventSettings", "[onListItemClick] position=" + position);
        
        // Only row 0 exists, and its view carries the ViewHolder set in getView. Toggling the box
        // flips its checked state. Saving the new value is left to the checked-change listener
        // that the adapter attaches.
        if (position == POSITION_ITEM_AUTO_RETRIEVE)
        {
        	ViewHolder holder = (ViewHolder) v.getTag();
        	holder.mCheckBox.toggle();
        }
    }
    
    /**
     * Returns def when the setting is absent or its string is not a valid integer. For example,
     * "1" gives 1, while "on" gives def.
     */
    private static int getIntWrap(ContentResolver cr, String field, int def)
    {
        int ret = def;
        String str = HtcWrapSettings.System.getString(cr, field);
        if(str != null)
        {
            try{
                ret = Integer.parseInt(str);
            }catch(NumberFormatException ex){
                ret = def;
            }
        }
        return ret; 
    }
    
    private static boolean putIntWrap(ContentResolver cr, String field, int value)
    { 
        // Stores the value as a decimal string so that getIntWrap can parse it back;
        // setAutoRetrieveState ignores the returned success flag.
        return HtcWrapSettings.System.putString(cr, field, Integer.toString(value));
    }
    
    /**
     * Returns 0 for a null context. It returns -1 when nothing is stored and the first-launch flag
     * is still true or was never set. Any other stored integer, normally 1 or 0, is returned as
     * is.
     */
    static public int getAutoRetrieveEnableState(Context context) {
    	int state = 0;
    	if (context != null) {
    		final String NAME = "com.htc.album.SETTING_EVENT_NAME_AUTO_RETRIEVE";
    		final int DEFAULT = -1;		// Not initialized
    		
    		ContentResolver cr = context.getContentResolver();
    		int val = getIntWrap(cr, NAME, DEFAULT);
    		
    		// When nothing is stored and this is not the first launch, the older boolean
    		// preference is read, with false if absent. It is written as 1 or 0, so later calls
    		// take the stored branch. For example, an old value of true is saved as 1 and returned
    		// as 1.
    		if (DEFAULT == val) {
    			final String KEY_OLD = "event_auto_retrieve";
    			
    			// get default pref name and check first launched flag
    			SharedPreferences defaultprefs = PreferenceManager.getDefaultSharedPreferences(context);
    			boolean islaunchingevents = defaultprefs.getBoolean(KEY_FIRST_LAUNCH_EVENTS, true);
				// if first launch
				if (islaunchingevents) {
					// use default setting
					state = DEFAULT;
				} else {
					// check old setting
					boolean oldValue = defaultprefs.getBoolean(KEY_OLD, false);
					// convert setting and store into new place
					val = (oldValue) ? 1 : 0;
					setAutoRetrieveState(context, val);
					// assign new value
					state = val;
				}
    		} else {
    			state = val;
    		}
    		
    		Log.d("ActivityEventSettings", "[HTCAlbum][EventSettings][getAutoRetrieveEnableState] State = " + state);
    	}
		return state;
    }
    
    static public void setAutoRetrieveState(Context context, int state) {
    	final String NAME = "com.htc.album.SETTING_EVENT_NAME_AUTO_RETRIEVE";
    	
    	ContentResolver cr = context.getContentResolver();
    	putIntWrap(cr, NAME, state);
    }
    
    /** get setting in DB, and put as return value */
    static public boolean isAutoRetrieveEnabled(Context context) {
        boolean state = false;
        if(context != null)
        {
            // Only 1 counts as enabled; both 0 and -1 (never set) give false.
            state = (getAutoRetrieveEnableState(context) == 1);
        }
        return state;
    }

    /** save setting into DB */
    static public void setAutoRetrieveEnabled(Context context, boolean state) {
    	Log.d("ActivityEventSettings", "[HTCAlbum][EventSettings][setAutoRetrieveEnabled] set auto: " + state);
    	
        if(context != null)
        {
            // True is stored as 1 and false as 0; with a null context nothing is written, but the
            // log line still runs.
            setAutoRetrieveState(context, (state) ? 1 : 0);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public ISunnyActionBar actionBar()
    {
        return mActionBar;
    }
    
    @Override
    public boolean onActionBackPressedOverride() 
    {
        return false;
    }

    @Override
    public void enableDropList() 
    {
        
    }
    
    /**
     * Creates the wrapper on the first call and returns the cached one afterwards. If getActionBar
     * returns null, this method and actionBar() both return null.
     */
    public ISunnyActionBar initActionBar()
    {
        if (mActionBar != null)
            return mActionBar;

        ActionBar orgActionBar = getActionBar();
        if (orgActionBar != null)
        {
            mActionBar = new SunnyActionBar(this, orgActionBar);
        }

        if (mActionBar != null)
        {
            mActionBar.setBackUpEnabled(true);
            mActionBar.setPrimaryText(R.string.htc_settings);
            // The back-up button finishes the activity, and the caller receives whatever result
            // the adapter last set.
            mActionBar.setBackUpOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) 
                {
                    finish();
                }
                
            });
            
        }
        return mActionBar;
    }
}
