package com.htc.photoenhancer;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.filters.CustomFilterFragment;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.NewZoeImageFileHelper;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.widget.BaseImageTextAdapter;
import com.htc.photoenhancer.widget.BaseTwoLineTextAdapter;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoWayGallery;
import java.util.Locale;

// Activity to handle the image edit.
public class PhotoEnhancer extends BaseActivity{
    private final static String TAG = PhotoEnhancer.class.getName();

    // sliding menu
    private SlidingMenu mSlidingMenu;
    private boolean mAutoShowDrawer;
    private ToolBoxLayout mToolBoxLayout;

    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private EnhancerHost mRelativeLayout = null;
    private ImageView mImageView = null;
    private TwoWayGallery mTwoWayGalleryCustomFilter = null;
    private ViewGroup mGalleryFooterGroup;
    private RelativeLayout mGalleries = null;
    private ListPopupWindow mFilterItemPopupWindow = null;
    private CustomFilterFragment mCustomFilterFragment = null;
    private ImageBufferController mImageBufferController;
    private MyDialog mMyDialog = null;
    private EffectController mEffectController = null;
    private BasicTwoWayGalleryAdapter mEffectsAdapter = null;
    private CustomFilterAdapter mCustomFilterAdapter = null;
    private MorphoEngine mMorphoEngine;
    private CropEngine mCropEngine = null;
    private BeautyEngine mBeautyEngine = null;
    private TipsHelp mTipsHelp = null;
    private PresetStore mPresetStore = new PresetStore();
    private ImageFile mImageFile = null;
    private NewZoeImageFileHelper mNewZoeImageFileHelper = null;
    private State mCurrentState = null;
    boolean mIsPrintEdit;
    private int mDualLenStatus = -1;

    /**
     * Lists the presets of the group with the given id; getItem assumes that entry is a
     * PresetGroup.
     */
    private class BasicTwoWayGalleryAdapter extends BaseImageTextAdapter {
        private long mPresetId;

        public BasicTwoWayGalleryAdapter(Context context, long presetId) {
            super(context);
            mPresetId = presetId;
        }

        @Override
        public int getCount() {
            return mPresetStore.getPresetById(mPresetId).getCount();
        }

        @Override
        public Object getItem(int position) {
            return ((PresetGroup) mPresetStore.getPresetById(mPresetId)).getPresetByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return ((Preset) getItem(position)).getId();
        }

        @Override
        protected void setContent(int position, BaseImageTextAdapter.ImageTextViewHolder holder) {
            Preset preset = (Preset) getItem(position);
            if (preset != null) {
                holder.preset = preset;
                holder.text.setText(preset.getNameResId());
                if (preset.hasIcon()) {
                    int drawableId = preset.getIconResId();
                    // Dual-lens presets get their normal icon only when mDualLenStatus is 0. Any
                    // other status, including the initial -1, draws them with the disabled colour
                    // (MULTIPLY) and disabled text, while other presets always get the normal
                    // icon.
                    if (mDualLenStatus == 0
                            || !(preset instanceof PresetStore.AbsDualLensPreset)) {
                        Drawable iconImageDrawable = ImageUtil.getEffectIconDrawable(getContext(), drawableId);
                        holder.mainImage.setImageDrawable(iconImageDrawable);
                    } else {
                        if (holder.text != null) {
                            holder.text.setEnabled(false);
                        }
                        holder.mainImage.setImageResource(drawableId);
                        holder.mainImage.setColorFilter(CustSkinnable.getColor_Disable(getContext()), PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    // Presets without an icon resource show the image rendered for that preset id,
                    // falling back to the pre-render thumbnail. With no buffer controller the
                    // image is set to null.
                    Bitmap iconImageBitmap = null;
                    if (mImageBufferController != null) {
                        iconImageBitmap = mImageBufferController.getTransformThumbnails(preset.getId());
                        if (iconImageBitmap == null) {
                            iconImageBitmap = mImageBufferController.getPreRenderThumbnail();
                        }
                    }
                    holder.mainImage.setImageBitmap(iconImageBitmap);
                }
                // Preset 8004 has its label shrunk by 1sp under the Taiwan or China locale.
                // getTextSize() returns pixels but setTextSize(float) takes sp, so the size is
                // converted first: 42px at scaledDensity 3.0 becomes 14sp, then 13sp is set.
                if (preset.getId() == 8004L) {
                    Locale locale = PhotoEnhancer.this.getResources().getConfiguration().locale;
                    if (locale.equals(Locale.TAIWAN) || locale.equals(Locale.CHINA)) {
                        float textSize = pixelsToSp(PhotoEnhancer.this, holder.text.getTextSize());
                        holder.text.setTextSize(textSize - 1.0f);
                    }
                }
            } else {
                holder.preset = null;
            }
            holder.id = (int) getItemId(position);
        }

        /**
         * Divides by scaledDensity, which includes the user's font scale, so the sp value
         * round-trips through setTextSize.
         */
        private float pixelsToSp(Context context, float px) {
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            return px / scaledDensity;
        }
    }

    /**
     * Lists the presets of group 1, each with a rendered frame thumbnail.
     */
    class FrameAdapter extends BaseImageTextAdapter {
        public FrameAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return mPresetStore.getPresetById(1L).getCount();
        }

        @Override
        public Object getItem(int position) {
            return ((PresetGroup) mPresetStore.getPresetById(1L)).getPresetByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return ((PresetGroup) mPresetStore.getPresetById(1L)).getPresetByPosition(position).getId();
        }

        @Override
        protected void setContent(int position, BaseImageTextAdapter.ImageTextViewHolder holder) {
            Preset preset = ((PresetGroup) mPresetStore.getPresetById(1L)).getPresetByPosition(position);
            if (preset != null) {
                holder.preset = preset;
                holder.text.setText(preset.getNameResId());
                Bitmap iconImageBitmap = null;
                if (mImageBufferController != null) {
                    // Frame thumbnails are numbered from 1, so list position 0 asks for frame 1.
                    iconImageBitmap = mImageBufferController.getFrameThumbnails(position+1);
                    if (iconImageBitmap == null) {
                        iconImageBitmap = mImageBufferController.getPreRenderThumbnail();
                    }
                }
                holder.mainImage.setImageBitmap(iconImageBitmap);
                holder.focusRect.setVisibility(View.VISIBLE);
            } else {
                holder.preset = null;
            }
            holder.id = (int) getItemId(position);
        }
    }

    class CropAdapter extends BaseImageTextAdapter {
        public CropAdapter(Context context){
            super(context);
        }
        @Override
        public int getCount() {
            // Crop presets are looked up as entry 5003 under group 2. When that lookup yields null
            // the adapter has no items, items are null and ids are -1.
            PresetGroup cropPresetGroup = (PresetGroup) mPresetStore.getPreset(
                    2L, 5003L);
            if (cropPresetGroup == null)
                return 0;
            else
                return cropPresetGroup.getCount();
        }

        @Override
        public Object getItem(int position) {
            PresetGroup cropPresetGroup = (PresetGroup) mPresetStore.getPreset(
                    2L, 5003L);
            if (cropPresetGroup == null)
                return null;
            else
                return cropPresetGroup.getPresetByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            PresetGroup cropPresetGroup = (PresetGroup) mPresetStore.getPreset(
                    2L, 5003L);
            if (cropPresetGroup == null)
                return -1;
            else
                return cropPresetGroup.getPresetIdByPosition(position);
        }

        @Override
        protected void setContent(int position,
                com.htc.photoenhancer.widget.BaseImageTextAdapter.ImageTextViewHolder holder) {
            Preset preset = (Preset) getItem(position);
            if (preset != null) {
                holder.preset = preset;
                holder.text.setText(preset.getNameResId());
            } else {
                holder.preset = null;
            }
            // Crop thumbnails are indexed by list position from 0, unlike frame thumbnails.
            holder.mainImage.setImageBitmap(mImageBufferController.getCropThumbnails(position));
            holder.focusRect.setVisibility(View.VISIBLE);
            holder.id = (int) getItemId(position);
        }
    }

    /**
     * Empty until setPreset supplies a group; count, item and id then come from that group.
     */
    class CustomFilterAdapter extends BaseTwoLineTextAdapter {
        private PresetGroup mPresetGroup;

        public CustomFilterAdapter(Context context) {
            super(context);
        }

        /**
         * Returns 0 when no group is set, so callers fall back to the first position.
         */
        public int getPosition(long presetId) {
            return (mPresetGroup == null) ? 0 : mPresetGroup.getPosition(presetId);
        }

        /**
         * Only a PresetGroup replaces the current group; null or a single preset leaves the
         * previous group in place.
         */
        public void setPreset(Preset preset){
            if (preset != null && preset instanceof PresetGroup){
                mPresetGroup = (PresetGroup) preset;
            }
        }

        public void remove(long presetId) {
            if (mPresetGroup != null) {
                mPresetGroup.removePresetById(getContext(), presetId);
            }
        }

        public void rearrange(long fromPresetId, long toPresetId) {
            if (mPresetGroup != null) {
                mPresetGroup.rearrange(getContext(), fromPresetId, toPresetId);
            }
        }

        /**
         * Looks presetId up inside entry 3001 of group 0 and adds the result of copy(), not the
         * looked-up preset itself. Ids not found there are ignored.
         */
        public void add(long presetId) {
            Preset preset = mPresetStore.getPreset(0L,
                    3001L);
            if (preset != null && preset instanceof PresetGroup) {
                PresetGroup presetGroup = (PresetGroup) preset;
                preset = presetGroup.getPresetById(presetId);
                if (preset != null) {
                    mPresetGroup.addPreset(preset.copy());
                }
            }
        }

        @Override
        public int getCount() {
            return (mPresetGroup == null) ? 0 : mPresetGroup.getCount();
        }

        @Override
        public Object getItem(int position) {
            Log.d(TAG, "FilterAdapter getItem, position = " + position);
            return (mPresetGroup == null) ? null : mPresetGroup.getPresetByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            long l = -1;
            if (mPresetGroup != null) {
                Preset p = (Preset) getItem(position);
                if (p != null) {
                    l = p.getId();
                }
            }
            return l;
        }

        @Override
        protected void setContent(int position, BaseTwoLineTextAdapter.TwoLineTextViewHolder holder) {
            Preset preset = (Preset) getItem(position);
            String textValue = mCustomFilterFragment.getPresetDisplayValue(preset,
                    0);
            this.updateHolderValue(holder, preset.getId(), textValue);

            holder.secondaryText.setText(preset.getNameResId());
            // Preset ids are narrowed to int for the holder, as in the other adapters.
            holder.id = (int) preset.getId();
            holder.preset = preset;
        }

        /**
         * Updates only the visible child whose holder id matches, without rebinding the adapter,
         * and stops at the first match. Off-screen items get their value from setContent when next
         * bound.
         */
        public void updateValue(long presetId, String textValue) {
            int n = mTwoWayGalleryCustomFilter.getChildCount();
            for (int i = 0; i < n; i++) {
                View view = mTwoWayGalleryCustomFilter.getChildAt(i);
                if (view.getTag() != null && view.getTag() instanceof BaseTwoLineTextAdapter.TwoLineTextViewHolder) {
                    BaseTwoLineTextAdapter.TwoLineTextViewHolder holder = (BaseTwoLineTextAdapter.TwoLineTextViewHolder) view.getTag();
                    if (holder.getId() == presetId) {
                        updateHolderValue(holder, presetId, textValue);
                        return;
                    }
                }
            }
        }

        private void updateHolderValue(BaseTwoLineTextAdapter.TwoLineTextViewHolder holder, long presetId, String textValue) {
            holder.primaryText.setText(textValue);
        }
    }

    /**
     * Lists the presets of group 0. Remove and rearrange act on that group with the adapter's
     * Context.
     */
    class FiltersAdapter extends BaseImageTextAdapter {
        public FiltersAdapter(Context context) {
            super(context);
        }

        public void remove(long presetId) {
            PresetGroup presetGroup = (PresetGroup) mPresetStore.getPresetById(0L);
            if (presetGroup != null) {
                presetGroup.removePresetById(getContext(), presetId);
            }
        }

        public void rearrange(long fromPresetId, long toPresetId) {
            PresetGroup presetGroup = (PresetGroup) mPresetStore.getPresetById(0L);
            if (presetGroup != null) {
                presetGroup.rearrange(getContext(), fromPresetId, toPresetId);
            }
        }

        @Override
        public int getCount() {
            return mPresetStore.getPresetById(0L).getCount();
        }

        @Override
        public Object getItem(int position) {
            return ((PresetGroup) mPresetStore.getPresetById(0L)).getPresetByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return ((PresetGroup) mPresetStore.getPresetById(0L)).getPresetByPosition(position).getId();
        }

        @Override
        protected void setContent(int position, BaseImageTextAdapter.ImageTextViewHolder holder) {
            Preset preset = (Preset) getItem(position);
            if (preset != null) {
                holder.preset = preset;
                // A name resource id of -1 means no resource name, so the text comes from
                // getName(Context) instead.
                if (preset.getNameResId() != -1) {
                    holder.text.setText(preset.getNameResId());
                } else {
                    holder.text.setText(preset.getName(getContext()));
                }
                Bitmap thumbnail = preset.getThumbnail();
                if (thumbnail == null) {
                    holder.mainImage.setImageBitmap(mImageBufferController.getPreRenderThumbnail());
                } else {
                    holder.mainImage.setImageBitmap(thumbnail);
                }

                // Preset 3001 gets a black overlay at alpha 0x66 (102 of 255, about 40%). Others
                // keep customImage INVISIBLE rather than GONE, so the item layout keeps its size.
                if (preset.getId() == 3001L) {
                    int colour = Color.argb(0x66, 0, 0, 0);
                    holder.customImage.setBackgroundColor(colour);
                    holder.customImage.setVisibility(View.VISIBLE);
                } else {
                    holder.customImage.setVisibility(View.INVISIBLE);
                }
                holder.focusRect.setVisibility(View.VISIBLE);
                holder.id = (int) getItemId(position);
                Log.d(TAG, "ImageAdapter holder.id = " + holder.id);
            } else {
                holder.preset = null;
            }
        }
    }

    /**
     * Adds the chosen filter to the custom filter strip, then selects it and opens its control
     * panel.
     */
    private class FilterItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int nIndex, long id) {
            mFilterItemPopupWindow.dismiss();
            mCustomFilterAdapter.add(id);
            // Must run before the selection below, so getCount() - 1 includes the entry just
            // added.
            mCustomFilterAdapter.notifyDataSetChanged();
            mTwoWayGalleryCustomFilter.setSelectionInt(mCustomFilterAdapter.getCount() - 1, true);
            showFilterControlPanel(true, mCustomFilterAdapter.getCount() - 1);
            updateSavePresetBtnState();
        }
    }

    private View.OnClickListener imageViewListener = new View.OnClickListener() {
        public void onClick(View v) {
            showHideControls();
            mImageView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * UI half of initialisation. Dialog, engine and tips objects are created only when null, so
     * running it again reuses them.
     */
    private class InitTaskUIRunnable implements Runnable {
        @Override
        public void run() {
            initGalleryAdapters();
            initFooterButtonOnClickListeners();
            relayout(orientation);
            if (mMyDialog == null) {
                mMyDialog = new MyDialog(PhotoEnhancer.this, mPresetStore, handler);
                // Print edit disables sharing in the dialog.
                if (mIsPrintEdit) {
                    mMyDialog.setShareEnabled(false);
                }
            }
            mImageView.setClickable(true);
            mImageView.setOnClickListener(imageViewListener);
            if (mMorphoEngine == null) {
                mMorphoEngine = new MorphoEngine(PhotoEnhancer.this, mImageBufferController,
                        mRelativeLayout, handler, mImageView);
            }
            mGalleries.setVisibility(View.VISIBLE);
            mGalleryFooterGroup.requestFitSystemWindows();
            mToolBoxLayout.setVisibility(View.VISIBLE);
            if(!mIsPrintEdit){
                if(mAutoShowDrawer){
                    // The drawer is opened later on the UI thread. mAutoShowDrawer and
                    // isSlidingEnabled() are checked again at that point because they can change
                    // before the post runs.
                    mSlidingMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mAutoShowDrawer && mSlidingMenu.isSlidingEnabled()){
                                mSlidingMenu.showMenu();
                            }
                        }
                    });
                }

                // Opens the editor for the drawer item currently checked; print edit goes straight
                // to the print crop state instead.
                HtcListView listView = (HtcListView) mSlidingMenu.getMenu().findViewById(R.id.listview);
                int drawerIndex = listView.getCheckedItemPosition();
                Preset preset = getPresetFromDrawerPosition(drawerIndex);
                openEditor(preset);
            }else{
                mCurrentState.changeState(new PrintCropState());
            }
            if (mTipsHelp == null) {
                mTipsHelp = new TipsHelp(PhotoEnhancer.this);
            }
            registerReceiver();
            // The original file starts loading last, once adapters, listeners, dialog and engines
            // exist.
            mEffectController.loadOriginalFile(mImageFile);
        }
    }

    /**
     * Background half of initialisation: loads presets, hands the buffer controller to the beauty
     * engine and creates the crop engine if needed.
     */
    private class InitTaskBackgroundRunable implements Runnable{
        @Override
        public void run() {
            mPresetStore.load(PhotoEnhancer.this);
            mBeautyEngine.setImageBufferController(mImageBufferController);

            if (mCropEngine == null) {
                mCropEngine = new CropEngine(PhotoEnhancer.this, handler,
                        (CropEngine.CropView) PhotoEnhancer.this.findViewById(R.id.crop_image),
                        mImageBufferController, PhotoEnhancer.this.getActionBar(), imageViewListener);
            }
            // Files not identified by the helper take the burst path. Identified files that are
            // not trimmed enable effect preset 3, reload the effect group and send the
            // pre-analysis broadcast.
            if (!mNewZoeImageFileHelper.identify()) {
                getBurstZoeImageArray();
            } else {
                if (!mNewZoeImageFileHelper.isTrimmedZoe()) {
                    mPresetStore.setEffectPresetEnabled(3, true);
                    mPresetStore.loadEffectGroupPreset(PhotoEnhancer.this);
                    // The adapter refresh is posted to handler instead of running on this thread;
                    // the null check covers the adapter not being created yet.
                    handler.post(new Runnable() {
                        public void run() {
                            if (mEffectsAdapter != null) {
                                mEffectsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    sendCameraBroadCast("com.htc.liveretouch.START_PREANALYSIS");
                }
            }
        }
    }
}
