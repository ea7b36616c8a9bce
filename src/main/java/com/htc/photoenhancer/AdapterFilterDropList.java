/*
 * List adapter for the filter drop-down. It builds one item per entry of PEConst.FILTER_IDS,
 * paired with the matching name resource, and shows each item as a two-line row. The top line
 * always reads "+0", and the second line shows the filter name. onCreate must run before the first
 * getView, because that is where the inflater is created.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdapterFilterDropList extends BaseAdapter {
    /**
     * Pairs a filter id with its string resource. It is only created and filled by the adapter's
     * constructor.
     */
    public class PresetListItem
    {
        public int getPresetNameRes() {
            return mPresetNameRes;
        }

        public long getPresetId() {
            return mPresetId;
        }

        private long mPresetId;
        private int mPresetNameRes;
    }

    private final static String TAG = AdapterFilterDropList.class.getName();

    private Context             mContext = null;
    private LayoutInflater      mInflater = null;
    private List<PresetListItem> mList = new ArrayList<PresetListItem>();

    public AdapterFilterDropList(Context context){
        mContext = context;
        // One item per filter, in the order of PEConst's filter arrays, as getItem reads them.
        for (int i = 0; i < PEConst.FILTER_IDS.length; i++) {
            PresetListItem item = new PresetListItem();
            item.mPresetId = PEConst.FILTER_IDS[i];
            item.mPresetNameRes = PEConst.FILTER_NAMES_RES[i];
            mList.add(item);
        }
    }

    /**
     * Until this runs mInflater is null, so getView would throw while inflating a new row.
     */
    public void onCreate(){
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int nIndex) {
        // Returns the boxed string resource id from PEConst rather than the PresetListItem.
        return PEConst.FILTER_NAMES_RES[nIndex];
    }

    @Override
    public long getItemId(int position) {
        // The id is the filter's preset id, not the position.
        return mList.get(position).getPresetId();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null)
        {
            // Inflates only when there is no recycled view to reuse.
            v = mInflater.inflate(R.layout.specific_enhancer_gallery_item_two_line_text, parent, false);
            v.setBackground(null); // remove the default selected background
        }

        PresetListItem presetListItem = mList.get(pos);

        // Set value and name texts
        if (v != null) {
            TextView textField = (TextView) v.findViewById(R.id.primary_text);
            if (textField != null) {
                textField.setText("+0");
            }
            textField = (TextView) v.findViewById(R.id.secondary_text);
            if (textField != null) {
                // setText(int) resolves the string resource, so the row shows the filter's
                // localized name.
                textField.setText(presetListItem.getPresetNameRes());
            }
        }

        return v;
    }
}
