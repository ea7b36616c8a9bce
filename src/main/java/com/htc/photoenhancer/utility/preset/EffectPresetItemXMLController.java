/*
 * Fills the given preset group from the app-private file "Preset.xml", trying the current format
 * first and falling back to the old format. If the old format parses, the old file is deleted and
 * the group is written back through its own save method.
 */
package com.htc.photoenhancer.utility.preset;

import android.content.Context;
import android.util.Log;

import com.htc.photoenhancer.Effect.PresetGroup;

import java.io.File;

public class EffectPresetItemXMLController {
	private static final String TAG = EffectPresetItemXMLController.class.getSimpleName();

	public static PresetGroup getEffectList(Context context, PresetGroup item) {
		EffectXMLParser parser_new = new EffectXMLParser(item);
		// load returns 0 only when the file exists and parses cleanly; a missing file or any error
		// gives 1, and the old-format parser is tried next.
		if(PresetItemXMLController.load(context, parser_new, "Preset.xml") == 0)
		{
			Log.d(TAG, "parse existing preset xml file");
			return item;
		}
		EffectXMLOldFormatParser parser_old = new EffectXMLOldFormatParser(context,item);
		if(PresetItemXMLController.load(context, parser_old, "Preset.xml") == 0)
		{
			Log.d(TAG, "parse existing old format preset xml file and merge to new file");
			File dst_old_file = context.getFileStreamPath("Preset.xml") ;
			if(dst_old_file.exists()){
				dst_old_file.delete();
			}
			item.save(context);
		}
		return item;
	}
}
