/*
 * Turns a LongSparseArray of Preset objects into an XML document and writes it to a stream the
 * caller supplies. write builds an empty DOM with one PH_PresetList root, lets each preset append
 * its own element under that root, then hands the whole tree to SimpleDomToXmlSerializer.
 */
package com.htc.photoenhancer.utility.preset;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.SimpleDomToXmlSerializer;

import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EffectPresetItemXMLWriter extends PresetItemXMLWriter {
	private static final String TAG = EffectPresetItemXMLWriter.class.getSimpleName();
	
	LongSparseArray<Preset> mPresetList;
	
	public EffectPresetItemXMLWriter(LongSparseArray<Preset> list) {
		mPresetList = list;
	}
	
	/**
	 * Returns true only after serialization finishes; any exception is printed and yields false.
	 * The stream is left open for the caller to close.
	 */
	public boolean write(Context context, FileOutputStream fos) {
		boolean success = false;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.newDocument();
			
			Element rootEle = dom.createElement("PH_PresetList");
			dom.appendChild(rootEle);
			

	    	// LongSparseArray keeps its keys sorted, so presets are written in ascending key
	    	// order.
	    	for(int i = 0; i < mPresetList.size(); i++) {
	    		Log.i(TAG, "createPresetElement, i=" + i);
	    		mPresetList.valueAt(i).appendToXml(context, dom, rootEle);
			}
	    	
		    SimpleDomToXmlSerializer serializer = new SimpleDomToXmlSerializer();
		    serializer.writeDocument(dom,fos);
		    
			success = true;
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return success;
	}
}
