/*
 * Acts as a trampoline activity: it checks the "FilePath" list and picks an orientation from the
 * "Orientation" extra or, failing that, from the files. It then forwards a copy of its intent to
 * the landscape or portrait editor and finishes. Bad input or an unknown orientation returns
 * result 3 without launching an editor.
 */
package com.htc.liveretouch.timebreakin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.htc.liveretouch.ImageUtility;
import com.htc.liveretouch.R;

import java.util.List;

public class TimeBreakinEntry extends Activity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = this.getIntent();
        List<String> inputFilePaths = i.getStringArrayListExtra("FilePath");            
        // Rejects a missing or empty list, as well as input that ImageUtility.checkInputIntact
        // reports as not intact.
        if( (inputFilePaths == null) || inputFilePaths.size() == 0 
        		|| (ImageUtility.checkInputIntact(inputFilePaths) == false) )
        {
        	Log.e("TimeBreakinEntry", "onCreate() - input data is not intact");
        	Toast.makeText(this, R.string.text_unknown_error, Toast.LENGTH_LONG).show(); 
        	setResult(3);
        	finish();
        	return;
        }
        
        int orientation;
        
        if(i.hasExtra("Orientation")){
        	orientation = i.getExtras().getInt("Orientation");
        }else{
        	// Used only when the caller gave no explicit orientation.
        	orientation = ImageUtility.getOrientation(inputFilePaths);
        }
        // The clone keeps every extra of the caller, including the file paths, for the editor.
        Intent launchIntent = (Intent) i.clone();
        
        // 0 means landscape and 1 means portrait. Any other value returns result 3 and finishes
        // without launching an editor.
        switch(orientation)
        {                    
        case 0:
        	Log.v("TimeBreakinEntry", "onCreate() - landscape");
        	launchIntent.setAction("com.htc.liveretouch.EDIT_TIMEBREAKIN_LANDSCAPE");
            launchIntent.setClass(this, TimeBreakinLandscapeActivity.class);
        	break;
        case 1:
        	Log.v("TimeBreakinEntry", "onCreate() - portrait");
        	launchIntent.setAction("com.htc.liveretouch.EDIT_TIMEBREAKIN_PORTRAIT");
        	launchIntent.setClass(this, TimeBreakinPortraitActivity.class);
        	break;
        default:
        	Log.e("TimeBreakinEntry", "onCreate() - unknown orientation " + orientation);
        	Toast.makeText(this, R.string.text_unknown_error, Toast.LENGTH_LONG).show();
        	setResult(3);
        	finish();
        	return;
        }            
        
        
        //launch Activity        
        Log.v("TimeBreakinEntry", "onCreate() - action=" + launchIntent.getAction());
        // setFlags replaces any flags copied from the caller. FLAG_ACTIVITY_FORWARD_RESULT makes
        // the editor's result go straight to this activity's caller.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT); 
        try {
                startActivity(launchIntent);   
        } catch (ActivityNotFoundException e) {
            Log.e("TimeBreakinEntry", "onCreate() - Activity not found!");
            e.printStackTrace();        
        }
        
                
        // finish this activity to destroy it
		finish();
    }
}
