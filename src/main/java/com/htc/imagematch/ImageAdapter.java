/*
 * Binds ImageInfoWrapper items to grid cells that show a thumbnail, an overlay icon for the
 * image's source type and a selection checkbox. getView reuses cell views through keyed tags and
 * loads the picture asynchronously with Universal Image Loader, falling back to a warning icon
 * when loading fails or there is no path. Selection state lives in each wrapper: onItemClick flips
 * it and mirrors it into the checkbox, whose change listener swaps the checkbox background. Locked
 * items cannot be toggled and are drawn dimmed, and the count methods scan all adapter items on
 * each call.
 */
package com.htc.imagematch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.htc.visual_search.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Adapter for the selectable image grid.
 */
public class ImageAdapter extends BaseAdapter<ImageInfoWrapper> implements
        AdapterView.OnItemClickListener {

    public static final String TAG = ImageAdapter.class.getSimpleName();

    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * Scale type read from the layout on the first inflated cell. It is restored on every bind
     * because the error state forces CENTER.
     */
    private ImageView.ScaleType mImageScaleType;

    /**
     * @param context
     * @param imageLoader
     */
    public ImageAdapter(Context context, ImageLoader imageLoader) {
        super(context);
        mContext = context;
        mImageLoader = imageLoader;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ImageView imageView;
        ImageView iconOverlayView;
        CheckBox cbSelected;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_grid_image, parent, false);
            imageView = (ImageView) convertView.findViewById(R.id.image);
            iconOverlayView = (ImageView) convertView.findViewById(R.id.icon_overlay);
            cbSelected = (CheckBox) convertView.findViewById(R.id.check_box);

            convertView.setTag(R.id.image, imageView);
            convertView.setTag(R.id.icon_overlay, iconOverlayView);
            convertView.setTag(R.id.check_box, cbSelected);
            // Keeps the layout's original background on the image view itself, so a reused cell
            // that last showed the error frame can be reset.
            imageView.setTag(R.id.image, imageView.getBackground());
            mImageScaleType = imageView.getScaleType();

        } else {
            imageView = (ImageView) convertView.getTag(R.id.image);
            iconOverlayView = (ImageView) convertView.getTag(R.id.icon_overlay);
            cbSelected = (CheckBox) convertView.getTag(R.id.check_box);
        }

        ImageInfoWrapper imageInfoWrapper = getItem(position);
        // The wrapper goes into the view's plain tag, which is separate from the keyed tags used
        // for the holder views and the saved background.
        imageView.setTag(imageInfoWrapper);
        // Reset before loading, because showErrorResource may have changed the background and
        // scale type of this recycled view.
        imageView.setBackground((Drawable) imageView.getTag(R.id.image));
        imageView.setScaleType(mImageScaleType);
        // To handle decode error icon.
        final SimpleImageLoadingListener loadingListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason){
                super.onLoadingFailed(imageUri, view, failReason);
                ImageView imageView = (ImageView) view;
                showErrorResource(imageView);
            }
        };

        String path = imageInfoWrapper.getPath();
        if (path != null) {
            if (imageInfoWrapper.isCloudContent()) {
                mImageLoader.displayImage(path, imageView, loadingListener);

            } else {
                String imgPath = "file://" + path;
                mImageLoader.displayImage(imgPath, imageView, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        ImageView imageView = (ImageView) view;
                        if (imageUri.contains("_COVER")) {
                            mImageLoader.displayImage(imageUri.replace("_COVER", ""), imageView, loadingListener);
                        } else {
                            showErrorResource(imageView);
                        }
                    }

                });
            }

        } else {
            showErrorResource(imageView);
        }

        // Only ZOE, BURST and PANORAMA get an overlay. For every other source the overlay is made
        // INVISIBLE rather than GONE, so its space in the layout is kept.
        switch (imageInfoWrapper.getImageSource()) {
            case ZOE:
                iconOverlayView.setImageResource(R.drawable.icon_indicator_zoe_l);
                iconOverlayView.setVisibility(View.VISIBLE);
                break;

            case BURST:
                iconOverlayView.setImageResource(R.drawable.icon_indicator_burst_shot_l);
                iconOverlayView.setVisibility(View.VISIBLE);
                break;

            case PANORAMA:
                iconOverlayView.setImageResource(R.drawable.icon_indicator_panorama_plus_l);
                iconOverlayView.setVisibility(View.VISIBLE);
                break;

            default:
                iconOverlayView.setVisibility(View.INVISIBLE);
                break;
        }

        final boolean selected = imageInfoWrapper.isSelected();
        // The listener is set before setChecked so the background follows the state being bound; a
        // recycled checkbox would otherwise still carry the listener from its previous bind.
        cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    buttonView.setBackgroundResource(R.drawable.homepersonalize_icon_btn_selected_dark);
                else
                    buttonView.setBackground(null); // android:background cannot be defined from xml, need set this way.
            }

        });
        cbSelected.setChecked(selected);
        // Not clickable, so taps reach the grid's item click, which updates the wrapper first and
        // then the checkbox.
        cbSelected.setClickable(false);

        if (imageInfoWrapper.isLockSelection()) {
            // Locked items are dimmed to 80% opacity and their checkbox is disabled. The else
            // branch resets both because cells are reused.
            imageView.setAlpha(0.80f);
            cbSelected.setEnabled(false);

        } else {
            imageView.setAlpha(1f);
            cbSelected.setEnabled(true);
        }

        return convertView;
    }
    /**
     * Shows the warning icon centered inside the photo frame background; getView undoes these
     * changes on the next bind.
     */
    private void showErrorResource(ImageView imageView) {
        imageView.setImageResource(R.drawable.icon_default_warning_light);
        imageView.setBackgroundResource(R.drawable.common_photo_frame);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
    }

    @Override
    public long getItemId(int position) {
        ImageInfoWrapper imageInfoWrapper = getItem(position);
        // Uses the wrapped ImageInfo's id as the item id.
        return imageInfoWrapper.getImageInfo().getId();
    }

    /**
     * Toggles the item's selection unless it is locked, then sets the checkbox inside the tapped
     * cell, which fires its listener to update the background.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageInfoWrapper imageInfoWrapper = getItem(position);
        String path = imageInfoWrapper.getPath();

        if(!imageInfoWrapper.isLockSelection()) {
            boolean selected = !imageInfoWrapper.isSelected();
            imageInfoWrapper.setSelected(selected);

            CheckBox cbSelected = ((CheckBox) view.findViewById(R.id.check_box));
            cbSelected.setChecked(selected);
        }
    }

    /**
     * Counts every selected item, locked ones included.
     */
    public int getSelectedCount() {
        int selectedCount = 0;
        List<ImageInfoWrapper> imageInfoWrappers = getAllItems();
        for (ImageInfoWrapper imageInfoWrapper : imageInfoWrappers) {
            if (imageInfoWrapper.isSelected())
                selectedCount++;
        }
        return selectedCount;
    }

    /**
     * Counts items whose selection cannot be changed.
     */
    public int getLockSelectionCount() {
        int lockSelectionCount = 0;
        List<ImageInfoWrapper> imageInfoWrappers = getAllItems();
        for (ImageInfoWrapper imageInfoWrapper : imageInfoWrappers) {
            if (imageInfoWrapper.isLockSelection())
                lockSelectionCount++;
        }
        return lockSelectionCount;
    }

}
