/*
 * Keeps an ordered list of photo-enhancer presets in a HashMap keyed by position 0..n-1, where
 * each item's order equals its key. When the output name is "Preset.xml", loadSettingFile reads
 * the list from the app-private file or from a bundled raw resource, choosing the resource when
 * its root "ver" attribute is larger. The parser then appends a generated "Custom" item at the
 * end. Delete, move and append-custom edits renumber the keys and then call
 * outputPresetListToFile, whose background OutputXMLThread writes the list back to the private
 * file and reports through the Handler. Any other output name selects a hard-coded list whose
 * entries depend on flag bits and environment checks.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.photoenhancer.utility.EnviromentFlagUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instances are not self-loading: construct, call loadSettingFile, then read or edit through the
 * position-based accessors. Call release when done to stop the writer thread.
 */
public class PresetXML
{
    /**
     * Serves both as the log tag and as the name given to the writer thread in
     * outputPresetListToFile.
     */
    static final String TAG = PresetXML.class.getName();
        
    /**
     * Gates only the extra debug logging; error and warning logs are written regardless.
     */
    private boolean     DEBUG = true;

    /**
     * Used for private file I/O, raw resources, the localized custom-preset name and the intent
     * query in isLiveRetouchEnabled.
     */
    public Context mContext = null;

    /**
     * Map from position to preset. Readers and the writer loop over i from 0 to size()-1 and call
     * get(i), so the keys must stay contiguous from 0. The delete, move and append methods re-key
     * entries to keep that true.
     */
    HashMap<Integer, PHPresetItem>  lstSetting = null;
    /**
     * Root "ver" value taken from the last parsed list. The writer stores it unchanged, so a
     * written file later compares equal to a bundled list with the same version.
     */
    int                             m_nListVersion = 0;
    /**
     * Set to true when the list cannot be opened, tokenized or parsed. isIntial reports it, so
     * true means loading failed, not that loading succeeded.
     */
    private boolean                 bInitial = false;

    /* Custom Preset for Custom Filters */
    private static String                          NO_EFFECT_NAME = "No effect";
    /**
     * Filter index to attribute map, where each map holds a "name" key plus that filter's values.
     * It is only read here, and updateFilterValue edits the inner maps in place.
     */
    private Map<Integer, Map<String, String>>      mCustomFilters = null; // Use for the filters which are not in Preset.
    /**
     * Item that appendCustomFilter inserts just before the trailing "Custom" entry. The method
     * does nothing while this is null.
     */
    private PHPresetItem                           mCustomPreset = null;  // Use for the filters which are not in Preset.
    /**
     * Any non-zero value makes isCustomPresetExisted return true even when mCustomFilters is
     * empty.
     */
    private int                                    mCustomFilterFrameId = 0;

    /**
     * Receives message 0 when a write starts, message 3 when a write stops at a needPause check,
     * and 1003 messages from updateFilterUI.
     */
    Handler                                        mPEHandler = null;
    /**
     * Raw resource holding the bundled preset list, used only on the "Preset.xml" path.
     */
    private final int mRawResId;
    /**
     * Selects the behaviour. "Preset.xml" means parse XML, and the names handled in
     * getPHPresetItemMap select built-in lists. The writer thread also uses this value as the
     * private file name it overwrites.
     */
    final String mOutputFileName;
    
    /**
     * Writer thread, created on first use and stopped and cleared by release.
     */
    private OutputXMLThread previewThread = null;

    /**
     * Only stores the arguments. Because bInitial starts false and lstSetting starts null, the
     * constructor always logs a list size of 0; the caller must invoke loadSettingFile before any
     * accessor returns data.
     */
    public PresetXML(Context context, Handler handler, int resId, String outputFileName)
    {
        mContext = context;
        mPEHandler = handler;
        mOutputFileName = outputFileName;
        mRawResId = resId;
        if(bInitial)
            Log.i(TAG, "Initial Error");
        else{
            if(DEBUG)
                Log.d(TAG, "Preset list number = " + ((lstSetting != null) ? lstSetting.size() : 0));
        }
    }

    /**
     * Ends the writer before dropping the list, because taskFunction reads lstSetting. Afterwards
     * getPresetSize returns 0, getPresetItem returns null, and the edit methods that dereference
     * lstSetting would throw.
     */
    public void release()
    {
        if(null != previewThread){
            previewThread.endThread();
            previewThread = null;
        }
        
        if(lstSetting != null)
        {
            if(DEBUG)
                Log.d(TAG, "Release lstSetting");
            lstSetting.clear();
            lstSetting = null;
        }
    }

    /**
     * True only after a load or parse failure recorded in bInitial.
     */
    public boolean isIntial()
    {
        return bInitial;
    }
    

    /**
     * Returns 0 before loading or after release, otherwise the entry count. The trailing "Custom"
     * item is included on the XML path.
     */
    public int getPresetSize()
    {
        return (null == lstSetting ? 0 : lstSetting.size());
    }

    /**
     * Fills lstSetting. The flags argument matters only for the built-in lists. For "Preset.xml"
     * the source is the private file, unless it is missing, cannot be opened or is older than the
     * bundled resource, in which case the raw resource is used. A resource that cannot be opened
     * sets bInitial and returns, leaving the previous list untouched.
     */
    public void loadSettingFile(int flags) {
        
        /*
         * Get the built-in version and the local version, then compare them.
         */
        
        int resourceID = Integer.MAX_VALUE;
        String fileName = "";
        InputStream is = null;

        // Any name other than "Preset.xml" takes the built-in route. A name unknown to
        // getPHPresetItemMap leaves lstSetting null.
        if (!mOutputFileName.equals("Preset.xml")) {
            lstSetting =  getPHPresetItemMap(flags);
        } else {
            fileName = mOutputFileName;

            resourceID = mRawResId;
            Log.d(TAG, "loadSettingFile filepath = " + fileName);
            // openFileInput throws FileNotFoundException when the private file does not exist yet,
            // such as on first run. That sends control to the catch block below, which opens the
            // bundled resource instead.
            try{
                is = mContext.openFileInput(fileName);
                // isPresetListUpdate opens its own streams to compare versions. If the bundled
                // list is newer, the stream already opened on the local file is closed and
                // replaced, so the local edits are not read. For example, resource ver 4 and local
                // ver 3 means the resource is parsed.
                if(isPresetListUpdate())
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        Log.w(TAG, "loadSettingFile: InputStream close error");
                        e.printStackTrace();
                    }
                    is = mContext.getResources().openRawResource(resourceID);
                }
            }catch(Exception e){
                try{
                    Log.d(TAG, "loadSettingFile Preset.xml does not exist");
                    is = mContext.getResources().openRawResource(resourceID);
                    }catch (Resources.NotFoundException ne){
                        Log.e(TAG, "loadSettingFile: Preset settings file not found error");
                        bInitial = true;
                        ne.printStackTrace();
                        return;
                    }catch (Exception e1){
                        Log.e(TAG, "loadSettingFile: Preset settings error");
                        bInitial = true;
                        e1.printStackTrace();
                        return;
                    }
            }

            /* Load preset list according to the preset list XML file */
            lstSetting = getPHPresetItemMapFromInputStream(is);
            if(lstSetting == null)
            {
                Log.e(TAG, "loadSettingFile: Preset settings file parsing error");
                bInitial = true;
            }

            // The stream is closed here on both source paths because the parser only reads from it
            // and never closes it.
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "loadSettingFile: InputStream close error");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Flags of 0 request no optional entries in the built-in lists.
     */
    public void loadSettingFile() {
        loadSettingFile(0);
    }

    /**
     * Dispatches on an exact, case-sensitive match of the output name. "Preset.xml" and any
     * unlisted name return null, and no branch reads the XML resource.
     */
    public HashMap<Integer, PHPresetItem> getPHPresetItemMap(int flags) {

        if (mOutputFileName.equals("Frame.xml")) {
            return getFrameList(flags);
        } else if (mOutputFileName.equals("Retouch.xml")) {
            return getRetouchList(flags);
        } else if (mOutputFileName.equals("RetouchBeauty.xml")) {
            return getRetouchBeautyList(flags);
        } else if (mOutputFileName.equals("Transform.xml")) {
            return getTransformList(flags);
        } else if (mOutputFileName.equals("RetouchNo3D.xml")) {
            return getRetouchNo3DList(flags);
        }
        
        return null;
    }

    /**
     * Returns true only when the bundled list's "ver" is strictly greater than the local file's.
     * Equal versions keep the local file, so a list written back with the same version is
     * preferred on the next load. It is reached only after loadSettingFile has already opened the
     * local file successfully.
     */
    private boolean isPresetListUpdate()
    {
        String fileName = mOutputFileName;
        InputStream apkPresetList = mContext.getResources().openRawResource(mRawResId);
        InputStream localPresetList = null;
        try
        {
            localPresetList = mContext.openFileInput(fileName);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        // A root tag that is absent, or a "ver" attribute that is absent or not numeric, counts as
        // version 0 in either stream.
        int apkVer = getPresetListVersion(apkPresetList);
        int localVer = getPresetListVersion(localPresetList);
        boolean isUpdate = (apkVer > localVer);
        if(null != apkPresetList)
        {
            try
            {
                apkPresetList.close();
            }
            catch (IOException e)
            {
                Log.w(TAG, "isPresetListUpdate: apkPresetList InputStream close error");
                e.printStackTrace();
            }
        }
        if(null != localPresetList)
        {
            try
            {
                localPresetList.close();
            }
            catch (IOException e)
            {
                Log.w(TAG, "isPresetListUpdate: localPresetList InputStream close error");
                e.printStackTrace();
            }
        }
        
        return isUpdate;
    }
    /**
     * Advances token by token until the first start tag named PH_PresetList and parses its "ver"
     * attribute. It returns 0 on end of document, a token I/O error, a parser exception, or a
     * missing or non-integer attribute.
     */
    private int getPresetListVersion(InputStream xmlPresetList)
    {
        XmlPullParser parser = null;
        int nodeName = 0;
        String xmlTittle = "PH_PresetList";
        int ver = 0;
        try
        {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(xmlPresetList, null);
            nodeName = parser.getEventType();
            // The event type is tested before getName is called, so text and other non-tag tokens
            // never reach the string comparison.
            while(!(nodeName == XmlPullParser.START_TAG && parser.getName().equals(xmlTittle)))
            {
                try
                {
                    nodeName = parser.nextToken();
                    if(nodeName == XmlPullParser.END_DOCUMENT)
                        return ver;
                }
                catch (IOException e)
                {
                    Log.w(TAG, "getPresetListVersion: Xml get next token error");
                    e.printStackTrace();
                    return ver;
                }
            }
            try
            {
                // A missing attribute gives parseInt a null, which throws NumberFormatException;
                // the empty catch then leaves ver at 0.
                ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            }
            catch(Exception e)
            {
            }
        }
        catch(XmlPullParserException e)
        {
            Log.w(TAG, "getPresetListVersion: Xml parser error");
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Reuses one writer thread, created on the first request, and calls pauseThread then
     * resumeThread on it for each request. taskFunction checks the inherited needPause flag
     * between its stages and, when the flag is set, sends message 3 and skips the remaining
     * stages.
     */
    public void outputPresetListToFile()
    {
        if(null == previewThread)
            previewThread = new OutputXMLThread(TAG);
        if(DEBUG)
            Log.d(TAG,"outputPresetListToFile: PAUSE thread");
        previewThread.pauseThread();
        if(DEBUG)
            Log.d(TAG,"outputPresetListToFile: RESUME thread");
        previewThread.resumeThread();
    }

    /**
     * Background task that serializes lstSetting into a DOM and writes it to the private file
     * named mOutputFileName.
     */
    class OutputXMLThread extends TaskThread
    {   
        public OutputXMLThread(String name)
        {
            super(name);
        }
        
        /**
         * Runs in stages: signal start, build the root, add the presets, open the file, write.
         * needPause is checked between stages. The method returns false on every path.
         */
        @Override
        public boolean taskFunction()
        {
            FileOutputStream fos = null;
            if(mPEHandler == null)
            {
                Log.w(TAG, "taskFunction: mPEHandler is null");
            }
            else if(needPause)
            {
                mPEHandler.sendEmptyMessage(3);
            }
            else
            {
                // Message 0 is sent before any document work begins; a null handler skips the
                // whole write.
                mPEHandler.sendEmptyMessage(0);
                /* Output number = Current number of items in the list */
                Document doc = null;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try
                {
                    DocumentBuilder builder = dbf.newDocumentBuilder();
                    doc = builder.newDocument();
                }
                catch(ParserConfigurationException e)
                {
                    e.printStackTrace();
                }
                if(doc != null)
                {
                    String xmlTile = "PH_PresetList";
                    Element root = doc.createElement(xmlTile);
                    // Writes back the version read at load time, so the saved file keeps the
                    // bundled version number.
                    root.setAttribute("ver",
                        Integer.toString(m_nListVersion));
                    doc.appendChild(root);
                    if(needPause)
                    {
                        if(mPEHandler == null)
                            Log.w(TAG, "taskFunction: mPEHandler is null");
                        else
                            mPEHandler.sendEmptyMessage(3);
                    }
                    else
                    {
                        // Walks positions 0..size-1 and relies on contiguous keys. Entries named
                        // exactly "Custom" are skipped, because the parser always regenerates that
                        // item. createPresetElement is called outside any try block, so a
                        // NumberFormatException it throws ends the task before the file is opened.
                        for (int i = 0; lstSetting != null && i < lstSetting.size(); i++)
                        {
                            Log.i(TAG, "createPresetElement, i=" + i);
                            if(!isAddCustomPreset(i))
                                root.appendChild(createPresetElement(i, doc));
                        }
                        if(needPause)
                        {
                            if(mPEHandler == null)
                                Log.w(TAG, "taskFunction: mPEHandler is null");
                            else
                                mPEHandler.sendEmptyMessage(3);
                        }
                        else
                        {    
                            try
                            {
                                SimpleDomToXmlSerializer writer = new SimpleDomToXmlSerializer();
                                String fileName = mOutputFileName;
                                try
                                {
                                    // MODE_PRIVATE replaces any existing content of the file. If
                                    // opening fails, fos stays null and the failure is only
                                    // logged.
                                    fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                                }
                                catch(Exception e)
                                {
                                    Log.d(TAG, "taskFunction: filepath is not exist");
                                }
                                if(needPause)
                                {
                                    if(fos != null)
                                    {
                                        try
                                        {
                                            fos.close();
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    if(mPEHandler == null)
                                        Log.w(TAG, "taskFunction: mPEHandler is null");
                                    else
                                        mPEHandler.sendEmptyMessage(3);
                                    return false;
                                }
                                else
                                {
                                    // Any exception during serialization is caught below, and the
                                    // stream is still closed in the finally block.
                                    writer.writeDocument(doc, fos);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            finally
                            {
                                if(fos != null)
                                {
                                    try
                                    {
                                        fos.close();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                 }
                            }
                            System.gc();
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Builds a PH_Preset element with order, name and default attributes. It adds one Property
     * child for each properties index from 0 to size-1, carrying the index as "sequence". Numeric
     * attributes go through parseInt and back to a string, so "007" is written as "7", while a
     * missing or non-integer value throws NumberFormatException to the caller.
     */
    final Element createPresetElement(int index, Document doc)
    {
        Element preset = null;
        Element property = null;
        String tempAttrName = "";
        String tempAttrVal = "";
        Map<String, String> temp = null;
        String tempVal = null;

        Integer id = Integer.valueOf(index);
        Map<Integer, Map<String, String>> properties = getPropertiesByPresetId(id.intValue());
        preset = doc.createElement("PH_Preset");
        tempAttrName = "order";
        // For a missing position these getters fall back to order 0, a null name and default 0,
        // and the attributes are set before the null check below.
        tempAttrVal = Integer.toString(getOrderByPresetId(id.intValue()));
        preset.setAttribute(tempAttrName, tempAttrVal);

        tempAttrName = "name";
        tempAttrVal = getNameByPresetId(id.intValue());
        preset.setAttribute(tempAttrName, tempAttrVal);
        
        tempAttrName = "default";
        tempAttrVal = Integer.toString(getDefaultByPresetId(id.intValue()));
        preset.setAttribute(tempAttrName, tempAttrVal);

        // With no item at this position, the partly built element is dropped and null is returned.
        if(null == properties)
        {
            preset = null;
            return preset;
        }

        // Expects property indexes to be contiguous from 0. An index with no map, or with a map
        // lacking "name", is skipped, so its Property element is never appended.
        for (int filterIndex = 0; filterIndex < properties.size(); filterIndex++)
        {
            id = Integer.valueOf(filterIndex);
            property = doc.createElement("Property");

            temp = properties.get(id.intValue());
            if(null == temp)
            {
                temp = null;
                continue;
            }

            tempVal = temp.get("name");
            if(null == tempVal)
            {
                tempVal = null;
                continue;
            }

            tempAttrName = "name";
            property.setAttribute(tempAttrName, tempVal);
            tempAttrName = "sequence";
            // The index is written as "sequence", which the parser uses as the key when reading
            // the list back, so property positions survive a save and reload.
            property.setAttribute(tempAttrName,Integer.toString(filterIndex));
            Log.i(toString(), "name = " + tempVal + " sequence = " + Integer.toString(filterIndex));
            // Each known filter name writes its own attribute set. An unrecognised name still
            // produces a Property element carrying only name and sequence.
            if(tempVal.equals("PH_NoEffect"))
            {
                tempAttrName = "value";
                tempAttrVal = Integer.toString(Integer.parseInt(temp.get("value")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if(tempVal.equals("PH_AutoEnhance"))
            {
                tempAttrName = "value";
                tempAttrVal = Integer.toString(Integer.parseInt(temp.get("value")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if(tempVal.equals("PH_WhiteBalance"))
            {
                tempAttrName = "temp";
                tempAttrVal = Integer.toString(Integer.parseInt(temp
                        .get("temp")));
                property.setAttribute(tempAttrName, tempAttrVal);
                tempAttrName = "tint";
                tempAttrVal = Integer.toString(Integer.parseInt(temp
                        .get("tint")));
                property.setAttribute(tempAttrName, tempAttrVal);
                tempAttrName = "mode";
                tempAttrVal = Integer.toString(Integer.parseInt(temp
                        .get("mode")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if(tempVal.equals("PH_Levels"))
            {
                tempAttrName = "white";
                tempAttrVal = Integer.toString(Integer.parseInt(temp
                        .get("white")));
                property.setAttribute(tempAttrName, tempAttrVal);
                tempAttrName = "gray";
                tempAttrVal = Integer.toString(Integer.parseInt(temp
                        .get("gray")));
                property.setAttribute(tempAttrName, tempAttrVal);
                tempAttrName = "black";
                tempAttrVal = Integer.toString(Integer.parseInt(temp
                        .get("black")));
                property.setAttribute(tempAttrName, tempAttrVal);
                tempAttrName = "auto";
                tempAttrVal = Integer.toString(Integer.parseInt(temp.get("auto")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if(tempVal.equals("PH_Exposure"))
            {
                tempAttrName = "value";
                tempAttrVal = Integer.toString(Integer.parseInt(temp.get("value")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if(tempVal.equals("PH_Contrast"))
            {
                tempAttrName = "value";
                tempAttrVal = Integer.toString(Integer.parseInt(temp.get("value")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if(tempVal.equals("PH_Brightness"))
            {
                tempAttrName = "value";
                tempAttrVal = Integer.toString(Integer.parseInt(temp.get("value")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if(tempVal.equals("PH_Saturation"))
            {
                tempAttrName = "value";
                tempAttrVal = Integer.toString(Integer.parseInt(temp.get("value")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if(tempVal.equals("PH_Sharpness"))
            {
                tempAttrName = "value";
                tempAttrVal = Integer.toString(Integer.parseInt(temp.get("value")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if(tempVal.equals("PH_Noise"))
            {
                tempAttrName = "value";
                tempAttrVal = Integer.toString(Integer.parseInt(temp.get("value")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if(tempVal.equals("PH_Vignette"))
            {
                tempAttrName = "level";
                tempAttrVal = Integer.toString(Integer.parseInt(temp
                        .get("level")));
                property.setAttribute(tempAttrName, tempAttrVal);
                tempAttrName = "transition";
                tempAttrVal = Integer.toString(Integer.parseInt(temp
                        .get("transition")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }
            else if (tempVal.equals("PH_Frame"))
            {
                tempAttrName = "value";
                tempAttrVal = Integer.toString(Integer.parseInt(temp.get("value")));
                property.setAttribute(tempAttrName, tempAttrVal);
            }

            preset.appendChild(property);
            property = null;
            temp = null;
        }

        properties = null;

        return preset;
    }

    /**
     * Single pass over pull-parser events. The root tag sets m_nListVersion, PH_Preset creates an
     * item with its name and default, and Property adds its attributes to the current item. On the
     * closing PH_Preset tag, the item is stored at the next position unless its name is null or
     * matches the localized custom-preset name. A generated "Custom" item is always appended last.
     */
    public HashMap<Integer, PHPresetItem> getPHPresetItemMapFromInputStream(
            InputStream is) {
        XmlPullParser parser = null;
        Integer orderValue = Integer.valueOf(0);
        int attrsNum = 0;
        int evtType = 0;
        String xmlName = "";
        String xmlTittle = "PH_PresetList";
        String xmlHeader = "PH_Preset";
        String xmlBody = "Property";
        String attrKey = "";
        String attrValue = "";
        PHPresetItem preSetItem = null;
        HashMap<Integer, PHPresetItem> lstSetting = null;
        
        // append the next number for each preset
        int countPreset = 0;
        
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, null);
            // Presets read before a tokenizer I/O error remain in the returned map, with bInitial
            // set.
            orderValue = Integer.valueOf(0);
            lstSetting = new HashMap<Integer, PHPresetItem>();
            evtType = parser.getEventType();
            if(DEBUG)
                Log.d(TAG, "getPHPresetItemMapFromInputStream : get all presets start");
            while (evtType != XmlPullParser.END_DOCUMENT) {
                if (evtType == XmlPullParser.START_TAG) {
                    xmlName = parser.getName();
                    if (xmlName.equals(xmlTittle)) {
                        try {
                            // A root tag without a numeric "ver" resets the shared version to 0,
                            // which the writer will then save.
                            m_nListVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
                        } catch (Exception e) {
                            m_nListVersion = 0;
                        }
                    } else if (xmlName.equals(xmlHeader)) {
                        preSetItem = new PHPresetItem();

                        if (preSetItem != null) {
                            preSetItem.setName(parser.getAttributeValue(null,
                                    "name"));

                            try {
                                preSetItem
                                        .setDefault(Integer.parseInt(parser
                                                .getAttributeValue(null,
                                                        "default")));
                            } catch (Exception e) {
                                // A missing or non-numeric default attribute becomes 0.
                                preSetItem.setDefault(0);
                            }
                        }
                    } else if (xmlName.equals(xmlBody)) {
                        Map<String, String> propertyMap = null;
                        // A Property without a numeric "sequence" is stored at 0. A later Property
                        // with the same sequence replaces the earlier one in that preset.
                        Integer sequence = 0;
                        try {
                            sequence = Integer.parseInt(parser.getAttributeValue(null, "sequence"));
                        } catch (Exception e) {
                            Log.d(TAG, "getPHPresetItemMapFromInputStream: No sequence. Set to 0, " + e);
                            sequence = 0;
                        }
                        // Every attribute except "sequence" is copied as a string. If "sequence"
                        // is the only attribute, propertyMap stays null and a null map is stored,
                        // which createPresetElement later skips.
                        for(attrsNum = 0;attrsNum < parser.getAttributeCount();attrsNum++) {
                            attrKey = parser.getAttributeName(attrsNum);
                            attrValue = parser.getAttributeValue(attrsNum);
                            if (!"sequence".equals(attrKey)) {
                                if (propertyMap == null) {
                                    propertyMap = new HashMap<String, String>(7);
                                }
                                propertyMap.put(attrKey, attrValue);
                            }
                        }
                        if (preSetItem != null) {
                           preSetItem.setPropertyById(sequence, propertyMap);
                        }
                        propertyMap = null;
                    }
                } else if (evtType == XmlPullParser.END_TAG) {
                    xmlName = parser.getName();
                    if (xmlName.equals(xmlHeader)) {
                        if (preSetItem != null) {
                            xmlName = preSetItem.getName();
                            if (xmlName != null) {
                                if (!xmlName.equalsIgnoreCase(mContext
                                        .getString(R.string.photo_enhancer_custom_preset_name))) {
                                    // Positions come from document order and a running counter,
                                    // not from the "order" attribute that createPresetElement
                                    // writes. For example, presets A, B, then the localized custom
                                    // name, then C give A=0, B=1 and C=2, and the custom entry is
                                    // dropped.
                                    preSetItem.setOrder(countPreset);
                                    countPreset++;
                                    lstSetting.put(preSetItem.getOrder(),
                                            preSetItem);
                                }
                            }
                        }
                    }
                }
                try {
                    evtType = parser.nextToken();
                } catch (IOException e) {
                    Log.e(TAG,
                            "getPHPresetItemMapFromInputStream: Xml get next token error");
                    bInitial = true;
                    e.printStackTrace();
                    break;
                }
            }
        } catch (XmlPullParserException e2) {
            Log.e(TAG, "getPHPresetItemMapFromInputStream: Xml parser error");
            bInitial = true;
            e2.printStackTrace();
        }

        // Runs even after an I/O error stopped the loop, so the map ends with "Custom" at position
        // countPreset. In the example above, that is position 3 and the size is 4.
        PHPresetItem customPresetItem = this.generateAddCustomItem();
        customPresetItem.setOrder(countPreset);
        lstSetting.put(customPresetItem.getOrder(), customPresetItem);

        return lstSetting;
    }

    /**
     * Builds the "Custom" item with one property map per entry of PEConst.FILTER_NAMES_RES, keyed
     * by that entry's index. Each recognised filter resource gets a name and starting values, such
     * as levels white 255, gray 128 and black 0, saturation 100, and vignette level 250 with
     * transition 100. An unrecognised resource still gets an empty map, so the property indexes
     * stay contiguous.
     */
    private PHPresetItem generateAddCustomItem () {

        PHPresetItem CustomItem = new PHPresetItem();
        for(int filterIndex = 0; filterIndex < PEConst.FILTER_NAMES_RES.length; filterIndex++) {
            Integer filterId = Integer.valueOf(filterIndex);
            Map<String, String> temp = new HashMap<String, String>(7);
            int filterNameRes = PEConst.FILTER_NAMES_RES[filterId];
            
            if (filterNameRes == R.string.photo_enhancer_filter_auto_enhance){
                temp.put("name", "PH_AutoEnhance");
                temp.put("value", String.valueOf(0));
            }
            else if (filterNameRes == R.string.photo_enhancer_filter_white_balance){
                temp.put("name", "PH_WhiteBalance");
                temp.put("temp", String.valueOf(0));
                temp.put("tint", String.valueOf(0));
                temp.put("mode", String.valueOf(0));
            }
            else if (filterNameRes == R.string.photo_enhancer_filter_levels){
                temp.put("name", "PH_Levels");
                temp.put("white", String.valueOf(255));
                temp.put("gray", String.valueOf(128));
                temp.put("black", String.valueOf(0));
                temp.put("auto", String.valueOf(0));
            }
            else if (filterNameRes == R.string.photo_enhancer_filter_exposure){
                temp.put("name", "PH_Exposure");
                temp.put("value", String.valueOf(0));
            }
            else if (filterNameRes == R.string.photo_enhancer_filter_contrast){
                temp.put("name", "PH_Contrast");
                temp.put("value", String.valueOf(0));
            }
            else if (filterNameRes == R.string.enhancer_comm_nn_brightness){
                temp.put("name", "PH_Brightness");
                temp.put("value", String.valueOf(0));
            }
            else if (filterNameRes == R.string.photo_enhancer_filter_saturation){
                temp.put("name", "PH_Saturation");
                temp.put("value", String.valueOf(100));
            }
            else if (filterNameRes == R.string.photo_enhancer_filter_sharpness){
                temp.put("name", "PH_Sharpness");
                temp.put("value", String.valueOf(0));
            }
            else if (filterNameRes == R.string.photo_enhancer_filter_noise){
                temp.put("name", "PH_Noise");
                temp.put("value", String.valueOf(0));
            }
            else if (filterNameRes == R.string.photo_enhancer_filter_vignette){
                temp.put("name", "PH_Vignette");
                temp.put("level", String.valueOf(250));
                temp.put("transition", String.valueOf(100));
            }

            if(null != CustomItem && null != temp)
                CustomItem.setPropertyById(filterId, temp);

            temp = null;
        }
        // The name is the literal "Custom", which isAddCustomPreset and the writer test for,
        // rather than the localized string the parser filters on.
        CustomItem.setDefault(1);
        CustomItem.setName("Custom");

        return CustomItem;
    }

    /**
     * Lookup by position key; returns null before loading, after release, or for a position
     * outside the map.
     */
    public PHPresetItem getPresetItem(int id)
    {
        if(null == lstSetting)
            return null;
        else
            return lstSetting.get(Integer.valueOf(id));
    }

    /**
     * Returns the item's live property map, not a copy, so changes to it alter the stored preset.
     */
    public Map<Integer, Map<String, String>> getPropertiesByPresetId(int id)
    {
        Map<Integer, Map<String, String>> properties = null;
        PHPresetItem presetItem = getPresetItem(id);
        
        if(presetItem == null)
            properties = null;
        else
            properties = presetItem.getProperties();
        return properties;
    }

    /**
     * Null when the position has no item or the item has no name.
     */
    public String getNameByPresetId(int id)
    {
        String name = null;
        PHPresetItem presetItem = getPresetItem(id);
        if(null == presetItem)
            name = null;
        else
            name = presetItem.getName();
        return name;
    }

    /**
     * Returns 0 both for a missing item and for the item at position 0, so the two cases cannot be
     * told apart.
     */
    public int getOrderByPresetId(int id)
    {
        int order = 0;
        PHPresetItem presetItem = getPresetItem(id);
        if(null == presetItem)
            order = 0;
        else
            order = presetItem.getOrder();
        return order;
    }

    /**
     * Returns the stored int flag, which the built-in lists and the generated "Custom" item set to
     * 1, and 0 when the item is missing.
     */
    public int getDefaultByPresetId(int id)
    {
        int defaultValue = 0;
        PHPresetItem presetItem = getPresetItem(id);
        if(null == presetItem)
            defaultValue = 0;
        else
            defaultValue = presetItem.isDefault();
        return defaultValue;
    }

    /**
     * Case-sensitive comparison with NO_EFFECT_NAME; a missing position or null name gives false.
     */
    public boolean isNoEffectPreset(int id) {
        String presetName = this.getNameByPresetId(id);

        if (null == presetName)
            return false;

        return presetName.equals(NO_EFFECT_NAME);
    }


    /**
     * Matches the literal name given by generateAddCustomItem. The writer uses this to leave that
     * generated item out of the saved list.
     */
    public boolean isAddCustomPreset(int id) {
        String presetName = this.getNameByPresetId(id);

        if (null == presetName)
            return false;

        return presetName.equals("Custom");
    }

    /**
     * Removes one position and shifts every later entry down by one so the keys stay contiguous,
     * then schedules a write. For example, with size 5, deleting 1 moves 2→1, 3→2 and 4→3.
     * Positions at or above size are ignored, and lstSetting must be loaded.
     */
    public void deletePresetByPresetId(int delId)
    {
        PHPresetItem temp = null;
        if (delId < this.lstSetting.size()) {
            int size = this.lstSetting.size();
            this.lstSetting.remove(Integer.valueOf(delId));

            // Ascending order ensures each target key i-1 has just been vacated, either by the
            // removal above or by the previous iteration, before it is filled.
            for (int i = delId + 1; i < size; i++) {
                temp = this.lstSetting.get(Integer.valueOf(i));
                if (null != temp) {
                    temp.setOrder(i - 1);
                    this.lstSetting.put(Integer.valueOf(temp.getOrder()),
                            temp);
                    this.lstSetting.remove(Integer.valueOf(i));
                }
            }

            this.outputPresetListToFile();
        }
    }

    /**
     * Moves one entry to newPresetId and shifts the entries in between by one. For example, moving
     * 4→1 shifts 3,2,1 up to 4,3,2, while moving 1→3 shifts 2,3 down to 1,2. The item is then
     * placed at the target and a write is scheduled. Only the source position is range-checked.
     */
    public void movePresetByPresetId(int oldPresetId, int newPresetId)
    {
        PHPresetItem oldPresetItem = null;
        PHPresetItem temp = null;
        int i;

        if(oldPresetId >= lstSetting.size()) {
            Log.e(TAG, "movePresetByPresetId: srcId >= lstSetting.size()");
            return;
        }

        oldPresetItem = lstSetting.get(Integer.valueOf(oldPresetId));
        if(null == oldPresetItem) {
            Log.e(TAG, "movePresetByPresetId: null == oldPresetItem");
            return;
        }

        if(oldPresetId > newPresetId)
        {
            // Descending order fills key i+1 first. That key either held the moving item, which is
            // already saved in oldPresetItem, or was emptied by the previous iteration.
            for (i = oldPresetId - 1; i >= newPresetId; i--) {
                temp = lstSetting.get(Integer.valueOf(i));
                if(null != temp){
                    temp.setOrder(i + 1);
                    lstSetting.put(Integer.valueOf(i + 1),temp);
                    lstSetting.remove(Integer.valueOf(i));
                }
            }

        }
        else if(newPresetId > oldPresetId)
        {
            // Ascending order fills key i-1, which the previous iteration or the lifted source has
            // already freed.
            for (i = oldPresetId + 1; i <= newPresetId; i++) {
                Log.d(TAG, "movePresetByPresetId, i=" + i);
                temp = lstSetting.get(Integer.valueOf(i));
                if(null != temp){
                    temp.setOrder(i - 1);
                    lstSetting.put(Integer.valueOf(i - 1),temp);
                    lstSetting.remove(Integer.valueOf(i));
                }
            }    
        }

        // Setting the order and re-putting the item keeps key and order equal. When the two ids
        // are the same, nothing shifts, but the item is still re-put and a write is still
        // scheduled.
        oldPresetItem.setOrder(newPresetId);

        lstSetting.put(Integer.valueOf(newPresetId), oldPresetItem);

        outputPresetListToFile();
    }

    /**
     * Does nothing while mCustomFilters is null. Otherwise it finds the entry whose "name" equals
     * the effect name returned for filterId, taking the last match because the loop has no break,
     * and edits that map in place. Only keys that belong to that effect and are non-null in value
     * are copied, so a white-balance update of {"temp":"5"} changes only temp. Nothing is written
     * to disk.
     */
    public void updateFilterValue(int filterId, Map<String, String> value) {
        if (this.mCustomFilters != null) {

            String effectName = PEUtils.getEffectNameById(filterId);
            if (null == effectName) {
                Log.e(TAG, "updateFilterValue: null == effectName");
                return;
            }

            Map<String, String> filterValue = null;
            for(int i = 0;i < this.mCustomFilters.size(); i++) {
                Map<String, String> temp = this.mCustomFilters.get(Integer.valueOf(i));
                if ((temp != null)
                        && (effectName.equals(temp.get("name")))) {
                    filterValue = temp;
                }
            }

            if (filterValue != null) {

                // PH_Frame is the only branch that copies without a null check, so a missing
                // "value" stores null.
                if (effectName.equals("PH_Frame")) {
                    filterValue.put("value", value.get("value"));
                }
                else if (effectName.equals("PH_AutoEnhance")){
                    if(null != value.get("value"))
                        filterValue.put("value", value.get("value"));
                }
                else if (effectName.equals("PH_WhiteBalance")){
                    if(null != value.get("temp"))
                        filterValue.put("temp", value.get("temp"));
                    if(null != value.get("tint"))
                        filterValue.put("tint", value.get("tint"));
                    if(null != value.get("mode"))
                        filterValue.put("mode", value.get("mode"));
                }
                else if (effectName.equals("PH_Exposure")){
                    if(null != value.get("value"))
                        filterValue.put("value", value.get("value"));
                }
                else if (effectName.equals("PH_Contrast")){
                    if(null != value.get("value"))
                        filterValue.put("value", value.get("value"));
                }
                else if (effectName.equals("PH_Brightness")){
                    if(null != value.get("value"))
                        filterValue.put("value", value.get("value"));
                }
                else if (effectName.equals("PH_Saturation")){
                    if(null != value.get("value"))
                        filterValue.put("value", value.get("value"));
                }
                else if (effectName.equals("PH_Sharpness")){
                    if(null != value.get("value"))
                        filterValue.put("value", value.get("value"));
                }
                else if (effectName.equals("PH_Noise")){
                    if(null != value.get("value"))
                        filterValue.put("value", value.get("value"));
                }
                else if (effectName.equals("PH_Vignette")){
                    if(null != value.get("level"))
                        filterValue.put("level", value.get("level"));
                    if(null != value.get("transition"))
                        filterValue.put("transition", value.get("transition"));
                }
                else if (effectName.equals("PH_Levels")){
                    if(null != value.get("white"))
                        filterValue.put("white", value.get("white"));
                    if(null != value.get("gray"))
                        filterValue.put("gray", value.get("gray"));
                    if(null != value.get("black"))
                        filterValue.put("black", value.get("black"));
                    if(null != value.get("auto"))
                        filterValue.put("auto", value.get("auto"));
                }

                filterValue = null;
            }
            return;
        }
    }

    /**
     * Sends UI updates for each custom-filter index from 0 to size-1, so those indexes must be
     * contiguous; a null mCustomFilters sends nothing.
     */
    public void updateFilterUI() {
        if (this.mCustomFilters != null) {
            for (int i = 0; i < this.mCustomFilters.size();i++) {
                this.updateFilterUI(i);
            }
        }
    }

    /**
     * Sends Handler messages with what=1003, arg1 set to the id returned by
     * PEUtils.getFilterIdByName, and obj set to a string value. Filters with several parameters
     * send one message per parameter, with arg2 identifying the parameter. Ids that match no
     * branch send nothing, and a null mPEHandler would throw here.
     */
    private void updateFilterUI(int i) {
        Map<String, String> filterProperties = this.mCustomFilters.get(i);
        if (filterProperties != null) {

            int id = PEUtils.getFilterIdByName(filterProperties.get("name"));

            if ((id == 100) || (id == 116)
                    || (id == 117)
                    || (id == 118)
                    || (id == 119)
                    || (id == 120)
                    || (id == 121)) {
                Message msg = new Message();
                msg.what = 1003;
                msg.arg1 = id;
                msg.obj = filterProperties.get("value");
                mPEHandler.sendMessage(msg);
            }
            else if (id == 101) {
                Message msg = new Message();
                msg.what = 1003;
                msg.arg1 = id;
                msg.arg2 = 102;
                msg.obj = filterProperties.get("temp");
                mPEHandler.sendMessage(msg);
                
                msg = new Message();
                msg.what = 1003;
                msg.arg1 = id;
                msg.arg2 = 103;
                msg.obj = filterProperties.get("tint");
                mPEHandler.sendMessage(msg);
                
                msg = new Message();
                msg.what = 1003;
                msg.arg1 = id;
                msg.arg2 = 104;
                msg.obj = filterProperties.get("mode");
                mPEHandler.sendMessage(msg);
            }
            else if (id == 112) {
                // Any of white, black or gray being missing or non-numeric throws
                // NumberFormatException before any levels message is sent.
                String white = filterProperties.get("white");
                String black = filterProperties.get("black");
                String gray = filterProperties.get("gray");
                int whiteV = Integer.parseInt(white);
                int blackV = Integer.parseInt(black);
                int grayV = Integer.parseInt(gray);
                Message msg = new Message();
                msg.what = 1003;
                msg.arg1 = id;
                msg.arg2 = 113;
                // White and black are scaled from 0–255 to 0–1, and gray becomes its position
                // between black and white. For example, 255, 0 and 128 give "1.0", "0.0" and
                // "0.5019608". Float division never throws, so white equal to black gives "NaN" or
                // "Infinity".
                msg.obj = Float.toString(whiteV * 1.0F / 255.0F);
                mPEHandler.sendMessage(msg);
                
                msg = new Message();
                msg.what = 1003;
                msg.arg1 = id;
                msg.arg2 = 115;
                msg.obj = Float.toString(blackV * 1.0F / 255.0F);
                mPEHandler.sendMessage(msg);
                
                msg = new Message();
                msg.what = 1003;
                msg.arg1 = id;
                msg.arg2 = 114;
                msg.obj = Float.toString((grayV - blackV) * 1.0F / (whiteV - blackV));
                mPEHandler.sendMessage(msg);
            }
            else if (id == 122) {
                Message msg = new Message();
                msg.what = 1003;
                msg.arg1 = id;
                msg.arg2 = 123;
                msg.obj = filterProperties.get("level");
                mPEHandler.sendMessage(msg);
                
                msg = new Message();
                msg.what = 1003;
                msg.arg1 = id;
                msg.arg2 = 124;
                msg.obj = filterProperties.get("transition");
                mPEHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs only when mCustomPreset is set and custom filters exist. It first deletes the first
     * entry whose name equals mCustomPreset's name, then moves the last entry, expected to be the
     * generated "Custom" item, from n-1 to n, and stores mCustomPreset at n-1. For example, with
     * keys 0..5 and "Custom" at 5, "Custom" ends at 6 and the custom preset at 5. It returns null
     * when nothing was done.
     */
    public PHPresetItem appendCustomFilter(int filterId) {

        if (this.mCustomPreset != null && this.isCustomPresetExisted()) {
            /* Delete the original custom preset first */
            int size = this.getPresetSize();
            boolean isExisted = false;
            // isExisted only mirrors name equality for the current position, so the loop deletes
            // at the first position whose name matches and then stops.
            for (int i = 0; i < size; i++) {
                String name = this.getNameByPresetId(i);
                if (null != name) {
                    if (name.equals(this.mCustomPreset.getName())) {
                        isExisted = true;
                    } else {
                        isExisted = false;
                    }
                    if (isExisted) {
                        this.deletePresetByPresetId(i);
                        break;
                    }
                }
            }

            // Size is read again because the delete above may have shrunk the list by one.
            int n = this.getPresetSize();
            PHPresetItem addPresetItem = this.lstSetting
                    .remove(Integer.valueOf(n - 1));
            addPresetItem.setOrder(n);
            this.lstSetting.put(Integer.valueOf(addPresetItem.getOrder()),
                    addPresetItem);

            this.mCustomPreset.setOrder(n - 1);

            // Assigns the mCustomFilters map itself rather than a copy, so later updateFilterValue
            // edits also change the stored preset's properties.
            this.mCustomPreset.setProperties(this.mCustomFilters);

            this.lstSetting.put(Integer.valueOf(this.mCustomPreset.getOrder()),
                    this.mCustomPreset);

            // deletePresetByPresetId may already have scheduled a write, so one call can request
            // two writes.
            this.outputPresetListToFile();

            return this.mCustomPreset;

        }
        return null;
    }

    /**
     * A non-zero frame id counts as an existing custom preset even when there are no filter
     * entries.
     */
    public boolean isCustomPresetExisted() {
        return (this.getCustomFiltersSize() != 0 || this.mCustomFilterFrameId != 0);
    }

    public int getCustomFiltersSize() {
        return (this.mCustomFilters == null ? 0 : this.mCustomFilters.size());
    }

    /**
     * Returns the live map, or null; callers that change it change the state used by
     * updateFilterValue and appendCustomFilter.
     */
    public Map<Integer, Map<String, String>> getCustomFilter() {
        return this.mCustomFilters;
    }

    /**
     * Returns 0 when no custom preset is set, which is also a valid position.
     */
    public int getLatestCustomEffectPosition() {
        return (this.mCustomPreset != null ? this.mCustomPreset.getOrder() : 0);
    }

    
    /**
     * Always the same seven named entries at positions 0..6, each with default 1 and no
     * properties; flags are not read.
     */
    public HashMap<Integer, PHPresetItem> getFrameList(int flags) {
        HashMap<Integer, PHPresetItem> frameList = new HashMap<Integer, PHPresetItem>();
        PHPresetItem frameItem_postcard = new PHPresetItem();
        frameItem_postcard.setDefault(1);
        frameItem_postcard.setName("Postcard");
        frameItem_postcard.setOrder(0);
        frameList.put(frameItem_postcard.getOrder(), frameItem_postcard);
        
        PHPresetItem frameItem_memo = new PHPresetItem();
        frameItem_memo.setDefault(1);
        frameItem_memo.setName("Memo");
        frameItem_memo.setOrder(1);
        frameList.put(frameItem_memo.getOrder(), frameItem_memo);
        
        PHPresetItem frameItem_memories = new PHPresetItem();
        frameItem_memories.setDefault(1);
        frameItem_memories.setName("Memories");
        frameItem_memories.setOrder(2);
        frameList.put(frameItem_memories.getOrder(), frameItem_memories);
        
        PHPresetItem frameItem_splash = new PHPresetItem();
        frameItem_splash.setDefault(1);
        frameItem_splash.setName("Splash");
        frameItem_splash.setOrder(3);
        frameList.put(frameItem_splash.getOrder(), frameItem_splash);
        
        PHPresetItem frameItem_airmail = new PHPresetItem();
        frameItem_airmail.setDefault(1);
        frameItem_airmail.setName("Airmail");
        frameItem_airmail.setOrder(4);
        frameList.put(frameItem_airmail.getOrder(), frameItem_airmail);
        
        PHPresetItem frameItem_montage = new PHPresetItem();
        frameItem_montage.setDefault(1);
        frameItem_montage.setName("Montage");
        frameItem_montage.setOrder(5);
        frameList.put(frameItem_montage.getOrder(), frameItem_montage);
        
        PHPresetItem frameItem_crease = new PHPresetItem();
        frameItem_crease.setDefault(1);
        frameItem_crease.setName("Crease");
        frameItem_crease.setOrder(6);
        frameList.put(frameItem_crease.getOrder(), frameItem_crease);
        
        return frameList;
    }
    
    /**
     * Six fixed entries take positions 0..5. Bit 8 adds Joint, bit 1 adds GIF Creator, and bit 2
     * plus isLiveRetouchEnabled adds three more, each taking the next position. Face Morph and
     * Beautify always come last. With flags 0 there are 8 entries (0..7); with flags 11 and live
     * retouch available there are 13, and Beautify lands at 12.
     */
    public HashMap<Integer, PHPresetItem> getRetouchList(int flags) {
        HashMap<Integer, PHPresetItem> retouchList = new HashMap<Integer, PHPresetItem>();
        PHPresetItem retouchItem_portrait = new PHPresetItem();
        retouchItem_portrait.setDefault(1);
        retouchItem_portrait.setName("Refocus");
        retouchItem_portrait.setOrder(0);
        retouchList.put(retouchItem_portrait.getOrder(), retouchItem_portrait);
        
        PHPresetItem retouchItem_backgroundFilter = new PHPresetItem();
        retouchItem_backgroundFilter.setDefault(1);
        retouchItem_backgroundFilter.setName("Background filter");
        retouchItem_backgroundFilter.setOrder(1);
        retouchList.put(retouchItem_backgroundFilter.getOrder(), retouchItem_backgroundFilter);
        
        PHPresetItem retouchItem_seasons = new PHPresetItem();
        retouchItem_seasons.setDefault(1);
        retouchItem_seasons.setName("Seasons");
        retouchItem_seasons.setOrder(2);
        retouchList.put(retouchItem_seasons.getOrder(), retouchItem_seasons);
        
        PHPresetItem retouchItem_macro3D = new PHPresetItem();
        retouchItem_macro3D.setDefault(1);
        retouchItem_macro3D.setName("3D macro");
        retouchItem_macro3D.setOrder(3);
        retouchList.put(retouchItem_macro3D.getOrder(), retouchItem_macro3D);
        
        PHPresetItem retouchItem_sticker = new PHPresetItem();
        retouchItem_sticker.setDefault(1);
        retouchItem_sticker.setName("Sticker");
        retouchItem_sticker.setOrder(4);
        retouchList.put(retouchItem_sticker.getOrder(), retouchItem_sticker);
        
        PHPresetItem retouchItem_matting = new PHPresetItem();
        retouchItem_matting.setDefault(1);
        retouchItem_matting.setName("Matting");
        retouchItem_matting.setOrder(5);
        retouchList.put(retouchItem_matting.getOrder(), retouchItem_matting);
        
        int orderIndex = 6;
        
        if (8 == (flags & 8)) {
            PHPresetItem retouchItem_joint = new PHPresetItem();
            retouchItem_joint.setDefault(1);
            retouchItem_joint.setName("Joint");
            retouchItem_joint.setOrder(orderIndex);
            retouchList.put(retouchItem_joint.getOrder(), retouchItem_joint);
            orderIndex++;
        }
        
        // Unlike getRetouchNo3DList, GIF Creator depends only on the flag bit here, with no
        // environment check.
        if (1 == (flags & 1)) {
            PHPresetItem retouchItem_gifCreator = new PHPresetItem();
            retouchItem_gifCreator.setDefault(1);
            retouchItem_gifCreator.setName("GIF Creator");
            retouchItem_gifCreator.setOrder(orderIndex);
            retouchList.put(retouchItem_gifCreator.getOrder(), retouchItem_gifCreator);
            orderIndex++;
        }
        
        if (isLiveRetouchEnabled(mContext) && (2 == (flags & 2))) {
            PHPresetItem retouchItem_timeBreakPic = new PHPresetItem();
            retouchItem_timeBreakPic.setDefault(1);
            retouchItem_timeBreakPic.setName("Time break");
            retouchItem_timeBreakPic.setOrder(orderIndex);
            retouchList.put(retouchItem_timeBreakPic.getOrder(), retouchItem_timeBreakPic);
            orderIndex++;
            
            PHPresetItem retouchItem_groupRetouch = new PHPresetItem();
            retouchItem_groupRetouch.setDefault(1);
            retouchItem_groupRetouch.setName("Group retouch");
            retouchItem_groupRetouch.setOrder(orderIndex);
            retouchList.put(retouchItem_groupRetouch.getOrder(), retouchItem_groupRetouch);
            orderIndex++;
            
            PHPresetItem retouchItem_objectRemoval = new PHPresetItem();
            retouchItem_objectRemoval.setDefault(1);
            retouchItem_objectRemoval.setName("Object removal");
            retouchItem_objectRemoval.setOrder(orderIndex);
            retouchList.put(retouchItem_objectRemoval.getOrder(), retouchItem_objectRemoval);
            orderIndex++;
        }
        
        PHPresetItem retouchItem_faceMorph = new PHPresetItem();
        retouchItem_faceMorph.setDefault(1);
        retouchItem_faceMorph.setName("Face Morph");
        retouchItem_faceMorph.setOrder(orderIndex);
        retouchList.put(retouchItem_faceMorph.getOrder(), retouchItem_faceMorph);
        orderIndex++;
        
        PHPresetItem retouchItem_beautify = new PHPresetItem();
        retouchItem_beautify.setDefault(1);
        retouchItem_beautify.setName("Beautify");
        retouchItem_beautify.setOrder(orderIndex);
        retouchList.put(retouchItem_beautify.getOrder(), retouchItem_beautify);
        
        return retouchList;
    }
     
    /**
     * Bit 0x10 puts "Face Morph" at position 0 and shifts the seven fixed entries to 1..7. Without
     * the bit they occupy 0..6.
     */
    public HashMap<Integer, PHPresetItem> getRetouchBeautyList(int flags) {
        HashMap<Integer, PHPresetItem> beautyList = new HashMap<Integer, PHPresetItem>();
        
        int orderIndex = 0;
        if (16 == (flags & 0x10)) {
            PHPresetItem beautyItem_autoPortrait = new PHPresetItem();
            beautyItem_autoPortrait.setDefault(1);
            beautyItem_autoPortrait.setName("Face Morph");
            beautyItem_autoPortrait.setOrder(orderIndex);
            beautyList.put(beautyItem_autoPortrait.getOrder(), beautyItem_autoPortrait);
            orderIndex++;
        }

        PHPresetItem beautyItem_skinSmoothness = new PHPresetItem();
        beautyItem_skinSmoothness.setDefault(1);
        beautyItem_skinSmoothness.setName("Skin smoothness");
        beautyItem_skinSmoothness.setOrder(orderIndex);
        beautyList.put(beautyItem_skinSmoothness.getOrder(), beautyItem_skinSmoothness);
        orderIndex++;

        PHPresetItem presetItem_lighting= new PHPresetItem();
        presetItem_lighting.setDefault(1);
        presetItem_lighting.setName("Lighting");
        presetItem_lighting.setOrder(orderIndex);
        beautyList.put(presetItem_lighting.getOrder(), presetItem_lighting);
        orderIndex++;

        PHPresetItem beautyItem_faceContour = new PHPresetItem();
        beautyItem_faceContour.setDefault(1);
        beautyItem_faceContour.setName("Face contour");
        beautyItem_faceContour.setOrder(orderIndex);
        beautyList.put(beautyItem_faceContour.getOrder(), beautyItem_faceContour);
        orderIndex++;

        PHPresetItem beautyItem_eyeEnhancer = new PHPresetItem();
        beautyItem_eyeEnhancer.setDefault(1);
        beautyItem_eyeEnhancer.setName("Eye enhancer");
        beautyItem_eyeEnhancer.setOrder(orderIndex);
        beautyList.put(beautyItem_eyeEnhancer.getOrder(), beautyItem_eyeEnhancer);
        orderIndex++;

        PHPresetItem beautyItem_removeRedEye = new PHPresetItem();
        beautyItem_removeRedEye.setDefault(1);
        beautyItem_removeRedEye.setName("Red eye removal");
        beautyItem_removeRedEye.setOrder(orderIndex);
        beautyList.put(beautyItem_removeRedEye.getOrder(), beautyItem_removeRedEye);
        orderIndex++;

        PHPresetItem beautyItem_eyeBrightening = new PHPresetItem();
        beautyItem_eyeBrightening.setDefault(1);
        beautyItem_eyeBrightening.setName("Eye brightening");
        beautyItem_eyeBrightening.setOrder(orderIndex);
        beautyList.put(beautyItem_eyeBrightening.getOrder(), beautyItem_eyeBrightening);
        orderIndex++;

        PHPresetItem beautyItem_antiShine = new PHPresetItem();
        beautyItem_antiShine.setDefault(1);
        beautyItem_antiShine.setName("Anti-shine");
        beautyItem_antiShine.setOrder(orderIndex);
        beautyList.put(beautyItem_antiShine.getOrder(), beautyItem_antiShine);

        return beautyList;
    }
     
    /**
     * Draw takes position 0 only when the environment does not hide it; Rotate, Crop, Flip and
     * Straighten follow in that order. Flags are not read.
     */
    public HashMap<Integer, PHPresetItem> getTransformList(int flags) {
        HashMap<Integer, PHPresetItem> transformList = new HashMap<Integer, PHPresetItem>();

        int orderIndex = 0;
        
        if (this.isDrawingBoardEnabled(mContext)){
            PHPresetItem transformItem_draw= new PHPresetItem();
            transformItem_draw.setDefault(1);
            transformItem_draw.setName("Draw");
            transformItem_draw.setOrder(orderIndex);
            transformList.put(transformItem_draw.getOrder(), transformItem_draw);
            orderIndex++;
        }

        PHPresetItem transformItem_rotate= new PHPresetItem();
        transformItem_rotate.setDefault(1);
        transformItem_rotate.setName("Rotate");
        transformItem_rotate.setOrder(orderIndex);
        transformList.put(transformItem_rotate.getOrder(), transformItem_rotate);
        orderIndex++;

        PHPresetItem transformItem_crop = new PHPresetItem();
        transformItem_crop.setDefault(1);
        transformItem_crop.setName("Crop");
        transformItem_crop.setOrder(orderIndex);
        transformList.put(transformItem_crop.getOrder(), transformItem_crop);
        orderIndex++;

        PHPresetItem transformItem_flip = new PHPresetItem();
        transformItem_flip.setDefault(1);
        transformItem_flip.setName("Flip");
        transformItem_flip.setOrder(orderIndex);
        transformList.put(transformItem_flip.getOrder(), transformItem_flip);
        orderIndex++;

        PHPresetItem transformItem_straighten = new PHPresetItem();
        transformItem_straighten.setDefault(1);
        transformItem_straighten.setName("Straighten");
        transformItem_straighten.setOrder(orderIndex);
        transformList.put(transformItem_straighten.getOrder(), transformItem_straighten);

        return transformList;
    }

    /**
     * Has the same optional Joint, GIF Creator and live-retouch entries as getRetouchList, but
     * without its six leading entries. GIF Creator also needs isGIFCreatorEnabled. The eight Face
     * Morph and beauty entries always follow, so flags 0 gives positions 0..7.
     */
    private HashMap<Integer, PHPresetItem> getRetouchNo3DList(int flags) {
        HashMap<Integer, PHPresetItem> PresetList = new HashMap<Integer, PHPresetItem>();
        int orderIndex = 0;
        if (8 == (flags & 8)) {
            PHPresetItem retouchItem_joint = new PHPresetItem();
            retouchItem_joint.setDefault(1);
            retouchItem_joint.setName("Joint");
            retouchItem_joint.setOrder(orderIndex);
            PresetList.put(retouchItem_joint.getOrder(), retouchItem_joint);
            orderIndex++;
        }

        if (this.isGIFCreatorEnabled(mContext) && (1 == (flags & 1))) {
            PHPresetItem retouchItem_gifCreator = new PHPresetItem();
            retouchItem_gifCreator.setDefault(1);
            retouchItem_gifCreator.setName("GIF Creator");
            retouchItem_gifCreator.setOrder(orderIndex);
            PresetList.put(retouchItem_gifCreator.getOrder(), retouchItem_gifCreator);
            orderIndex++;
        }

        if (isLiveRetouchEnabled(mContext) && (2 == (flags & 2))) {
            PHPresetItem retouchItem_timeBreakPic = new PHPresetItem();
            retouchItem_timeBreakPic.setDefault(1);
            retouchItem_timeBreakPic.setName("Time break");
            retouchItem_timeBreakPic.setOrder(orderIndex);
            PresetList.put(retouchItem_timeBreakPic.getOrder(),
                    retouchItem_timeBreakPic);
            orderIndex++;

            PHPresetItem retouchItem_groupRetouch = new PHPresetItem();
            retouchItem_groupRetouch.setDefault(1);
            retouchItem_groupRetouch.setName("Group retouch");
            retouchItem_groupRetouch.setOrder(orderIndex);
            PresetList.put(retouchItem_groupRetouch.getOrder(),
                    retouchItem_groupRetouch);
            orderIndex++;

            PHPresetItem retouchItem_objectRemoval = new PHPresetItem();
            retouchItem_objectRemoval.setDefault(1);
            retouchItem_objectRemoval.setName("Object removal");
            retouchItem_objectRemoval.setOrder(orderIndex);
            PresetList.put(retouchItem_objectRemoval.getOrder(),
                    retouchItem_objectRemoval);
            orderIndex++;
        }

        PHPresetItem retouchItem_faceMorph = new PHPresetItem();
        retouchItem_faceMorph.setDefault(1);
        retouchItem_faceMorph.setName("Face Morph");
        retouchItem_faceMorph.setOrder(orderIndex);
        PresetList.put(retouchItem_faceMorph.getOrder(), retouchItem_faceMorph);
        orderIndex++;

        PHPresetItem beautyItem_skinSmoothness = new PHPresetItem();
        beautyItem_skinSmoothness.setDefault(1);
        beautyItem_skinSmoothness.setName("Skin smoothness");
        beautyItem_skinSmoothness.setOrder(orderIndex);
        PresetList.put(beautyItem_skinSmoothness.getOrder(),
                beautyItem_skinSmoothness);
        orderIndex++;

        PHPresetItem presetItem_lighting = new PHPresetItem();
        presetItem_lighting.setDefault(1);
        presetItem_lighting.setName("Lighting");
        presetItem_lighting.setOrder(orderIndex);
        PresetList.put(presetItem_lighting.getOrder(),
                presetItem_lighting);
        orderIndex++;

        PHPresetItem beautyItem_faceContour = new PHPresetItem();
        beautyItem_faceContour.setDefault(1);
        beautyItem_faceContour.setName("Face contour");
        beautyItem_faceContour.setOrder(orderIndex);
        PresetList
                .put(beautyItem_faceContour.getOrder(), beautyItem_faceContour);
        orderIndex++;

        PHPresetItem beautyItem_eyeEnhancer = new PHPresetItem();
        beautyItem_eyeEnhancer.setDefault(1);
        beautyItem_eyeEnhancer.setName("Eye enhancer");
        beautyItem_eyeEnhancer.setOrder(orderIndex);
        PresetList
                .put(beautyItem_eyeEnhancer.getOrder(), beautyItem_eyeEnhancer);
        orderIndex++;

        PHPresetItem beautyItem_removeRedEye = new PHPresetItem();
        beautyItem_removeRedEye.setDefault(1);
        beautyItem_removeRedEye.setName("Red eye removal");
        beautyItem_removeRedEye.setOrder(orderIndex);
        PresetList.put(beautyItem_removeRedEye.getOrder(),
                beautyItem_removeRedEye);
        orderIndex++;

        PHPresetItem beautyItem_eyeBrightening = new PHPresetItem();
        beautyItem_eyeBrightening.setDefault(1);
        beautyItem_eyeBrightening.setName("Eye brightening");
        beautyItem_eyeBrightening.setOrder(orderIndex);
        PresetList.put(beautyItem_eyeBrightening.getOrder(),
                beautyItem_eyeBrightening);
        orderIndex++;

        PHPresetItem beautyItem_antiShine = new PHPresetItem();
        beautyItem_antiShine.setDefault(1);
        beautyItem_antiShine.setName("Anti-shine");
        beautyItem_antiShine.setOrder(orderIndex);
        PresetList.put(beautyItem_antiShine.getOrder(), beautyItem_antiShine);
        orderIndex++;

        return PresetList;
    }

    /**
     * Requires at least one activity that answers the live-retouch intent and no environment flag
     * asking to hide the icon; both conditions must hold.
     */
    private boolean isLiveRetouchEnabled(Context context) {
        Intent intent = new Intent("com.htc.liveretouch.EDIT_TIMEBREAKIN");
        int size = PEUtils.queryIntentActivitiesCount(context, intent);
        boolean result = (size > 0);
        if (result && EnviromentFlagUtils.shouldHideLiveRetouchIcon()) {
            result = false;
        }
        Log.d(TAG, "isLiveRetouchEnabled() isLiveRetouchEnabled:" + result);

        return result;
    }

    /**
     * Depends only on the environment flag; the context argument is not used.
     */
    private boolean isGIFCreatorEnabled(Context context) {
        boolean result = false;
        if(!(EnviromentFlagUtils.shouldHideGIFCreatorIcon()))
            result = true;
        Log.d(TAG, "isGIFCreatorEnabled() isGIFCreatorEnabled:" + result);

        return result;
    }

    /**
     * Controls only the leading Draw entry in getTransformList.
     */
    private boolean isDrawingBoardEnabled(Context context) {
        boolean result = false;
        if(!(EnviromentFlagUtils.shouldHideDrawingBoardIcon()))
            result = true;
        Log.d(TAG, "isDrawingBoardEnabled() isDrawingBoardEnabled:" + result);

        return result;
    }

    /********************************************
     * class PHPresetItem
     ***************************************************/
    public class PHPresetItem {
        /**
         * Filter index to attribute map, with indexes matching the "sequence" values in the XML.
         * It can be replaced wholesale by setProperties.
         */
        private Map<Integer, Map<String, String>> mProperties = null;

        /**
         * Stored and returned only; nothing here sets or reads it.
         */
        private Bitmap thumbnail = null;
        /**
         * Mirrors the item's key in lstSetting, and every re-keying method in the outer class
         * updates both together.
         */
        private int mOrder = 0;
        private String mName = null;
        private int mDefault = 0;

        /**
         * Starts with an empty map so setPropertyById works at once. After setProperties(null),
         * the next setPropertyById would throw NullPointerException.
         */
        public PHPresetItem() {
            mProperties = new HashMap<Integer, Map<String, String>>(6);
        }

        public Map<Integer, Map<String, String>> getProperties() {
            return this.mProperties;
        }

        public void setProperties(Map<Integer, Map<String, String>> propty) {
            this.mProperties = propty;
        }

        /**
         * Overwrites any map already stored under the same id, and accepts null maps, which
         * createPresetElement skips.
         */
        public void setPropertyById(Integer id, Map<String, String> propty) {
            this.mProperties.put(id, propty);
        }

        public void setOrder(int order) {
            mOrder = order;
        }

        public int getOrder() {
            return mOrder;
        }

        public void setDefault(int isDef) {
            mDefault = isDef;
        }

        public int isDefault() {
            return mDefault;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public void setThumbnail(Bitmap bitmap) {
            thumbnail = bitmap;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }
    }
}
