/*
 * Routes a group retouch request to the portrait or landscape activity and then closes itself. It
 * requires a non-empty, intact "FilePath" list; the orientation comes from an "Orientation" extra
 * when present, otherwise from the files. The forwarded intent is a clone of the incoming one, so
 * all extras travel on, and the target's result goes straight back to the original caller.
 */
package com.htc.liveretouch.groupretouch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.htc.liveretouch.ImageUtility;
import com.htc.liveretouch.R;

import java.util.List;

public class GroupRetouchEntry extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        List<String> files = intent
                .getStringArrayListExtra("FilePath");
        
        // Missing, empty or incomplete inputs end the entry with a long error toast and result
        // code 3.
        if(files != null && files.size() != 0 && ImageUtility.checkInputIntact(files)){
            
            int orientation;
            if (intent.hasExtra("Orientation")) {
                orientation = intent.getExtras().getInt("Orientation");
            } else {
                orientation = ImageUtility.getOrientation(files);
            }
            Intent oIntent = (Intent) intent.clone();
            
            // 0 selects the landscape activity and 1 the portrait one; any other value ends with
            // result code 3 before anything is launched.
            switch (orientation) {
                case 0:
                    Log.v("GroupRetouchEntry","onCreate() - landscape");
                    oIntent.setAction("com.htc.liveretouch.EDIT_GROUPRETOUCH_LANDSCAPE");
                    oIntent.setClass(this, GroupRetouchLandscapeActivity.class);
                    break;
                case 1:
                    Log.v("GroupRetouchEntry","onCreate() - portrait");
                    oIntent.setAction("com.htc.liveretouch.EDIT_GROUPRETOUCH_PORTRAIT");
                    oIntent.setClass(this, GroupRetouchPortraitActivity.class);
                    break;
                default:
                    Log.e("GroupRetouchEntry", "onCreate() - unknown orientation " + orientation);
                    setResult(3);
                    finish();
                    return;
            }
    
            Log.v("GroupRetouchEntry","onCreate() - action="+oIntent.getAction());
            
            // setFlags replaces any flags copied from the incoming intent; FORWARD_RESULT makes
            // the launched activity reply to this entry's caller instead of to this entry.
            oIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            try {
                startActivity(oIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("GroupRetouchEntry", "onCreate() - Activity not found!");
                e.printStackTrace();
            }             
            // The entry finishes whether or not the launch succeeded; after an
            // ActivityNotFoundException no result code is set.
            finish();
            
        }else{
            Log.e("GroupRetouchEntry","onCreate() - input data is not intact");
            Toast.makeText(this, R.string.text_unknown_error, Toast.LENGTH_LONG)
                    .show();
            setResult(3);
            finish();
        }

 
    }

}
