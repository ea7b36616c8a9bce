/*
 * Shows a photo with a depth-driven four-seasons particle effect on a FourSeasonsSurfaceView and
 * lets the user pick an effect, pick a text template, toggle date and location overlays, and save
 * the result as a photo or a video. onDepthMapReady decodes the asset bitmaps into an EffectParam
 * and posts InitSurfaceViewRunnable, which calls showSurfaceView to feed the renderer its template
 * list, date and location. The screen has two modes held in mCurrentView: effect mode and
 * template-edit mode. changeActionBar and configureLayout rebuild the action bar and the galleries
 * and footers for the current mode. In template-edit mode, Done copies the live date, location and
 * template choices into the *ByButtonDone snapshot fields, while Cancel or Back restores the live
 * choices from that snapshot. The geotag address is fetched through ExifControlManager and arrives
 * later in mExifCallback, which fills mLocationInfo.
 */
package com.htc.photoenhancer.effect3d;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.widget.ActionBarTitleView;
import com.htc.photoenhancer.widget.Effect3DBaseSurfaceView;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.FourSeasonsSurfaceView;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.io.File;
import java.util.ArrayList;

/**
 * Members used here without a qualifier, such as getSrcFilePath, getImageWidth,
 * mMainThreadHandler, getRendererCallback and toggleSystemUi, are inherited from
 * Effect3DBaseFragment.
 */
public class FourSeasonsFragment extends Effect3DBaseFragment {
    private static final String TAG = "FourSeasonsFragment";

    // current page: effect list or template list
    private static final int FOURSEASON_VIEW_EFFECT = 0;
    /**
     * mCurrentView holds one of these two values; every layout, visibility and action-bar decision
     * branches on it, and any value other than the effect page is treated as the template page.
     */
    private static final int FOURSEASON_VIEW_TEMPLATE = 1;

    /**
     * The name of item 0 in this adapter is the save button's secondary text until an effect is
     * tapped.
     */
    Effect3DAdapter mFourSeasonsAdapter;
    /**
     * Holds element 3 of the geotag result array; it stays null until mExifCallback receives a
     * non-null result.
     */
    String mLocationInfo;
    private TwoWayGallery mEffectTwoWayGallery;
    private TwoWayGallery mTemplateTwoWayGallery;
    private Effect3DAdapter mTemplateAdapter;
    private RelativeLayout mGalleries;
    private ActionBarContainer mActionBarContainer;

    /**
     * The action-bar items are created lazily by changeActionBar and reused across rebuilds.
     * onDestroyView nulls them so that a recreated view builds fresh ones.
     */
    ActionBarTitleView mActionItemSave = null;
    private ActionBarItemView mActionItemEdit = null;
    ActionBarItemView mActionItemDate = null;
    ActionBarItemView mActionItemLocation = null;
    private ActionBarTitleView mActionItemTemplateEdit = null;
    FourSeasonsSurfaceView mSurfaceView = null;

    private RelativeLayout mFooters = null;
    private HtcFooter mFooterDoneCancel = null;
    private HtcFooterButton mFooterButtonDone = null;
    private HtcFooterButton mFooterButtonCancel = null;

    /**
     * Package-private so the anonymous listeners can switch modes; it is reset to the effect page
     * in onDestroyView.
     */
    int mCurrentView = FOURSEASON_VIEW_EFFECT;

    /**
     * Icon bitmap produced by drawDateIcon for the date button; it is recycled in onDestroy if it
     * is still set.
     */
    private Bitmap mDateBmp = null;
    /**
     * Becomes true only when a geotag lookup returns a non-null array; while it is false, every
     * onResume starts a new lookup.
     */
    boolean mIsLocationInfoExist = false;
    /**
     * Set when a video save starts, so that onResume does not restart the surface view that the
     * save path paused.
     */
    boolean mSavingVideo = false;

    /**
     * Built in onDepthMapReady and released in onDestroy. If it is already set when the view is
     * recreated, onCreateView shows the surface at once instead of waiting for the posted
     * runnable.
     */
    private Effect3DBaseSurfaceView.EffectParam mEffectParam = null;

    /**
     * The first three fields are the live selections changed while editing. The *ByButtonDone
     * fields are the last committed snapshot, which handleFooterButtonClick copies into or
     * restores from. Example: commit template 2, then pick 4 and cancel, and mCurrentTemplate
     * returns to 2.
     */
    int mCurrentTemplate = 0;
    private boolean mIsDatePressed = false;
    private boolean mIsLocationPressed = false;
    private boolean mIsDatePressedByButtonDone = false;
    private boolean mIsLocationPressedByButtonDone = false;
    private int mIsTemplateByButtonDone = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers mExifCallback so that geotag results reach this fragment; onDestroy
        // unregisters it before calling deinit.
        ExifControlManager.getInstance().init(getActivity().getApplicationContext(), mExifCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.specific_enhancer_effect3d_fourseasons_page, container,
                false);

        mSurfaceView = (FourSeasonsSurfaceView)v.findViewById(R.id.four_seasons_surfaceview);
        // The renderer callback must be attached before the surface receives an EffectParam in
        // showSurfaceView.
        mSurfaceView.setRendererCallback(getRendererCallback());
        mSurfaceView.setOnClickListener(mSurfaceViewClickListener);
        // Resizes the surface to the image's aspect within the screen; onConfigurationChanged
        // repeats this after rotation.
        PEUtils.relayoutViewToFitScreenSize(getActivity(), mSurfaceView, getImageWidth(), getImageHeight());
        // Covers a depth map that arrived before this view existed, for example after a view
        // recreation. Otherwise InitSurfaceViewRunnable shows the surface later.
        if (mEffectParam != null) {
            showSurfaceView();
        }

        mGalleries = (RelativeLayout) v.findViewById(R.id.galleries);
        mEffectTwoWayGallery = (TwoWayGallery)v.findViewById(R.id.effects_luncher_pages);
        // Galleries ignore long clicks and let their items, not the gallery itself, take focus.
        mEffectTwoWayGallery.setAcceptLongClick(false);
        mEffectTwoWayGallery.setItemFocusable(true);
        mEffectTwoWayGallery.setFocusable(false);

        // Positions in this gallery are mapped to particle ids through
        // Effect3DConstant.FOUR_SEASONS_ITEM_ORDER in mEffectsOnClickListener, so these two arrays
        // must stay in the same order as that table.
        mFourSeasonsAdapter = new Effect3DAdapter(getActivity(),
                R.array.photo_enhancer_four_seasons_effect_names, R.array.photo_enhancer_four_seasons_icons);
        mEffectTwoWayGallery.setAdapter(mFourSeasonsAdapter);
        mEffectTwoWayGallery.setOnItemClickListener(mEffectsOnClickListener);

        mTemplateTwoWayGallery = (TwoWayGallery)v.findViewById(R.id.templates_luncher_pages);
        mTemplateTwoWayGallery.setAcceptLongClick(false);
        mTemplateTwoWayGallery.setItemFocusable(true);
        mTemplateTwoWayGallery.setFocusable(false);

        mTemplateAdapter = new Effect3DAdapter(getActivity(),
                R.array.photo_enhancer_templates_names, R.array.photo_enhancer_templates_icons);
        mTemplateTwoWayGallery.setAdapter(mTemplateAdapter);
        mTemplateTwoWayGallery.setOnItemClickListener(mTemplatesOnClickListener);
        // The template gallery stays hidden until the edit button switches to the template page;
        // configureVisibility then shows it.
        mTemplateTwoWayGallery.setVisibility(View.INVISIBLE);

        mFooters = (RelativeLayout) v.findViewById(R.id.footers);
        // Footers carry Done and Cancel and are only meaningful on the template page.
        mFooters.setVisibility(View.INVISIBLE);
        mFooterDoneCancel = (HtcFooter) v.findViewById(R.id.footer_done_cancel);
        mFooterDoneCancel.setTranparentBckground(true);
        mFooterDoneCancel.ReverseLandScapeSequence(true);

        mFooterButtonDone = (HtcFooterButton) v.findViewById(R.id.footer_button_done);
        mFooterButtonDone.setOnClickListener(mFooterButtonDoneClickListener);
        mFooterButtonCancel = (HtcFooterButton) v.findViewById(R.id.footer_button_cancel);
        mFooterButtonCancel.setOnClickListener(mFooterButtonCancelClickListener);

        // Applies the current orientation once, because onConfigurationChanged only runs on later
        // rotations.
        configureTwoWayGallery(getResources().getConfiguration().orientation);
        configureFooters(getResources().getConfiguration().orientation);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a video is being saved, the surface stays paused, because the save path paused it
        // on purpose.
        if (mSurfaceView != null && !mSavingVideo) {
            mSurfaceView.onResume();
        }

        // Retries the geotag lookup on each resume until one succeeds; the answer arrives
        // asynchronously in mExifCallback.
        if (!mIsLocationInfoExist) {
            ExifControlManager.getInstance().getGeoTagAddress(getSrcFilePath());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSurfaceView != null) {
            mSurfaceView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets to the effect page and drops the action items tied to the old view, so the next
        // setupActionBar builds new ones. The date bitmap reference is cleared here and rebuilt
        // with the date button.
        mCurrentView = FOURSEASON_VIEW_EFFECT;
        mActionItemSave = null;
        mActionItemEdit = null;
        mActionItemDate = null;
        mActionItemLocation = null;
        mActionItemTemplateEdit = null;
        mDateBmp = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the callback before deinit, then frees the effect data, the date icon and
        // the renderer, nulling each reference so that later callbacks see null.
        ExifControlManager.getInstance().unregExifControlManagerCallback(mExifCallback);
        ExifControlManager.getInstance().deinit();
        if (mEffectParam != null) {
            mEffectParam.release();
            mEffectParam = null;
        }
        if ((mDateBmp != null) && (!mDateBmp.isRecycled())) {
            mDateBmp.recycle();
        }
        mDateBmp = null;
        if (mSurfaceView != null) {
            mSurfaceView.release();
            mSurfaceView = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The gallery margins and footer placement depend on orientation, so both are recomputed
        // before the surface is refitted.
        configureTwoWayGallery(newConfig.orientation);
        configureFooters(newConfig.orientation);
        PEUtils.relayoutViewToFitScreenSize(getActivity(), mSurfaceView, getImageWidth(), getImageHeight());
    }

    @Override
    public void onDepthMapReady(Bitmap srcBitmap, byte[] depthMap, int depthMapWidth, int depthMapHeight) {
        // Decodes every four-seasons asset in array order. A slot whose resource id is 0 is logged
        // and left null in assetBitmaps, keeping later indices aligned.
        TypedArray ta = getResources().obtainTypedArray(R.array.photo_enhancer_four_seasons_assets);
        final int length = ta.length();
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "length: " + length);
        }
        Bitmap[] assetBitmaps = new Bitmap[length];
        for (int i = 0; i < length; ++i) {
            int resId = ta.getResourceId(i, 0);
            if (resId != 0) {
                assetBitmaps[i] = BitmapFactory.decodeResource(getResources(), resId);
            } else {
                Log.w(TAG, "Incorrect resource id, index: " + i);
            }
        }
        ta.recycle();

        // The EffectParam is assembled here but shown later; posting to mMainThreadHandler moves
        // the surface setup onto the UI thread, which showSurfaceView requires.
        mEffectParam = new Effect3DBaseSurfaceView.EffectParam(srcBitmap, null, assetBitmaps, depthMap, depthMapWidth, depthMapHeight);
        mMainThreadHandler.post(new InitSurfaceViewRunnable());
    }

    @Override
    protected void setupActionBar(ActionBar actionbar, ActionBarContainer actionbarContainer) {
        // Stores the container so that changeActionBar, which dereferences it directly, can
        // rebuild the bar whenever the page changes.
        actionbarContainer.removeAllViews();
        actionbarContainer.setBackUpEnabled(false);
        mActionBarContainer = actionbarContainer;
        changeActionBar();
    }

    @Override
    protected void onSystemUiShow() {
        super.onSystemUiShow();
        // Footers are only restored on the template page, so showing the system UI on the effect
        // page does not reveal Done and Cancel.
        mGalleries.setVisibility(View.VISIBLE);
        if (mCurrentView == FOURSEASON_VIEW_TEMPLATE) {
            mFooters.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSystemUiHide() {
        super.onSystemUiHide();
        // Galleries and footers use GONE here but INVISIBLE at creation; either way they leave the
        // image unobstructed.
        mGalleries.setVisibility(View.GONE);
        if (mCurrentView == FOURSEASON_VIEW_TEMPLATE) {
            mFooters.setVisibility(View.GONE);
        }
    }

    // the method must execute on UI thread
    final void showSurfaceView() {
        // The EffectParam goes to the surface first. initFourSeasonRenderTemplate then reads the
        // source bitmap size from mEffectParam, so it must be non-null when this runs.
        mSurfaceView.setEffectParam(mEffectParam);
        mSurfaceView.setVisibility(View.VISIBLE);
        initFourSeasonRenderTemplate();
    }

    /**
     * Clears the container and re-adds items for the current page: save and edit on the effect
     * page, and back, location and date on the template page. It requires setupActionBar to have
     * set mActionBarContainer.
     */
    final void changeActionBar() {
        ActionBarContainer actionbarContainer = mActionBarContainer;
        actionbarContainer.removeAllViews();
        if (mCurrentView == FOURSEASON_VIEW_EFFECT) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "[changeActionBar] view FOURSEASON_VIEW_EFFECT");
            }

            // save button
            if (mActionItemSave == null) {
                mActionItemSave = new ActionBarTitleView(getActivity());
                mActionItemSave.setEnabled(true);
                mActionItemSave.setFocusable(true);
                mActionItemSave.setIconAndText(
                        R.drawable.icon_btn_done_dark,
                        R.string.enhancer_comm_va_save,
                        R.string.enhancer_comm_va_save);
               // Shows the name of effect item 0 until the user taps an effect, which replaces it.
               mActionItemSave.setSecondaryText(mFourSeasonsAdapter.getItem(0).mString);
                mActionItemSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The save dialog opens only when the storage check returns false;
                        // otherwise that helper has already shown its toast.
                        if (!PEUtils.checkStorageFullWithToast(getActivity(), getSrcFilePath())) {
                            // show the save dialog
                            DialogUtils.showDialog(getFragmentManager(), mSaveDialogCallback, "save_dialog", true,
                                    null, null);
                        }
                    }
                });
            }
            actionbarContainer.addLeftView(mActionItemSave);

            // edit button
            if (mActionItemEdit == null) {
                mActionItemEdit = new ActionBarItemView(getActivity());
                mActionItemEdit.setIcon(R.drawable.icon_btn_edit_dark);
                mActionItemEdit.setContentDescription(getResources().getString(
                        R.string.photo_enhancer_actionbar_back_btn_name_edit));

                mActionItemEdit.setEnabled(true);
                mActionItemEdit.setFocusable(true);
                mActionItemEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Entering edit mode only switches the page; the live selections keep
                        // their values, so the snapshot fields still hold the last committed state
                        // for Cancel.
                        mCurrentView = FOURSEASON_VIEW_TEMPLATE;
                        changeActionBar();
                        configureLayout();
                    }
                });
            }
            actionbarContainer.addRightView(mActionItemEdit);

        } else {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "[changeActionBar] view FOURSEASON_VIEW_TEMPLATE ");
            }

            // back button
            if (mActionItemTemplateEdit == null) {
                mActionItemTemplateEdit = new ActionBarTitleView(getActivity());
                mActionItemTemplateEdit.setEnabled(true);
                mActionItemTemplateEdit.setFocusable(true);
                mActionItemTemplateEdit.setIconAndText(R.drawable.icon_btn_previous_dark,
                        R.string.photo_enhancer_actionbar_back_btn_name_edit,
                        R.string.enhancer_comm_nn_keyguard_screen_keyboard_back);
                mActionItemTemplateEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back behaves like Cancel: handleFooterButtonClick(false) restores the
                        // committed snapshot and rebuilds the bar and layout again.
                        mCurrentView = FOURSEASON_VIEW_EFFECT;
                        changeActionBar();
                        handleFooterButtonClick(false);
                    }
                });

                // wrap content, use ActionBar definition
                mActionItemTemplateEdit.setLayoutParams(new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.WRAP_CONTENT));
            }
            actionbarContainer.addLeftView(mActionItemTemplateEdit);

            // location button
            if (mActionItemLocation == null) {
                mActionItemLocation = new ActionBarItemView(getActivity());
                mActionItemLocation.setIcon(R.drawable.icon_btn_check_in_dark);
                mActionItemLocation.setContentDescription(getResources().getString(
                        R.string.photo_enhancer_footer_btn_name_location));
                mActionItemLocation.setEnabled(true);
                // set customized background selector
                mActionItemLocation.setBackgroundResource(R.drawable.enhancer_cut_paste_action_item_selector);

                mActionItemLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle only flips when a geotag address has been resolved; otherwise
                        // it stays as it is and a toast explains why.
                        if (!mIsLocationInfoExist || mLocationInfo == null) {
                            Toast.makeText(
                                    getActivity(),
                                    R.string.photo_enhancer_effect3d_no_gps_info,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            boolean selected = !v.isSelected();
                            mActionItemLocation.setSelected(selected);
                            onLocationToggleChanged(selected);
                        }
                    }
                });
            } else {
                // When the button is reused, its existing selected state is pushed to the renderer
                // again, keeping the overlay in step with the button after a rebuild.
                onLocationToggleChanged(mActionItemLocation.isSelected());
            }
            actionbarContainer.addRightView(mActionItemLocation);

            // date button
            if (mActionItemDate == null) {
                mActionItemDate = new ActionBarItemView(getActivity());
                // The icon is drawn once per button creation and shows the photo's day of month,
                // or today's day if the EXIF data has none.
                mDateBmp = drawDateIcon();
                mActionItemDate.setIcon(mDateBmp);
                mActionItemDate.setContentDescription(getResources().getString(
                        R.string.photo_enhancer_footer_btn_name_dateandtime));

                // set customized background selector
                mActionItemDate.setBackgroundResource(R.drawable.enhancer_cut_paste_action_item_selector);

                mActionItemDate.setEnabled(true);
                mActionItemDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean selected = !v.isSelected();
                        mActionItemDate.setSelected(selected);
                        onDateToggleChanged(selected);
                    }
                });
            } else {
                // As with location, a reused date button re-applies its selected state to the
                // renderer.
                onDateToggleChanged(mActionItemDate.isSelected());
            }
            actionbarContainer.addRightView(mActionItemDate);
        }
    }

    /**
     * Run after every page switch, because the gallery margins depend on both orientation and
     * mCurrentView.
     */
    final void configureLayout() {
        configureTwoWayGallery(getResources().getConfiguration().orientation);
        configureFooters(getResources().getConfiguration().orientation);
        configureVisibility();
    }

    /**
     * The effect page shows only the effect gallery. The template page shows the template gallery
     * plus the Done and Cancel footers.
     */
    private void configureVisibility() {
        if (mCurrentView == FOURSEASON_VIEW_EFFECT) {
            mFooters.setVisibility(View.GONE);
            mEffectTwoWayGallery.setVisibility(View.VISIBLE);
            mTemplateTwoWayGallery.setVisibility(View.GONE);
        } else {
            mFooters.setVisibility(View.VISIBLE);
            mEffectTwoWayGallery.setVisibility(View.GONE);
            mTemplateTwoWayGallery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Galleries are always pinned to the parent bottom. On the template page they are offset by
     * the footer's size so that they do not sit under it: a bottom margin of footer height in
     * portrait, and a right margin of footer width in landscape. Orientations other than portrait
     * or landscape keep the previous params.
     */
    private void configureTwoWayGallery(int orientation) {
        RelativeLayout.LayoutParams twLayoutParams = (RelativeLayout.LayoutParams) mGalleries
                .getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // An alpha of 0x99 is 153 of 255, about 60 percent opaque black behind the gallery in
            // portrait.
            mEffectTwoWayGallery.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
            mTemplateTwoWayGallery.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
            twLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (mCurrentView == FOURSEASON_VIEW_EFFECT) {
                twLayoutParams.setMargins(0, 0, 0, 0);
            } else {
                twLayoutParams.setMargins(0, 0, 0,
                        getResources().getDimensionPixelSize(R.dimen.htc_footer_height));
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mEffectTwoWayGallery.setBackgroundResource(R.drawable.common_app_bkg_down_full);
            mTemplateTwoWayGallery.setBackgroundResource(R.drawable.common_app_bkg_down_full);
            twLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (mCurrentView == FOURSEASON_VIEW_EFFECT) {
                twLayoutParams.setMargins(0, 0, 0, 0);
            } else {
                twLayoutParams.setMargins(0, 0,
                        getResources().getDimensionPixelSize(R.dimen.htc_footer_width), 0);
            }
        }
        mGalleries.setLayoutParams(twLayoutParams);
    }

    /**
     * Landscape puts the footer in a full-height column on the right and anything else in a
     * full-width row at the bottom, matching the margins used in configureTwoWayGallery.
     */
    private void configureFooters(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mFooters.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mFooters.setLayoutParams(layoutParams);
        }
    }

    private void initFourSeasonRenderTemplate() {
        // The source bitmap's width and height choose the orientation, which selects the
        // typography template set the parser returns.
        int orientation = ImageUtil.getImageOrientation(mEffectParam.getSrcBmpWidth(), mEffectParam.getSrcBmpHeight());
        ArrayList<Effect3DFourSeasonTemplateXmlParser.FourSeasonTemplate> mTypogTemplateList = Effect3DFourSeasonTemplateXmlParser.getTypographgyTemplates(
                getActivity().getApplicationContext(), orientation);
        String[] dateString = ExifControlManager.getInstance().getExifDate(getSrcFilePath(), ExifInterface.TAG_DATETIME);
        // The template list must reach the renderer before the index selects into it.
        // setCurrentTemplateToRender also re-applies the date and location toggles.
        setCurrentTemplateListToRender(mTypogTemplateList);
        setCurrentTemplateToRender(mCurrentTemplate);
        // A photo without an EXIF date sends no date, and the renderer keeps its own default.
        if (dateString != null) {
            setDateToRender(dateString);
        }

        // The geotag result may not have arrived yet; in that case mExifCallback sends the
        // location later.
        if (mLocationInfo != null) {
            setLocationToRender(mLocationInfo);
        }
    }

    /**
     * These render setters silently do nothing when the surface is gone, for example after
     * onDestroy.
     */
    private void setLocationToRender(String location) {
        if (mSurfaceView != null) {
            mSurfaceView.setLocation(location);
        }
    }

    private void setDateToRender(String[] date) {
        if (mSurfaceView != null) {
            mSurfaceView.setDate(date);
        }
    }

    private void setRenderShowDateInfo(boolean show) {
        if (mSurfaceView != null) {
            mSurfaceView.setShowDateInfo(show);
        }
    }

    private void setRenderShowLocationInfo(boolean show) {
        if (mSurfaceView != null) {
            mSurfaceView.setShowLocationInfo(show);
        }
    }

    /**
     * Changing templates re-applies both overlay flags, and each toggle handler forces the
     * renderer to redraw its text bitmap for the new template.
     */
    final void setCurrentTemplateToRender(int index) {
        if (mSurfaceView != null) {
            mSurfaceView.setCurrentTemplate(index);
        }
        onDateToggleChanged(mIsDatePressed);
        onLocationToggleChanged(mIsLocationPressed);
    }

    private void setCurrentTemplateListToRender(ArrayList<Effect3DFourSeasonTemplateXmlParser.FourSeasonTemplate> templateList) {
        if (mSurfaceView != null) {
            mSurfaceView.setTemplateList(templateList);
        }
    }

    /**
     * Called after every overlay flag change so that the rendered text reflects the new flags.
     */
    private void forceRenderUpdateTextBitmap() {
        if (mSurfaceView != null) {
            mSurfaceView.forceUpdateTextBitmap2();
        }
    }

    private ExifControlManager.IExifControlManagerCallback mExifCallback = new ExifControlManager.IExifControlManagerCallback() {
        @Override
        public void OnGeoTagConvertFinished(String[] arrString) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "arrString = " + arrString);
            }
            // A non-null array marks the location as available and pushes element 3 to the
            // renderer. A null array clears the flag, so the next onResume asks again.
            if (arrString != null) {
                mIsLocationInfoExist = true;
                mLocationInfo = arrString[3];
                setLocationToRender(mLocationInfo);
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d(TAG, "Get GPS_ADDRESS_LOCALITY_ADMIN_AREA " + mLocationInfo);
                }
            } else {
                Log.d(TAG, "No GPS Info ");
                mIsLocationInfoExist = false;
            }
        }
    };

    /**
     * With confirm, the live choices become the new snapshot. Without it, the live choices and the
     * toggle buttons are reset from the snapshot. The cancel path relies on the date and location
     * buttons existing, which holds once the template page has been built. Either way, the code
     * returns to the effect page and re-syncs the renderer and the template gallery selection.
     */
    final void handleFooterButtonClick(boolean confirm) {
        mCurrentView = FOURSEASON_VIEW_EFFECT;
        if (confirm) {
            mIsDatePressedByButtonDone = mIsDatePressed;
            mIsLocationPressedByButtonDone = mIsLocationPressed;
            mIsTemplateByButtonDone = mCurrentTemplate;
        } else {
            mIsDatePressed = mIsDatePressedByButtonDone;
            mIsLocationPressed = mIsLocationPressedByButtonDone;
            mCurrentTemplate = mIsTemplateByButtonDone;
            mActionItemDate.setSelected(mIsDatePressed);
            mActionItemLocation.setSelected(mIsLocationPressed);
        }
        changeActionBar();
        configureLayout();
        // Re-sends the template index, and with it the overlay flags, so the renderer matches the
        // committed or restored state.
        setCurrentTemplateToRender(mCurrentTemplate);
        changeDateToggleButton(mIsDatePressed);
        changeLocationToggleButton(mIsLocationPressed);
        restoreTemplateGalleryState();
    }

    /**
     * Updates the renderer flag first and then the button highlight, keeping both in agreement.
     */
    private void changeDateToggleButton(boolean selected) {
        onDateToggleChanged(selected);
        if (mActionItemDate != null) {
            mActionItemDate.setSelected(selected);
        }
    }

    private void changeLocationToggleButton(boolean selected) {
        onLocationToggleChanged(selected);
        if (mActionItemLocation != null) {
            mActionItemLocation.setSelected(selected);
        }
    }

    /**
     * Moves the template gallery's highlight back to mCurrentTemplate, for example to the
     * committed index after a cancel.
     */
    private void restoreTemplateGalleryState() {
        if (mTemplateTwoWayGallery != null) {
            mTemplateTwoWayGallery.setSelection(mCurrentTemplate);
        }
    }

    private View.OnClickListener mSurfaceViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the image shows or hides the system UI and, through the hooks above, the
            // galleries and footers.
            toggleSystemUi();
        }
    };

    private EnhancerAdapterView.OnItemClickListener mEffectsOnClickListener = new EnhancerAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view, int position,
                long id) {
            if (mSurfaceView == null) {
                Log.w(TAG, "EffectsOnClickListener fail. SurfacerView is null");
                return;
            }
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "onItemClick, position: " + position);
            }
            // Translates the gallery position into the renderer's particle id via the order table,
            // then shows the chosen effect's name under the save button.
            mSurfaceView.setParticle(Effect3DConstant.FOUR_SEASONS_ITEM_ORDER[position]);
            if (mActionItemSave != null) {
                mActionItemSave.setSecondaryText(mFourSeasonsAdapter.getItem(position).mString);
            }
        }
    };

    private EnhancerAdapterView.OnItemClickListener mTemplatesOnClickListener = new EnhancerAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
            if (mSurfaceView == null) {
                Log.w(TAG, "TemplatesOnClickListener fail. SurfacerView is null");
                return;
            }
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "onItemClick, position: " + position);
            }
            // Changes only the live template; it becomes permanent when Done copies it into
            // mIsTemplateByButtonDone.
            mCurrentTemplate = position;
            setCurrentTemplateToRender(mCurrentTemplate);
        }
    };

    final void onLocationToggleChanged(boolean selected) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "onLocationToggleChanged: " + selected);
        }
        // With no surface, the pressed flag is left unchanged, so a later re-sync uses the
        // previous value.
        if (mSurfaceView == null) {
            Log.w(TAG, "onLocationToggleChanged: mSurfacerView is null");
        } else {
            if (selected) {
                mIsLocationPressed = true;
            } else {
                mIsLocationPressed = false;
            }
            setRenderShowLocationInfo(mIsLocationPressed);
            forceRenderUpdateTextBitmap();
        }
    }

    final void onDateToggleChanged(boolean selected) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "onDateToggleChanged: " + selected);
        }
        if (mSurfaceView == null) {
            Log.w(TAG, "onDateToggleChanged: mSurfacerView is null");
        } else {
            if (selected) {
                // The EXIF date is read here only for logging. The renderer already received the
                // date in initFourSeasonRenderTemplate, and the flag is set to true even when no
                // date is found.
                String[] dateString = ExifControlManager.getInstance().getExifDate(getSrcFilePath(), ExifInterface.TAG_DATETIME);
                if (dateString != null) {
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        Log.d(TAG, "Year: " + dateString[0] + ", Date: " + dateString[1] + ", Weekday: " + dateString[2]);
                    }
                } else {
                    Log.e(TAG, "getExifDate fail. dateString is invalid. " + dateString);
                }
                mIsDatePressed = true;
            } else {
                mIsDatePressed = false;
            }
            setRenderShowDateInfo(mIsDatePressed);
            forceRenderUpdateTextBitmap();
        }
    }

    private Bitmap drawDateIcon() {
        Resources resource = getResources();
        Drawable dateImage = resource.getDrawable(R.drawable.icon_btn_calendar_today_dark);
        int textYPosition = (int) resource
                .getDimension(R.dimen.enhancer_3d_icon_date_baseline);
        int iconWidth = dateImage.getIntrinsicWidth();
        int iconHeight = dateImage.getIntrinsicHeight();
        // The bitmap matches the calendar icon's intrinsic size, and the day text is drawn onto
        // it.
        Bitmap bitmapImage = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapImage);

        // Draw date image
        dateImage.setBounds(0, 0, iconWidth, iconHeight);
        dateImage.draw(canvas);

        // Draw date text
        Paint mPaint = new Paint();
        // Text color, size, family and style come from the photoeditor_03 style: index 0 is size,
        // 1 is style, 2 is color and 3 is family in enhancer_TextAttr.
        TypedArray a = getActivity().obtainStyledAttributes(null, R.styleable.enhancer_TextAttr,
                0, R.style.photoeditor_03);
        mPaint.setColor(a.getColor(2, 0x00000000));
        mPaint.setTextSize(a.getDimensionPixelSize(0, 0));
        mPaint.setTypeface(Typeface.create(a.getString(3), a.getInt(1, -1)));
        // XOR compositing makes the digits punch transparent holes where they overlap opaque icon
        // pixels, while they stay visible over transparent areas.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);

        String dateText = ExifControlManager.getInstance().getExifDayInMonthString(getSrcFilePath(), ExifInterface.TAG_DATETIME);
        // Falls back to today's day of month, so a photo without an EXIF date shows, for example,
        // "7" on the 7th.
        if (dateText == null) {
            Log.w(TAG, "dateText is null");
            Time currentTime = new Time();
            currentTime.setToNow();
            dateText = String.valueOf(currentTime.monthDay);
        }
        // Centered horizontally at half the icon width, with its baseline at the dimension read
        // above.
        canvas.drawText(dateText, iconWidth / 2, textYPosition, mPaint);
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "drawDateIcon: dateText = " + dateText);
        }
        a.recycle();
        return bitmapImage;
    }

    private View.OnClickListener mFooterButtonDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Done commits the template-page choices; Cancel below restores the last committed
            // ones.
            handleFooterButtonClick(true);
        }
    };

    private View.OnClickListener mFooterButtonCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleFooterButtonClick(false);
        }
    };

    DialogUtils.OnCreateDialogListener mSaveDialogCallback = new DialogUtils.OnCreateDialogListener() {
        @Override
        public android.app.Dialog onCreateDialog(Activity parent) {
            // Builds a list dialog from the save options array. mSaveItemClickListener treats
            // index 0 as photo and index 1 as video.
            HtcAlertDialog dialog = new HtcAlertDialog.Builder(getActivity())
                    .setTitle(R.string.enhancer_comm_va_save)
                    .setItems(R.array.photo_enhancer_four_seasons_save_options, mSaveItemClickListener)
                    .create();
            PEUtils.setFullScreenFlag(dialog);
            return dialog;
        }
    };

    DialogInterface.OnClickListener mSaveItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismiss the dialog
            DialogUtils.dismissDialog(getFragmentManager(), "save_dialog");

            if (which == 0) {
                // save photo
                mSurfaceView.saveImage(getSrcFilePath(),
                        FileSaveUtils.getJPGSavePath(getSrcFilePath()));
            } else if (which == 1) {
                // Pauses rendering and sets mSavingVideo before encoding, so that onResume leaves
                // the surface paused.
                mSurfaceView.onPause();
                mSavingVideo = true;
                File file = new File(getSrcFilePath());
                String fileName = file.getName();
                // Keeps the name before the last dot and before the first underscore. For example,
                // "/dir/abc_def.jpg" becomes "abc_def", then "abc", and the base path is
                // "/dir/abc.mp4", which getMP4SavePath then turns into the final output path.
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
                String videoFilePath = file.getParent() + "/" + fileName.split("_")[0] + ".mp4";
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d(TAG, "videoFilePath = " + videoFilePath);
                }
                // save video
                mSurfaceView.saveVideo2(FileSaveUtils
                        .getMP4SavePath(videoFilePath));
            } else {
                Log.w(TAG, "Unknown save type: " + which);
            }
        }
    };

    /**
     * Runs on the main thread via mMainThreadHandler. If the view does not exist yet, or onDestroy
     * already nulled the surface, nothing happens; a later onCreateView shows the surface when
     * mEffectParam is set.
     */
    private class InitSurfaceViewRunnable implements Runnable {
        @Override
        public void run() {
            if (mSurfaceView != null) {
                showSurfaceView();
            }
        }
    }

}
