/*
 * Supplies a list of frame effects, each row showing a frame icon from a fixed drawable table and
 * a name from a string-array resource. The constructor loads the names into a static array shared
 * by all instances. onCreate must run before getView so the inflater exists. Rows are inflated
 * only when no convertView is given and are otherwise reused.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcListItem2LineText;

public class AdapterDropList extends BaseAdapter {
    private static final int[] FRAME_IDS = {R.drawable.effects_icon_airmail, R.drawable.effects_icon_simple_white, R.drawable.effects_icon_airmail, R.drawable.effects_icon_airmail
                        , R.drawable.effects_icon_grunge, R.drawable.effects_icon_white_corners, R.drawable.effects_icon_wooden_frame};
    private static String[] FRAME_NAMES;

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private int mSelection = 0;

    public AdapterDropList(Context context) {
        mContext = context;
        // This is a static field reassigned by each constructor, so every instance sees the names
        // loaded by the most recent one.
        FRAME_NAMES = mContext.getResources()
                .getStringArray(R.array.photo_enhancer_frame_name_array);
    }

    public void onCreate() {
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // The row count follows the names array, and each position also indexes FRAME_IDS, which
        // holds seven entries.
        return FRAME_NAMES.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the drawable resource id boxed as an Integer, not the frame name.
        return FRAME_IDS[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       if (convertView == null) {
            convertView = mInflater.inflate(R.layout.specific_enhancer_htc_list_item_imageicon_text, parent, false);
            // The background is cleared only on fresh inflation; a reused view still has the
            // background cleared earlier.
            convertView.setBackground(null);
        }
        if (null != convertView) {
            ImageView img = (ImageView) convertView.findViewById(R.id.img_1x1);
            if (img != null) {
                img.setBackgroundResource(FRAME_IDS[position]);
            }

            final HtcListItem2LineText txt = (HtcListItem2LineText) convertView.findViewById(R.id.txt_1x1);
            if(txt != null) {
                txt.setPrimaryText(FRAME_NAMES[position]);
                txt.setSecondaryTextVisibility(View.GONE);
                txt.setPrimaryTextStyle(R.style.darklist_primary_m);
            }
        }
        return convertView;
    }

}
