/*
 * Adapter that always reports no photos. Every query returns 0, null or false, and every setter,
 * lifecycle and pick-mode method does nothing, so it can be passed wherever an
 * AbstractPhotosAdapter is expected without any data or cached bitmaps behind it.
 */
package com.htc.album.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.ImageWithCheckBox;

import java.util.ArrayList;
import java.util.HashMap;

public class EmptyAlbumAdapter extends AbstractPhotosAdapter<Object, View>{

    /**
     * The arguments go only to the superclass; this class keeps no fields of its own.
     */
    public EmptyAlbumAdapter(Context context, int cacheSize, String catagory) {
        super(context, cacheSize, catagory);
    }

    /**
     * With a count of 0, a list or grid never asks for a view, so such widgets never reach the
     * null returned by getView.
     */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void releaseResource() {

    }

    @Override
    public Bitmap getCachedBitmap(int nPos) {
        return null;
    }

    @Override
    public View getCachedView(int nPos) {
        return null;
    }

    @Override
    public Bitmap getBitmap(int nPos) {
        return null;
    }

    @Override
    public void touch(int nPos) {

    }

    @Override
    public void setFastPanddingHeight() {

    }

    @Override
    public void setChildLayoutFlag(int flag, int maxCache) {

    }

    @Override
    public void setMaxWidth(int maxWidth) {

    }

    @Override
    public void setDefaultMaxHeight() {

    }

    /**
     * Returns null even though a category is passed to the constructor.
     */
    @Override
    public String getCatagory() {
        return null;
    }

    @Override
    public void setPickMode(int nPickMode) {

    }

    @Override
    public boolean isItemPicked(int nPos) {
        return false;
    }

    /**
     * The pick list is null rather than empty, so callers that iterate it must check for null
     * first.
     */
    @Override
    public ArrayList<Integer> getPickList() {
        return null;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public Uri getUri(int nPos) {
        return null;
    }

    @Override
    public void removeElements(ArrayList<Integer> arrayListPicIndex) {

    }

    @Override
    public void storePickIndex(int pos, boolean forceAdd, boolean forceRemove) {

    }

    @Override
    public void onScrollEnd() {

    }

    @Override
    public void setMaxHeight(int maxHeight) {

    }

    @Override
    public void setPrefetchEnable(boolean enable) {

    }

    @Override
    public void recoverUIFromDeleteMode(ArrayList<Integer> viewPickList,
           HashMap<Integer, ImageWithCheckBox> viewMap, AlbumLayoutInterface view) {

    }

}
