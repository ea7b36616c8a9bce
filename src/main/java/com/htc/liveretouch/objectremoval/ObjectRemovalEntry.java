/*
 * Checks the FilePath list from the launching intent, then forwards a copy of that intent to the
 * landscape or portrait editor. The editor is chosen from the Orientation extra or, when that
 * extra is absent, from the files. FLAG_ACTIVITY_FORWARD_RESULT passes the editor's result back to
 * the original caller, and this activity finishes within onCreate on every path.
 */
package com.htc.liveretouch.objectremoval;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.htc.liveretouch.ImageUtility;
import com.htc.liveretouch.R;

import java.util.List;

public class ObjectRemovalEntry extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		List<String> files = intent.getStringArrayListExtra("FilePath");
		
		// A null or empty list fails before ImageUtility.checkInputIntact is called.
		if (files == null || files.size() == 0
				|| !ImageUtility.checkInputIntact(files)) {
			Log.e(ObjectRemovalEntry.class.getSimpleName(),
					"onCreate() - input data is not intact");
			Toast.makeText(this, R.string.text_unknown_error, Toast.LENGTH_LONG).show();
			setResult(3);
			finish();
			return;
		}

		int orientation = intent.hasExtra("Orientation") ? intent.getExtras().getInt("Orientation")
				: ImageUtility.getOrientation(files);
		Intent newIntent = (Intent) intent.clone();
		// 0 is landscape and 1 is portrait; any other value ends with result code 3 and no editor
		// is started.
		switch (orientation) {
		case 0:
			Log
					.v(ObjectRemovalEntry.class.getSimpleName(),
							"onCreate() - landscape");
			newIntent.setAction("com.htc.liveretouch.EDIT_OBJECTREMOVAL_LANDSCAPE");
			newIntent.setClass(this, ObjectRemovalLandscapeActivity.class);
			break;
		case 1:
			Log
					.v(ObjectRemovalEntry.class.getSimpleName(),
							"onCreate() - portrait");
			newIntent.setAction("com.htc.liveretouch.EDIT_OBJECTREMOVAL_PORTRAIT");
			newIntent.setClass(this, ObjectRemovalPortraitActivity.class);
			break;
		default:
			Log.e(ObjectRemovalEntry.class.getSimpleName(),
					"onCreate() - unknown orientation " + orientation);
			setResult(3);
			finish();
			return;
		}
		Log.v(ObjectRemovalEntry.class.getSimpleName(),
				"onCreate() - action=" + newIntent.getAction());
		// setFlags replaces any flags copied from the original intent.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		// If no editor can be found, this is only logged and the activity still finishes without
		// setting a result.
		try {
			startActivity(newIntent);
		} catch (ActivityNotFoundException e) {
			Log.e(ObjectRemovalEntry.class.getSimpleName(),
					"onCreate() - Activity not found!");
			e.printStackTrace();
		}
		
		finish();
	}

}
