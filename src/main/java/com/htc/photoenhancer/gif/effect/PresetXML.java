/*
 * Holds photo-enhancer presets in memory, keyed by their order, and can write them as XML to a
 * file in the app's private storage. The list stays null until loadDefaultVHEffectSetting fills it
 * with a no-effect entry and eleven color-effect entries at keys 0 to 11. The lookup helpers read
 * one field of a preset by key and fall back to null or 0 when the key is absent. OutputXMLThread
 * walks keys 0 to size-1, has createPresetElement build one PH_Preset element per preset, and
 * writes the document to mOutputFileName.
 */
package com.htc.photoenhancer.gif.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.vh.htcvheffct.enums.EnumColor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PresetXML {
    /**
     * Supplies string resources to PHPresetItem and isNoEffectPreset and opens the output file, so
     * it must be set before either is used.
     */
    public Context mContext = null;
    /**
     * Keyed by preset order; the XML writer reads it by position 0 to size-1, so keys must run
     * contiguously from 0.
     */
    private HashMap<Integer, PHPresetItem> lstSetting = null;
    /**
     * Written as the "ver" attribute of the root element.
     */
    private int m_nListVersion = 0;
    /**
     * The English no-effect name, checked alongside the localized one in isNoEffectPreset.
     */
    private static String NO_EFFECT_NAME = "No effect";
    private static final String LOG_TAG = PresetXML.class.getName();
    /**
     * Plain file name under the app's private files directory, opened by OutputXMLThread.
     */
    private final String mOutputFileName;
    private final int mRawResId;
    /**
     * Read by the constructor to decide whether to report onInitializationError through the
     * callback.
     */
    private boolean bError = false;

    /**
     * One preset, holding its stored name, order, default flag, color-effect type, optional
     * thumbnail and per-step effect properties.
     */
    public class PHPresetItem {
        private String mName;
        private int mDefault;
        private int mOrder;
        private int mVHColorType = 0;
        private Bitmap thumbnail = null;
        /**
         * Maps a step index (0, 1, 2, ...) to that step's attribute map, in which "name" selects
         * the effect and the other keys hold its integer settings as text.
         */
        private Map<Integer, Map<String, String>> mProperties = new HashMap<Integer, Map<String, String>>(6);

        public Map<Integer, Map<String, String>> getProperties() {
            return mProperties;
        }

        public void setOrder(int value) {
            mOrder = value;
        }

        private int getOrder() {
            return mOrder;
        }

        /**
         * Returns the default flag as an int; 1 marks a built-in preset whose name getDisplayName
         * may localize.
         */
        public int isDefault() {
            return mDefault;
        }

        public void setName(String value) {
            mName = value;
        }

        public String getName() {
            return mName;
        }

        /**
         * A default preset (flag 1) shows the localized string when one is mapped to its stored
         * name; otherwise the stored name is shown, so any flag other than 1 returns mName
         * unchanged.
         */
        public String getDisplayName() {
            if ((1 == mDefault) && !getDefaultPresetNameRes(mName).equals(""))
                return getDefaultPresetNameRes(mName);
            else
                return mName;
        }

        /**
         * Maps the stored name to a string resource id through Utils, where an id of 0 means no
         * mapping and yields "".
         */
        private String getDefaultPresetNameRes(String defaultPresetName) {
            String name = "";
            int resId = Utils.getDefaultPresetNameRes(defaultPresetName);

            if (resId != 0)
                name = mContext.getString(resId);

            return name;
        }

        /**
         * Holds an EnumColor value, which loadDefaultVHEffectSetting sets to 0 for the no-effect
         * entry.
         */
        public void setVHColorType(int value) {
            mVHColorType = value;
        }

        public int getVHColorType() {
            return mVHColorType;
        }
    }

    /**
     * Background task that rebuilds the XML from the current list and writes it to the output
     * file; taskFunction returns false on every path.
     */
    private class OutputXMLThread extends TaskThread {

        @Override
        public boolean taskFunction() {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = null;
            Document dom = null;

            // If no builder can be created, dom stays null and nothing is written.
            try {
                db = dbf.newDocumentBuilder();
                dom = db.newDocument();
            } catch (ParserConfigurationException pce) {
                pce.printStackTrace();
            }

            if (dom != null) {
                Element rootEle = dom.createElement("PH_PresetList");
                rootEle.setAttribute("ver", Integer.toString(m_nListVersion));
                dom.appendChild(rootEle);

                // Keys are read as 0 to size-1, which matches the orders 0 to 11 stored by
                // loadDefaultVHEffectSetting.
                for (int i = 0; lstSetting != null &&  i < lstSetting.size(); i++) {
                    Log.i(LOG_TAG, "createPresetElement, i="+i);
                    Element presetEle = createPresetElement(i, dom);
                    rootEle.appendChild(presetEle);
                }

                FileOutputStream fos = null;
                try {
                    SimpleDomToXmlSerializer simpleDomToXmlSerializer = new SimpleDomToXmlSerializer();
                    String filepath = mOutputFileName;
                    try {
                        // MODE_PRIVATE creates or truncates the file in the app's internal files
                        // directory; if opening fails, fos stays null and the failure is only
                        // logged.
                        fos = mContext.openFileOutput(filepath, Context.MODE_PRIVATE);
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "taskFunction: filepath is not exist");
                    }

                    // needPause, which this class inherits, lets a pause request stop the task
                    // after the document is built but before anything is written.
                    if (needPause) {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }

                    // Any exception thrown while serializing is printed, and the finally block
                    // still closes the stream.
                    simpleDomToXmlSerializer.writeDocument(dom, fos);
                } catch (Exception ie) {
                    ie.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                System.gc();
            }
            return false;
        }
    }

    private OutputXMLThread previewThread = null;

    /**
     * Only stores its arguments, so the preset list stays null until loadDefaultVHEffectSetting
     * runs and the size logged here is 0. The callback is used only when bError is true.
     */
    public PresetXML(Context context, final int rawResId, final String outputFileName, IStateCallback callback) {
        mContext = context;
        mOutputFileName = outputFileName;
        mRawResId = rawResId;

        if (bError) {
            Log.w(LOG_TAG, "[PresetXML] load setting file error");
            callback.onInitializationError();
        }

        Log.d(LOG_TAG, "Preset list number = " + (lstSetting != null ? lstSetting.size() : 0));
    }

    /**
     * Builds one PH_Preset element for key i with order, name and default attributes, then adds
     * one Property child for each step. Each child carries the effect name, the step index as
     * "sequence" and that effect's own settings. Steps with no map or no "name" are skipped, and
     * an unknown effect name still gets a Property with just name and sequence.
     */
    private Element createPresetElement(int i, Document dom) {
        Element presetEle = dom.createElement("PH_Preset");
        Map<Integer, Map<String, String>> lst = getPropertiesByPresetId(i);
        presetEle.setAttribute("order", Integer.toString(getOrderByPresetId(i)));
        presetEle.setAttribute("name", getNameByPresetId(i));
        presetEle.setAttribute("default", Integer.toString(getDefaultByPresetId(i)));

        // With no property map, the caller receives null instead of an element.
        if (lst == null) {
            presetEle = null;
        } else {
            for (int index = 0; index < lst.size(); index++) {
                Element proEle = dom.createElement("Property");
                // The int index is autoboxed to an Integer key, so the map must be keyed by step
                // positions 0 to size-1.
                Map<String, String> property = lst.get(index);
                if (property == null) continue;

                String effectName = property.get("name");

                if (effectName == null) continue;

                proEle.setAttribute("name", effectName);
                proEle.setAttribute("sequence", Integer.toString(index));

                Log.i(this.toString(), "name = " + effectName +
                        " sequence = " + Integer.toString(index));
                // Each branch copies only the keys that effect uses, and parsing then reformatting
                // normalizes the text, so "007" is written as "7". A missing key or non-integer
                // text makes Integer.parseInt throw NumberFormatException.
                if (effectName.equals("PH_NoEffect")) {
                    proEle.setAttribute("value", Integer.toString(Integer.parseInt(property.get("value"))));
                } else if (effectName.equals("PH_AutoEnhance")) {
                    proEle.setAttribute("value", Integer.toString(Integer.parseInt(property.get("value"))));
                } else if (effectName.equals("PH_WhiteBalance")) {
                    proEle.setAttribute("temp", Integer.toString(Integer.parseInt(property.get("temp"))));
                    proEle.setAttribute("tint", Integer.toString(Integer.parseInt(property.get("tint"))));
                    proEle.setAttribute("mode", Integer.toString(Integer.parseInt(property.get("mode"))));
                } else if (effectName.equals("PH_Levels")) {
                    proEle.setAttribute("white", Integer.toString(Integer.parseInt(property.get("white"))));
                    proEle.setAttribute("gray", Integer.toString(Integer.parseInt(property.get("gray"))));
                    proEle.setAttribute("black", Integer.toString(Integer.parseInt(property.get("black"))));
                    proEle.setAttribute("auto", Integer.toString(Integer.parseInt(property.get("auto"))));
                } else if (effectName.equals("PH_Exposure")) {
                    proEle.setAttribute("value", Integer.toString(Integer.parseInt(property.get("value"))));
                } else if (effectName.equals("PH_Contrast")) {
                    proEle.setAttribute("value", Integer.toString(Integer.parseInt(property.get("value"))));
                } else if (effectName.equals("PH_Brightness")) {
                    proEle.setAttribute("value", Integer.toString(Integer.parseInt(property.get("value"))));
                } else if (effectName.equals("PH_Saturation")) {
                    proEle.setAttribute("value", Integer.toString(Integer.parseInt(property.get("value"))));
                } else if (effectName.equals("PH_Sharpness")) {
                    proEle.setAttribute("value", Integer.toString(Integer.parseInt(property.get("value"))));
                } else if (effectName.equals("PH_Noise")) {
                    proEle.setAttribute("value", Integer.toString(Integer.parseInt(property.get("value"))));
                } else if (effectName.equals("PH_Vignette")) {
                    proEle.setAttribute("level", Integer.toString(Integer.parseInt(property.get("level"))));
                    proEle.setAttribute("transition", Integer.toString(Integer.parseInt(property.get("transition"))));
                } else if (effectName.equals("PH_Frame")) {
                    proEle.setAttribute("value", Integer.toString(Integer.parseInt(property.get("value"))));
                }
                presetEle.appendChild(proEle);
            }
        }

        return presetEle;
    }

    /**
     * Looks up by key, which is the preset's order, rather than by insertion position; returns
     * null before the list is loaded or for an unknown key.
     */
    public PHPresetItem getPresetItem(int i) {
        return lstSetting == null ? null : lstSetting.get(i);
    }

    public int getPresetSize() {
        return lstSetting == null ? 0 : lstSetting.size();
    }

    /**
     * This getter and the field getters below return null for objects and 0 for ints when no
     * preset has the given key.
     */
    public Map<Integer, Map<String, String>> getPropertiesByPresetId(int nPresetId) {
        PHPresetItem phPresetItem = getPresetItem(nPresetId);
        return (phPresetItem == null) ? null : phPresetItem.getProperties();
    }

    public String getNameByPresetId(int nPresetId) { 
        PHPresetItem phPresetItem = getPresetItem(nPresetId);
        return (phPresetItem == null) ? null : phPresetItem.getName();
    }

    /** Whether the preset is the "No effect" one (its stored name, English or localized). */
    public boolean isNoEffectPreset(int id) {
        // Checks both the English constant and the localized resource, since
        // loadDefaultVHEffectSetting stores the localized string at key 0.
        String presetName = getNameByPresetId(id);
        return presetName != null && (presetName.equals(NO_EFFECT_NAME)
                || presetName.equals(mContext.getString(R.string.photo_enhancer_preset_name_no_effects)));
    }

    public int getOrderByPresetId(int nPresetId) { 
        PHPresetItem phPresetItem = getPresetItem(nPresetId);
        return (phPresetItem == null) ? 0 : phPresetItem.getOrder();
    }

    public int getDefaultByPresetId(int nPresetId) {
        PHPresetItem phPresetItem = getPresetItem(nPresetId);
        return (phPresetItem == null) ? 0 : phPresetItem.isDefault();
    }

    /**
     * Replaces any existing list with twelve fixed presets whose order doubles as the map key. Key
     * 0 is the no-effect entry with color type 0. Keys 1 to 11 take display names from PEUtils
     * filter ids 1001 to 1011 and get one EnumColor value each. Names are read from the current
     * locale's resources at call time. No properties or default flag are set, so each preset
     * writes an empty PH_Preset element with default 0.
     */
    public void loadDefaultVHEffectSetting() {

        lstSetting = new HashMap<Integer, PHPresetItem>();
        PHPresetItem item = null;

        // No effects
        item = new PHPresetItem();
        item.setOrder(0);
        item.setName(mContext.getResources().getString(R.string.photo_enhancer_preset_name_no_effects));
        item.setVHColorType(0);
        // Keying by getOrder keeps the map key and the order attribute equal, which the positional
        // loop in OutputXMLThread relies on.
        lstSetting.put(item.getOrder(), item);

        // Photo effect 1
        item = new PHPresetItem();
        item.setOrder(1);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1001)));
        item.setVHColorType(EnumColor.COLOR_BW_TONAL_RANGE.value());
        lstSetting.put(item.getOrder(), item);

        // Photo effect 2
        item = new PHPresetItem();
        item.setOrder(2);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1002)));
        item.setVHColorType(EnumColor.COLOR_BW_CONTRAST.value());
        lstSetting.put(item.getOrder(), item);

        // Photo effect 3
        item = new PHPresetItem();
        item.setOrder(3);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1003)));
        item.setVHColorType(EnumColor.COLOR_BW_SEPIA.value());
        lstSetting.put(item.getOrder(), item);

        // Photo effect 4
        item = new PHPresetItem();
        item.setOrder(4);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1004)));
        item.setVHColorType(EnumColor.COLOR_KODACHROME.value());
        lstSetting.put(item.getOrder(), item);

        // Photo effect 5
        item = new PHPresetItem();
        item.setOrder(5);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1005)));
        item.setVHColorType(EnumColor.COLOR_16MM.value());
        lstSetting.put(item.getOrder(), item);

        // Photo effect 6
        item = new PHPresetItem();
        item.setOrder(6);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1006)));
        item.setVHColorType(EnumColor.COLOR_XPROCESS.value());
        lstSetting.put(item.getOrder(), item);

        // Photo effect 7
        item = new PHPresetItem();
        item.setOrder(7);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1007)));
        item.setVHColorType(EnumColor.COLOR_POLARIOD_MINNILAND.value());
        lstSetting.put(item.getOrder(), item);

        // Photo effect 8
        item = new PHPresetItem();
        item.setOrder(8);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1008)));
        item.setVHColorType(EnumColor.COLOR_TURQUOISE_BLUE.value());
        lstSetting.put(item.getOrder(), item);

        // Photo effect 9
        item = new PHPresetItem();
        item.setOrder(9);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1009)));
        item.setVHColorType(EnumColor.COLOR_8MM.value());
        lstSetting.put(item.getOrder(), item);

        // Photo effect 10
        item = new PHPresetItem();
        item.setOrder(10);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1010)));
        item.setVHColorType(EnumColor.COLOR_GREEN_CAST.value());
        lstSetting.put(item.getOrder(), item);

        // Photo effect 11
        item = new PHPresetItem();
        // Last entry; a new preset needs order 12 so that the keys stay contiguous.
        item.setOrder(11);
        item.setName(mContext.getResources().getString(PEUtils.getFilterNameResIdById(1011)));
        item.setVHColorType(EnumColor.COLOR_ROSALA.value());
        lstSetting.put(item.getOrder(), item);
    }
}
