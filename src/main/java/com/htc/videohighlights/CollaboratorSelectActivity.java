/*
 * Lets the user review and change which clips from a shared content set go into a highlight
 * project, then returns the choice to the caller. createContentView builds the grid host and an
 * OK/Cancel footer. createBasePicker puts a CollaboratorPicker into that host; the picker holds
 * the selection, and the menu, long-press popup and broadcast receiver act on it. When the first
 * project load succeeds, the starting selection is saved. The Done button compares the current
 * selection with that saved copy to decide whether to save and what extras to put in the result
 * intent.
 */
package com.htc.videohighlights;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.picker.BaseContentPicker;
import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.picker.CollaboratorPicker;
import com.htc.videohighlights.fragment.picker.ContentPicker;
import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.layout.MyFrameLayout;
import com.htc.videohighlights.menu.PopupMenuListView;
import com.htc.videohighlights.util.CommonUtils;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV2;
import com.htc.zeroediting.service.VideoEditorProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollaboratorSelectActivity extends BasePickerActivity {
    private String LOG_TAG = CollaboratorSelectActivity.class.getSimpleName();

    /**
     * Intent extra key for the id passed to the picker. createContentView reads it into mid before
     * createBasePicker uses it.
     */
    public static String COLLABORATOR_ID = "collaboratorId";
    private final static String ZERO_MESSAGE = "com.htc.zero.MEDIA_DOWNLOAD_COMPLETE";
    /**
     * Extra key for the task id in notification broadcasts. GeneralReceiver compares it with
     * mTaskId.
     */
    private final static String KEY_TASK_ID = "takId";
    /**
     * The id of this activity's own task, captured in onCreate, so a notification broadcast can
     * bring this task to the front.
     */
    protected int mTaskId = 0;
    /**
     * True when the launch intent carried "create_view_selected_id". It makes Done add the list of
     * selected ids to the result.
     */
    private boolean mIsFromCreateView = false;
    /**
     * Set only by the restore menu item and never cleared here. It disables that item, and Done
     * adds OPTION_CHRONOLOGICAL_PLAYBACK to the result.
     */
    private boolean setRestoreChronologicalOrder = false;
    /**
     * Snapshot of the user-selected mode and selected ids, taken on the first successful project
     * load. mOriginalSelectedItems stays null until then, so isSelectedChange reports no change.
     */
    private boolean mOriginalIsInUserSelectedMode = false;
    private Set<Long> mOriginalSelectedItems;
    HtcFooterButton mDoneFooterButton;
    HtcFooterButton mCancelFooterButton;
    private Menu mMenu;
    /**
     * Read in createContentView and passed to the picker in createBasePicker. If it stays null,
     * the picker gets no id.
     */
    private String mid = null;
    private ViewGroup mViewGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTaskId = this.getTaskId();
        ContentPicker picker = (ContentPicker) mBasePicker;
        String selectedID = getIntent().getStringExtra("create_view_selected_id");
        if (selectedID != null) {
            picker.setCreateViewSelectedID(Long.parseLong(selectedID));
            mIsFromCreateView = true;
        }
        initPopupMenus();
    }

    @Override
    public void onResume() {
        super.onResume();
        ContentPicker picker = (ContentPicker) mBasePicker;
        if (picker.mQuickTips != null) {
            picker.mQuickTips.onResume();
        }

    }

    @Override
    public void onResumeAfterWhereStringReady() {
        super.onResumeAfterWhereStringReady();
        registerBroadcastReceiver();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {

        Intent intent = getIntent();
        mid = intent.getStringExtra(COLLABORATOR_ID);

        // Inflated with no parent. The footer is appended to this group, and createBasePicker
        // later finds the content grid inside it, so this must run before createBasePicker.
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.vh_full_content_picker_overlay,
                null);
        setupFooterButton();
        // Done always finishes with RESULT_OK. The intent stays null unless the chronological flag
        // was set or a change was found, so a Done with no changes returns no data.
        mDoneFooterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CollaboratorPicker picker = (CollaboratorPicker) mBasePicker;
                Intent intent = null;

                if (setRestoreChronologicalOrder) {
                    intent = getIntent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(
                            "OPTION_CHRONOLOGICAL_PLAYBACK",
                            true);
                    intent.putExtras(bundle);
                }
                // Called before the change check and on every Done, so its side effect happens
                // even when nothing else changed. Its result is one of the three ways a save is
                // triggered.
                boolean isRemoveClip = picker.startServiceToRemove();

                if (isSelectedChange() || isRemoveClip || isStartEndChange()) {
                    FragmentInput.getCurrent().setUserSelectedUris(
                            picker.getUserLocalSelectedUris());
                    Log.d(LOG_TAG, "ce_picker size = " + picker.getSelectSize());
                    // Saves only when the selection, the removed clips or the start/end clips
                    // changed. Otherwise the picker's state is discarded.
                    picker.save(false);

                    if (intent == null) {
                        intent = getIntent();
                    }
                    if (mIsFromCreateView) {
                        // Ids are returned as strings under GC_DOWNLOADED_FILE_ID_LIST. For
                        // example, the set {7, 12} becomes ["7", "12"] in the set's iteration
                        // order.
                        Set<Long> selectedids = picker.getSelectedIds();
                        ArrayList<String> list = new ArrayList<String>();
                        for (Long id : selectedids) {
                            list.add(String.valueOf(id));
                        }
                        intent.putStringArrayListExtra(
                                "GC_DOWNLOADED_FILE_ID_LIST", list);
                    }
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        mCancelFooterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel returns the launch intent unchanged and skips saving.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });

        return mViewGroup;
    }

    private void setupFooterButton() {
        // Cancel is added before Done, so Done comes after it in the footer's child order.
        HtcFooter mFooter = new HtcFooter(this);
        mFooter.ReverseLandScapeSequence(true);

        mDoneFooterButton = new HtcFooterButton(getBaseContext());
        mDoneFooterButton.setText(android.R.string.ok);

        mCancelFooterButton = new HtcFooterButton(getBaseContext());
        mCancelFooterButton.setText(android.R.string.cancel);

        mFooter.addView(mCancelFooterButton);
        mFooter.addView(mDoneFooterButton);

        mViewGroup.addView(mFooter);
    }

    @Override
    protected BasePicker createBasePicker() {
        // Rotations 0 and 180 give 4 columns, and 90 and 270 give 5. The default of 5 covers any
        // other value. onConfigurationChanged chooses from the configuration orientation instead
        // of the display rotation.
        int numColumns = 5;
        switch (((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            numColumns = 4;
            break;
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            numColumns = 5;
            break;
        }

        // Runs before the picker exists. configMyFrameLayout does nothing if the frame layout is
        // not found yet.
        configMyFrameLayout();
        BasePicker.AnimationChecker dummyChecker = new BaseContentPicker.DummyAnimationChecker();

        boolean initAllowZoePlay = true;

        BaseContentPicker picker = new CollaboratorPicker(this, getApplicationContext(),
                mPlayer, mViewGroup,
                (ContentGridView) mViewGroup.findViewById(R.id.content_view), numColumns, dummyChecker,
                initAllowZoePlay);
        // mid is only applied when present. The picker is returned to the base class, which stores
        // it as mBasePicker.
        picker.setScrollEnabled(true);
        if (mid != null) {
            picker.setCollaboratorId(mid);
        }
        return picker;
    }

    @Override
    protected void onBackUpClick(View v) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ContentPicker picker = (ContentPicker) mBasePicker;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            picker.setNumFreindContentColumns(5);
        } else {
            picker.setNumFreindContentColumns(4);
        }
        configMyFrameLayout();
        picker.updateView();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        // The null check allows onPause to run before any receiver was registered. Clearing the
        // field stops a second unregister.
        super.onPause();
        if (mIntentReceiver != null) {
            unregisterReceiver(mIntentReceiver);
            mIntentReceiver = null;
        }
        ContentPicker picker = (ContentPicker) mBasePicker;
        if (picker.mQuickTips != null) {
            picker.mQuickTips.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, and drops the picker's quick-tips reference once the
        // activity is gone.
        ContentPicker picker = (ContentPicker) mBasePicker;
        picker.mQuickTips = null;
    }

    private void configMyFrameLayout() {

        MyFrameLayout mvg = (MyFrameLayout) this.findViewById(R.id.testover);
        if (mvg != null) {
            // Status and action bar insets apply only on KitKat and later. The navigation bar
            // inset always applies. adjustLayout then reapplies the layout with these flags.
            boolean InsetFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? true : false;
            mvg.setInsetStatusBar(InsetFlag);
            mvg.setInsetActionBar(InsetFlag);
            mvg.setInsetNavigationBar(true);
            mvg.adjustLayout();
        }
    }

    /**
     * Back is consumed and finishes with no result set, the same as onBackUpClick. All other keys
     * go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            result = super.onKeyDown(keyCode, e);
        }
        return result;
    }

    private GeneralReceiver mIntentReceiver = null;

    /**
     * Handles two actions. A notification broadcast brings this activity's task to the front, but
     * only if its task id matches; a missing id yields -1. A download-complete broadcast that
     * belongs to the current event replaces the activity's intent and restarts the preview.
     */
    private class GeneralReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(LOG_TAG, "GeneralReceiver onReceive, action: " + action);

            if (action.equals("com.htc.ZeroEditingMainActivity.NotificationBroadcast")) {
                int taskId = intent.getIntExtra(KEY_TASK_ID, -1);
                if (taskId == mTaskId) {
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    am.moveTaskToFront(mTaskId, 0);
                    Log.d(LOG_TAG,
                            "ExportZero notfication Zero Get Notification send intent to moveTaskToFront");
                } else {
                    Log.d(LOG_TAG,
                            "ExportZero notfication Zero Get Notification send intent to moveTaskToFront, but not the same id");
                }
            }else if (ZERO_MESSAGE.equals(action)) {
                if(CommonUtils.isCurrentEventBroadcast(intent)){
                    Log.d(LOG_TAG, "CollaborateEvent update ");
                    // Makes the broadcast intent the activity intent, so a later getIntent, for
                    // example in the Done handler, returns it.
                    setIntent(intent);
                    FragmentInput.setCurrent(CollaboratorSelectActivity.this);
                    mHLViewManager.restartPreviewPlay(null, null, null, 0, 0);
                }else{
                    // A download-complete broadcast for another event is removed from the sticky
                    // list so it is not delivered again.
                    removeStickyBroadcast(intent);
                }

            }
        }
    }

    @Override
    protected BasePicker.PickerListener createPickerListener() {
        // The picker is captured when the listener is built, so the listener keeps using that
        // object even if mBasePicker changes later.
        BasePicker.PickerListener mPickerListener = new BasePicker.PickerListener() {

            final ContentPicker picker = (ContentPicker) mBasePicker;

            public void onSingleItemSelect(String type_picker,
                    String select_list, Object... arg1) {
                Log.d(LOG_TAG, type_picker + ", onSingleItemSelect, select = "
                        + picker.getSelecteditemCount() + " , all = "
                        + picker.getAllItemsCount());
                // Each single selection refreshes the menu, so "deselect all" follows the selected
                // count.
                updatMenu(picker);
            }

            public void onMultipleItemsSelect(String type_picker,
                    List<String> select_list, Object... arg1) {
                Log.d(LOG_TAG, type_picker + ", onMultipleItemsSelect = "
                        + select_list);
            }
        };

        return mPickerListener;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vh_contentpicker_menu, menu);
        mMenu = menu;

        ContentPicker picker = (ContentPicker) mBasePicker;
        updatMenu(picker);
        return true;
    }

    /**
     * Restore stays enabled until it has been chosen once. Deselect-all is enabled only while at
     * least one item is selected, so a count of 0 disables it.
     */
    private void updatMenu(ContentPicker picker) {
        if (mMenu != null) {
            for (int i = 0; i < mMenu.size(); i++) {
                MenuItem menuItem = mMenu.getItem(i);
                int itemID = menuItem.getItemId();

                if (itemID == R.id.restore_chronological_order) {
                    if (setRestoreChronologicalOrder) {
                        menuItem.setEnabled(false);
                    } else {
                        menuItem.setEnabled(true);
                    }

                } else if (itemID == R.id.item_deselectall) {
                    if (picker.getSelecteditemCount() == 0) {
                        menuItem.setEnabled(false);
                    } else {
                        menuItem.setEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;
        int itemID = item.getItemId();
        if (itemID == R.id.restore_chronological_order) {
            setRestoreChronologicalOrder = true;
            item.setEnabled(false);

            ContentPicker picker = (ContentPicker) mBasePicker;
            picker.setClearStartEndClip();

            Toast toast = Toast.makeText(this, R.string.toast_restore_choronological,
                    Toast.LENGTH_SHORT);
            toast.show();

        }else if (itemID == R.id.item_deselectall) {
            ContentPicker picker = (ContentPicker) mBasePicker;
            picker.deselectAll();
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (requestCode == 0 && mBasePicker != null) {
            ContentPicker picker = (ContentPicker) mBasePicker;
            picker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLoadProjectSuccess(ZeroEditingPreviewPlayerInterfaceV2 player) {
        Log.d(LOG_TAG, "onLoadProjectSuccess");

        ContentPicker contentPicker = (ContentPicker) mBasePicker;
        contentPicker.updateContentItems((VideoEditorProject) player.getVideoProject(), false);
        updatMenu(contentPicker);
        if (!contentPicker.isFromFullScreenView() && mOriginalSelectedItems == null) {
            mOriginalIsInUserSelectedMode = contentPicker.isInUserSelectedContentMode();
            mOriginalSelectedItems = new HashSet<Long>(
                    contentPicker.getSelectedIds());
        }
    }

    /**
     * A change means one of three things: user-selected mode was switched on, the selected set
     * differs while in that mode, or an item was removed. For example, starting in user mode with
     * {1,2}, keeping {1,2} gives false, while {1} gives true. If the picker is not in
     * user-selected mode now, the set is not compared.
     */
    private boolean isSelectedChange() {
        boolean isChange = false;
        if (mBasePicker == null) {
            Log.e(LOG_TAG, "Error, mBasePicker is null");
            return isChange;
        }
        Set<Long> selectedIds = null;
        selectedIds = ((ContentPicker) mBasePicker).getSelectedIds();
        boolean nowIsInUserSelectedContentMode = ((ContentPicker) mBasePicker)
                .isInUserSelectedContentMode();

        if (selectedIds == null || mOriginalSelectedItems == null) {
            Log.e(LOG_TAG, "Error, selectedIds or mOriginalSelectedItems is null");
            return isChange;
        }

        if (!mOriginalIsInUserSelectedMode && nowIsInUserSelectedContentMode) {
            isChange = true;
        } else if (nowIsInUserSelectedContentMode) {
            if (!mOriginalSelectedItems.equals(selectedIds)) {
                isChange = true;
            } else {
                isChange = false;
            }
        }
        if (((ContentPicker) mBasePicker).isUserRemoveItem()) {
            isChange = true;
        }
        return isChange;
    }

    /**
     * Any picker that is not a ContentPicker counts as unchanged.
     */
    private boolean isStartEndChange() {
        if (mBasePicker instanceof ContentPicker) {
            return ((ContentPicker) mBasePicker).isStartEndChange();
        }
        return false;
    }

    /**
     * Listens for both actions handled by GeneralReceiver. Each call builds a new receiver and
     * replaces the stored reference, which onPause later unregisters.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ZERO_MESSAGE);
        intentFilter.addAction("com.htc.ZeroEditingMainActivity.NotificationBroadcast");

        mIntentReceiver = new GeneralReceiver();
        registerReceiver(mIntentReceiver, intentFilter);
    }


    /**
     * The popup is built once, but its click listener is set again on every call.
     */
    private PopupMenuListView mItemLongPressPopupWindow = null;
    private void initPopupMenus() {
        if (mItemLongPressPopupWindow == null) {
            mItemLongPressPopupWindow = new PopupMenuListView(this, getApplicationContext(),
                    R.menu.vh_menu_set_clips, null);
        }
        mItemLongPressPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> viewParent, View view, int position, long id) {
                // The popup is dismissed before the action. Only the two start/end ids are passed
                // on, as their menu item id cast to int.
                if (mItemLongPressPopupWindow != null) {
                    mItemLongPressPopupWindow.dismiss();
                }
                if (id == R.id.menu_set_start_clip || id == R.id.menu_set_end_clip) {
                    if (mBasePicker != null) {
                        ((ContentPicker) mBasePicker).setStartEndClip((int) id);
                    }
                }
            }
        });
    }

    /**
     * The popup is created in onCreate, so this must not be called before onCreate. It opens below
     * the pressed view with no horizontal offset.
     */
    public void onItemLongClick(View view) {
        mItemLongPressPopupWindow.showAsDropDown(view, 0);
    }

}
