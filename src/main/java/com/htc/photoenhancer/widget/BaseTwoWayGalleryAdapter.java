package com.htc.photoenhancer.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.photoenhancer.Effect.Preset;

/**
 * An adapter of the editor's galleries: each item view carries a holder as its tag, made once
 * per view and filled by setContent for the item shown.
 */
public abstract class BaseTwoWayGalleryAdapter<H extends BaseTwoWayGalleryAdapter.BaseViewHolder> extends BaseAdapter {
    /** The views of one item, with the preset and id it shows. */
    public static class BaseViewHolder implements TwoWayGallery.IViewHolder {
        public Preset preset;
        public int id;

        @Override
        public int getId() {
            return id;
        }
    }

    private final Context mContext;

    public BaseTwoWayGalleryAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** A new item view whose tag is its holder. */
    protected abstract View createView(ViewGroup parent);

    protected abstract void setContent(int position, H holder);

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null && convertView.getTag() instanceof BaseViewHolder ? convertView : createView(parent);
        setContent(position, (H) view.getTag());
        return view;
    }
}
