/*
 * Backs a list of a user's friends, showing each name with a square thumbnail and, in picker mode,
 * a checkbox. The checkbox state lives in a boolean array parallel to the friends array.
 * Thumbnails come from a User2BitmapMapper built with this adapter as its callback. onDCDLfinished
 * caches each finished download in that mapper and refreshes the list unless it is flinging.
 * Picker selections start from the ids saved for the user, and saveSelectedFriends writes them to
 * preferences and to the user table's selected column. An AlphabetIndexer over the same array
 * serves section lookups.
 */
package com.htc.album.onlineAlbum;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.htc.album.LayoutConstants;
import com.htc.album.R;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.onlineItem.CacheUser;
import com.htc.album.onlineItem.DataCenterCallback;
import com.htc.album.onlineItem.IndexedCheckBox;
import com.htc.album.widget.AlphabetIndexer;
import com.htc.model.CacheMap;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.User;
import com.htc.widget.HtcListItemSeparable;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends BaseAdapter implements DataCenterCallback, SectionIndexer {
    private final static String tag = "FriendsAdapter";
    /**
     * Static, so all instances share it; each init overwrites it with the current cache path.
     */
    private static String userCachePath = null;
    /**
     * Size passed to the CacheMap that backs mFrames.
     */
    private final static int cacheSize_M = 50;


    protected Activity mContext = null;
    protected CacheUser mUser = null;
    /**
     * An element's position in this array is its list position; mSelections and the indexer are
     * built from it and must be rebuilt whenever it is replaced.
     */
    private CacheUser[] mFriends = null;
    private boolean mIsPicker = false;
    private boolean[] mSelections = null;
    private View.OnClickListener mListener = null;
    private CacheMap<String, ViewGroup> mFrames;
    private OnlineDataCenter mDataCenter = null;
    private Drawable mEmptyIcon = null;
    User2BitmapMapper mMapper = null;
    /**
     * Set through setScrollingState; while it equals SCROLL_STATE_FLING, getView passes false to
     * the mapper and finished downloads do not trigger a refresh.
     */
    private int mScrollerState = OnScrollListener.SCROLL_STATE_IDLE;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages 22 and 24 are accepted and ignored. For 23, arg1 is a list position, and a
            // cached frame for that position, if any, replaces the view in obj before the name is
            // refreshed.
            if (msg.what == 22 || msg.what == 24) {

            } else if (msg.what == 23) {
                Log.d(tag, "updated friend name: " + msg.arg1);
                View v = (View) msg.obj;
                View frame = mFrames.get("" + msg.arg1);
                if (frame != null) {
                    v = frame;
                }
                // arg1 must be a valid index into the current array.
                CacheUser friend = mFriends[msg.arg1];

                updateName(v, friend);
                notifyDataSetChanged();
            }
        }
    };
    private AlphabetIndexer mIndexer;
    private String mAlphabet;

    public FriendsAdapter(Activity ctx, CacheUser user, OnlineDataCenter dataCenter, List<CacheUser> friends, boolean isPicker)
            throws SocialNetworkException, AuthenticationException {
        mContext = ctx;
        mUser = user;
        mDataCenter = dataCenter;
        mIsPicker = isPicker;
        mFriends = friends.toArray(new CacheUser[0]);
        // The section alphabet is read from a string resource.
        mAlphabet = ctx.getString(17040244);
        mIndexer = new AlphabetIndexer(mFriends, mAlphabet);
        init();
    }

    @Override
    public int getCount() {
        return mFriends.length;
    }

    @Override
    public Object getItem(int position) {
        return mFriends[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids do not identify friends.
        return 0;
    }

    /**
     * Replaces the user and the array. mIndexer is rebuilt from the new array, and for a picker
     * mSelections is rebuilt from the saved selection.
     */
    public void updateData(CacheUser user, List<CacheUser> friends) {
        mUser = user;
        mFriends = friends.toArray(new CacheUser[0]);
        mIndexer = new AlphabetIndexer(mFriends, mAlphabet);
        if (mIsPicker) {
            setupSelections();
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = null;
        // A new row inflates the picker or plain layout and is tagged with a separator object that
        // never separates rows and always draws on this one; a recycled row is reused as is.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (mIsPicker) {
                v = vi.inflate(33751110, null);
            } else {
                v = vi.inflate(33751108, null);
            }
            HtcListItemSeparable separable = new HtcListItemSeparable() {
                @Override
                public boolean shouldSeparate(Object v) {
                    return false;
                }

                @Override
                public boolean shouldDrawOnThis() {
                    return true;
                }
            };
            v.setTag(separable);
        } else {
            v = convertView;
        }

        ImageView thumb = (ImageView) v.findViewById(R.id.pic);

        updateName(v, mFriends[pos]);

        Bitmap bmp;
        // While flinging, the mapper is called with false, otherwise with true; a null bitmap
        // shows the mapper's empty icon.
        if (mScrollerState != OnScrollListener.SCROLL_STATE_FLING)
            bmp = mMapper.transform(mFriends[pos], true);
        else
            bmp = mMapper.transform(mFriends[pos], false);

        if (bmp == null) {
            thumb.setImageDrawable(mEmptyIcon);
        } else {
            thumb.setImageBitmap(bmp);
        }


        // The checkbox image switches between two resources according to mSelections; layouts
        // without a pic_select view are skipped.
        if (mIsPicker && mSelections != null) {
            boolean checked = mSelections[pos];
            ImageView box = (ImageView) v.findViewById(R.id.pic_select);
            if (box != null) {
                if (checked)
                    box.setImageResource(33685791);
                else
                    box.setImageResource(33685789);
            }
        }

        return v;
    }

    public boolean[] getSelections() {
        return mSelections;
    }


    private void init() throws SocialNetworkException, AuthenticationException {

        userCachePath = OnlineAlbumHelper.getCachePath(mContext);
        mMapper = new User2BitmapMapper(mContext, userCachePath, this, mDataCenter);
        mEmptyIcon = mMapper.getEmptyIcon();
        mFrames = new CacheMap<String, ViewGroup>(cacheSize_M);
        if (mIsPicker) {
            setupSelections();
        }

    }

    private void setupSelections() {
        // The click handler flips the entry at the box's index and redraws; the clicked view must
        // be an IndexedCheckBox.
        mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IndexedCheckBox box = (IndexedCheckBox) v;
                mSelections[box.getInd()] = !mSelections[box.getInd()];
                notifyDataSetChanged();
            }
        };

        int cnt = mFriends.length;
        mSelections = new boolean[cnt];
        String friendId;
        // With no saved ids every friend starts selected; otherwise only friends whose id is in
        // the saved list do. For friends a, b, c and saved ids [b], the array becomes false, true,
        // false.
        ArrayList<String> favIds = OnlineAlbumHelper.getSelectedFriendIds(mContext, mUser.getId());
        if (favIds == null) {
            for (int i = 0; i < cnt; i++) {
                friendId = mFriends[i].getId();
                mSelections[i] = true;
            }
        } else {
            for (int i = 0; i < cnt; i++) {
                friendId = mFriends[i].getId();
                if (favIds.contains(friendId))
                    mSelections[i] = true;
                else
                    mSelections[i] = false;
            }
        }
    }

    /**
     * Get currently selected friends
     */
    public ArrayList<CacheUser> getSelectedFriends() {
        ArrayList<CacheUser> selectedFriends = new ArrayList<CacheUser>();
        // Relies on mSelections, which exists only in picker mode and has the same length as
        // mFriends.
        boolean[] select = mSelections;
        int cnt = select.length;
        for (int i = 0; i < cnt; i++) {
            if (select[i]) {
                selectedFriends.add(mFriends[i]);
            }

        }
        return selectedFriends;
    }

    /**
     * Does nothing unless saveBtnClicked is true. Friends are split by selection, the selected ids
     * are saved as the user's preference, and the user table is then updated twice: selected
     * becomes Y for the chosen ids and N for the rest.
     */
    public void saveSelectedFriends(boolean saveBtnClicked) {
        if (saveBtnClicked) {
            ContentResolver resolver = mContext.getContentResolver();
            int cnt = mFriends.length;
            ArrayList<CacheUser> selFriends = new ArrayList<CacheUser>();
            ArrayList<CacheUser> nonFriends = new ArrayList<CacheUser>();
            ArrayList<String> favFriendIds = new ArrayList<String>();
            int i;
            for (i = 0; i < cnt; i++) {
                if (mSelections[i]) {
                    selFriends.add(mFriends[i]);
                    favFriendIds.add(mFriends[i].getId());
                } else {
                    nonFriends.add(mFriends[i]);
                }
            }

            // save to preference
            OnlineAlbumHelper.saveSelectedFriendIds(mContext, mUser.getId(), favFriendIds);
            // now write the selection flags to the user table
            CacheUser friend;
            String where;
            String[] whereArgs;
            ContentValues values = new ContentValues();
            cnt = selFriends.size();
            // An empty group is skipped, so no update runs with an empty clause.
            if (cnt > 0) {
                where = "";
                // One placeholder per id, joined with OR; for three friends the clause is user_id
                // = ? OR user_id = ? OR user_id = ?, with the ids as arguments in the same order.
                whereArgs = new String[cnt];
                for (i = 0; i < cnt; i++) {
                    friend = selFriends.get(i);
                    whereArgs[i] = String.valueOf(friend.getId());
                    if (i == cnt - 1)
                        where += "user_id = ?";
                    else
                        where += "user_id = ?"
                                + " OR ";
                }

                values.put("selected", "Y");
                resolver.update(User.CONTENT_URI, values, where, whereArgs);
            }
            cnt = nonFriends.size();
            if (cnt > 0) {
                where = "";
                whereArgs = new String[cnt];
                for (i = 0; i < cnt; i++) {
                    friend = nonFriends.get(i);
                    whereArgs[i] = String.valueOf(friend.getId());
                    if (i == cnt - 1)
                        where += "user_id = ?";
                    else
                        where += "user_id = ?"
                                + " OR ";
                }

                // The same ContentValues is reused, and putting selected again replaces the Y
                // value.
                values.put("selected", "N");
                resolver.update(User.CONTENT_URI, values, where, whereArgs);
            }
        }
    }

    public ArrayList<CacheUser> getAllFriends() {
        // Returns a new list, so callers can change it without touching the adapter's array.
        ArrayList<CacheUser> friends = new ArrayList<CacheUser>();
        int cnt = mFriends.length;
        for (int i = 0; i < cnt; i++) {
            friends.add(mFriends[i]);
        }
        return friends;
    }


    private void updateName(View v, CacheUser cUser) {

        try {
            TextView title = (TextView) v.findViewById(R.id.title);
            String name = cUser.getName();
            // A null name leaves the title unchanged, so a recycled row keeps the previous
            // friend's name; any failure is only logged.
            if (name != null) {
                title.setText(cUser.getName());
                v.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycles every cached thumbnail and cancels downloads registered with this adapter as
     * callback, but unlike onDestroy it keeps the adapter's other state.
     */
    public void releaseAllResources() {

        if (mMapper != null)
            mMapper.recycleBitmapPool();

        // cancel all pending downloads
        mDataCenter.cancelAllDL(this);
    }

    // return -1 if user is not found
    private int findUser(String userId) {
        // Linear scan that returns the first friend whose id equals userId; a null or empty array,
        // no match, or an exception during the scan yields -1.
        int ind = -1;
        if (mFriends == null || mFriends.length == 0) {
            return ind;
        }
        try {
            int cnt = mFriends.length;
            for (int i = 0; i < cnt; i++) {
                if (mFriends[i].getId().equals(userId)) {
                    ind = i;
                    break;
                }
            }
        } catch (Exception e) {
        }

        return ind;
    }

    @Override
    public void onDCDLError(Exception ex, Bundle bundle) {
        ex.printStackTrace();

    }

    @Override
    public void onDCDLfinished(CachePhoto cPhoto, String filePath, Bundle bundle) {

        // The bundle carries the row index and user id set when the download began. The stored
        // index is used only when it is in range and the id check passes. Otherwise the user is
        // found by id and its index updated, and an unknown id drops the result.
        int itemInd = bundle.getInt("itemIndex");
        String userId = bundle.getString("itemId");
        int newInd = -1;
        CacheUser user = (itemInd >= 0 && itemInd < mFriends.length) ? mFriends[itemInd] : null;
        if (user == null || user.getId() != userId) {
            newInd = findUser(userId);
            if (newInd < 0)
                return;
            user = mFriends[newInd];
            user.setInd(newInd);
        }

        // The cover path is stored before decoding, so it is kept even if decoding fails.
        user.setCoverDLPath(filePath);
        try {
            Bitmap bitmap = mDataCenter.loadSquareBitmap(filePath, LayoutConstants.SQR_THUMBNAIL_SIZE);
            if (bitmap != null) {
                mMapper.addBitmap(user, bitmap);
                if (mScrollerState != OnScrollListener.SCROLL_STATE_FLING) {
                    // The refresh is posted to the UI thread and skipped while flinging; the
                    // bitmap is already in the mapper for the next redraw.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(tag, "[onDCDLfinished] Exception: " + e);
        }

    }

    public void setScrollingState(int state) {
        mScrollerState = state;
    }

    public int getScrollingState() {
        return mScrollerState;
    }

    public Bitmap removeBitmap(CacheUser user) {
        return mMapper.remove(user);
    }

    @Override
    public Object[] getSections() {
        if (mIndexer != null)
            return mIndexer.getSections();
        else
            return null;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Always 0, whatever the position.
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {

        // A cleared indexer is rebuilt from the current array; with no array, position 0 is
        // returned.
        if (mIndexer == null) {
            if (mFriends == null)
                return 0;
            mIndexer = new AlphabetIndexer(mFriends, mAlphabet);
        }

        return mIndexer.indexOf(section);
    }

    /**
     * Recycles the thumbnails and drops the adapter's references, so the adapter must not be used
     * afterwards; getView and the download callback depend on the cleared fields.
     */
    public void onDestroy() {

        if (mMapper != null) {
            mMapper.recycleBitmapPool();
            mMapper = null;
        }

        mContext = null;
        if (mFrames != null) {
            mFrames.clear();
            mFrames = null;
        }

        mIndexer = null;
        mListener = null;
        mSelections = null;
        mUser = null;
        mDataCenter = null;
    }
}
