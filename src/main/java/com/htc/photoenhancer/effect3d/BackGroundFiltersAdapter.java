/*
 * Supplies the filter gallery with one item per name in the activity's
 * mBackGroundFiltersGalleries. Each item shows its label in a normal and a selected text view,
 * plus an icon. Icons are decoded once per position and cached in the activity's mIconBitmap. Item
 * views are reused through an Effect3DViewHolder stored as the view's tag.
 */
package com.htc.photoenhancer.effect3d;

import com.htc.photoenhancer.R;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.photoenhancer.PEConst;
import com.htc.photoenhancer.PEUtils;

class BackGroundFiltersAdapter extends BaseAdapter
{
    private static final String TAG = "BackGroundFiltersActivity";
    private LayoutInflater mInflater;
    final BackGroundFiltersActivity activity;
    public BackGroundFiltersAdapter(BackGroundFiltersActivity activity, Context context)
    {
        this.activity = activity;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // An empty gallery is shown until the activity has assigned the name array.
        return null == activity.mBackGroundFiltersGalleries ? 0 : activity.mBackGroundFiltersGalleries.length;
    }

    @Override
    public Object getItem(int position)
    {
        // The position itself serves as both the item and its id.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Log.d(TAG, "getView: " + position);
        Effect3DViewHolder holder;
        if (null != convertView)
        {
            // The holder was stored as this view's tag when it was last filled.
            holder = (Effect3DViewHolder)convertView.getTag();
        }
        else
        {
            convertView = mInflater.inflate(R.layout.specific_enhancer_effect3d_launch_list_item,
                    null);
            holder = new Effect3DViewHolder();
            holder.iconImage = (ImageView)convertView.findViewById(R.id.iconImage);
            holder.iconImage.setBackground(null);
            holder.iconFront = (MultiplyView)convertView.findViewById(R.id.iconFront);
            holder.text = (TextView)convertView.findViewById(R.id.text);
            holder.textSelected = (TextView)convertView.findViewById(R.id.textSelected);
            holder.focusedOverlay = (ImageView)convertView.findViewById(R.id.focused_overlay);
            // Labels use capitals in locales that PEUtils marks as all-caps.
            if (PEUtils.isInAllCapsLocale(activity.getBaseContext()))
            {
                holder.text.setAllCaps(true);
                holder.textSelected.setAllCaps(true);
            }
            holder.iconFront.setMultiplyResId(34078875);
            holder.iconFront.setShadowResId(34078876);
            holder.iconFront.setHighlightTextView(holder.text, holder.textSelected);
            int orientation = activity.getResources().getConfiguration().orientation;
            ImageView frameDecor = (ImageView)convertView.findViewById(R.id.galleryFrame);
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                frameDecor.setVisibility(View.INVISIBLE);
            } else {
                frameDecor.setVisibility(View.INVISIBLE);
            }    
            holder.text.setTextColor(activity.mAdapterTextColorStateList);
            // SRC_ATOP keeps the overlay drawable's shape and alpha but paints it in the overlay
            // colour.
            holder.focusedOverlay.getBackground().setColorFilter(new PorterDuffColorFilter(
                    activity.getResources().getColor(PEConst.ID_OVERLAY_COLOR), PorterDuff.Mode.SRC_ATOP));
        }
        // Positions outside the name array get no label or icon, and their front icon is hidden.
        if(activity.mBackGroundFiltersGalleries != null && position >= 0 && position < activity.mBackGroundFiltersGalleries.length){
            
            holder.text.setText(activity.getResources().getString(activity.mBackGroundFiltersGalleries[position]));
            holder.textSelected.setText(activity.getResources().getString(activity.mBackGroundFiltersGalleries[position]));
            
            int iconId = Effect3DConstant.BACKGROUNDFILTER_LUNCH_ICON_RES[position];
            Bitmap iconBitmap = null;
            // Decoding happens only the first time a position is shown; later views reuse the
            // cached bitmap, which the activity recycles on destroy.
            if (null != activity.mIconBitmap[position])
            {
                iconBitmap = activity.mIconBitmap[position];
            }
            else
            {
                iconBitmap = BitmapFactory.decodeResource(activity.getResources(), iconId);
                activity.mIconBitmap[position] = iconBitmap;
            }
            holder.iconImage.setImageBitmap(iconBitmap);
            holder.id = position;
            convertView.setTag(holder);
            convertView.setFocusable(true);
            // The listener reads the holder from the tag, so the focus overlay shows only while
            // this item has focus.
            convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    ((Effect3DViewHolder) v.getTag()).focusedOverlay.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }else{
            holder.iconFront.setVisibility(View.GONE);
        }
        
        return convertView;
    }
}
