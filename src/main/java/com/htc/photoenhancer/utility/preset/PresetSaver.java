/*
 * Writes the preset list to the app-private file Preset.xml on one background thread, shared
 * through a lazily created singleton. savePresetList only posts the work, so saves run one after
 * another in post order, and each one replaces the file.
 */
package com.htc.photoenhancer.utility.preset;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.LongSparseArray;

import com.htc.photoenhancer.Effect.Preset;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PresetSaver {
	private static PresetSaver sPresetSaver;

	public static PresetSaver getInstance(){
		if(sPresetSaver == null) {
			synchronized (PresetSaver.class) {
				if(sPresetSaver == null) {
					sPresetSaver = new PresetSaver();
				}
			}
		}
		
		return sPresetSaver;
	}
	
	private Handler mHandler; 
	
	private PresetSaver() {
		HandlerThread thread = new HandlerThread("PresetSaver");  
		 thread.start();
		 mHandler = new Handler(thread.getLooper());
	}

	/**
	 * The array is read when the task runs, not when it is posted, so changes made to it before
	 * then are written too.
	 */
	public void savePresetList(final Context context, final LongSparseArray<Preset> orderedPresetList) {
	    mHandler.post(new Runnable() {
			@Override
			public void run() {
			    FileOutputStream fOut = null;
			    // If the file cannot be opened, the error is printed and nothing is written.
			    try{
			    	fOut = context.openFileOutput("Preset.xml",
			                  Context.MODE_PRIVATE);
			    } catch (FileNotFoundException e) {
			          e.printStackTrace();
			    }
			    
			    if(fOut != null){
			    	EffectPresetItemXMLWriter writer = new EffectPresetItemXMLWriter(orderedPresetList);  
			    	writer.write(context, fOut);
			    	
			    	try {
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			    }
			}
	    });
	}
}
