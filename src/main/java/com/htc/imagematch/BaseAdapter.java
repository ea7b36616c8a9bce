/*
 * Keeps a private copy of the items an Android list adapter shows. addAll swaps in a fresh copy
 * and notifies observers, and count, item and id all read that copy.
 */
package com.htc.imagematch;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** A list adapter over the items it is last given; subclasses draw each item. */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    private List<T> mItems = new ArrayList<T>();

    public BaseAdapter(Context context) {
    }

    public void addAll(List<T> items) {
        mItems = new ArrayList<T>(items);
        notifyDataSetChanged();
    }

    public List<T> getAllItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }
}
