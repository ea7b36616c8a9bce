/*
 * Builds the music tab of the picker pager: a ContentListView backed by MusicPickerAdapter, whose
 * MusicItem rows decide both their divider type and what a tap does. A tap either opens a search
 * or video-setting screen through IntentHelper, hands the item to the PickerListener, or wipes
 * both recent lists. Most other methods delegate to the adapter, which keeps recent data in two
 * lists indexed 0 and 1. Refreshes come in two forms: updateView posts to the main looper, and
 * updateViewNow runs on the calling thread. restoreRecentMusic loads stored entries on a worker
 * thread and hands them back to the main thread.
 */
package com.htc.videohighlights.fragment.picker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.htc.lib1.cc.widget.IDividerController;
import com.htc.videohighlights.fragment.view.ContentListView;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.util.IntentHelper;
import com.htc.videohighlights.widget.VHAdapterView;
import com.htc.videohighlights.widget.VHListView;
import com.htc.zeroediting.R;
import com.htc.zeroediting.service.VideoEditorProject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class MusicPicker extends BasePicker {

    public static String PICKER_NAME = "MusicPicker";

    /**
     * Request code passed to both launchMusicSearch calls in the click handler.
     */
    public static final int REQUEST_MUSIC          = 1003;

    private static String      LOG_TAG = "MusicPicker";

    private ContentListView            mListView   =  null;
    private MusicPickerAdapter         mAdapter    =  null;
    /**
     * Holds the last value applied by setScrollEnabled and stays false until then.
     */
    private boolean                    mListViewScrollable = false;

    /**
     * If packageContext or layout is null, or the layout has no R.id.music_picker_listview view,
     * the constructor returns early. It then leaves mListView and mAdapter null and attaches no
     * listeners. pcontext is later cast to Activity to launch screens, while packageContext feeds
     * the adapter's resources.
     */
    public MusicPicker(Context pcontext, Context packageContext, PickerViewPager tabHost, ViewGroup layout, int tabId, PickerListener listner) {
        super(tabHost, layout, tabId);
        if (null == packageContext || null == layout)
        {
            Log.d(LOG_TAG,"MusicPicker has no context or layout");
            return;
        }
        if (listner == null) {
            Log.d(LOG_TAG,"MusicPicker has no listner");
        }
        setPickerName(PICKER_NAME);
        setContext(pcontext);
        setResourceContext(packageContext);
        setPickerListener(listner);

        mListView = (ContentListView) layout.findViewById(R.id.music_picker_listview);
        if(mListView ==null)
        {
            Log.d(LOG_TAG, "MusicPicker has no mGridView");
            return;
        }
        setContentView(mListView);

        mListView.setFocusableInTouchMode(false);
        mAdapter = new MusicPickerAdapter(getResourceContext(), this);
        mListView.setAdapter(mAdapter);

        // The zero case covers the current theme row, the new search row and both separators.
        // Every other row gets 1, and so does any position where the adapter or item is missing.
        mListView.setDividerController(new IDividerController() {
            @Override
            public int getDividerType(int position) {

                if (mListView != null && mListView.getAdapter() != null) {
                    MusicItem item = (MusicItem) mListView.getAdapter().getItem(position);
                    if (item != null) {
                        String ID = item.getIdentityID();
                        if(ID != null && (ID.equals(MusicItem.CURRENT_MUSIC_POS)
                                || ID.equals(MusicItem.MY_MUSIC_SEPARATOR_POS)
                                || ID.equals(MusicItem.SEARCH_MY_MUSIC_POS)
                                || ID.equals(MusicItem.ZOE_MUSIC_SEPARATOR_POS)
                                )) {
                            // section headers get divider type 0
                            return 0;
                        }
                    }
                }
                return 1;
            }
        });

        mListView.setOnItemClickListener(new VHListView.OnItemClickListener() {

            @Override
            public void onItemClick(VHListView parent, View view,
                    int position,long id) {
                // The item is cast from the adapter, so every row must be a MusicItem. Its action,
                // fixed at construction from its identity ID, picks the branch below.
                MusicItem item = (MusicItem) mAdapter.getItem(position);
                String name = item.getPath();
                String ID = item.getIdentityID();

                Log.d(LOG_TAG,"onItemClick, position=" + position + ", name=" + name + ", action=" + item.getAction());

                switch(item.getAction())
                    {
                        case MusicItem.ITEM_ACTION_NONE:
                            break;
                        case MusicItem.ITEM_ACTION_START_ACTIVITY:
                                if ( !isEnableItemClick() )
                                    break;
                                setEnableItemClick(false);

                                // True unless the current item is the default theme; a current
                                // item whose isDefaultTheme() is true passes false.
                                boolean bIsUserSelected = (mAdapter.getCurrentItem().isDefaultTheme())?false:true;
                                // Both searches pass the current song path and the user-selected
                                // flag, and differ only in the int argument: 1 for
                                // SEARCH_ZOE_MUSIC_POS and 0 for SEARCH_MY_MUSIC_POS. Other
                                // START_ACTIVITY rows, such as the browse entries and
                                // SEARCH_MUSIC_POS, fail every test here and open nothing.
                                if(ID.equals(MusicItem.SEARCH_ZOE_MUSIC_POS))
                                { //onSearch
                                    IntentHelper.launchMusicSearch((Activity) getContext(),REQUEST_MUSIC,
                                                                    mAdapter.getCurrentItem().getPath(),
                                                                    bIsUserSelected,1,false);
                                } else if (ID.equals(MusicItem.SEARCH_MY_MUSIC_POS))
                                {
                                    IntentHelper.launchMusicSearch((Activity) getContext(),REQUEST_MUSIC,
                                                                    mAdapter.getCurrentItem().getPath(),
                                                                    bIsUserSelected,0,false);
                                }  else if(ID.equals(MusicItem.CURRENT_MUSIC_POS))
                                {
                                    // Hands the project path, theme, background and selected
                                    // music, gain mode, segment, trim times and two project flags
                                    // to the video setting screen. Any exception along the way,
                                    // including one from the project lookup, is printed and
                                    // swallowed, so the tap then does nothing further.
                                    try {
                                        IntentHelper.launchVideoSetting((Activity) getContext(),
                                                                        HighlightViewManager.getVideoProject().getPath(),
                                                                        HighlightViewManager.getZeroTheme(),
                                                                        HighlightViewManager.getCurrentProjectBkgMusic(),
                                                                        HighlightViewManager.getSelectMusic(),
                                                                        HighlightViewManager.getUserSelectedGainMode(),
                                                                        HighlightViewManager.getSuggestedSegment(),
                                                                        HighlightViewManager.getUserSelectedStartTimeMs(),
                                                                        HighlightViewManager.getUserSelectedEndTimeMs(),
                                                                        HighlightViewManager.getIsSourceIncluded(),
                                                                        HighlightViewManager.getIsChronological());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                        case MusicItem.ITEM_ACTION_CALL_BACK:
                            if ( !isEnableItemClick() )
                                break;
                            setEnableItemClick(false);

                            //----- Call back
                            Log.d(LOG_TAG,"onItemClick, recent used music items");
                            // The listener receives the picker name, the item's path and the item
                            // itself. When no listener was supplied, the tap only clears the click
                            // flag.
                            PickerListener listner = getPickerListener();
                            if(listner!=null)
                            {
                                Log.d(LOG_TAG,"[kyletrim] ITEM_ACTION_CALL_BACK  title = " + item.getTitle()
                                        + ", path=" + item.getPath() + ", cover=" + item.getCover()
                                        + ", start time=" + item.getMusicStartTime() + ", end time = " + item.getMusicEndTime());
                                listner.onSingleItemSelect(getPickerName(), name,item);
                            }
                            break;
                        case MusicItem.ITEM_ACTION_CLEAR_RECENT:
                            // Clears recent lists 0 and 1, then refreshes once, at once; this
                            // action skips the click-flag check.
                            mAdapter.clearRecentMusic(0);
                            mAdapter.clearRecentMusic(1);
                            updateViewNow();
                            break;
                    }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Each scroll callback, not only scroll-state changes, asks the animation checker
                // to check whether the list is at the top. Without a checker nothing happens.
                AnimationChecker checker = getAnimationChecker();
                if( checker !=null )
                {
                    checker.checkScrollToTop();
                }
            }
        });
    }

    /**
     * Re-applies the listener and project after the base call. A null project only logs, so the
     * player is not set up and no refresh is posted. Otherwise the adapter prepares its player
     * with the current music before a posted refresh.
     */
    public void start2Pick(VideoEditorProject project,PickerListener listner,boolean introAnimation)
    {
        super.start2Pick(project, listner, introAnimation);
        setPickerListener(listner);
        setVideoProject(project);
        if(project==null)
        {
            Log.d(LOG_TAG,"MusicPicker setVideoProject but project == null");
        }
        else
        {
            if(mAdapter != null)
                mAdapter.setupPlayer(getCurrentMusic());
            updateView();
        }
    }

    /**
     * Callable from any thread: the adapter check runs on the main looper, and the list is
     * refreshed there only when the check returns true.
     */
    public void checkAfterProjectLoaded(final String theme, final boolean forceUpdate)
    {
        Handler mHandler    = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            public void run() {
                if (mAdapter.checkAfterProjectLoaded(theme, forceUpdate)) {
                    updateViewNow();
                }
            }
        });
    }

    public void updateMusicListNow(MusicItem zoeMusicItem)
    {
        // Does not refresh the view itself.
        mAdapter.updateMusicList(zoeMusicItem);
    }

    public MusicItem getCurrentMusic()
    {
        return mAdapter.getCurrentMusic();
    }

    /**
     * The recent-data getters come in pairs: each getZoe method reads adapter list 0, and each
     * getMy method reads list 1.
     */
    public ArrayList<String> getZoeRecentMusic()
    {
        return mAdapter.getRecentMusic(0);
    }

    public ArrayList<String> getMyRecentMusic()
    {
        return mAdapter.getRecentMusic(1);
    }

    public ArrayList<Integer> getZoeRecentGainMode()
    {
        return mAdapter.getRecentGainMode(0);
    }

    public ArrayList<Integer> getMyRecentGainMode()
    {
        return mAdapter.getRecentGainMode(1);
    }

    public ArrayList<Long> getZoeRecentSuggestedSegment()
    {
        return mAdapter.getRecentSuggestedSegment(0);
    }

    public ArrayList<Long> getMyRecentSuggestedSegment()
    {
        return mAdapter.getRecentSuggestedSegment(1);
    }

    public ArrayList<Long> getZoeRecentMusicStartTime()
    {
        return mAdapter.getRecentMusicStartTime(0);
    }

    public ArrayList<Long> getMyRecentMusicStartTime()
    {
        return mAdapter.getRecentMusicStartTime(1);
    }

    public ArrayList<Long> getZoeRecentMusicEndTime()
    {
        return mAdapter.getRecentMusicEndTime(0);
    }

    public ArrayList<Long> getMyRecentMusicEndTime()
    {
        return mAdapter.getRecentMusicEndTime(1);
    }


    /**
     * Posts the refresh to the main looper, so it may be called off the UI thread and takes effect
     * later. updateViewNow does the same work at once on the caller's thread.
     */
    public void updateView()
    {

        Handler mHandler    = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            public void run() {
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }
        });
    }

    /**
     * The base class stops first, then the adapter, which is told whether the stop comes from a
     * pause.
     */
    @Override
    public void onStop(boolean bOnPause) {
        super.onStop(bOnPause);
        mAdapter.onStop(bOnPause);
    }

    /**
     * Runs in three stages. The adapter restores its state for eventId on the calling thread, and
     * a new thread then fetches list 1 entries through MusicPickerAdapter.queryRecentMusic.
     * Finally, the main looper appends each result to list 1 in query order before one refresh.
     * The query result is iterated directly, so it must be non-null.
     */
    public void restoreRecentMusic(Context context, final String eventId)
    {
        mAdapter.restoreRecentMusic(context, eventId);

        Log.d(LOG_TAG,"restoreRecentMusic going to readRecentMusicFromSDCard");

        // Copied into a final local so the worker's Runnable can use it.
        final Context cont = context;
        Thread regularSaveThread = new Thread(new Runnable() {
            public void run() {
                Log.d(LOG_TAG,"+++ queryRecentMusic");
                final List<MusicItem> result = MusicPickerAdapter.queryRecentMusic(cont,eventId, 1);
                Log.d(LOG_TAG,"--- queryRecentMusic");

                Handler mHandler    = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    public void run() {

                        Iterator<MusicItem> iter = result.iterator();
                        while(iter.hasNext())
                        {
                            MusicItem entry = iter.next();
                            mAdapter.addRecentMusic(entry,1);
                        }
                        updateViewNow();
                    }
                });
            }
        });
        regularSaveThread.start();
    }

    /**
     * Key listeners are ignored by this picker.
     */
    @Override
    public void setOnKeyListener(View.OnKeyListener listner) {
    }

    /**
     * Does nothing for this picker.
     */
    @Override
    public void cleanSelected() {
    }

    @Override
    public boolean isEnableItemClick()
    {
        // Always true, so the click-flag checks in the click handler never stop a tap here.
        return true;
    }

    /**
     * Runs on the caller's thread, unlike updateView, so it belongs on the UI thread. Each part is
     * skipped when the constructor returned before creating it.
     */
    @Override
    public void updateViewNow() {
        if(mAdapter!=null)
        {
            mAdapter.notifyDataSetChanged();
        }
        if(mListView!=null)
        {
            mListView.invalidateViews();
        }
    }

    @Override
    public boolean isScrollToTop() {
        // Without a list view this reports false and logs at SEVERE.
        boolean retValue = false;
        if (null != mListView) {
            retValue = mListView.isScrollToTop();
        } else {
            retValue = false;
            LOG.log(Level.SEVERE, "mListView was null : "+mListView);
        }

        return retValue;
    }

    @Override
    public void setOnItemSelectListner(VHAdapterView.OnItemSelectedListener listner) {
        if(mListView != null)
        {
            mListView.setOnItemSelectedListener(listner);
        }
    }

    @Override
    public boolean isScrollToBottom()
    {
        // Uses the same fallback as isScrollToTop: false plus a SEVERE log when there is no list
        // view.
        boolean retValue = false;
        if (null != mListView) {
            retValue = mListView.isScrollToBottom();
        } else {
            retValue = false;
            LOG.log(Level.SEVERE, "mGridView was null : "+mListView);
        }

        return retValue;
    }

    @Override
    public void setScrollEnabled(boolean enable) {
         // The flag is recorded only when a list view exists, so isScrollEnabled keeps reporting
         // false if the constructor returned early.
         if (null != mListView) {
             mListViewScrollable = enable;
             mListView.setScrollEnabled(enable);
         } else {
             LOG.log(Level.SEVERE, "mListView was null : "+mListView);
         }
    }

    @Override
    public boolean isScrollEnabled() {
        return mListViewScrollable;
    }

    @Override
    public int getBackupTouchSlop() {
        // Returns 0 when there is no list view.
        int slop = 0;
        if (null != mListView) {
            slop = mListView.getBackupTouchSlop();
        } else {
            slop = 0;
            LOG.log(Level.SEVERE, "mListView was null : "+mListView);
        }
        return slop;
    }
}
