/*
 * Drives the upload editor screen: a background thread turns the shared Constants.temp image list
 * into one Bundle per image (uri, mime type, title, description), and a progress dialog appears if
 * that takes over a second. When preparation ends, the handler runs the activity's completeDisplay
 * unless the editor is paused. initUIConponent creates the edit boxes and scroll listener that
 * changeToFilmstrip then needs to build the gallery. Scrolling swaps the boxes' text into and out
 * of the bundle of the centered item, and the upload button sends the whole bundle list in the
 * share intent. mPause and mDestroy, checked under the prepare thread's monitor, let the activity
 * pause, resume or stop preparation.
 */
package com.htc.album.uploadEditor;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.htc.album.AlbumSettings;
import com.htc.album.Constants;
import com.htc.album.CustomizationMenuItem;
import com.htc.album.ImageManager.IImage;
import com.htc.album.LayoutConstants;
import com.htc.album.MyGallery;
import com.htc.album.R;
import com.htc.album.widget.AlbumAdapterView;
import com.htc.album.widget.AlbumAdapterView.OnItemSelectedListener;
import com.htc.app.HtcProgressDialog;

import java.util.ArrayList;

public class DisplayManager4Editor implements OnClickListener
{

    private final String FACEBOOK_SERVICES = "com.htc.providers.uploads.uploadUI.FacebookReceiver";
    private static final String TAG = "DisplayManager";
    // ---------------------------UI Variables----------------
    private AbsoluteLayout mMainView;

    private LinearLayout mMenuBar;
    private RelativeLayout mParentView;
    private Button mButtonUpload;
    private Button mButtonCancel;

    private EditText mTitleText;
    private EditText mDescriptionText;

    // ---------------------------For scroll to check position change-------
    private OnItemSelectedListener mScrollListener;
    /**
     * Gallery showing the images; null until changeToFilmstrip creates it and again after release.
     */
    MyGallery mTable;
    /**
     * Index of the bundle whose title and description are currently in the edit boxes; -1 means
     * none yet, so the first selection saves nothing.
     */
    private int lastPos = -1;

    private Handler mHandler;

    private final Intent shareIntent;
    private final String ACTION_SEND_MYLTIPLE = "htc.intent.action.SEND_MULTIPLE";

    private final String KEY_ARRAY_LIST = "data";
    private final String KEY_URI = "uri";
    private final String KEY_TITLE = "title";
    private final String KEY_MIME_TYPE = "mimeType";
    private final String KEY_DESCRIPTION = "description";

    /**
     * Bundles indexed by gallery position, built on the prepare thread; null until init allocates
     * it, and again after release.
     */
    private ArrayList<Bundle> mBundleArrayList;

    private Animation filmEntryAni;
    public static boolean isDeleteModeFlag = false;
    private boolean isFacebook;
    /**
     * Written by the UI thread and read by the prepare thread; init tests both flags while holding
     * mPrepareThread's monitor, once per image.
     */
    private boolean mPause = false;
    private boolean mDestroy = false;

    private HtcProgressDialog mProgressDialog;
    UploadEditorActivity mActivity;

    /**
     * Worker that runs init and then posts the completion runnable; mIsPrepared becomes true
     * whether init finished, broke off on destroy or hit an exception.
     */
    private Thread mPrepareThread = new Thread()
    {
        @Override
        public void run()
        {
            init();
            if (null != mHandler)
            {
                mHandler.post(mCompleteDislpayRunnable);
            }
            mActivity.mIsPrepared = true;
        }
    };

    /**
     * Shows the dialog only if it is still pending one second after construction; endOfPrepare
     * removes it, so a quick preparation never shows the dialog.
     */
    private Runnable mDelayedCreateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (null != mProgressDialog)
            {
                mProgressDialog.show();
            }
        }
    };

    private Runnable mCompleteDislpayRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("UploadEditorActivity", "complete display runnable");

            if (null != mProgressDialog)
            {
                mProgressDialog.dismiss();
            }

            // When paused, the dialog is still dismissed but completeDisplay is skipped.
            if (!mPause && null != mActivity)
            {
                mActivity.completeDisplay();
            }
        }
    };

    public DisplayManager4Editor(UploadEditorActivity main, Intent shareIntent, Handler handler)
    {
        if (null == mProgressDialog)
        {
            mProgressDialog = new HtcProgressDialog(main);
            mProgressDialog.setMessage(main.getText(R.string.wait_msg));
            // Cancelling the dialog sends message 48 to the supplied handler, which decides what
            // it does.
            mProgressDialog.setCancelMessage(Message.obtain(handler, 48));
        }
        this.mActivity = main;
        this.shareIntent = shareIntent;
        mHandler = handler;

        // getComponent returns null for an intent without an explicit component, so shareIntent
        // must name one or this line throws.
        isFacebook = "com.htc.socialnetwork.facebook".equals(shareIntent.getComponent().getPackageName());

        // The dialog is scheduled before the thread starts, so endOfPrepare, which the thread
        // calls, always has a callback to remove.
        mHandler.postDelayed(mDelayedCreateRunnable, 1000);
        mPrepareThread.setName("Prepare_Upload");
        mPrepareThread.start();
    }

    void onResume()
    {
        try
        {
            // init waits only while mPause is true, so there is nothing to wake otherwise.
            if (null != mPrepareThread && mPause)
            {
                // notify needs the monitor; clearing mPause inside the same lock means init sees
                // false once it wakes.
                synchronized (mPrepareThread)
                {
                    mPause = false;
                    Log.v(TAG, "restart prepare thread");
                    mPrepareThread.notify();
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onResume fail", ex);
        }
    }

    /**
     * Called from init on the prepare thread and from cancelDisplayProcedure on the caller's
     * thread; removing callbacks that are not pending does nothing.
     */
    private void endOfPrepare()
    {
        if (null != mHandler)
        {
            mHandler.removeCallbacks(mDelayedCreateRunnable);
            mHandler.removeCallbacks(mCompleteDislpayRunnable);
        }
        if (null != mProgressDialog)
        {
            mProgressDialog.dismiss();
        }
    }

    void pausePrepareThread()
    {
        mPause = true;
    }

    /**
     * Pausing first stops the loop from building further bundles, and destroyPrepareThread then
     * wakes a waiting thread so it breaks out.
     */
    void cancelDisplayProcedure()
    {
        pausePrepareThread();
        endOfPrepare();
        destroyPrepareThread();
    }

    void destroyPrepareThread()
    {
        if (null != mPrepareThread)
        {
            // Clearing mPause keeps a thread that has not yet reached its check from waiting after
            // this notify has already been sent.
            mPause = false;
            mDestroy = true;
            synchronized (mPrepareThread)
            {
                mPrepareThread.notify();
            }
        }
    }

    private void init()
    {
        try
        {

            // If Constants.temp is null, list.size() throws, the generic catch logs it,
            // mBundleArrayList stays null and endOfPrepare does not run here.
            ArrayList<IImage> list = Constants.temp;

            mBundleArrayList = new ArrayList<Bundle>(list.size());

            for (int i = 0; i < list.size(); i++)
            {
                // Pause and destroy are checked between images, so a pause takes effect before the
                // next bundle is built.
                synchronized (mPrepareThread)
                {
                    if (mPause)
                    {
                        Log.d(TAG, "pause thread");
                        // wait releases the monitor until onResume or destroyPrepareThread calls
                        // notify on this thread object.
                        mPrepareThread.wait();
                    }

                    if (mDestroy)
                    {
                        Log.d(TAG, "destroy thread");
                        // Bundles built so far stay in the list, and endOfPrepare still runs after
                        // the loop.
                        break;
                    }
                }

                IImage sharedObjective = list.get(i);

                String dataPath = sharedObjective.getDataPath();
                // Images without a data path get no bundle.
                if (null != dataPath)
                {
                    String fileName = sharedObjective.getDisplayName();
                    // The title keeps the text before the first dot: "IMG_0001.jpg" gives
                    // "IMG_0001", and "a.b.jpg" gives "a".
                    int dotIdx = fileName.indexOf('.');
                    if (dotIdx != -1)
                    {
                        fileName = fileName.substring(0, dotIdx);
                    }
                    Bundle aBundle = new Bundle();
                    aBundle.putParcelable(KEY_URI, Uri.parse(dataPath));
                    aBundle.putString(KEY_MIME_TYPE, sharedObjective.getMimeType());
                    aBundle.putString(KEY_TITLE, fileName);
                    aBundle.putString(KEY_DESCRIPTION, "");
                    mBundleArrayList.add(aBundle);
                }
            }
            endOfPrepare();
        }
        catch (InterruptedException ex)
        {
            Log.e(TAG, "InterruptedException ", ex);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "doing prepare upload meta data fail", ex);
        }
    }

    private OnTouchListener mTitleTouchListener = new OnTouchListener()
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {

            // Returning false leaves the touch to the EditText, so it still places the cursor and
            // takes focus after the text is selected.
            mTitleText.selectAll();
            return false;
        }
    };

    private OnTouchListener mDescTouchListener = new OnTouchListener()
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // The hint stays cleared until changeEditBoxStat shows the boxes again and sets it
            // back.
            mDescriptionText.setHint("");
            return false;
        }
    };

    /**
     * Loads the editor layout and creates the two edit boxes in code; for Facebook the title box
     * is GONE and only the description is used.
     */
    public void initUIConponent()
    {
        mActivity.setContentView(R.layout.editor_layout);
        // rel_layout
        mParentView = (RelativeLayout) mActivity.findViewById(R.id.rel_layout);
        mMainView = (AbsoluteLayout) mActivity.findViewById(R.id.main);
        mMenuBar = (LinearLayout) mActivity.findViewById(R.id.menu_bar);
        mButtonUpload = (Button) mActivity.findViewById(R.id.bnt_choose);
        if (null != mButtonUpload)
        {
            mButtonUpload.setText(R.string.upload_all);
        }
        mButtonCancel = (Button) mActivity.findViewById(R.id.bnt_cancel);
        if (null != mButtonCancel)
        {
            mButtonCancel.setText(R.string.btn_cancel);
        }

        mTitleText = new EditText(mActivity);
        mTitleText.setGravity(Gravity.CENTER);
        mTitleText.setSingleLine();
        mTitleText.setOnTouchListener(mTitleTouchListener);
        mTitleText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        mDescriptionText = new EditText(mActivity);

        mDescriptionText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        mDescriptionText.setMaxHeight(LayoutConstants.EDITOR_DESC_MAX_HEIGHT);

        mDescriptionText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        if (isFacebook)
        {
            mTitleText.setVisibility(View.GONE);
            mDescriptionText.setHint(R.string.editor_description_hint_facebook);
        }
        else
        {
            mDescriptionText.setHint(R.string.editor_description_hint_flickr);
        }

        mDescriptionText.setOnTouchListener(mDescTouchListener);

        mButtonUpload.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);

        filmEntryAni = AnimationUtils.loadAnimation(mActivity, R.anim.filmstrip_entry);

        mScrollListener = new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AlbumAdapterView<?> parent, View view, int position, long id)
            {
                // Selections are handled only while the gallery spans the full screen width; any
                // other width is ignored.
                if (null != mTable && mTable.getWidth() == mActivity.mScreenW)
                {
                    mActivity.mCurrentPosition = mTable.getCenterChildPosition();
                    if (lastPos != mActivity.mCurrentPosition)
                    {
                        // The outgoing item's edits are saved before the incoming one is loaded:
                        // moving from item 2 to item 3 writes the boxes into bundle 2, then fills
                        // them from bundle 3.
                        if (lastPos != -1)
                        {
                            Bundle bundle = mBundleArrayList.get(lastPos);
                            bundle.putString(KEY_TITLE, mTitleText.getText().toString());
                            bundle.putString(KEY_DESCRIPTION, mDescriptionText.getText().toString());
                        }
                        lastPos = mActivity.mCurrentPosition;
                        Bundle bundle = mBundleArrayList.get(lastPos);
                        mTitleText.setText(bundle.getString(KEY_TITLE));
                        mDescriptionText.setText(bundle.getString(KEY_DESCRIPTION));
                        mActivity.mAdapter.touch(lastPos);
                        // Message 32 is sent right away, and message 16 is pushed back to 1.5
                        // seconds after the latest selection change; the handler decides what each
                        // does.
                        mHandler.removeMessages(16);
                        mHandler.sendEmptyMessage(32);
                        mHandler.sendEmptyMessageDelayed(16, 1500);
                    }
                }
            }

            @Override
            public void onNothingSelected(AlbumAdapterView<?> parent)
            {
            }

            @Override
            public void onScrollStateChanged(AlbumAdapterView<?> parent, boolean scrollIntoSlot)
            {
            }
        };
    }

    /**
     * Black text and hint on the edit box background colors.
     */
    public void setTheme()
    {
    	  mTitleText.setBackgroundResource(R.color.editbox_bg);
          mDescriptionText.setBackgroundResource(R.color.desc_editbox_bg);

    	mTitleText.setTextColor(Color.BLACK);
        mDescriptionText.setTextColor(Color.BLACK);
        mDescriptionText.setHintTextColor(Color.BLACK);

    }

    /**
     * Hides the main view and menu bar, moves the boxes to the new orientation's coordinates, then
     * fades and slides them back in.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (null != mTable && null != mActivity)
        {
            mTable.requestLayout();
            mMainView.setVisibility(View.INVISIBLE);
            mMenuBar.setVisibility(View.INVISIBLE);
            // Remembered so the gallery can be reselected at this item when the fade ends.
            lastPos = mActivity.mCurrentPosition;
            resetViews();
            mParentView.requestLayout();
            orientationChangeAnimation();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.clear();
        MenuItem item = menu.add(1, 0, 0, R.string.menu_options);
        item.setIcon(CustomizationMenuItem.getDrawableIcon_Settings());
        return true;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        mActivity.startActivity(new Intent(mActivity, AlbumSettings.class));
        return true;
    }

    /**
     * Pauses preparation and stores the boxes' text into the current item's bundle so it survives
     * until resume.
     */
    public void onPause()
    {
        if (null != mActivity)
        {
            if (null != mBundleArrayList)
            {
                pausePrepareThread();
                lastPos = mActivity.mCurrentPosition;
                // Guards against a current position past the end of the list, such as when items
                // were skipped or preparation stopped early.
                if (lastPos < mBundleArrayList.size())
                {
                    Bundle bundle = mBundleArrayList.get(lastPos);
                    bundle.putString(KEY_TITLE, mTitleText.getText().toString());
                    bundle.putString(KEY_DESCRIPTION, mDescriptionText.getText().toString());
                }
            }
        }
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.bnt_choose:
            // The current item's edits are stored first, so the sent list includes what is in the
            // boxes now.
            Bundle bundle = mBundleArrayList.get(mActivity.mCurrentPosition);
            bundle.putString(KEY_TITLE, mTitleText.getText().toString());
            bundle.putString(KEY_DESCRIPTION, mDescriptionText.getText().toString());
            shareIntent.setAction(ACTION_SEND_MYLTIPLE);
            // The whole bundle list goes under the "data" extra, with the intent's action replaced
            // by the multiple-send action.
            shareIntent.putParcelableArrayListExtra(KEY_ARRAY_LIST, mBundleArrayList);
            mActivity.startActivity(shareIntent);

        // The upload case has no break, so after starting the share activity execution continues
        // here and the editor finishes in both cases.
        case R.id.bnt_cancel:
            mActivity.finish();
            break;
        }
    }

    /**
     * Builds and configures the gallery, selects the current position and loads that item's bundle
     * into the edit boxes; needs initUIConponent to have run first.
     */
    public void changeToFilmstrip()
    {
        mTable = new MyGallery(mActivity);

        addViews();
        mTable.setVerticalScrollBarEnabled(false);
        mTable.invalidate();
        mActivity.mAdapter.setDefaultMaxHeight();
        mActivity.mAdapter.setChildLayoutFlag(20, 13);
        mTable.setAdapter(mActivity.mAdapter);
        mTable.setNumColumns(1);
        mTable.setHorizontalSpacing(3);
        mTable.setOnItemSelectedListener(mScrollListener);
        mTable.setSelection(mActivity.mCurrentPosition);
        mTable.startAnimation(filmEntryAni);
        lastPos = mActivity.mCurrentPosition;

        // Null when preparation failed or was cancelled before the list was allocated, in which
        // case the editor closes.
        if (null == mBundleArrayList)
        {
            mActivity.finish();
        }
        else
        {
            // lastPos must be a valid index into the bundle list here.
            Bundle bundle = mBundleArrayList.get(lastPos);
            mTitleText.setText(bundle.getString(KEY_TITLE));
            mDescriptionText.setText(bundle.getString(KEY_DESCRIPTION));
            mActivity.mAdapter.touch(lastPos);
        }
    }

    /**
     * Replaces the main view's children with the gallery and the two edit boxes.
     */
    private void addViews()
    {
        mMainView.removeAllViews();
        // EDITOR_TABLE_X is used here as the gallery's top padding.
        mTable.setPadding(0, LayoutConstants.EDITOR_TABLE_X, 0, 0);
        // MATCH_PARENT fills the parent at (0, 0). The boxes are then placed over the gallery by
        // absolute coordinates.
        mMainView.addView(mTable, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));

        // Portrait places both boxes at the portrait x; landscape puts the title at the top edge.
        if (Constants.SCREEN_PORTRATE)
        {
            mMainView.addView(mTitleText, new AbsoluteLayout.LayoutParams(LayoutConstants.EDITOR_WIDTH,
                    LayoutParams.WRAP_CONTENT, LayoutConstants.EDITOR_X_PORT, LayoutConstants.EDITOR_TITLE_Y_PORT));

            mMainView.addView(mDescriptionText, new AbsoluteLayout.LayoutParams(LayoutConstants.EDITOR_WIDTH,
                    LayoutParams.WRAP_CONTENT, LayoutConstants.EDITOR_X_PORT, LayoutConstants.EDITOR_DESC_Y_PORT));
        }
        else
        {
            mMainView.addView(mTitleText, new AbsoluteLayout.LayoutParams(LayoutConstants.EDITOR_WIDTH,
                    LayoutParams.WRAP_CONTENT, LayoutConstants.EDITOR_X_LAND, 0));
            mMainView.addView(mDescriptionText, new AbsoluteLayout.LayoutParams(LayoutConstants.EDITOR_WIDTH,
                    LayoutParams.WRAP_CONTENT, LayoutConstants.EDITOR_X_LAND, LayoutConstants.EDITOR_DESC_Y_LAND));
        }

    }

    // for resize textview or editbox
    private void resetViews()
    {
        // Same placement as addViews, but updates the existing children's layout params instead of
        // adding them again.
        mTable.setPadding(0, LayoutConstants.EDITOR_TABLE_X, 0, 0);
        if (Constants.SCREEN_PORTRATE)
        {
            mTitleText.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutConstants.EDITOR_WIDTH,
                    LayoutParams.WRAP_CONTENT, LayoutConstants.EDITOR_X_PORT, LayoutConstants.EDITOR_TITLE_Y_PORT));

            mDescriptionText.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutConstants.EDITOR_WIDTH,
                    LayoutParams.WRAP_CONTENT, LayoutConstants.EDITOR_X_PORT, LayoutConstants.EDITOR_DESC_Y_PORT));
        }
        else
        {
            mTitleText.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutConstants.EDITOR_WIDTH,
                    LayoutParams.WRAP_CONTENT, LayoutConstants.EDITOR_X_LAND, 0));

            mDescriptionText.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutConstants.EDITOR_WIDTH,
                    LayoutParams.WRAP_CONTENT, LayoutConstants.EDITOR_X_LAND, LayoutConstants.EDITOR_DESC_Y_LAND));
        }

    }

    /**
     * Shows or hides the boxes; the title is never touched for Facebook, so it stays GONE there.
     */
    public void changeEditBoxStat(boolean showBox)
    {
        if (showBox)
        {
            if (!isFacebook)
            {
                mTitleText.setVisibility(View.VISIBLE);
            }
            mDescriptionText.setVisibility(View.VISIBLE);
            // The hint is set again because touching the description clears it.
            if (isFacebook)
            {
                mDescriptionText.setHint(R.string.editor_description_hint_facebook);
            }
            else
            {
                mDescriptionText.setHint(R.string.editor_description_hint_flickr);
            }
        }
        else
        {
            if (!isFacebook)
            {
                mTitleText.setVisibility(View.INVISIBLE);
            }
            mDescriptionText.setVisibility(View.INVISIBLE);
        }
    }

    private void orientationChangeAnimation()
    {
        // Fades the main view in after 400 ms, over 800 ms.
        AlphaAnimation showMainView = new AlphaAnimation(0.0f, 1.0f); // (from
                                                                      // total
                                                                      // transparent
                                                                      // to
                                                                      // total
                                                                      // opaque)
        showMainView.setStartOffset(400);
        showMainView.setDuration(800);

        resetTable(showMainView);

        oriChangeAnim(mMenuBar, showMainView);

    }

    private void oriChangeAnim(View groundBar, AlphaAnimation showMainView)
    {
        // Slides the bar up from one bar height below its place: a bar 60 pixels tall starts 60
        // pixels lower and moves to its final position.
        TranslateAnimation showBarAni = new TranslateAnimation(0, 0, groundBar.getBottom() - groundBar.getTop(), 0);
        showBarAni.setStartOffset(200);
        showBarAni.setDuration(500);

        mMainView.setVisibility(View.VISIBLE);
        groundBar.setVisibility(View.VISIBLE);

        mMainView.setAnimation(showMainView);

        groundBar.setAnimation(showBarAni);
    }

    /**
     * Only attaches the listener; the animation itself is set on the main view in oriChangeAnim.
     */
    private void resetTable(Animation anim)
    {
        anim.setAnimationListener(new AnimationListener()
        {

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (null != mTable)
                {
                    mTable.requestLayout();
                    // Once the fade ends the gallery is laid out again and returns to the item
                    // saved before the orientation change.
                    mTable.setSelection(lastPos);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });
    }

    /**
     * Stops preparation, then drops pending handler work, the gallery adapter and the bundle list.
     */
    public void release()
    {
        cancelDisplayProcedure();

        if (null != mHandler)
        {
            mHandler.removeMessages(16);
            mHandler.removeMessages(32);
            mHandler.removeCallbacks(mCompleteDislpayRunnable);
            mHandler.removeCallbacks(mDelayedCreateRunnable);
            // With the handler null, the prepare thread's post check skips posting the completion
            // runnable.
            mHandler = null;
        }

        if (null != mTable)
        {
            mTable.setAdapter(null);
            mTable = null;
        }

        if (null != mBundleArrayList)
        {
            mBundleArrayList.clear();
            mBundleArrayList = null;
        }
        // The dialog is cancelled and dropped only if it is showing; otherwise the reference is
        // kept.
        if (null != mProgressDialog && mProgressDialog.isShowing())
        {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * Contract for preparing the options menu in pick and Flickr video cases and for handling a
     * menu selection.
     */
    public interface DisplayComponent
    {
        boolean onPrepareOptionsMenu(Menu menu, boolean isPickMode, boolean isFlickrVideo);

        boolean onMenuItemSelected(int featureId, MenuItem item);

    }
}
