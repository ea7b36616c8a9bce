/*
 * Hosts an Android fragment that renders animated particle themes over a photo through an OpenGL
 * renderer, and lets the user tune, mask, reshape and save the result as an image or a video.
 * onCreate starts DecodeImagesTask, which creates the ElementsRenderer, shows a screen-size
 * preview, decodes a larger bitmap into the renderer and then attaches the renderer to the
 * GLSurfaceView. The preview is removed once the first frame is drawn. mEditMode is the shared
 * state: setupActionBar, setTwoWayGalleryAdapter and onBackPressed each branch on it, so every
 * mode change sets the field first and then rebuilds the action bar and gallery. Saving goes
 * through a dialog: one choice has the renderer save an image on the GL thread, the other runs
 * SaveVideoTask and finishes the activity after a media scan.
 */
package com.htc.photoenhancer.fractal;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.htc.fractal.Elements;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.photoenhancer.AbsEffectActivity;
import com.htc.photoenhancer.AbsEffectFragment;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.SaveFileTask;
import com.htc.photoenhancer.effect3d.Effect3DAdapter;
import com.htc.photoenhancer.effect3d.ExifControlManager;
import com.htc.photoenhancer.effect3d.TypographyData;
import com.htc.photoenhancer.Gesture.Gesture;
import com.htc.photoenhancer.Gesture.GestureHelper;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.ImageFileFactory;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.HtcVideoHelper;
import com.htc.photoenhancer.utility.ImageDataUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.ResourceUtils;
import com.htc.photoenhancer.utility.exif.HtcExifHelper;
import com.htc.photoenhancer.widget.ActionBarTitleView;
import com.htc.photoenhancer.widget.ElementsDrawView;
import com.htc.photoenhancer.widget.ElementsRenderer;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.EnhancerSeekBar;
import com.htc.photoenhancer.widget.IRendererCallback;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Registered as the activity's back-press listener. onBackPressed returns true when it consumed
 * the press by leaving a sub-mode.
 */
public class ElementsFragment extends AbsEffectFragment implements AbsEffectActivity.OnBackPressedListener {

    private static final String TAG = ElementsFragment.class.getSimpleName();

    /**
     * ElementsListener uses the HOME gallery position as an index into this array, so its order
     * has to match the entries of pe_elements_theme_strings and pe_elements_theme_icons.
     */
    private static final Elements.ElementsTheme[] THEME_ITEMS = {
            Elements.ElementsTheme.DUST, Elements.ElementsTheme.FOG, Elements.ElementsTheme.SHAPE,
            Elements.ElementsTheme.SAKURA, Elements.ElementsTheme.DANDELION, Elements.ElementsTheme.MAPLE,
            Elements.ElementsTheme.SNOW2, Elements.ElementsTheme.BUBBLE, Elements.ElementsTheme.RIBBONS,
            Elements.ElementsTheme.ROSE, Elements.ElementsTheme.LIGHTSPOT
    };

    /**
     * TypographyListener indexes this array by gallery position, so its order has to match
     * photo_enhancer_templates_names and photo_enhancer_templates_icons.
     */
    private static final TypographyData.TypographyTemplate[] TYPOGRAPHY_ITEMS = {
            TypographyData.TypographyTemplate.TEMPLATE_MAGAZINE,
            TypographyData.TypographyTemplate.TEMPLATE_ALBUM,
            TypographyData.TypographyTemplate.TEMPLATE_CALENDAR,
            TypographyData.TypographyTemplate.TEMPLATE_MOVIE,
            TypographyData.TypographyTemplate.TEMPLATE_TITLE_SLIDE
    };

    /**
     * Current editing screen. HOME is the only mode where the action bar offers save and
     * onBackPressed returns false. DRAW and INTENSITY have no gallery adapter, so
     * setTwoWayGalleryAdapter throws if called with them.
     */
    private enum EditMode {
        HOME, DRAW, INTENSITY, TYPOGRAPHY, SHAPE
    };

    private GLSurfaceView mSurfaceView;
    /**
     * Working bitmap handed to the renderer. Its size drives relayoutImageView, which does nothing
     * while this is null.
     */
    private Bitmap mTargetBitmap;
    /**
     * Set only after onPostExecute has attached the renderer. onResume and onPause forward to the
     * GL view only when this is true.
     */
    private boolean mIsSurfaceReady;
    /**
     * Screen-size preview shown while decoding. It is removed from its parent and set to null once
     * the renderer draws its first frame.
     */
    private ImageView mSrcImageView;
    /**
     * Overlay layout that is hidden in DRAW mode and while the system UI is hidden.
     */
    private View mFitsSystemWindowsLayout;

    private ToolBoxLayout mToolBoxLayout;
    private TwoWayGallery mTwoWayGallery;
    private ElementsRenderer mRenderer;
    private EditMode mEditMode;

    private ElementsDrawView mDrawView;

    private ElementsSeekBarFragment mIntensityFragment;
    /**
     * Renderer intensity captured on entering INTENSITY mode and restored if the user cancels.
     */
    private int mBackupIntensity;

    /**
     * Gallery selections are kept so that rebuilding the adapter after a mode change reselects the
     * last item.
     */
    private int mElementsPos;
    private int mTypographyPos;

    private BIRecorder mBIRecorder;

    private ImageView mShapeIcon;
    /**
     * Shape gallery position. mBackupShape and mBackupShapePos hold the type and position from
     * before SHAPE mode, so a cancel can restore them.
     */
    private int mShapePos = 0;
    private int mBackupShape;
    private int mBackupShapePos = 0;
    /**
     * Shared listener for the SHAPE gallery. It maps the position to a renderer shape type through
     * ElementsRenderer.SHAPE_ORDER, so that array and the shape icon resource array must line up.
     */
    private EnhancerAdapterView.OnItemClickListener mShapeItemListener
        = new EnhancerAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view, int pos, long id) {
            mShapePos = pos;
            mRenderer.setShapeType(ElementsRenderer.SHAPE_ORDER[pos]);
        }
    };

    private ImageView mShape3dIcon;

    /**
     * Containers of the shape and 3D buttons, made visible only while the SHAPE theme is selected.
     */
    private View mShapeIconLayout;

    private View mShape3dIconLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsSurfaceReady = false;
        mEditMode = EditMode.HOME;
        mElementsPos = 0;
        mTypographyPos = 0;
        // The typography date and location overlays start switched off on every creation.
        mShowDateText = false;
        mShowLocationText = false;
        mBackupIntensity = 0;
        mBIRecorder = BIRecorder.getInstance();
        // Usage logging is skipped when no recorder instance is available.
        if (mBIRecorder != null) {
            mBIRecorder.add("elements");
            mBIRecorder.writeLog(getActivity());
        }
        mDecodeImagesTask = new DecodeImagesTask();
        mDecodeImagesTask.execute();
        // The callback is kept in a field so onDestroy can unregister the same instance.
        mExifCallback = new ExifCallback(this);
        ExifControlManager.getInstance().init(getActivity(), mExifCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering before deinit keeps geotag results from reaching this fragment after it is
        // destroyed.
        ExifControlManager.getInstance().unregExifControlManagerCallback(mExifCallback);
        ExifControlManager.getInstance().deinit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Finds the views and wires every toolbar button. The gallery starts with the HOME theme
        // adapter because onCreate left mEditMode at HOME.
        View v = inflater.inflate(R.layout.specific_enhancer_elements, container, false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the root view don't toggle the system UI while drawing.
                if (mEditMode != EditMode.DRAW) {
                    toggleSystemUi();
                }
            }
        });
        mSurfaceView = (GLSurfaceView) v.findViewById(R.id.surface);
        // A click on the surface toggles the system UI, and rotate gestures spin the renderer's
        // scene.
        initSurfaceView(mSurfaceView);

        mSrcImageView = (ImageView) v.findViewById(R.id.src);
        mFitsSystemWindowsLayout = v.findViewById(R.id.fitsSystemWindowsLayout);

        mToolBoxLayout = (ToolBoxLayout) v.findViewById(R.id.toolBoxLayout);

        ToolBox toolBox = mToolBoxLayout.getToolBoxContent();
        mTwoWayGallery = (TwoWayGallery) mToolBoxLayout.findViewById(R.id.twowaygallery);
        setTwoWayGalleryAdapter(mTwoWayGallery, mEditMode);

        ImageView intensityIcon = (ImageView) toolBox.findViewById(R.id.intensity);
        initIntentsityIcon(intensityIcon, toolBox);
        // This must be in place before any intensity click, because that handler shows the
        // fragment and reads its seek bar.
        mIntensityFragment = initIntensityFragment(savedInstanceState);

        ImageView penIcon = (ImageView) toolBox.findViewById(R.id.pen);
        initPenIcon(penIcon, toolBox);

        mDrawView = (ElementsDrawView) v.findViewById(R.id.draw);

        ImageView undo = (ImageView)toolBox.findViewById(R.id.undo);
        ImageView redo = (ImageView)toolBox.findViewById(R.id.redo);
        // Undo and redo start disabled and then follow the draw view's history.
        initDrawView(mDrawView, undo, redo);

        mShapeIconLayout = toolBox.findViewById(R.id.shapeLayout);
        mShapeIcon = (ImageView) mShapeIconLayout.findViewById(R.id.shape);
        setButtonEnabled(mShapeIcon, true);
        mShapeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterShapeMode();
            }
        });

        mShape3dIconLayout = toolBox.findViewById(R.id.shape3dLayout);
        mShape3dIcon = (ImageView) mShape3dIconLayout.findViewById(R.id.shape3d);
        initShape3dIcon(mShape3dIcon);
        return v;
    }

    /**
     * The 3D flag lives in the listener and starts at false for each new view. Every tap flips it,
     * pushes it to the renderer and swaps the icon to match.
     */
    private void initShape3dIcon(final ImageView icon) {
        setButtonEnabled(icon, true);
        icon.setOnClickListener(new View.OnClickListener() {
            private boolean mIsShape3dEnabled = false;

            @Override
            public void onClick(View v) {
                mIsShape3dEnabled = !mIsShape3dEnabled;
                mRenderer.setShape3dEnabled(mIsShape3dEnabled);
                icon.setImageResource(mIsShape3dEnabled
                        ? R.drawable.icon_btn_3d_light : R.drawable.icon_btn_2d_light);
            }
        });
    }

    /**
     * Entering DRAW hides the overlay layout, shows the drawing surface and rebuilds the action
     * bar. A second tap while drawing behaves like back. The tip toast is created once and shown
     * again on each entry, and onBackPressed cancels it when drawing ends.
     */
    private void initPenIcon(ImageView penIcon, ToolBox toolBox) {
        setButtonEnabled(penIcon, true);
        penIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditMode == EditMode.DRAW) {
                    onBackPressed();
                } else {
                    mEditMode = EditMode.DRAW;
                    mFitsSystemWindowsLayout.setVisibility(View.INVISIBLE);
                    mDrawView.setVisibility(View.VISIBLE);
                    setupActionBar(getActionBar(), getActionBarContainer());
                    if (mDrawTipToast == null) {
                        mDrawTipToast = Toast.makeText(getActivity(),
                                R.string.pe_elements_draw_tips, Toast.LENGTH_LONG);

                    }
                    mDrawTipToast.show();
                }
            }
        });
    }

    /**
     * Keeps the enabled state of undo and redo in step with the draw view's history. The button
     * listeners are attached only when the undo button is visible.
     */
    private void initDrawView(final ElementsDrawView drawView, final ImageView undo,
                              final ImageView redo) {
        drawView.setOnHistoryAddedListener(new ElementsDrawView.OnHistoryAddedListener() {
            @Override
            public void onHistoryAdded(ElementsDrawView v) {
                if (!undo.isEnabled()) {
                    setButtonEnabled(undo, true);
                }
                // A new stroke drops the redo history.
                if (redo.isEnabled()) {
                    setButtonEnabled(redo, false);
                }
            }
        });
        if (undo.getVisibility() == View.VISIBLE) {
            setButtonEnabled(undo, false);
            setButtonEnabled(redo, false);
            undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After an undo there is at least one step to redo, so redo becomes enabled.
                    // Undo turns off once the history runs out.
                    drawView.undo();
                    if (!drawView.hasUndo()) {
                        setButtonEnabled(undo, false);
                    }
                    if (!redo.isEnabled()) {
                        setButtonEnabled(redo, true);
                    }
                }
            });
            redo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of the undo handler: after a redo, undo is always possible again.
                    drawView.redo();
                    if (!drawView.hasRedo()) {
                        setButtonEnabled(redo, false);
                    }
                    if (!undo.isEnabled()) {
                        setButtonEnabled(undo, true);
                    }
                }
            });


        }
    }

    /**
     * Enabled icons take the toolbox colour. Disabled ones get a 0x80ffffff filter, which is
     * half-transparent white drawn over the icon's own pixels by SRC_ATOP, so they look greyed
     * out. setEnabled is applied in both cases, and the undo and redo handlers test that flag.
     */
    @SuppressWarnings("deprecation")
    private void setButtonEnabled(ImageView v, boolean enabled) {
        if (enabled) {
            ToolBox.setToolBoxIconColor(getActivity(), v);
        } else {
            v.setColorFilter(0x80ffffff, PorterDuff.Mode.SRC_ATOP);
        }
        v.setEnabled(enabled);
    }

    private void initSurfaceView(GLSurfaceView surfaceView) {
        GestureHelper helper = new GestureHelper(surfaceView);
        helper.listenClickGesture(new Gesture.SimpleOnClickGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IClickGesture gesture) {
                toggleSystemUi();
                return true;
            }
        });

        helper.listenRotateGesture(new Gesture.SimpleOnRotateGestureListener() {
            // Running total of rotate deltas, because the renderer receives an absolute angle.
            // Deltas of 10 and then 5 send 10 and then 15. Each new listener starts from zero.
            private double mRadius;

            @Override
            public boolean onGestureProgress(Gesture.IRotateGesture gesture) {
                mRadius += gesture.getRotateAngle();
                mRenderer.setGlobalRotation((float) mRadius);
                return true;
            }

        });
    }

    /**
     * Opens INTENSITY mode: hides the toolbox, shows the seek bar fragment, records the current
     * intensity for a cancel and sets the bar to match. For example, intensity 7 puts the bar at
     * 70.
     */
    private void initIntentsityIcon(ImageView intensityIcon, ToolBox toolBox) {
        setButtonEnabled(intensityIcon, true);
        intensityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditMode = EditMode.INTENSITY;
                mToolBoxLayout.setVisibility(View.INVISIBLE);

                getFragmentManager().beginTransaction().show(mIntensityFragment).commit();
                mBackupIntensity = mRenderer.getIntensity();
                mIntensityFragment.getEnhancerSeekBar()
                        .setProgress(getSeekBarProgressFromIntensity(mBackupIntensity));
                setupActionBar(getActionBar(), getActionBarContainer());
            }
        });
    }

    /**
     * Adds a hidden seek bar fragment on first creation, or finds the one the FragmentManager
     * restored and hides it. Either way the view-creation listener is installed. Every seek bar
     * the fragment builds therefore gets the same setup, including the one rebuilt by the detach
     * and attach in onConfigurationChanged.
     */
    private ElementsSeekBarFragment initIntensityFragment(Bundle savedInstanceState) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        ElementsSeekBarFragment fragment;
        if (savedInstanceState == null) {
            fragment = new ElementsSeekBarFragment();
            fragmentTransaction.add(R.id.intensityFragment, fragment);
            fragmentTransaction.hide(fragment);
        } else {
            fragment = (ElementsSeekBarFragment) getFragmentManager()
                    .findFragmentById(R.id.intensityFragment);
            fragmentTransaction.hide(fragment);
        }
        fragmentTransaction.commit();

        fragment.setOnCreateViewListener(new ElementsSeekBarFragment.OnCreateViewListener() {
            @Override
            public void onCreateView(EnhancerSeekBar enhancerSeekBar) {
                enhancerSeekBar.setAppearance(R.drawable.effects_progress_05,
                        0, 0, 20);
                enhancerSeekBar.addEventListener(new EnhancerSeekBar.SeekBarEventListener() {
                    @Override
                    public void onValueChanged(
                            EnhancerSeekBar.SeekBarEventListener.TrackEvent ev,
                            int pos, boolean byUser, EnhancerSeekBar seekBar) {
                        if (byUser) {
                            // User moves snap to the nearest tenth. Position 47 rounds to
                            // intensity 5, the bar is pushed back to 50, and the renderer gets 5.
                            int intensity = Math.round(pos / 10.0f);
                            seekBar.setProgress(getSeekBarProgressFromIntensity(intensity));
                            mRenderer.setIntensity(intensity);
                        }
                    }
                });
            }
        });

        return fragment;
    }

    /**
     * Converts intensity to seek bar progress by a factor of 10, the inverse of the rounding in
     * the seek bar listener.
     */
    private int getSeekBarProgressFromIntensity(int intensity) {
        return intensity * 10;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsSurfaceReady) {
            mSurfaceView.onResume();
        }
        // Asks for the geotag again on each resume until a result with location has arrived. The
        // answer comes back through ExifCallback.
        if (!mIsLocationInfoExist) {
            ExifControlManager.getInstance().getGeoTagAddress(getSrcFilePath());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsSurfaceReady) {
            mSurfaceView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the renderer and cancels a decode still in progress. cancel(true) interrupts the
        // worker, and AsyncTask then skips onPostExecute, so the torn-down views are not touched.
        if (mRenderer != null) {
            mRenderer.finish();
        }
        if (mDecodeImagesTask != null) {
            mDecodeImagesTask.cancel(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The surface is fitted to the new screen first, so the mask resize below reads the
        // updated layout size.
        relayoutImageView(mSurfaceView);

        resizeMaskBitmap(mSurfaceView.getLayoutParams().width,
                mSurfaceView.getLayoutParams().height);

        // Detach and attach rebuild the seek bar fragment's view for the new configuration.
        // commitAllowingStateLoss avoids an exception if state was already saved.
        getFragmentManager().beginTransaction().detach(mIntensityFragment).attach(mIntensityFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onBackPressed() {
        boolean result = true;
        if (mEditMode == EditMode.INTENSITY) {
            boolean isCancel = true;
            leaveIntensityMode(isCancel);
        } else if (mEditMode == EditMode.DRAW) {
            mEditMode = EditMode.HOME;
            mDrawView.setVisibility(View.GONE);
            mFitsSystemWindowsLayout.setVisibility(View.VISIBLE);
            setupActionBar(getActionBar(), getActionBarContainer());
            setTwoWayGalleryAdapter(mTwoWayGallery, mEditMode);
            // The toast always exists here, because DRAW is entered only through the pen handler,
            // which creates it.
            mDrawTipToast.cancel();
        } else if (mEditMode == EditMode.TYPOGRAPHY) {
            mEditMode = EditMode.HOME;
            // Flips the toolbox content panel before the HOME action bar and gallery are rebuilt.
            mToolBoxLayout.getToolBoxContent().toggle();
            setupActionBar(getActionBar(), getActionBarContainer());
            setTwoWayGalleryAdapter(mTwoWayGallery, mEditMode);
        } else if (mEditMode == EditMode.SHAPE) {
            leaveShapeMode(true);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * isCancel true restores the intensity captured on entry; false keeps the renderer's current
     * value. The mode is reset before setupActionBar and the gallery adapter run, because both
     * read it.
     */
    private void leaveIntensityMode(boolean isCancel) {
        mEditMode = EditMode.HOME;
        mToolBoxLayout.setVisibility(View.VISIBLE);
        getFragmentManager().beginTransaction().hide(mIntensityFragment).commit();
        setupActionBar(getActionBar(), getActionBarContainer());
        setTwoWayGalleryAdapter(mTwoWayGallery, mEditMode);

        if (isCancel) {
            boolean dirty = false;
            if (mBackupIntensity != mRenderer.getIntensity()) {
                dirty = true;
            }

            if (dirty) {
                mRenderer.setIntensity(mBackupIntensity);
            }
        }
    }

    private boolean mShowDateText;
    private boolean mShowLocationText;
    private ExifControlManager.IExifControlManagerCallback mExifCallback;
    /**
     * Location text from the last geotag result. The typography location toggle only switches on
     * when this is non-empty.
     */
    private String mLocationInfo;
    /**
     * False until a geotag result with data arrives, and onResume keeps requesting while it stays
     * false.
     */
    private boolean mIsLocationInfoExist;
    private DecodeImagesTask mDecodeImagesTask;
    private Toast mDrawTipToast;

    @Override
    protected void setupActionBar(ActionBar actionBar, ActionBarContainer actionBarContainer) {
        actionBarContainer.removeAllViews();
        if (mEditMode == EditMode.HOME) {
            actionBarContainer.setBackUpEnabled(true);
            actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    getActivity().onBackPressed();
                }
            });

            ActionBarText actionItemText = new ActionBarText(getActivity());
            actionItemText.setPrimaryText(R.string.pe_elements);
            actionBarContainer.addStartView(actionItemText);

            ActionBarItemView actionItemSave = new ActionBarItemView(getActivity());
            actionItemSave.setIcon(R.drawable.icon_btn_done_dark);
            actionItemSave.setContentDescription(getResources().getString(
                    R.string.enhancer_comm_va_save));
            actionItemSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // The save dialog opens only when the storage check for the source file's
                    // location returns false.
                    if (!PEUtils.checkStorageFullWithToast(getActivity(), getSrcFilePath())) {
                        DialogUtils.showDialog(getFragmentManager(), new SaveDialogCreator(),
                                "save_dialog", true, null, null);
                    }
                }
            });
            actionBarContainer.addEndView(actionItemSave);
        } else if (mEditMode == EditMode.INTENSITY) {
            actionBarContainer.setBackUpEnabled(false);
            ActionBarTitleView title = new ActionBarTitleView(getActivity());
            title.setEnabled(true);
            title.setIconAndText(
                    R.drawable.icon_btn_cancel_dark, R.string.pe_elements_intensity);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCancel = true;
                    leaveIntensityMode(isCancel);
                }
            });
            actionBarContainer.addStartView(title);

            ActionBarItemView nextIcon = new ActionBarItemView(getActivity());
            nextIcon.setIcon(R.drawable.icon_btn_next_dark);
            nextIcon.setContentDescription(getResources().getString(
                    R.string.enhancer_comm_va_done));
            nextIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCancel = false;
                    leaveIntensityMode(isCancel);
                }
            });
            actionBarContainer.addEndView(nextIcon);
        } else if (mEditMode == EditMode.DRAW) {
            actionBarContainer.setBackUpEnabled(true);
            actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            ActionBarText actionTitle = new ActionBarText(getActivity());
            actionTitle.setPrimaryText(R.string.transform_effect_draw);
            actionBarContainer.addStartView(actionTitle);

            ActionBarItemView actionOk = new ActionBarItemView(getActivity());
            actionOk.setIcon(R.drawable.icon_btn_done_dark);
            actionOk.setContentDescription(getResources().getString(
                        R.string.enhancer_comm_dl_ok));
            actionOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK turns the strokes into a mask bitmap for the renderer, then leaves DRAW
                    // through onBackPressed, which does the shared cleanup.
                    Bitmap mask = mDrawView.createMaskBitmap();
                    mRenderer.setMask(mask);
                    onBackPressed();
                }
            });
            actionBarContainer.addEndView(actionOk);
        } else if (mEditMode == EditMode.TYPOGRAPHY) {
            actionBarContainer.setBackUpEnabled(true);
            actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            ActionBarText actionItemText = new ActionBarText(getActivity());
            actionItemText
                    .setPrimaryText(R.string.photo_enhancer_actionbar_back_btn_name_edit);
            actionBarContainer.addStartView(actionItemText);

            ActionBarItemView actionLocation = new ActionBarItemView(getActivity());
            actionLocation.setIcon(R.drawable.icon_btn_check_in_dark);
            actionLocation.setContentDescription(getResources().getString(
                    R.string.photo_enhancer_footer_btn_name_location));
            actionLocation.setEnabled(true);
            actionLocation.setBackgroundResource(
                    R.drawable.enhancer_cut_paste_action_item_selector);
            actionLocation.setSelected(mShowLocationText);
            actionLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without location text the toggle stays off and a toast is shown instead.
                    if (!TextUtils.isEmpty(mLocationInfo)) {
                        // Flips the selection. The renderer's location overlay follows the new
                        // state.
                        mShowLocationText = view.isSelected() ? false : true;
                        view.setSelected(mShowLocationText);
                        mRenderer.enableTypographyLocation(mShowLocationText);
                    } else {
                        Toast.makeText(getActivity(), R.string.photo_enhancer_effect3d_no_gps_info,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            actionBarContainer.addEndView(actionLocation);

            ActionBarItemView actionDate = new ActionBarItemView(getActivity());
            // The date icon is drawn from the EXIF DateTime tag of the source file each time this
            // mode's bar is built.
            String dateText = ExifControlManager.getInstance().getExifDayInMonthString(
                    getSrcFilePath(), "DateTime");
            Bitmap dateBmp = ImageUtil.drawDateIcon(getActivity(), dateText);
            actionDate.setIcon(dateBmp);
            actionDate.setContentDescription(getResources().getString(
                    R.string.photo_enhancer_footer_btn_name_dateandtime));
            actionDate.setEnabled(true);
            actionDate.setBackgroundResource(
                    R.drawable.enhancer_cut_paste_action_item_selector);
            actionDate.setSelected(mShowDateText);
            actionDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The date toggle needs no data check, unlike location, and simply flips the
                    // overlay.
                    mShowDateText = !view.isSelected();
                    view.setSelected(mShowDateText);
                    mRenderer.enableTypographyDate(mShowDateText);
                }
            });
            actionBarContainer.addEndView(actionDate);
        } else if (mEditMode == EditMode.SHAPE) {
            // Like INTENSITY, SHAPE has no back-up arrow. The cancel title restores the previous
            // shape, and the next icon keeps the new one.
            actionBarContainer.setBackUpEnabled(false);
            ActionBarTitleView actionItemText = new ActionBarTitleView(getActivity());
            actionItemText.setEnabled(true);
            actionItemText.setIconAndText(
                    R.drawable.icon_btn_cancel_dark, R.string.pe_elements_shape);
            actionItemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveShapeMode(true);
                }
            });
            actionBarContainer.addStartView(actionItemText);

            ActionBarItemView actionOk = new ActionBarItemView(getActivity());
            actionOk.setIcon(R.drawable.icon_btn_next_dark);
            actionOk.setContentDescription(getResources().getString(
                    R.string.enhancer_comm_dl_ok));
            actionOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveShapeMode(false);
                }
            });
            actionBarContainer.addEndView(actionOk);
        }
    }

    @Override
    protected void onSystemUiShow() {
        mFitsSystemWindowsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSystemUiHide() {
        mFitsSystemWindowsLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Fits the view to the screen using the decoded bitmap's dimensions. It does nothing before
     * decoding finishes.
     */
    private void relayoutImageView(View v) {
        if (null == mTargetBitmap) {
            return;
        }

        int viewWidth = mTargetBitmap.getWidth();
        int ViewHeight = mTargetBitmap.getHeight();

        PEUtils.relayoutViewToFitScreenSize(getActivity(), v, viewWidth, ViewHeight);
    }

    /**
     * Rescales an existing mask whose size differs from w by h. For example, a 1080×720 mask with
     * a new 720×1080 layout is stretched to 720×1080 without filtering. With no mask, or a mask of
     * equal size, nothing changes.
     */
    private void resizeMaskBitmap(int w, int h) {
        Bitmap mask = mRenderer.getMask();
        if (mask != null) {
            int oldw = mask.getWidth();
            int oldh = mask.getHeight();

            if (w != oldw || h != oldh) {
                Bitmap newMask = Bitmap.createScaledBitmap(mask, w, h, false);
                mRenderer.setMask(newMask);
            }
        }
    }

    /**
     * Installs the adapter, listener and saved selection for the given mode. HOME shows themes,
     * TYPOGRAPHY shows templates, and SHAPE shows shape icons with item type 1; any other mode
     * throws. HOME and TYPOGRAPHY get a new adapter and listener on each call, and the selection
     * is set without animation.
     */
    private void setTwoWayGalleryAdapter(TwoWayGallery view, EditMode mode) {
        Context context = getActivity();
        BaseAdapter adapter = null;
        EnhancerAdapterView.OnItemClickListener listener = null;
        int pos = -1;
        int type = 0;

        if (mode == EditMode.HOME) {
            adapter = new Effect3DAdapter(context,
                    R.array.pe_elements_theme_strings,
                    R.array.pe_elements_theme_icons);
            pos = mElementsPos;
            listener = new ElementsListener();
        } else if (mode == EditMode.TYPOGRAPHY) {
            adapter = new Effect3DAdapter(context,
                    R.array.photo_enhancer_templates_names,
                    R.array.photo_enhancer_templates_icons);
            pos = mTypographyPos;
            listener = new TypographyListener();
        } else if (mode == EditMode.SHAPE) {
            adapter = new ShapeAdapter(context, ResourceUtils.getDrawableResArray(getActivity(),
                            R.array.pe_elements_shape_icons));
            pos = mShapePos;
            listener = mShapeItemListener;
            type = 1;
        } else {
            throw new UnsupportedOperationException("Unsupported mode: " + mode);
        }

        view.setItemType(type);
        view.setItemFocusable(true);
        view.setAdapter(adapter);
        view.setSelection(pos, false);
        view.setOnItemClickListener(listener);
    }

    /**
     * Saves the current shape type and position for a cancel, then switches the UI. The mode must
     * be set before setupActionBar and the gallery adapter read it. The toolbox content is toggled
     * and then hidden, and leaveShapeMode makes it visible again.
     */
    private void enterShapeMode() {
        mEditMode = EditMode.SHAPE;
        mBackupShape = mRenderer.getShapeType();
        mBackupShapePos = mShapePos;
        setupActionBar(getActionBar(), getActionBarContainer());
        setTwoWayGalleryAdapter(mTwoWayGallery, mEditMode);
        mToolBoxLayout.getToolBoxContent().toggle();
        mToolBoxLayout.getToolBoxContent().setVisibility(View.GONE);
    }

    /**
     * Restores the HOME UI. On cancel it reverts the type and position, but only if the renderer's
     * shape changed since entry.
     */
    private void leaveShapeMode(boolean isCancel) {
        mEditMode = EditMode.HOME;
        mToolBoxLayout.getToolBoxContent().setVisibility(View.VISIBLE);
        setupActionBar(getActionBar(), getActionBarContainer());
        setTwoWayGalleryAdapter(mTwoWayGallery, mEditMode);

        if (isCancel) {
            // Cancel restores the shape chosen before entering shape mode.
            if (mBackupShape != mRenderer.getShapeType()) {
                mRenderer.setShapeType(mBackupShape);
                mShapePos = mBackupShapePos;
            }
        }
    }

    /**
     * Holds the fragment weakly because the callback is registered with the ExifControlManager
     * singleton. A result arriving after the fragment is gone is dropped.
     */
    private static class ExifCallback
            implements ExifControlManager.IExifControlManagerCallback {
        private WeakReference<ElementsFragment> mFragment;

        public ExifCallback(ElementsFragment fragment) {
            mFragment = new WeakReference<ElementsFragment>(fragment);
        }

        @Override
        public void OnGeoTagConvertFinished(String[] geoInfo) {
            ElementsFragment fragment = mFragment.get();
            boolean isLocationInfoExist = false;
            String info = null;
            if (fragment != null) {
                if (geoInfo != null) {
                    isLocationInfoExist = true;
                    // The fourth entry of the geotag array is taken as the location text.
                    info = geoInfo[3];
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        Log.d(TAG, "Get GPS_ADDRESS_LOCALITY_ADMIN_AREA " + info);
                    }
                } else {
                    Log.d(TAG, "No GPS Info ");
                }

                fragment.mLocationInfo = info;
                fragment.mIsLocationInfoExist = isLocationInfoExist;

                // The renderer is told only about a non-empty location. A null geoInfo still
                // clears mLocationInfo and the exist flag.
                if (!TextUtils.isEmpty(info)) {
                    fragment.mRenderer.setTypographyLocationString(info);
                }
            }
        }
    }

    /**
     * Receives renderer events and moves their work onto the main thread through
     * mMainThreadHandler.
     */
    private class RenderCallback implements IRendererCallback {

        @Override
        public void OnFileSaveCompleted(String event, boolean isSucceeded, String path) {
        }

        @Override
        public void OnFirstFrameDrawn() {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) mSrcImageView.getParent()).removeView(mSrcImageView);
                    mSrcImageView = null;

                    DialogUtils.dismissProgressDialog(getFragmentManager());
                }
            });
        }

        @Override
        public void onReadyToSave(final ByteBuffer result, final String srcFilePath,
                                  final String savePath, final int width, final int height) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    SaveFileTask task = new SaveFileTask(getActivity(), srcFilePath,
                            getSrcUri(), savePath, width, height);
                    task.setPostRunnable(new SaveFilePostRunnable(getFragmentManager()));
                    task.execute(result);
                }
            });
        }

    }

    /**
     * Holds the FragmentManager weakly so a pending save does not keep it reachable. If it is
     * gone, the dialog is left alone.
     */
    private static class SaveFilePostRunnable implements Runnable {
        private WeakReference<FragmentManager> mFragmentManager;

        public SaveFilePostRunnable(FragmentManager fragmentManager) {
            mFragmentManager = new WeakReference<FragmentManager>(fragmentManager);
        }

        @Override
        public void run() {
            FragmentManager fragmentManager = mFragmentManager.get();
            if (fragmentManager != null) {
                DialogUtils.dismissProgressDialog(fragmentManager);
            }
        }
    }

    /**
     * Decodes the source photo off the main thread in two steps: a screen-size preview first, then
     * the working bitmap.
     */
    private class DecodeImagesTask extends AsyncTask<Void, Bitmap, Bitmap> {

        @Override
        protected void onPreExecute() {
            // The renderer is created here on the main thread, before doInBackground loads it.
            DialogUtils.showProgressDialog(getFragmentManager(), false);
            mRenderer = new ElementsRenderer(getActivity());
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Context context = getActivity().getApplicationContext();
            ImageFile imageFile = ImageFileFactory.createImageFile(context,
                    getSrcUri(), getSrcFilePath(), getTempFilePath(), null,
                    Integer.MIN_VALUE);
            publishProgress(imageFile.createScreenSizeBitmap(context));
            Point p = PEUtils.getRealScreenSize(context);
            int[] limitDimens;
            // Screens with fewer pixels than 1920×1080 cap the bitmap using 3264; for example,
            // 1280×720 is 921,600 pixels, below 2,073,600. Larger screens use the ImageFile
            // default limit.
            if (p.x * p.y < 1920 * 1080) {
                limitDimens = imageFile.getLimitedDimensions(3264);
            } else {
                limitDimens = imageFile.getLimitedDimensions();
            }
            Bitmap result = imageFile.createBitmap(limitDimens[0], limitDimens[1]);

            if (result != null) {
                // The renderer is loaded and given the first theme and the current template only
                // when decoding succeeded.
                mRenderer.loadInBackground(result, getSrcFilePath());
                mRenderer.setTheme(THEME_ITEMS[0]);
                mRenderer.setTypographyTemplate(TYPOGRAPHY_ITEMS[mTypographyPos]);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // Runs on the main thread with the preview published from doInBackground.
            Bitmap bitmap = values[0];
            mSrcImageView.setImageBitmap(bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed decode closes the progress dialog, reports the error and finishes the
            // activity.
            if (result == null) {
                DialogUtils.dismissProgressDialog(getFragmentManager());
                Toast.makeText(getActivity(), R.string.unable_to_load_photo,
                        Toast.LENGTH_LONG).show();
                getActivity().finish();
            } else {
                mTargetBitmap = result;
                mRenderer.setRendererCallback(new RenderCallback());
                // Configure renderer and start render.
                mSurfaceView.setEGLContextClientVersion(2);
                mSurfaceView.setRenderer(mRenderer);
                mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                // From this point onResume and onPause forward to the surface view.
                mIsSurfaceReady = true;

                relayoutImageView(mSurfaceView);
                mSurfaceView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the save options list. The chosen item index selects image or video in
     * SaveDialogListener.
     */
    private class SaveDialogCreator implements DialogUtils.OnCreateDialogListener {
        @Override
        public Dialog onCreateDialog(Activity activity) {
            HtcAlertDialog dialog = new HtcAlertDialog.Builder(getActivity())
                    .setTitle(R.string.enhancer_comm_va_save)
                    .setItems(R.array.photo_enhancer_four_seasons_save_options,
                            new SaveDialogListener()).create();
            return dialog;
        }
    }

    private class SaveDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The progress dialog opens before either save. For images the SaveFileTask
            // post-runnable closes it; for videos the scan listener does.
            DialogUtils.showProgressDialog(getFragmentManager(), false);
            if (which == 0) {
                // queueEvent runs the save on the GL thread, where the renderer's GL context is
                // current. The result returns through RenderCallback.onReadyToSave.
                mSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.saveImage(getSrcFilePath(),
                                FileSaveUtils.getJPGSavePath(getSrcFilePath()),
                                mSurfaceView.getWidth(), mSurfaceView.getHeight());
                    }
                });
            } else if (which == 1) {
                // Rendering is paused before the video export starts.
                mSurfaceView.onPause();
                File file = new File(getSrcFilePath());
                String oriFileName = file.getName();
                int lastIndex = oriFileName.lastIndexOf(".");
                // The video name is the source file's base name up to the first underscore. For
                // example, /dir/abc_123.jpg gives /dir/abc.mp4, which is then passed to
                // getMP4SavePath.
                String realName = oriFileName.substring(0, lastIndex);
                String path = file.getParent();
                String[] childName = realName.split("_");
                String videoFilePath = path + "/" + childName[0] + ".mp4";
                videoFilePath = FileSaveUtils.getMP4SavePath(videoFilePath);
                boolean selfie = false;
                // Camera id 1 marks the export as a selfie for SaveVideoTask.
                if (HtcExifHelper.getCameraId(getActivity(), getSrcFilePath()) == 1) {
                    selfie = true;
                }
                new SaveVideoTask(videoFilePath, selfie).execute();
            } else {
                Log.w(TAG, "Unknown save type: " + which);
                DialogUtils.dismissProgressDialog(getFragmentManager()); // Fallback
            }
        }

    }

    /**
     * Exports the video on a background thread, then writes selfie metadata, copies the source's
     * modified time and starts a media scan whose listener completes the flow.
     */
    private class SaveVideoTask extends AsyncTask<String, Void, Void> {
        boolean mSelfie = false;
        String mFilePath = null;

        public SaveVideoTask(String filePath, boolean selfie) {
            mFilePath = filePath;
            mSelfie = selfie;
        }

        @Override
        protected Void doInBackground(String... paths) {
            mRenderer.saveVideo(mFilePath);
            updateSelfie();
            PEUtils.setLastModified(mFilePath, PEUtils.getLastModified(getSrcFilePath()));
            FileSaveUtils.scanFile(getActivity()
                    .getApplicationContext(), mFilePath, "video/*",
                    new VideoOnScanCompletedListener());
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Shown once the background work returns.
            Toast.makeText(getActivity(), R.string.refocus_save_success, Toast.LENGTH_LONG).show();
        }

        private void updateSelfie() {
            if (mSelfie) {
                HtcVideoHelper helper = new HtcVideoHelper();
                helper.writeSelfie(mFilePath, mSelfie);
            }
        }
    }

    /**
     * Runs when the scan finishes. It closes the progress dialog, links the new video to the
     * source through MediaManager, copies the date taken, broadcasts the result with its path and
     * URI, and finishes the activity.
     */
    private class VideoOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Activity activity = getActivity();
            Uri srcUri = getSrcUri();
            DialogUtils.dismissProgressDialog(activity.getFragmentManager());

            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(uri);
            MediaManager.cloneSources(activity, srcUri, uris, null);
            // Tag the HTC type of the saved video when the source came from camera id 1
            if (HtcExifHelper.getCameraId(getActivity(), getSrcFilePath()) == 1) {
               PEUtils.updateHtcType(getActivity(), uri, 0x2000L);
            }
            // The date taken is copied only if the source has one in the database.
            String srcDateTaken = ImageDataUtils.getImageDateTakenFromDB(activity, srcUri);
            if (srcDateTaken != null) {
                ImageDataUtils.modifyImageDateTakenInDB(activity, uri, srcDateTaken);
            }

            // The broadcast carries the result code, file path and URI string as extras.
            Intent intent = new Intent("com.htc.photoenhancer.facemorph.finish");
            Bundle b = new Bundle();
            b.putInt("result", Activity.RESULT_OK);
            b.putString("filePath", path);
            b.putString("uriString", uri.toString());
            intent.putExtras(b);
            activity.sendBroadcast(intent);

            activity.finish();

        }
    }

    /**
     * Applies the picked theme and records its position for the next adapter rebuild. The shape
     * and 3D buttons appear only for the SHAPE theme.
     */
    private class ElementsListener implements EnhancerAdapterView.OnItemClickListener {

        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view, int pos, long id) {
            Log.d(TAG, "ElementsListener.onItemClick: pos = " + pos);
            Elements.ElementsTheme theme = THEME_ITEMS[pos];
            mRenderer.setTheme(theme);
            mElementsPos = pos;
            if (theme == Elements.ElementsTheme.SHAPE) {
                mShape3dIconLayout.setVisibility(View.VISIBLE);
                mShapeIconLayout.setVisibility(View.VISIBLE);
            } else {
                mShape3dIconLayout.setVisibility(View.GONE);
                mShapeIconLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the template at the clicked position and stores the position for the next adapter
     * rebuild.
     */
    private class TypographyListener implements EnhancerAdapterView.OnItemClickListener {
        @Override
        public void onItemClick(EnhancerAdapterView<?> parent, View view, int pos, long id) {
            Log.d(TAG, "TypographyListener.onItemClick: pos = " + pos);
            TypographyData.TypographyTemplate template = TYPOGRAPHY_ITEMS[pos];
            mRenderer.setTypographyTemplate(template);
            mTypographyPos = pos;
        }
    }
}
