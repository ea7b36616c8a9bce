/*
 * Hosts the main highlights page fragment and forwards activity results, key presses and focus
 * changes to it. It also switches between a fullscreen landscape layout and an inset portrait
 * layout. onCreate may relaunch itself with cleared intent flags; otherwise it turns file ids from
 * the GC_DOWNLOADED_FILE_ID_LIST extra into content URIs stored on the intent before inflating the
 * layout. The fragment is attached only in onResumeAfterWhereStringReady, which the base class
 * calls once the media where string is ready and the activity is resumed. Until then vhFragment is
 * null, and every forwarding method checks for that.
 */
package com.htc.videohighlights;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.htc.videohighlights.fragment.MainPageFragment;
import com.htc.videohighlights.layout.MyFrameLayout;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroEditingPreviewPlayerFactoryImpl;
import com.htc.zeroediting.util.SystemUtils;

import java.util.ArrayList;

public class VideoHighlightActivity6 extends VideoHighlightBaseActivity {
    public final static String TAG = "VideoHighlightActivity6";

    /**
     * The tag lets a recreated activity find the fragment it already has instead of adding a
     * second one.
     */
    public static final String TAG_HIGHLIGHT_FRAGMENT = "videohighlight_Fragment";
    private MainPageFragment vhFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         Intent intent = getIntent();
         if (intent != null) {
             // The comparison is exact, so an intent carrying any other flag as well does not
             // restart. After the flags are cleared, the relaunched intent no longer equals this
             // value, so the check does not repeat.
             if (intent.getFlags() == 0x10000000) {
                 // When the only flag is FLAG_ACTIVITY_NEW_TASK, restart the activity with cleared flags.
                 Log.w(TAG, "BlinkFeed issue case: restart self within clear intent flag");
                 intent.setFlags(0x0);
                 startActivity(intent);
                 finish();
                 // Returning skips the layout and extra handling for this instance, which is
                 // finishing.
                 return;
             }
         }
         Log.d(TAG, "" + ZeroEditingPreviewPlayerFactoryImpl.class.getName());
         getActionBar().hide();

         // preprocess the GC first selection
         intent = getIntent();
         ArrayList<String> select = intent.getStringArrayListExtra("GC_DOWNLOADED_FILE_ID_LIST");
         if (null != select && select.size() >0) {
             // Example: 20 ids keep the first 16. Clearing the subList view removes the rest from
             // select itself.
             if (select.size() > 16) {
                 Log.d(TAG, " gcSelections.size() : " + select.size() + ", only keep 16 item");
                 select.subList(16, select.size()).clear();
             }
             String[] gcUriArray = new String[select.size()];
             int index = 0;
             for (String value : select) {
                 // Each id must parse as a long, or Long.parseLong throws and onCreate fails; the
                 // parsed id becomes an external files content URI.
                 gcUriArray[index] = MediaStore.Files.getContentUri("external", Long.parseLong(value)).toString();
                 Log.d(TAG, "GC select uri: " + gcUriArray[index]);
                 index++;

             }
             intent.putExtra("key_intent_gc_first_select_uri", gcUriArray);
             // Goes through the base setIntent, which also attaches the where string extras if
             // they are already loaded.
             setIntent(intent);

         }
        setContentView(R.layout.vh_sense6);
    }

    @Override
    protected void onResumeAfterWhereStringReady() {
        Log.d(TAG,"initFragment");
        // This method runs on every resume that does not restart, so looking up the tagged
        // fragment first keeps repeated resumes and recreations from adding duplicates.
        Fragment frag = getFragmentManager().findFragmentByTag(TAG_HIGHLIGHT_FRAGMENT);
        if (frag instanceof MainPageFragment) {
            vhFragment = (MainPageFragment)frag;
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            vhFragment = (MainPageFragment) Fragment.instantiate(this, MainPageFragment.class.getName());
            ft.add(R.id.display, vhFragment, TAG_HIGHLIGHT_FRAGMENT);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // commit is asynchronous, so vhFragment is held before the fragment's views exist.
            ft.commit();
        }
        if(vhFragment == null){
            Log.d(TAG, "initFragment, still null");
        }

        // Only ROTATION_90 counts as landscape here. ROTATION_270 takes the portrait branch,
        // unlike onConfigurationChanged, which goes by orientation.
        if(SystemUtils.getRotation(this) == Surface.ROTATION_90){
            configLandscapeMode();
        }else{
            configPortraitMode();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            configLandscapeMode();
        } else {
            configPortraitMode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Every listed request code is forwarded unchanged to the fragment when it exists; other
        // codes are dropped, and super is not called.
        switch (requestCode) {
        case VideoHighlightActivity.REQUEST_CONTENT_PICKER:
        case VideoHighlightActivity.REQUEST_MUSIC_PICKER:
        case VideoHighlightActivity.REQUEST_THEME_PICKER:
            Log.w(TAG, ": REQUEST_PICKER_CLICK " + requestCode);
            if (vhFragment != null) {
                vhFragment.onActivityResult(requestCode, resultCode, data);
            }
            break;
        case VideoHighlightActivity.REQUEST_REMIXALERT:
            Log.d(TAG, ": REQUEST_REMIXALERT");
            if(vhFragment != null){
                vhFragment.onActivityResult(requestCode, resultCode, data);
            }
            break;
        case VideoHighlightActivity.REQUEST_MUSIC:
            Log.d(TAG, "onActivityResult(): REQUEST_MUSIC");
            if (vhFragment != null) {
                vhFragment.onActivityResult(requestCode, resultCode, data);
            }
            break;
        case MainPageFragment.RC_CONTENT_REQUEST_CODE:
            Log.w(TAG, ": RC_CONTENT_REQUEST_CODE");
            if (vhFragment != null) {
                vhFragment.onActivityResult(requestCode, resultCode, data);
            }
            break;
        case MainPageFragment.ZERO_SHARE_REQUEST_CODE:
            Log.w(TAG, ": ZERO_SHARE_REQUEST_CODE");
            if (vhFragment != null) {
                vhFragment.onActivityResult(requestCode, resultCode, data);
            }
            break;
        case MainPageFragment.CE_CONTENT_REQUEST_CODE:
            Log.w(TAG, ": CE_CONTENT_REQUEST_CODE");
            if (vhFragment != null) {
                vhFragment.onActivityResult(requestCode, resultCode, data);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Landscape hides the status bar and turns off all three insets, so the display frame fills
     * the screen.
     */
    private void configLandscapeMode(){
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MyFrameLayout mvg = (MyFrameLayout)findViewById(R.id.display);
        if (mvg != null) {
            mvg.setInsetStatusBar(false);
            mvg.setInsetActionBar(false);
            mvg.setInsetNavigationBar(false);
            mvg.adjustLayout();
        }
    }

    /**
     * Portrait restores the status bar and turns all three insets back on before relayout.
     */
    private void configPortraitMode(){
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        boolean InsetFlag = true;
        MyFrameLayout mvg = (MyFrameLayout)findViewById(R.id.display);
        if (mvg != null) {
            mvg.setInsetStatusBar(InsetFlag);
            mvg.setInsetActionBar(InsetFlag);
            mvg.setInsetNavigationBar(InsetFlag);
            mvg.adjustLayout();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to the fragment, whose return value decides whether it is consumed.
        // super.onKeyDown is never called, and without a fragment every key is reported as
        // unhandled.
        if(vhFragment != null)
            return vhFragment.onKeyDown(keyCode, event);
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes are forwarded only once the fragment exists.
        if (vhFragment != null) {
            vhFragment.onWindowFocusChanged(hasFocus);
        }
    }
}
