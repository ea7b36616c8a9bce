/*
 * Runs the landing screen, with a camera button and a gallery button that start image capture or
 * picking, a pager of promotion slides built from an XML resource, and a sliding drawer menu.
 * Capture and pick results come back through onActivityResult, which forwards the image URI and
 * extras to PhotoEnhancer. The request code carries both the action and the drawer row that
 * started it. A Timer moves the pager on every three seconds. The drawer, pager and lifecycle
 * callbacks stop that task when the drawer opens, the user drags or the activity pauses, and
 * restart it afterwards.
 */
package com.htc.photoenhancer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.view.viewpager.HtcFragmentStatePagerAdapter;
import com.htc.lib1.cc.view.viewpager.HtcPagerAdapter;
import com.htc.lib1.cc.view.viewpager.HtcViewPager;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.photoenhancer.drawer.DrawerCreator;
import com.htc.photoenhancer.drawer.DrawerListData;
import com.htc.photoenhancer.utility.PromotionInfoHelper;

import java.util.Timer;
import java.util.TimerTask;

public class LandingPage extends BaseActivity {
    private static final String TAG = LandingPage.class.getSimpleName();
    /**
     * Created on the main thread; timer ticks post through it because the pager may only be
     * changed on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private SlidingMenu mSlidingMenu;

    // drawer related
    private int mDrawerHomeIndex;
    /**
     * Drawer row chosen while the drawer was open, or -1 when none; onClosed uses it to start the
     * picker once the drawer has finished closing.
     */
    private int mDrawerAttemptIndex;

    private HtcViewPager mViewPager;
    private HtcPagerAdapter mPagerAdapter;
    private int mCurrentPage = 0;
    /**
     * Non-null only while an auto-advance task is scheduled; start and stop use it as the guard
     * against scheduling twice.
     */
    private TimerTask mTimerTask;
    /**
     * One timer for the activity's lifetime; once cancelled in onDestroy it accepts no new tasks.
     */
    private Timer mTimer = new Timer();

    private ImageView[] mPageIndicators;
    private PromotionInfoHelper.PromotionInfo mPromoInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);

        setContentView(R.layout.specific_enhancer_landing_page);
        relayoutActionContainer();

        findViewById(R.id.camera_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drawer index 0 goes into the low nibble of the request code; onActivityResult
                // adds the drawer extra only if row 0 is not the home row.
                startCaptureImageActivityForResult(0);
            }
        });

        findViewById(R.id.gallery_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickImageActivityForResult(0);
            }
        });

        // Parsed before the pager adapter and initIndicators, since both size themselves from its
        // item count.
        mPromoInfo = PromotionInfoHelper.parseXml(this, R.xml.pe_promotion_items);
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, mPromoInfo.toString());
        }

        mViewPager = (HtcViewPager) findViewById(R.id.pager);
        mPagerAdapter = new SlidePagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new SlidePageChangeListener());

        initActionBar();
        initIndicators();
        // Must run here: onResume, onBackPressed and onSaveInstanceState all dereference
        // mSlidingMenu.
        initializeDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The landing page is the home entry, so its row is re-checked each time the activity
        // comes back to the front.
        setDrawerItemHighlight(mDrawerHomeIndex);
        // An open drawer keeps auto-advance off, matching the open listener that stops it.
        if (!mSlidingMenu.isMenuShowing()) {
            startViewPagerTimerTask();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending task so no slide change is posted while paused; onResume schedules a
        // fresh one.
        stopViewPagerTimerTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does it leave the
        // activity.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("drawer_open", mSlidingMenu.isMenuShowing());
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final boolean isDrawerOpened = savedInstanceState.getBoolean("drawer_open");
        if (isDrawerOpened && !mSlidingMenu.isMenuShowing()) {
            // Opening is posted to the menu's queue so it runs after this callback returns, not in
            // the middle of the restore.
            mSlidingMenu.post(new Runnable() {
                @Override
                public void run() {
                    mSlidingMenu.showMenu(false);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The high nibble holds the action (0x0 capture, 0x10 pick) and the low nibble holds the
        // drawer row; for example 0x13 is a gallery pick started from row 3.
        final int code = requestCode & 0xf0;
        final int drawerIndex = (requestCode & 0x0f);
        switch (code) {
            case 0x0:
            // Capture and pick results are handled alike; other codes and non-OK results are
            // ignored.
            case 0x10:
                if (resultCode == RESULT_OK) {
                    final Intent intent = new Intent(this, PhotoEnhancer.class);
                    intent.setData(data.getData());

                    final Bundle extras = data.getExtras();
                    if (extras != null) {
                        intent.putExtras(extras);
                    }

                    // A request from the home row adds no drawer extra; any other row is forwarded
                    // to PhotoEnhancer.
                    if (drawerIndex != mDrawerHomeIndex) {
                        intent.putExtra("htc:drawer_index", drawerIndex);
                    }

                    startActivity(intent);
                }
                break;
        }
    }

    private void startCaptureImageActivityForResult(final int drawerIndex) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Limits the capture intent to one camera package; if that package is missing, the start
        // throws, and the failure is only logged.
        intent.setPackage("com.htc.camera");

        // The row is masked to four bits, so rows above 15 wrap, e.g. 17 becomes 1.
        int code = 0x0 | (drawerIndex & 0x0f);
        try {
            startActivityForResult(intent, code);
        } catch (Exception e) {
            Log.w(TAG, "Cannot launch htc camera");
        }
    }

    private void startPickImageActivityForResult(final int drawerIndex) {
        int code = 0x10 | (drawerIndex & 0x0f);
        try {
            // A failure to launch is logged, and the landing page stays as it is.
            PEUtils.launchGalleryPicker(this, code, 0, 0, 0, 0, false, false, true, true);
        } catch (Exception e) {
            Log.w(TAG, "Cannot launch htc gallery");
        }
    }

    private void initializeDrawer() {
        mSlidingMenu = DrawerCreator.create(this);
        final HtcListView drawerListView = (HtcListView) mSlidingMenu.getMenu().findViewById(
                R.id.listview);
        drawerListView.setOnItemClickListener(new OnDrawerItemClickListener());
        mSlidingMenu.attachToActivity(this, 0);
        mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // stop view pager timer task if menu is opened
                stopViewPagerTimerTask();
            }
        });
        mDrawerAttemptIndex = -1;
        mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                if (mDrawerAttemptIndex == -1) {
                    // restart view pager timer task if no new action is attempted
                    startViewPagerTimerTask();
                } else {
                    // A pending row means a non-home item was tapped, so the picker starts only
                    // now that the drawer is closed. The row is then cleared so that a later close
                    // restarts the timer instead.
                    startPickImageActivityForResult(mDrawerAttemptIndex);
                    mDrawerAttemptIndex = -1;
                }
            }
        });

        mDrawerHomeIndex = getDrawerHomeIndex(drawerListView.getAdapter());
    }

    /**
     * Scans the rows for the one whose item id equals HOME's ordinal; if none matches, it logs an
     * error and falls back to row 0.
     */
    private static int getDrawerHomeIndex(ListAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == DrawerListData.Item.HOME.ordinal()) {
                return i;
            }
        }
        Log.e(TAG, "Can't find index of " + DrawerListData.Item.HOME);
        return 0;
    }

    private void setDrawerItemHighlight(int index) {
        final HtcListView drawerListView = (HtcListView) mSlidingMenu.getMenu().findViewById(
                R.id.listview);
        drawerListView.setItemChecked(index, true);
    }

    private class OnDrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mSlidingMenu.showContent();
            // Adapter ids are Item ordinals, as getDrawerHomeIndex also assumes, so the id indexes
            // values() directly.
            final DrawerListData.Item item = DrawerListData.Item.values()[(int) id];
            if (item != DrawerListData.Item.HOME) {
                // Only non-home rows are recorded; HOME just closes the drawer, and onClosed then
                // restarts the timer.
                mDrawerAttemptIndex = position;
            }
        }
    }

    /**
     * run() executes on the timer thread and only posts the page change to the main-thread
     * handler.
     */
    private class ViewPagerTimerTask extends TimerTask {
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Advances one page and wraps to the first after the last: with 3 pages and page 1
                // shown, 1 becomes 2 and page 2 slides in; from page 2 the counter reaches 3 and
                // wraps to 0. onPageSelected then sets mCurrentPage to the page actually selected.
                mCurrentPage++;
                if (mCurrentPage >= mPagerAdapter.getCount()) {
                    mCurrentPage = 0;
                }
                mViewPager.setCurrentItem(mCurrentPage++, true);
            }
        };

        @Override
        public void run() {
            mHandler.post(runnable);
        }
    }

    /**
     * Does nothing while a task is already scheduled; otherwise the first advance comes 3000 ms
     * later and repeats every 3000 ms.
     */
    private void startViewPagerTimerTask() {
        if (mTimerTask == null) {
            mTimerTask = new ViewPagerTimerTask();
            mTimer.schedule(mTimerTask, 3000L, 3000L);
        }
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so the field is cleared and start makes a
     * new one.
     */
    private void stopViewPagerTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private class SlidePageChangeListener implements HtcViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            // 0: idle, 1: dragging, 2: settling
            if (state == 1) {
                // Auto-advance stops while the user drags and resumes once the pager settles or
                // goes idle; the null check in start keeps these two events from scheduling twice.
                stopViewPagerTimerTask();
            } else if (state == 2 || state == 0) {
                startViewPagerTimerTask();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the timer's counter on the page that was landed on, whether by swipe or by
            // tick, so the next tick continues from there.
            mCurrentPage = position;

            int res = 0;
            // Turns on only the indicator at the selected position and turns all the others off.
            for (int i = 0; i < mPageIndicators.length; ++i) {
                if (position == i) {
                    res = R.drawable.home_page_indicator_on;
                } else {
                    res = R.drawable.home_page_indicator_off;
                }
                mPageIndicators[i].setImageResource(res);
            }
        }
    }

    /**
     * Gives the action container a quarter of the screen's longer real side, as its width in
     * landscape and its height in portrait; e.g. a 1080x1920 display gives 480 px.
     */
    private void relayoutActionContainer() {
        final View actionContainer = findViewById(R.id.action_container);
        actionContainer.setBackgroundColor(CustSkinnable.getColor_Multiply(this));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        int longside = Math.max(size.x, size.y) / 4;

        ViewGroup.MarginLayoutParams marginParams =
                (ViewGroup.MarginLayoutParams) actionContainer.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            marginParams.width = longside;
        } else {
            marginParams.height = longside;
        }
    }

    /**
     * Builds one indicator per promotion item: the first starts on, and each later one starts off
     * with a left margin, since drawableId switches to off at index 1 and stays there. With zero
     * items the array is empty and nothing is added.
     */
    private void initIndicators() {
        final LinearLayout indicators = (LinearLayout) findViewById(R.id.indicators);
        final int count = mPromoInfo.getItemCount();
        mPageIndicators = new ImageView[count];
        final int margin = getResources().getDimensionPixelOffset(
                R.dimen.enhancer_landing_page_indicator_margin);
        int drawableId = R.drawable.home_page_indicator_on;
        for (int i = 0; i < count; ++i) {
            final ImageView iv = new ImageView(this);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i != 0) {
                params.leftMargin = margin;
                drawableId = R.drawable.home_page_indicator_off;
            }
            iv.setImageResource(drawableId);
            indicators.addView(iv, params);
            mPageIndicators[i] = iv;
        }
    }

    @Override
    protected void setupActionBarInternal(ActionBarContainer actionBarContainer) {
        final ActionBarItemView leftDrawerBtn = new ActionBarItemView(this);
        leftDrawerBtn.setIcon(R.drawable.icon_btn_list_view_dark);
        leftDrawerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSlidingMenu.toggle();
            }
        });

        final ActionBarText title = new ActionBarText(this);
        title.setPrimaryText(R.string.photo_enhancer_app_name);

        actionBarContainer.addStartView(leftDrawerBtn);
        actionBarContainer.addCenterView(title);
    }

    /**
     * Pages are built on demand from mPromoInfo, so the page count matches the indicator count
     * built in initIndicators.
     */
    private class SlidePagerAdapter extends HtcFragmentStatePagerAdapter {
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return SlidePageFragment.create(pos, mPromoInfo.getItem(pos));
        }

        @Override
        public int getCount() {
            return mPromoInfo.getItemCount();
        }

    }
}
