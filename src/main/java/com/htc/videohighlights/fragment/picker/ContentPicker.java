/*
 * Shows a project's clips as a grid of folders, lets the user select clips and mark a start and an
 * end clip, and keeps that state in step with the project. updateContentItems fills mItems with
 * folders: one per collaborator of a collaborate event, or one per parent directory of the feed's
 * files. It then seeds the selection from the project's saved URIs or its playlist. updateView
 * runs UpdateGridItemsAsyncTask, which flattens the folders into header, separator and clip rows
 * in mGridItems, and FolderContentAdapter draws each row as one grid column holding its own line
 * of cells. Clicks toggle a clip or expand a folder, and long presses record a clip for
 * setStartEndClip or launchFullScreenView; onActivityResult brings back the viewer's selection,
 * start and end clips and deletions for the next updateContentItems.
 */
package com.htc.videohighlights.fragment.picker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.media.videoeditor.MediaItem;
import com.htc.assetsloader.AssetsLoader;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.feed.Feed;
import com.htc.media.aggregator.feed.Item;
import com.htc.media.aggregator.service.RequestItem;
import com.htc.videohighlight.contacts.VHHtcSense;
import com.htc.videohighlights.CollaboratorSelectActivity;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.item.CollaborationViewerClipsFragment;
import com.htc.videohighlights.util.CollaborateUtil;
import com.htc.videohighlights.util.CommonUtils;
import com.htc.videohighlights.widget.VHAdapterView;
import com.htc.videohighlights.widget.VHAlertDialog;
import com.htc.videohighlights.widget.VHGridCheckBox;
import com.htc.videohighlights.widget.VHProgressBar;
import com.htc.videohighlights.widget.VHWrapImageView;
import com.htc.zero.library.collaborate.CollaborateEvent;
import com.htc.zero.library.collaborate.Collaborator;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV3;
import com.htc.zeroediting.mediafilter.MediaFilter;
import com.htc.zeroediting.mediafilter.ResolutionFilter;
import com.htc.zeroediting.mediafilter.SupportCode;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.ThemeColorsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;

/**
 * Content picker that arranges clip items in folders inside the grid view.
 * A folder row can't be selected; selecting a clip item updates the folder's select count.
 */
public class ContentPicker extends BaseContentPicker {
    /**
     * Extra key under which the full screen viewer returns the ids of clips deleted there;
     * onActivityResult merges them into mDeleteIdList.
     */
    private static final String FULL_SCREEN_DELETE_LIST = "FULL_SCREEN_DELETE_LIST";
    /**
     * Both a folder title and a collaborator first name: a collaborator with this first name gets
     * the gallery folder, which sorts first and is followed by a separator row when it has clips.
     */
    private static final String UPLOAD_FROM_GALLERY = "UPLOAD_FROM_GALLERY";
    /**
     * Names of the fixed folders. Each is made as a File under the project's .download directory,
     * so getTitle returns exactly these strings and CONTENT_FOLDER_ORDER can rank them.
     */
    private static final String LOCAL_FOLDER_NAME = "Local";   
    private static final String CLOUD_FOLDER_NAME = "Cloud";
    private static final String P2P_FOLDER_NAME = "P2P";
    /**
     * Title of the synthetic folder behind the separator row that follows the gallery folder;
     * getView matches the same text to draw a divider instead of a header.
     */
    private static final String LOCAL_CONTENT_SEPARATOR = "LOCAL_CONTENT_SEPARATOR";
    /**
     * Folder title whose clips are polled but never placed when rows are built, and which
     * getAllItemsCount leaves out of its count.
     */
    private static final String COLLABORATE_INVITED = "INVITED";
    private static final int MAX_COLLABORATE_INVITED_COUNT = Integer.MAX_VALUE;
    /**
     * Tile cap for a collapsed collaborate-event folder, with the last tile turned into a More
     * tile when the folder holds more clips; folders above it also get the need-expand flag.
     */
    private static final int MAX_COLLABORATE_ITEM_COUNT = 8;
    /**
     * Parent directory names that, outside a collaborate event, are merged into the single Cloud
     * folder; public and mutable, filled by the static block.
     */
    public  static final HashSet<String> CLOUD_FOLDER_NAMES = new HashSet<String>();
    /**
     * Extra keys exchanged with the full screen viewer: the portfolio list (one per folder), the
     * start and end clip ids, and the long-pressed clip's position as a folder index and an item
     * index within that folder.
     */
    private static final String CLIP_ITEM_PORTFOLIO_LIST = "CLIP_ITEM_PORTFOLIO_LIST";
    private static final String SELECTED_START_CLIP_ID = "SELECTED_START_CLIP_ID";
    private static final String SELECTED_END_CLIP_ID = "SELECTED_END_CLIP_ID";
    private static final String SELECTED_CLIP_ITEM_PORTFOLIO_INDEX = "SELECTED_CLIP_ITEM_PORTFOLIO_INDEX";
    private static final String SELECTED_CLIP_ITEM_INDEX = "SELECTED_CLIP_ITEM_INDEX"; 
    /**
     * Intent action sent to the collaborate service to remove the clips whose file paths were
     * queued in mDeletePathList.
     */
    private static final String REMOVE_CLIPS = "com.htc.zero.REMOVE_CLIPS";
    /**
     * Request code for startActivityForResult when opening the full screen viewer;
     * onActivityResult does not check it.
     */
    public static final int REQUEST_CODE_FULLSCREEN_VIEW = 0;
    /**
     * Id meaning no start or end clip is set; the fields are reset to it, and isStartEndChange
     * treats a null id as this value.
     */
    public static Long START_END_CLIPS_INIT_VALUE = 0L;

    /**
     * Compared with getPickerName in updateContentItems and updatemTextView to decide whether to
     * build collaborate-event folders and whether to show start and end labels.
     */
    public static String PICKER_NAME = "ContentPicker";

    /**
     * Sort rank of known folder titles, lowest first; titles missing from it rank as 99.
     */
    private static final HashMap<String, Integer> CONTENT_FOLDER_ORDER = new HashMap<String, Integer>();
    /**
     * String resource ids of folder descriptions, used as header text for collaborator folders and
     * as the row text of empty folders; titles without an entry fall back to the raw title or to
     * no text.
     */
    private static final HashMap<String, Integer> CONTENT_FOLDER_DESCRIPTION = new HashMap<String, Integer>();

    /**
     * Prefix of the external files content URI plus a slash. Stripping it from a saved
     * user-selected URI leaves the bare id: this prefix followed by 42 gives 42, which is then
     * compared with String.valueOf(item id).
     */
    private static final String CONTENT_AUTHORITY = MediaStore.Files.getContentUri("external").toString() + "/";

    static {
        LOG.log(Level.INFO, "ContentPicker defined authority:" + CONTENT_AUTHORITY);

        // Gallery folder first, then Local, Cloud, P2P and the name ranked 4; any other name, such
        // as a collaborator folder's, ranks 99 and comes after them.
        CONTENT_FOLDER_ORDER.put(UPLOAD_FROM_GALLERY, 0);
        CONTENT_FOLDER_ORDER.put(LOCAL_FOLDER_NAME, 1);
        CONTENT_FOLDER_ORDER.put(CLOUD_FOLDER_NAME, 2);
        CONTENT_FOLDER_ORDER.put(P2P_FOLDER_NAME, 3);

        CONTENT_FOLDER_ORDER.put("Wi-Fi Card", 4);

        CLOUD_FOLDER_NAMES.add("Facebook");
        CLOUD_FOLDER_NAMES.add("Weibo");
        
        // Only these four titles have description strings; the name ranked 4 and the collaborator
        // folders do not.
        CONTENT_FOLDER_DESCRIPTION.put(UPLOAD_FROM_GALLERY, R.string.friend_upload_from_gallery);
        CONTENT_FOLDER_DESCRIPTION.put(LOCAL_FOLDER_NAME, R.string.friend_content_local);
        CONTENT_FOLDER_DESCRIPTION.put(CLOUD_FOLDER_NAME, R.string.cloud_folder_description);
        CONTENT_FOLDER_DESCRIPTION.put(P2P_FOLDER_NAME, R.string.p2p_folder_description);
 
    }

    /**
     * One pair of listeners shared by every clip cell; getView attaches the same two instances to
     * each cell it binds.
     */
    private final ContentItemClickedManager mContentItemClickedManager = new ContentItemClickedManager();
    private final ContentItemLongClickedManager mContentItemLongClickedManager = new ContentItemLongClickedManager();
    /**
     * Clip cells per grid row. The grid itself always runs one column (see setNumColumns) and each
     * row lays out this many cells on its own; changing it through the setter clears the whole
     * thumbnail cache.
     */
    private int mNumFreindContentColumns = 4;
    /**
     * Selection returned by the full screen viewer; updateContentItems copies it into
     * mSelectedItems while mIsFromFullScreenView is set.
     */
    HashSet<Long> mSelectedItemsFromFullScreenView = new HashSet<Long>();
    /**
     * Ids of clips removed in the full screen viewer, gathered across viewer sessions without
     * duplicates.
     */
    private ArrayList<Long> mDeleteIdList = new ArrayList<Long>();
    /**
     * File paths of owner clips dropped from the share list because their ids are in
     * mDeleteIdList; startServiceToRemove sends them to the collaborate service.
     */
    private ArrayList<String> mDeletePathList = new ArrayList<String>();
    /**
     * Collaborate event of the current input, or null when forced off; when the event is
     * available, folders follow its collaborators.
     */
    private CollaborateEvent mCollaborateEvent;
    /**
     * Drives the Cloud header text: null shows a loading message, an empty array a no-content
     * message, anything else the header's own string.
     */
    private long[] mCandidateFriendIds = null;
    /**
     * Flattened rows the adapter renders; each is a header, a separator or a list of clip cells.
     * Replaced only in onPostExecute, on the UI thread.
     */
    private final ArrayList<GridItem> mGridItems = new ArrayList<GridItem>();

    /**
     * Extra tile at the end of a folder's rows. In a collapsed folder it stands in for the hidden
     * clips and shows how many there are; in an expanded folder it shows Less. Clicking it toggles
     * the folder's expansion.
     */
    public class MoreContentItem extends Item {

        private final FolderContentItem mFolderItem;

        public MoreContentItem(FolderContentItem folderItem) {
            mFolderItem = folderItem;
        }

        public FolderContentItem getFolderContentItem() {
            return mFolderItem;
        }

        @Override
        public String getTitle() {
            // Collapsed, the rows show seven clips plus this tile, so the text is the number of
            // clips not shown: 12 clips give 5+.
            return mFolderItem.getIsExpanded() ? "Less" : mFolderItem.mItems.size() - 7 + "+";
        }

        @Override
        public String getLink() {
            // Link of the eighth clip, the first one hidden behind this tile, and only when the
            // folder has more than eight clips; otherwise null.
            if ((mFolderItem.mItems != null) && (mFolderItem.mItems.size() > 8) && (mFolderItem.mItems.get(7) != null)) {
                return mFolderItem.mItems.get(7).getLink();
            }
            return null;
        }

        public Item getMoreFlagItem() {
            if (mFolderItem.mItems == null) return null;

            Item item = new Item();
            com.htc.media.aggregator.feed.Item.Media media = item.getMedia();
            com.htc.media.aggregator.feed.Item.Thumbnail thumbnail = item.new Thumbnail();

            // Negative ids cannot be selected: FriendContentViewHolder.setSelected ignores holders
            // whose item id is below zero.
            item.setId(-1);
            media.addThumbnail(thumbnail);

            return item;
        }
    }

    /**
     * One folder of clips, identified by a File whose name is the folder title. It holds its clips
     * in insertion order, the collaborator it belongs to in a collaborate event, the header view
     * its selection count is written to, and its expand state.
     */
    public class FolderContentItem extends GroupItem {
        private final File mFile;
        private final ArrayList<Item> mItems = new ArrayList<Item>();
        private TextView mTitleView;
        /**
         * Set only for collaborate-event folders; a non-null collaborator also makes the row
         * builder add a header row for the folder.
         */
        private Collaborator mCollaborator = null;
        /**
         * Header text view last bound to this folder by getView; updateFolderTitleText writes into
         * it.
         */
        private TextView mTitleText;
        private String mTitle;
        /**
         * Number of selected clips in this folder, as last counted by getView or adjusted by a
         * click.
         */
        private int mSelectedCount = 0;
        /**
         * Expanded shows all clips with a trailing Less tile; collapsed caps a collaborate-event
         * folder at MAX_COLLABORATE_ITEM_COUNT tiles.
         */
        private boolean mIsExpanded = false;
        /**
         * Set when the folder holds more than MAX_COLLABORATE_ITEM_COUNT clips.
         */
        private boolean mNeedExpand = false;

        public FolderContentItem(File file) {
            mFile = file;
        }

        public void setFolderTitle(String title) {
            mTitle = title;
        }

        public void setFolderTitleText(TextView tv) {
            mTitleText = tv;
        }
        
        public void updateFolderTitleText(int selectCount){
        	mSelectedCount = selectCount;
        	// Appends the count in parentheses only when it is positive: title Local with 3
        	// selected becomes Local (3); with 0 it stays Local.
        	String title = (mSelectedCount > 0) ? (mTitle + " (" + mSelectedCount + ")") : mTitle;
        	
        	if (mTitleText != null) {
            	mTitleText.setText(title);
            }
        }
        
        public int getSelectCount(){
        	return mSelectedCount;
        }
        
        public void setIsExpanded(boolean isExpanded){
            mIsExpanded = isExpanded;
        }
        
        public boolean getIsExpanded(){
            return mIsExpanded;
        }
        
        public void setNeedExpand(boolean needExpand) {
        	mNeedExpand = needExpand;
        }
        
        public boolean isNeedExpand() {
        	return mNeedExpand;
        }

        public void setCollaborator(Collaborator collaborator) {
            mCollaborator = collaborator;
        }

        public Collaborator getCollaborator() {
            return mCollaborator;
        }

        @Override
        public int compareTo(Item another) {
            // Ranks by CONTENT_FOLDER_ORDER with 99 for unknown titles, so two unknown folders
            // compare equal; Collections.sort is stable and keeps them in the order they were
            // added.
            Integer order_l = CONTENT_FOLDER_ORDER.get(getTitle());
            Integer order_r = CONTENT_FOLDER_ORDER.get(another.getTitle());
            if (order_l == null) order_l = 99;
            if (order_r == null) order_r = 99;
            return order_l.compareTo(order_r);
        }

        public void addItem(Item item) {
            mItems.add(item);
        }

        @Override
        public String getTitle() {
            return mFile.getName();
        }

        public String getViewTitle(String folderName) {
            String title = folderName;
            // Derives a resource name from the folder name: lower case in the default locale, with
            // spaces and hyphens turned into underscores, so Wi-Fi Card looks up
            // friend_content_wi_fi_card.
            String id = folderName.toLowerCase(Locale.getDefault()).replaceAll(" ", "_").replaceAll("-", "_");
            try {
                // Reflection on the generated string class; any failure, including a missing
                // field, leaves the folder name as the title.
                Field field = R.string.class.getDeclaredField("friend_content_" + id);
                title = mResources.getString(field.getInt(null));
            } catch (Exception e) {
                // no string resource for this folder, keep the folder name
            }
            return title;
        }

        @Override
        public List<Item> getItems() {
            // Read-only view; clips are added only through addItem.
            return Collections.unmodifiableList(mItems);
        }

        public File getFile() {
            return mFile;
        }

        @Override
        public void updateTitle() {
            if (mTitleView != null) {
                // The title is parsed as HTML before it is shown.
                Spanned textSpanned = Html.fromHtml(getViewTitle(getTitle()));
                mTitleView.setText(textSpanned);
            } else {
                LOG.log(Level.INFO, "mTextView was null");
            }
        }
    }

    /**
     * Holder for one clip cell that keeps mSelectedItems and the start and end clip ids in step
     * with the cell's checked state.
     */
    private class FriendContentViewHolder extends ViewHolder {
        @Override
        public void setSelected(boolean selected) {
            // Folders and items with negative ids cannot be selected.
            if (mItem instanceof FolderContentItem) return;
            if ((mItem != null) && (mItem.getId() < 0)) return;
            // Work happens only when the state actually changes, so calling it with the current
            // state, as getView does on every bind, has no side effects.
            boolean old = mSelected;
            mSelected = selected;
            if (old != mSelected) {
                updateCheckbox(mCheckboxEnable, mCheckBox, mSelected);
                if (mSelected) {
                    if (mItem != null) {
                        mSelectedItems.add(mItem.getId());
                    } else {
                        LOG.log(Level.SEVERE, "mItem was null");
                    }
                } else {
                    // The label layout is visible only on a selected start or end clip.
                    // Deselecting such a clip clears the label, resets whichever of the two ids it
                    // held, and saves the project at once so the cleared role is stored.
                    if (mRL.isShown()) {
                        mTextView.setText("");
                        mTextView.setVisibility(View.GONE);
                        mRL.setVisibility(View.GONE);
                        if (mItem.getId() == mStartClipID) {
                            mStartClipID = START_END_CLIPS_INIT_VALUE;
                        } else if (mItem.getId() == mEndClipID) {
                            mEndClipID = START_END_CLIPS_INIT_VALUE;
                        }
                        save(true);
                    }
                    if (mItem != null) {
                        mSelectedItems.remove(mItem.getId());
                    } else {
                        LOG.log(Level.SEVERE, "mItem was null");
                    }
                }
            }
        }
    }

    /**
     * Views of one grid row, reused for header, separator and clip rows; getView shows or hides
     * them by row kind.
     */
    private class ContentViewHolder {
        public ViewGroup mContentContainer = null;
        public TextView mDescription = null;
        public ImageView mLocalFolderSeparator = null;
        public HtcListItem mHtcListItem = null;
        public TextView mFolderTitleView = null;
    }

    /**
     * Adapter over mGridItems; each position is one full-width row that lays out its own line of
     * clip cells inside a container.
     */
    protected class FolderContentAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FolderContentAdapter() {
            // Without an activity the inflater stays null.
            Activity activity = getActivity();
            if (activity != null) {
                mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            // Reports no rows while view updates are stopped, so the grid shows nothing rather
            // than stale rows.
            return isStopUpdateView() ? 0 : (mGridItems == null) ? 0 : mGridItems.size();
        }

        @Override
        public Object getItem(int position) {
            // The row index itself serves as item and id; getView reads mGridItems directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getViewWidth() {
            // Before the grid is laid out its width is zero, so the tab host's width is used
            // instead.
            int width = mGridView.getWidth();
            if ((width <= 0) && (mTabHost != null)) {
                width = mTabHost.getWidth();
            }

            return width;
        }

        public int getImageId(String folderName) {
            int resid = R.drawable.icon_default_warning_light;
            try {
                // Looks up a drawable named icon_friend_content_ followed by the lower-cased
                // folder name, by reflection; any failure keeps the default icon. Unlike
                // getViewTitle, spaces are not replaced.
                resid = R.drawable.class.getDeclaredField("icon_friend_content_" + folderName.toLowerCase(Locale.getDefault())).getInt(null);
            } catch (Exception e) {
                // no icon for this folder, keep the default one
            }

            return resid;
        }
                               
        @Override
        public int getItemViewType(int position) {
            // Type 0 for rows whose object is a FolderContentItem, 1 for other rows and 3 for
            // positions past the end.
            int viewtype = 3;
            if (position < mGridItems.size()) {
                GridItem gridItem = mGridItems.get(position);
                if (gridItem.getObject() instanceof FolderContentItem) viewtype = 0; //Header
                else viewtype = 1; //Body

            } else {
            	viewtype = 3; //Exception Case
                LOG.log(Level.WARNING, "The position was great than the size of mGrideItems, position = " + position + ", size = " + mGridItems.size());
            }
            return viewtype;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Cell size from the row width: the gaps between columns are taken off and the rest
            // split evenly. With width 1080, spacing 4 and 4 columns, space is 12 and each cell is
            // 1068 / 4 = 267 pixels square, since the integer division happens before floor. The
            // value is also kept as mItemHeight for isRequireScrollBar and getItemHeight.
            int space = mGridView.getHorizontalSpacing() * (getNumFreindContentColumns() - 1);
            int image_width = (int) Math.floor((getViewWidth() - space) / getNumFreindContentColumns());
            mItemHeight = image_width;
            View v = null;
            // Rows are built only once a project is set and the width is known; otherwise the
            // recycled view or an empty View is returned.
            if ((position < mGridItems.size()) && (mVideoProject != null) && (image_width > 0)) {
                MediaSource mediaSource = mVideoProject.getMediaSource();
                GridItem gridItem = mGridItems.get(position);
                try {                    
                    // Header and separator rows carry a String (or a null description), clip rows
                    // a List of items; anything else is logged.
                    if ((gridItem.getObject() == null) || (gridItem.getObject() instanceof String) || (gridItem.getObject() instanceof List)) {
                        ContentViewHolder holder;

                        // Recycles only views built here, recognised by their ContentViewHolder
                        // tag.
                        if ((convertView != null) && (convertView.getTag() instanceof ContentViewHolder)) {
                            holder = (ContentViewHolder) convertView.getTag();

                        } else {
                            convertView = mInflater.inflate(R.layout.vh_content_folder_body, parent, false);
                            holder = new ContentViewHolder();
                            holder.mContentContainer = (ViewGroup) convertView.findViewById(R.id.content_container);
                            holder.mDescription = (TextView) convertView.findViewById(R.id.description);
                            holder.mLocalFolderSeparator = (ImageView) convertView.findViewById(R.id.separator);
                            holder.mHtcListItem = (HtcListItem) convertView.findViewById(R.id.owner_listitem);
                            holder.mFolderTitleView = (TextView) convertView.findViewById(R.id.owner_listitem_text1);

                            convertView.setTag(holder);
                            LOG.log(Level.INFO, "Create new body view: " + gridItem.getObject());
                        }

                        // Row height is first set to one cell; header rows override it further
                        // down.
                        AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
                        params.height = image_width;
                        convertView.setLayoutParams(params);

                        int needLayoutCount;
                        if (gridItem.getObject() instanceof List) {
                            if (holder.mContentContainer.getChildCount() > 0) {
                                needLayoutCount = holder.mContentContainer.getChildCount();
                            } else {
                                needLayoutCount = holder.mContentContainer.getChildCount();
                            }
                        } else {
                            needLayoutCount = holder.mContentContainer.getChildCount();
                        }

                        LOG.log(Level.SEVERE, "contentSize: " + needLayoutCount + ", container.getChildCount(): " + holder.mContentContainer.getChildCount());

                        // Makes the container hold one cell per column: existing children are
                        // reused and repositioned, missing ones are inflated with a fresh
                        // FriendContentViewHolder and added.
                        for (int i = 0; i < mNumFreindContentColumns; i++) {
                            RelativeLayout contentView;
                            boolean isAdd2Parent = true;
                            if (i < needLayoutCount) {
                                contentView = (RelativeLayout) holder.mContentContainer.getChildAt(i);
                                FriendContentViewHolder itemHolder = (FriendContentViewHolder) contentView.getTag();

                                isAdd2Parent = false;
                            } else {
                                contentView = (RelativeLayout) mInflater.inflate(R.layout.vh_content_grid_item, (ViewGroup) convertView, false);
                                FriendContentViewHolder itemHolder = new FriendContentViewHolder();

                                itemHolder.mImageview = (ImageView) contentView.findViewById(R.id.imageView);
                                itemHolder.mImageViewContainer = (View) itemHolder.mImageview;
                                itemHolder.mProgressBar = (ProgressBar) contentView.findViewById(R.id.ce_clip_downloading);

                                itemHolder.mTextView = (TextView) contentView.findViewById(R.id.more_text);
                                itemHolder.mTextView1 = (TextView) contentView.findViewById(R.id.more1_text);
                                itemHolder.mTextView2 = (TextView) contentView.findViewById(R.id.more2_text);
                                itemHolder.mRL = (RelativeLayout) contentView.findViewById(R.id.layout2);
                                itemHolder.mCEClipDownloading = (VHProgressBar) contentView.findViewById(R.id.ce_clip_downloading);
                                itemHolder.mCEClipDownloading.setVisibility(View.GONE);
                                itemHolder.mCheckBox = (VHGridCheckBox) contentView.findViewById(R.id.chk_dark);
                                itemHolder.mCheckBoxBG = (VHWrapImageView) contentView.findViewById(R.id.chk_dark_bg);
                                
                                // Checkbox background tinted with the theme's overlay color.
                                Drawable editModeCheckNormal = mResources.getDrawable(R.drawable.zoe_checkbox_rest);
                                editModeCheckNormal.setColorFilter(HtcCommonUtil.getCommonThemeColor(mContext, R.styleable.ThemeColor_overlay_color), PorterDuff.Mode.SRC_ATOP);                         
                                itemHolder.mCheckBoxBG.setImageDrawable(editModeCheckNormal);      
                                contentView.setTag(itemHolder);

                                // Before UI version 5.5 a transparent bitmap of the cell size
                                // fills the image until the thumbnail loads; the bitmap is shared
                                // and rebuilt only when the cell size changes.
                                if (!VHHtcSense.isAboveOrEqualToVer(5.5)) {
                                    if ((mBlankImage == null) || (mBlankImage.getWidth() != image_width) || (mBlankImage.getHeight() != image_width)) {
                                        mBlankImage = MediaAggregatorUtils.createTransparentImage(getTargetImageSize(image_width, image_width));
                                    }
                                    VHWrapImageView.setImageBitmapWithoutRelayout(itemHolder.mImageview, mBlankImage);
                                }
                            }

                            // Since i stays below the column count, row is always 0 and column
                            // equals i, so all cells sit on one line.
                            int row = (int) Math.floor((float) i / getNumFreindContentColumns());
                            int column = i % getNumFreindContentColumns();

                            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(image_width, image_width);
                            layoutParam.width = image_width;
                            layoutParam.height = image_width;                           
                            int margin = 0;
                            // The last cell's width gets an extra margin equal to the view width
                            // minus that cell's left offset; with the numbers above, the offset is
                            // 3 × 267 + 3 × 4 = 813, giving a margin of 267.
                            if (i == mNumFreindContentColumns - 1) {
                                int last_position_x = image_width * i + mGridView.getHorizontalSpacing() * i;
                                margin = getViewWidth() - last_position_x;
                            }
                            // Cells are placed by left margin: column × (cell size + horizontal
                            // spacing), so the second cell starts at 267 + 4 = 271.
                            layoutParam.leftMargin = image_width * column + mGridView.getHorizontalSpacing() * column;
                            layoutParam.width = image_width + margin;
                            layoutParam.topMargin = image_width * row + mGridView.getVerticalSpacing() * row;

                            // New cells are added with these params; reused cells just take them.
                            if (isAdd2Parent) {
                                holder.mContentContainer.addView(contentView, layoutParam);
                            } else {
                                contentView.setLayoutParams(layoutParam);
                            }
                        }

                        // i counts the cells this row uses; it stays 0 for header rows, so the
                        // loop at the end hides every cell.
                        int i = 0;
                        if (gridItem.getObject() instanceof List) {
                            List<Item> contentList = (List) gridItem.getObject();
                            // Clip rows hide all the header parts.
                            holder.mDescription.setVisibility(View.GONE);
                            holder.mHtcListItem.setVisibility(View.GONE);
                            holder.mLocalFolderSeparator.setVisibility(View.GONE);                            
                            holder.mFolderTitleView.setVisibility(View.GONE);
                            
                            for (; i < contentList.size(); i++) {
                                Item content = contentList.get(i);
                                // Selection is read from mSelectedItems, not from the holder, so a
                                // recycled cell takes the right state.
                                boolean isSelected = mSelectedItems.contains(content.getId());

                                RelativeLayout ll = (RelativeLayout) holder.mContentContainer.getChildAt(i);
                                ll.setVisibility(View.VISIBLE);
                                FriendContentViewHolder itemHolder = (FriendContentViewHolder) ll.getTag();

                                // Rebinds only when the cell shows a different item, its image is
                                // hidden, a clip has no drawable yet, or its start or end label no
                                // longer matches. isTextViewUpdate also blanks a stale label as a
                                // side effect; otherwise the loaded thumbnail is kept.
                                if ((itemHolder.mItem != content) || (itemHolder.mImageview.getVisibility() != View.VISIBLE) || ((itemHolder.mImageview.getDrawable() == null) && !(content instanceof MoreContentItem)) || isTextViewUpdate(itemHolder)) {

                                    // Cancels the cell's pending thumbnail request so a late
                                    // result for the old item cannot land on it.
                                    if (itemHolder.mLastRequestItem != null) {
                                        itemHolder.cancelLastRequestItem();
                                    }
                                    itemHolder.mImageview.setAlpha(1.0f);
                                    itemHolder.mItem = content;
                                    if (itemHolder.mProgressBar != null) {
                                        if (mLoadingAnimationEnabled) {
                                            itemHolder.mProgressBar.setVisibility(View.VISIBLE);
                                        } else {
                                            itemHolder.mProgressBar.setVisibility(View.GONE);
                                        }
                                    }

                                    // More/Less tile: no checkbox or checkbox background.
                                    // Collapsed, it shows a count line and a MORE line; expanded,
                                    // only a LESS line with the image hidden.
                                    if (content instanceof MoreContentItem) {
                                        itemHolder.mImageview.setVisibility(View.VISIBLE);
                                        itemHolder.mRL.setVisibility(View.VISIBLE);
                                        itemHolder.mCEClipDownloading.setVisibility(View.GONE);
                                        itemHolder.mTextView.setVisibility(View.GONE);
                                        itemHolder.mTextView1.setSingleLine(true);
                                        itemHolder.mTextView2.setVisibility(View.VISIBLE);
                                        updateCheckbox(false, itemHolder.mCheckBox, isSelected);
                                        itemHolder.mCheckBoxBG.setVisibility(View.GONE);

                                        String more_string = null;
                                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) itemHolder.mTextView2.getLayoutParams();
                                        if (!((MoreContentItem) content).getFolderContentItem().getIsExpanded()) {
                                            more_string = CommonUtils.toUpperCase(mContext, mContext.getResources().getString(R.string.st_more));
                                            itemHolder.mTextView1.setVisibility(View.VISIBLE);
                                            itemHolder.mTextView1.setText(content.getTitle());
                                            itemHolder.mTextView2.setText(more_string);
                                            // Pulls the MORE line up by the extra-small margin so
                                            // it sits just under the count.
                                            rlp.topMargin = (-1) * mResources.getDimensionPixelOffset(R.dimen.margin_xs);
                                        } else {
                                            more_string = CommonUtils.toUpperCase(mContext, mContext.getResources().getString(R.string.st_less));
                                            itemHolder.mImageview.setVisibility(View.GONE);
                                            itemHolder.mTextView1.setVisibility(View.GONE);
                                            itemHolder.mTextView2.setText(more_string);
                                            rlp.topMargin = 0;
                                        }

                                        itemHolder.mTextView2.setLayoutParams(rlp);                                        
                                        loadItemThumbnail(itemHolder, null, ((MoreContentItem) content).getMoreFlagItem(), new Point(image_width, image_width));
                                    } else {
                                        // Clip cell: the label layout is hidden first, and
                                        // updatemTextView shows it again only for a selected start
                                        // or end clip.
                                        itemHolder.mRL.setVisibility(View.GONE);
                                        itemHolder.mTextView.setVisibility(View.GONE);
                                        itemHolder.mTextView1.setVisibility(View.GONE);
                                        itemHolder.mTextView2.setVisibility(View.GONE);
                                        updatemTextView(itemHolder.mRL, itemHolder.mTextView, itemHolder.mItem.getId(), isSelected, mStartClipID, mEndClipID);
                                        updateCheckbox(mCheckboxEnable, itemHolder.mCheckBox, isSelected);

                                        // Placeholders made by toFeedItem carry this description
                                        // and show the downloading progress bar instead of the
                                        // image.
                                        if ("DOWNLOADING_CLIP_ITEM".equals(itemHolder.mItem.getDescription())) {
                                            itemHolder.mCheckBoxBG.setVisibility(View.INVISIBLE);
                                            itemHolder.mImageViewContainer.setVisibility(View.GONE);
                                            itemHolder.mCEClipDownloading.setVisibility(View.VISIBLE);
                                        } else {
                                            itemHolder.mCheckBoxBG.setVisibility(View.VISIBLE);
                                            itemHolder.mImageViewContainer.setVisibility(View.VISIBLE);
                                            itemHolder.mCEClipDownloading.setVisibility(View.GONE);
                                            loadItemThumbnail(itemHolder, mediaSource, content, new Point(image_width, image_width));

                                            // Clips the media filter does not support are dimmed
                                            // to 40% and lose their checkbox background; clicking
                                            // one shows the unsupported dialog.
                                            SupportCode code = MediaFilter.getSupportCode(itemHolder.mItem);
                                            if (code != SupportCode.IS_SUPPORT) {
                                                itemHolder.mImageview.setAlpha(0.4f);
                                                itemHolder.mCheckBoxBG.setVisibility(View.GONE);
                                            }
                                        }
                                    }

                                    // Tag and listeners are set again on each rebind; the click
                                    // managers read the holder back from the tag.
                                    ll.setTag(itemHolder);
                                    ll.setOnClickListener(mContentItemClickedManager);
                                    ll.setOnLongClickListener(mContentItemLongClickedManager);
                                }

                                // Applies the stored selection to the holder; setSelected does
                                // nothing when the state already matches.
                                if (isSelected) {
                                    itemHolder.setSelected(true);
                                } else {
                                    itemHolder.setSelected(false);
                                }

                                forceToUpdateItem(itemHolder);
                            }
                        } else {
                            // folder header rows use the collaboration list height instead of the image width
                            AbsListView.LayoutParams params_update = (AbsListView.LayoutParams) convertView.getLayoutParams();
                            params_update.height = (int) mContext.getResources().getDimension(R.dimen.vh_collaboration_list_heigh);
                            convertView.setLayoutParams(params_update);
                            
                            // The Cloud header's description depends on mCandidateFriendIds rather
                            // than on the row's string alone.
                            if (gridItem.getFolderItem().getTitle().equals(CLOUD_FOLDER_NAME)) {
                                holder.mDescription.setVisibility(View.VISIBLE);
                                if (mCandidateFriendIds == null) holder.mDescription.setText(mResources.getString(R.string.search_content_loading));
                                else if (mCandidateFriendIds.length <= 0) holder.mDescription.setText(mResources.getString(R.string.no_friend_content));
                                else holder.mDescription.setText((String) gridItem.getObject());
                            } else if (gridItem.getFolderItem().getTitle().equals("LOCAL_CONTENT_SEPARATOR")){
                                // The separator row wraps its content and shows only the divider
                                // image.
                                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                holder.mFolderTitleView.setVisibility(View.GONE);
                                holder.mHtcListItem.setVisibility(View.GONE);
                                holder.mLocalFolderSeparator.setVisibility(View.VISIBLE);
                            } else {
                            	// Other headers count how many of the folder's clips are selected
                            	// and bind the header text view to the folder, so later clicks can
                            	// change the count in place.
                            	int select_count = 0;
                            	if ((gridItem.getFolderItem() != null) && (gridItem.getFolderItem() instanceof FolderContentItem)){
                            		FolderContentItem folderContentItem = (FolderContentItem)gridItem.getFolderItem();
                            		if (folderContentItem.getItems() != null){
                            			for (Item content:folderContentItem.getItems()){
                                			long id = content.getId();                			
                                			if (mSelectedItems.contains(id)){
                                				select_count++;
                                			}
                                		}
                            		}

                            		holder.mFolderTitleView.setVisibility(View.VISIBLE);
                            		folderContentItem.setFolderTitle((String)gridItem.getObject());
                            		folderContentItem.setFolderTitleText(holder.mFolderTitleView);
                                	folderContentItem.updateFolderTitleText(select_count);
                            	}
                                holder.mHtcListItem.setVisibility(View.VISIBLE);
                                holder.mLocalFolderSeparator.setVisibility(View.GONE);
                            }                            
                        }

                        // hide the cells that are not used by this row
                        for (; i < holder.mContentContainer.getChildCount(); i++) {
                            RelativeLayout layout = (RelativeLayout) holder.mContentContainer.getChildAt(i);
                            layout.setVisibility(View.GONE);
                        }
                    } else {
                        LOG.log(Level.SEVERE, "Unknown object type: " + gridItem.getObject());
                    }
                } catch (Throwable t) {
                    // Any failure while binding is logged and the partly bound view is still
                    // returned.
                    LOG.log(Level.SEVERE, null, t);
                }

                v = convertView;
            } else {
            	v = (convertView instanceof View) ? convertView : new View(mContext);
            }

            return v;
        }
    }

    /**
     * Flattens mItems into grid rows off the UI thread and hands them to the adapter on the UI
     * thread.
     */
    private class UpdateGridItemsAsyncTask extends AsyncTask<Void, Void, LinkedList<GridItem>>{
        @Override
        protected LinkedList<GridItem> doInBackground(Void... params) {
            LinkedList<Item> tmpCotentItems = new LinkedList<Item>();
            LinkedList<Item> tmpFolderContentItems = new LinkedList<Item>();
            LinkedList<GridItem> gridItems = new LinkedList<GridItem>();

            // Copies the folder list under the mItems lock so the rest of the work runs on a
            // snapshot while updateContentItems may replace it.
            synchronized (mItems) {
                tmpFolderContentItems.addAll(mItems);
            }
            
            for (Item folder : tmpFolderContentItems) {
                FolderContentItem folderContentItem = (FolderContentItem) folder;
                
                int maxItemCount = Integer.MAX_VALUE;

                // a collapsed folder of a collaborate event shows at most MAX_COLLABORATE_ITEM_COUNT items
                if (!folderContentItem.getIsExpanded()&& CollaborateUtil.isCEAvailable(mCollaborateEvent))
                    maxItemCount = MAX_COLLABORATE_ITEM_COUNT;
                
                // The collaborator picker with a collaborator id set skips every folder of any
                // other collaborator.
                if (CollaboratorPicker.COLLABORATOR_PICKER_NAME.equals(getPickerName())) {
                    if ((folderContentItem.getCollaborator() != null) && (mCollaboratorId != null)) {
                        LOG.log(Level.WARNING, "folderItem id = " + folderContentItem.getCollaborator().getId() + " mCollaboratorId = " + mCollaboratorId);
                        if (!mCollaboratorId.equals(folderContentItem.getCollaborator().getId())) continue;
                    }
                }
                
                tmpCotentItems.clear();
                tmpCotentItems.addAll(folderContentItem.getItems());

                // In a collaborate event each collaborator folder gets a header row showing its
                // upper-cased description, or its title when it has none, unless a single
                // collaborator is chosen.
                if ((folderContentItem.getCollaborator() != null) && (mCollaboratorId == null)) {
                    Integer descriptionResId = CONTENT_FOLDER_DESCRIPTION.get(folder.getTitle());
                    String desc = null;
                    if (descriptionResId != null) desc = CommonUtils.toUpperCase(mContext, mResources.getString(descriptionResId));
                    else desc = folder.getTitle();
                    gridItems.add(new GridItem(folderContentItem, desc));
                }
                
                // An empty folder yields one row carrying its description, or null if it has none.
                if (tmpCotentItems.size() <= 0) {
                    Integer descriptionResId = CONTENT_FOLDER_DESCRIPTION.get(folder.getTitle());
                    String desc = null;
                    if (descriptionResId != null) desc = mResources.getString(descriptionResId);
                    gridItems.add(new GridItem(folderContentItem, desc));

                } else {
                    // Fills rows of up to getNumFreindContentColumns cells, stopping at
                    // maxItemCount tiles. Collapsed with 12 clips, 4 columns and a cap of 8: row
                    // one takes clips 0–3, row two clips 4–6 and a More tile in place of clip 7,
                    // showing 7 clips and 5+. Expanded with 10 clips: rows of 4 and 4, then clips
                    // 8 and 9 followed by a Less tile.
                    int mDisplayItemCount = 0;
                    int totalItemCount = !tmpCotentItems.isEmpty() ? tmpCotentItems.size() : 0;

                    while (!tmpCotentItems.isEmpty() && (mDisplayItemCount < maxItemCount)) {
                        LinkedList<Item> subFolders = new LinkedList<Item>();
                        // A column count of zero or less would never fill a row, so the loop is
                        // left.
                        if (getNumFreindContentColumns() <= 0) {
                            LOG.log(Level.WARNING, "Illegal numFreindContentColumns : " + getNumFreindContentColumns());
                            break;
                        }

                        for (int i = 0; (i < getNumFreindContentColumns()) && (!tmpCotentItems.isEmpty()) && (mDisplayItemCount < maxItemCount); i++, mDisplayItemCount++) {
                            Item poll = tmpCotentItems.poll();
                            // Clips of the invited folder are polled but never placed, so that
                            // folder produces no clip rows.
                            if (!COLLABORATE_INVITED.equals(folderContentItem.getTitle())) {
                                // The last allowed slot becomes the More tile when clips remain
                                // beyond the cap; the clip polled for that slot is not shown.
                                if (mDisplayItemCount == maxItemCount - 1 && totalItemCount > maxItemCount) {
                                    subFolders.add(new MoreContentItem(folderContentItem));//add more button
                                } else if (folderContentItem.getIsExpanded() && mDisplayItemCount == totalItemCount -1 && (totalItemCount % 4 != 0)) {
                                	subFolders.add(poll);
                                    subFolders.add(new MoreContentItem(folderContentItem));//add less button
                                } else {
                                    subFolders.add(poll);
                                }                                
                            }
                        }

                        if (subFolders.size() > 0) {
                            gridItems.add(new GridItem(folderContentItem, subFolders));
                        }
                    }
                    
                    // When the count is a multiple of 4 every row is full, so the Less tile gets a
                    // row of its own: 8 expanded clips give two full rows and a third holding only
                    // Less.
                    if (folderContentItem.getIsExpanded() && totalItemCount % 4 == 0) {
                    	LinkedList<Item> subFolders = new LinkedList<Item>();
                        subFolders.add(new MoreContentItem(folderContentItem));//add less button
                        gridItems.add(new GridItem(folderContentItem, subFolders));
                    }                   
                    
                    // A separator row follows the gallery folder's clips, and only when that
                    // folder is not empty.
                    if (folder.getTitle().equals(UPLOAD_FROM_GALLERY)) {
                    	FolderContentItem separatItem = new FolderContentItem(new File("", "LOCAL_CONTENT_SEPARATOR"));
                        gridItems.add(new GridItem(separatItem, "LOCAL_CONTENT_SEPARATOR"));
                    }
                }
            }            
            
            return gridItems;
        }

        @Override
        protected void onPostExecute(LinkedList<GridItem> result) {
        	// Runs on the UI thread. A cancelled task never reaches here, so a superseded build
        	// cannot overwrite a newer one.
        	mGridItems.clear();
        	mGridItems.addAll(result);
        	if (mImageAdapter != null){
        		mImageAdapter.notifyDataSetChanged();
	        }
	        mGridView.invalidateViews();
        }
    }

    private UpdateGridItemsAsyncTask mUpdateGridItemsAsyncTask = null;

    /**
     * A long press on a clip stores its holder in mLongPressItem, which setStartEndClip and
     * launchFullScreenView later act on, and forwards the view to the host activity for its menu.
     * The event is consumed only when the host is a CollaboratorSelectActivity.
     */
    private class ContentItemLongClickedManager implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            boolean isAdded = false;
            Object tagobj = view.getTag();
            if ((tagobj != null) && (tagobj instanceof ViewHolder)) {
                ViewHolder itemHolder = (ViewHolder) tagobj;
                // More tiles and clips without a link are ignored and not recorded.
                if (itemHolder.mItem instanceof MoreContentItem) return isAdded;
                if (itemHolder.mItem.getLink() == null) {
                    LOG.log(Level.WARNING, "the link of mItem is null");
                    return isAdded;                    
                } else {
                	mLongPressItem = tagobj;
                    if (mActivity != null) {
                        if (mActivity instanceof CollaboratorSelectActivity) {
                            CollaboratorSelectActivity fragmentInputActivity = (CollaboratorSelectActivity) mActivity;
                            fragmentInputActivity.onItemLongClick(view);
                            isAdded = true;
                        }
                    } else {
                        LOG.log(Level.WARNING, "mActivity was null");
                    }
                }
            }

            return isAdded;
        }
    }

    /**
     * A click on a cell: a More/Less tile toggles its folder and rebuilds the rows; a clip is
     * selected or deselected unless it is unsupported or the limit is reached.
     */
    private class ContentItemClickedManager implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Object tagobj = view.getTag();
            if ((tagobj != null) && (tagobj instanceof ViewHolder)) {
                ViewHolder itemHolder = (ViewHolder) tagobj;
                if (itemHolder.mItem instanceof MoreContentItem) {
                    MoreContentItem moreContentItem = (MoreContentItem) itemHolder.mItem;
                    FolderContentItem contentItem = moreContentItem.getFolderContentItem();
                    boolean isExpanded = contentItem.getIsExpanded();
                    contentItem.setIsExpanded(!isExpanded);
                    updateView();
                    return;

                } else if (FragmentInput.getCurrent().isCollaborateEventDataEnough()) {
                    if (itemHolder.mItem.getLink() == null) {
                        return;
                    }                    
                    
                    SupportCode code = MediaFilter.getSupportCode(itemHolder.mItem);
                    if (code != SupportCode.IS_SUPPORT) {                     
                    	LOG.log(Level.INFO, "the selected item is unsupport file, type: " + code);
                    	showUnSupportDialog(code);
                    	
                    } else if ((mSelectedItems.size() >= 16) && !mSelectedItems.contains(itemHolder.mItem.getId())) {
                    	LOG.log(Level.INFO, "the size of mSelectedItems is 16, so cancel item onClick");
                    	showErrorDialog(ErrorCode.CLIP_COUNT_OVER_LIMIT);
                    	
                    } else if (itemHolder.mItem.getLink() != null) {
                    	// Clears the full-screen flag so the next updateContentItems seeds the
                    	// selection normally instead of from the viewer's set.
                    	mIsFromFullScreenView = false;
                        // Calls the base click handling directly, because this class overrides
                        // onVHItemClick to do nothing; the selection manager is told afterwards.
                        ContentPicker.super.onVHItemClick(tagobj);
                        mItemSelectedManager.onItemClick(mGridView, view, 0, 0);

                        // Changes by one the selected count of each folder scanned that holds the
                        // clicked clip, using the holder's selected flag as the base handling left
                        // it. The scan stops after the folder whose file is the clip link's parent
                        // directory, once that folder's title is refreshed.
                        Iterator<Item> iterator = mItems.iterator();
                        while (iterator.hasNext()) {
                            FolderContentItem item = (FolderContentItem) iterator.next();
                            File folderFile = item.getFile();
                            Item clickItem = itemHolder.mItem;
                            Iterator<Item> itemIterator = item.getItems().iterator();
                            while(itemIterator.hasNext()) {                                
                                if (itemIterator.next().getId() == clickItem.getId()) {
                                    int count = itemHolder.mSelected ? item.getSelectCount() + 1 : item.getSelectCount() - 1;
                                    item.updateFolderTitleText(count);
                                    break;
                                }
                            } 
                            
                            if (folderFile.equals(new File(itemHolder.mItem.getLink()).getParentFile())) {
                            	item.updateTitle();
                                break;
                            }
                        }
                        updateView();
                    }
                }
            }
        }
    }

    /**
     * Transparent placeholder bitmap shared by every cell before UI version 5.5; rebuilt when the
     * cell size changes.
     */
    private Bitmap mBlankImage = null;
    /**
     * Whether clip checkboxes are shown at all; updateCheckbox hides them when false.
     */
    private boolean mCheckboxEnable = true;

    /**
     * Picker with no tab host and a given number of cells per row; the base always gets one grid
     * column, and the loading animation is off.
     */
    public ContentPicker(Activity activity, Context context, ZeroEditingPreviewPlayerInterfaceV3 player, ViewGroup viewGroup, ContentGridView gridView, int displayColumns, AnimationChecker checker,
            boolean isProduct) {
        super(activity, context, null, player, viewGroup, gridView, -1, null, 1, checker, isProduct);
        setPickerName(PICKER_NAME);
        setLoadingAnimationEnabled(false);
        mGridView.setFastScrollEnabled(true);

        mNumFreindContentColumns = displayColumns;
    }

    /**
     * Picker for a tab page that finds its grid in the view group by id; the cell count keeps its
     * default of 4.
     */
    public ContentPicker(Activity activity, Context context, ZeroEditingPreviewPlayerInterfaceV3 player, PickerViewPager tabHost, ViewGroup viewGroup, int textId, PickerListener listener, AnimationChecker checker, boolean isProduct) {
        super(activity, context, tabHost, player, viewGroup, (ContentGridView) viewGroup.findViewById(R.id.content_view), textId, listener, 1, checker, isProduct);
        setPickerName(PICKER_NAME);
        setLoadingAnimationEnabled(false);
        mGridView.setFastScrollEnabled(true);
    }

    /**
     * Seeds mSelectedItems from the project: in user-select mode by matching saved URIs to item
     * ids, otherwise by matching the editor's media file names to item links. It only adds ids,
     * never removes any, and posts a title refresh for each folder.
     */
    public synchronized void convertPlaylistToSelectedItems(VideoEditorProject project) {

        List<MediaItem> mediaItems = project.getVideoEditor().getAllMediaItems();

        HashSet<String> playListSet = new HashSet<String>();
        String[] userSelectedUris;

        boolean isUserSelectedMode = project.isUserSelectContentMode();
        if (isUserSelectedMode) {
            if (project.getUserSelectedUris() != null) {
                // Each URI has CONTENT_AUTHORITY stripped, leaving the id as a string.
                userSelectedUris = project.getUserSelectedUris().clone();

                for (int i = 0; i < userSelectedUris.length; i++) {
                    String SelectedId = userSelectedUris[i].replace(CONTENT_AUTHORITY, "");
                    playListSet.add(SelectedId);
                }
            }
        } else {
            // Holds the media item list's lock while reading it.
            synchronized (mediaItems) {
                for (MediaItem item : mediaItems) {
                    String fileName = item.getFilename();
                    Matcher matcher = AssetsLoader.ZOE_VIDEO_PATTERN.matcher(fileName);
                    // A file name matching the asset loader's video pattern also adds the cover
                    // file name built from its first group plus a fixed suffix, so the feed item
                    // with that link is selected too.
                    if (matcher.matches()) {
                        String zoeCoverFileName = matcher.group(1) + "006_SHOT.jpg";
                        playListSet.add(zoeCoverFileName);
                    }
                    playListSet.add(fileName);
                }
            }
        }

        LOG.log(Level.INFO, "The length of mediaItems: " + (mediaItems != null ? mediaItems.size() : 0) + " playlist size:" + playListSet.size() + " isUserSelectedMode: " + isUserSelectedMode);

        for (final Item friendContentItem : mItems) {
            if (friendContentItem instanceof FolderContentItem) {
                // The title refresh touches views, so it is posted to the grid's thread.
                mGridView.post(new Runnable() {
                    @Override
                    public final void run() {
                        ((GroupItem) friendContentItem).updateTitle();
                    }
                });

                Iterator<Item> itr = ((GroupItem) friendContentItem).getItems().iterator();
                while (itr.hasNext()) {
                    Item item = itr.next();
                    if (isUserSelectedMode) {
                        if (playListSet.contains(String.valueOf(item.getId()))) {
                            mSelectedItems.add(item.getId());
                        }
                    } else {
                        if (playListSet.contains(item.getLink())) {
                            mSelectedItems.add(item.getId());
                        }
                    }
                }
            } else {
                LOG.log(Level.INFO, "Unknown item type: " + (friendContentItem));
            }
        }
    }

    /**
     * Keeps the base grid at one column and routes the requested number to the per-row cell count,
     * which also clears the cache.
     */
    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(1);
        setNumFreindContentColumns(numColumns);
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new FolderContentAdapter();
    }

    /**
     * Current start and end clip ids, where START_END_CLIPS_INIT_VALUE means none. The original
     * pair holds what updateStartEndClip read from the project, for isStartEndChange.
     */
    protected Long mStartClipID = START_END_CLIPS_INIT_VALUE;
    protected Long mEndClipID = START_END_CLIPS_INIT_VALUE;
    private Long mOriginalStartClipID = START_END_CLIPS_INIT_VALUE;
    private Long mOriginalEndClipID = START_END_CLIPS_INIT_VALUE;

    /**
     * Rebuilds the folder list from the project's feed, replaces mItems under its lock, syncs the
     * selection and start/end state, then starts a row rebuild. Returns false only for a null
     * project.
     */
    public synchronized boolean updateContentItems(VideoEditorProject project, boolean isSelectAll) {
        boolean result = false;
        if (project != null) {
            Feed feed = project.getEventFeed();
            HashSet<Long> itemsId = new HashSet<Long>();
            // Synthetic folders all sit under the project's .download directory; only their names
            // matter, as titles.
            File p2p = new File(project.getPath(), ".download");
            boolean isForAlbumView = FragmentInput.isAlbumCollection(FragmentInput.getCurrent().getCollectionType());
            // setForceNoCollaborateEvent makes this null, which sends the build down the
            // directory-grouping path below.
            mCollaborateEvent = mForceNoCollaborateEvent ? null : FragmentInput.getCurrent().getCollaborateEvent();
            LOG.log(Level.INFO, "[ContentPicker] updateContentItems()");

            synchronized (mItems) {
                List<Item> folderContentItems = new ArrayList<Item>();

                mVideoProject = project;
                LOG.log(Level.WARNING, "ETester isCollaborateEventAvailable = " + CollaborateUtil.isCEAvailable(mCollaborateEvent));
                // Collaborate-event path: one folder per collaborator with clips, built from each
                // share list matched to feed items by link.
                if ((PICKER_NAME.equals(getPickerName()) || CollaboratorPicker.COLLABORATOR_PICKER_NAME.equals(getPickerName())) && CollaborateUtil.isCEAvailable(mCollaborateEvent)) {
                    HashMap<String, Item> databaseItems = new HashMap<String, Item>();

                    // Map from link to feed item. Entries are removed as collaborators claim them,
                    // so what is left belongs to no collaborator.
                    for (Item item : feed.getItems()) {
                        databaseItems.put(item.getLink(), item);
                    }

                    // Ids for downloading placeholders count up across all collaborators in this
                    // build.
                    long fakeDatabaseIds = 0;
                    try {
                        List<Collaborator> collaboratorList = mCollaborateEvent.getCollaborators();

                        for (Collaborator collaborator : collaboratorList) {
                            if (CollaborateUtil.isCollaboratorWithClips(collaborator)) {
                                FolderContentItem folderContentItem;
                                // The account owner's folder is Local, a collaborator named with
                                // the gallery marker gets the gallery folder, and any other is
                                // named after the person.
                                if (collaborator.isAccountOwner()) {
                                     folderContentItem = new FolderContentItem(new File(p2p, LOCAL_FOLDER_NAME));
                                } else if (collaborator.getFirstName().equals(UPLOAD_FROM_GALLERY)) {
                                     folderContentItem = new FolderContentItem(new File(p2p, UPLOAD_FROM_GALLERY));
                                } else {
                                    String pubLibName = null;
                                    // The name falls back from first name to last name to the part
                                    // of the email before the first @; when @ is missing or comes
                                    // first, the whole email is used.
                                    if (!TextUtils.isEmpty(collaborator.getFirstName())) {
                                        pubLibName = collaborator.getFirstName();
                                    } else {
                                        pubLibName = collaborator.getLastName();
                                    }
                                    
                                    if (TextUtils.isEmpty(pubLibName) && !TextUtils.isEmpty(collaborator.getEmail())){
                                    	String collaboratorName = collaborator.getEmail();
                                     	pubLibName = collaboratorName.substring(0, (collaboratorName.indexOf("@") > 0) ? collaboratorName.indexOf("@") : collaboratorName.length());
                                    }

                                    // The name fills an upper-cased format string to form the
                                    // folder title, so such titles are not in CONTENT_FOLDER_ORDER
                                    // and sort by name after the fixed folders.
                                    String content = String.format(CommonUtils.toUpperCase(mContext, mResources.getString(R.string.friend_content_own_clip)), pubLibName);

                                    folderContentItem = new FolderContentItem(new File(p2p, content));
                                }

                                LOG.log(Level.INFO, "[ContentPicker] Add content folder, folder name: " + folderContentItem.getTitle());

                                folderContentItem.setCollaborator(collaborator);
                                folderContentItems.add(folderContentItem);

                                List<com.htc.zero.library.collaborate.MediaItem> needToDelete = new ArrayList<com.htc.zero.library.collaborate.MediaItem>();
                                for (com.htc.zero.library.collaborate.MediaItem libraryItem : collaborator.getShareList()) {
                                    Item feedItem = databaseItems.get(libraryItem.getPath());
                                    databaseItems.remove(libraryItem.getPath());
                                    if (feedItem != null) {
                                        // items removed in the full screen view are dropped from the owner's share list
                                        if (collaborator.isAccountOwner() && mIsFromFullScreenView) {
                                            // Besides being left out, the deleted clip's path is
                                            // queued in mDeletePathList for startServiceToRemove.
                                            if (mDeleteIdList != null && mDeleteIdList.contains(feedItem.getId())) {
                                                LOG.log(Level.INFO, "Item id: " + feedItem.getId() + " has removed in FullScreen view");
                                                mDeletePathList.add(libraryItem.getPath());
                                                needToDelete.add(libraryItem);
                                            } else {
                                                folderContentItem.addItem(feedItem);
                                                itemsId.add(feedItem.getId());
                                            }
                                        } else {
                                            folderContentItem.addItem(feedItem);
                                            itemsId.add(feedItem.getId());
                                        }
                                    } else {
                                        // Pre-incremented, so the first placeholder id is 1.
                                        fakeDatabaseIds++;
                                        // clip not in the database yet: show a downloading placeholder with a fake id
                                        folderContentItem.addItem(toFeedItem(fakeDatabaseIds, null));
                                        
                                        if (libraryItem != null) {
                                            LOG.log(Level.WARNING, "downloading " + libraryItem.getPath());
                                        }
                                        DEBUG_ZoeShareDatabaseItemMap(databaseItems);
                                    }
                                }

                                // Removal waits until after the loop so the share list is not
                                // changed while it is being iterated.
                                if (needToDelete != null && needToDelete.size() > 0) {
                                    collaborator.getShareList().removeAll(needToDelete);
                                }

                                // Folders over MAX_COLLABORATE_ITEM_COUNT clips need a More tile;
                                // their expand state is copied from the folder of the same title
                                // in the previous mItems, so a rebuild does not collapse an open
                                // folder.
                                if (folderContentItem.getItems() != null && folderContentItem.getItems().size() > MAX_COLLABORATE_ITEM_COUNT) {
                                    folderContentItem.setNeedExpand(true);
                                    for (Item item: mItems) {
                                        FolderContentItem fItem = (FolderContentItem)item;
                                        if (fItem.getTitle() != null && fItem.getTitle().equals(folderContentItem.getTitle())) {
                                            folderContentItem.setIsExpanded(fItem.getIsExpanded());
                                            break;
                                       }
                                    }                                    
                                }                                
                            }
                        }

                        // items that no collaborator shares go into the upload-from-gallery folder
                        if (!databaseItems.isEmpty()) {
                            LOG.log(Level.WARNING, "[ContentPicker] Add local content folder");
                            // Reuses the gallery folder if a collaborator already has one;
                            // otherwise makes a new folder with a new collaborator whose id is
                            // local content, and only that new collaborator is added to the event.
                            FolderContentItem localFolderItem = null;
                            List<com.htc.zero.library.collaborate.MediaItem> localItems = null;
                            boolean isNeedToNewLocalFolderItem = true;
                            Collaborator localCollaborator = null;
                            Iterator<Item> folderContentItemsIterator = folderContentItems.iterator();
                            while (folderContentItemsIterator.hasNext()) {
                                Item item = folderContentItemsIterator.next();
                                FolderContentItem fcontentItem = (FolderContentItem) item;
                                Collaborator collaborator = fcontentItem.getCollaborator();
                                if (collaborator != null) {
                                    if (collaborator.getFirstName().equals(UPLOAD_FROM_GALLERY)) {
                                        localFolderItem = fcontentItem;
                                        localCollaborator = collaborator;
                                        localItems = collaborator.getShareList();
                                        isNeedToNewLocalFolderItem = false;
                                        break;
                                    }
                                }
                            }

                            if (localFolderItem == null) {
                                localFolderItem = new FolderContentItem(new File(p2p, UPLOAD_FROM_GALLERY));
                                localItems = new ArrayList<com.htc.zero.library.collaborate.MediaItem>();
                                localCollaborator = new Collaborator();
                                localFolderItem.setCollaborator(localCollaborator);
                                localCollaborator.setId("local content");
                                localCollaborator.setFirstName(UPLOAD_FROM_GALLERY);
                            }

                            // Walks the feed rather than the map so the leftover clips keep feed
                            // order; each also goes into the collaborator's share list.
                            Iterator<Item> feedItemsIterator = feed.getItems().iterator();
                            while (feedItemsIterator.hasNext()) {
                                Item item = feedItemsIterator.next();
                                if (databaseItems.containsKey(item.getLink())) {
                                    localFolderItem.addItem(item);
                                    itemsId.add(item.getId());
                                    com.htc.zero.library.collaborate.MediaItem localItem = CommonUtils.toMediaItem(item);
                                    localItems.add(localItem);
                                }
                            }

                            if (localItems.size() > MAX_COLLABORATE_ITEM_COUNT) {
                                localFolderItem.setNeedExpand(true);
                            }
                            localCollaborator.setShareList(localItems);   
                            if (isNeedToNewLocalFolderItem) {
                                folderContentItems.add(localFolderItem);
                                mCollaborateEvent.addCollaborator(localCollaborator);
                            }
                        }
                        
                    } catch (Exception e) {
                        // A failure anywhere above is logged, and the folders collected so far are
                        // still sorted and used.
                        LOG.log(Level.INFO, "CollaborationEvent Picker Exception !!");
                        e.printStackTrace();
                    }

                    // Sorts by CONTENT_FOLDER_ORDER; two unknown titles compare by name, and an
                    // unknown title ranks 99 against a known one. Result: gallery (0), Local (1),
                    // then the collaborator folders in name order.
                    Collections.sort(folderContentItems, new Comparator<Item>() {
                        @Override
                        public int compare(Item lhs, Item rhs) {
                            Integer order_l = CONTENT_FOLDER_ORDER.get(lhs.getTitle());
                            Integer order_r = CONTENT_FOLDER_ORDER.get(rhs.getTitle());
                            if ((order_l == null) && (order_r == null)) {
                                return lhs.getTitle().compareTo(rhs.getTitle());
                            } else {
                                if (order_l == null) order_l = 99;
                                if (order_r == null) order_r = 99;
                                return order_l.compareTo(order_r);
                            }
                        }
                    });

                } else {
                    // Directory path: feed items are grouped by folder, and the map keeps one
                    // FolderContentItem per parent File, created on first use in feed order.
                    HashMap<File, FolderContentItem> contentItemHashMap = new HashMap<File, FolderContentItem>();

                    ArrayList<Item> needSortFliter = new ArrayList<Item>();
                    needSortFliter.addAll(feed.getItems());
                    
                    // For prism events, cover items are moved to the front before grouping.
                    if (FragmentInput.getCurrent().isPrismEvent()) {
                        PrismComparator comparator = new PrismComparator(FragmentInput.getCurrent().getPrismCoverID());
                        Collections.sort(needSortFliter, comparator);
                        LOG.log(Level.INFO, "Sort items for prism cover first: " + Arrays.toString(FragmentInput.getCurrent().getPrismCoverID()));

                    } else {
                        LOG.log(Level.INFO, "Not a prism event");
                    }

                    for (Item item : needSortFliter) {
                        File parentFile;

                        // Items under the project path are grouped by parent directory, with the
                        // cloud directory names merged into one Cloud folder; in album view, or
                        // for files elsewhere, everything goes to Local.
                        if (!isForAlbumView && item.getLink().contains(project.getPath())) {
                            File file = new File(item.getLink());
                            if (CLOUD_FOLDER_NAMES.contains(file.getParentFile().getName())) {
                                parentFile = new File(p2p, CLOUD_FOLDER_NAME);
                            } else {
                                parentFile = new File(item.getLink()).getParentFile();
                            }
                        } else {
                            parentFile = new File(p2p, LOCAL_FOLDER_NAME);
                        }

                        if (parentFile != null) {
                            FolderContentItem content = contentItemHashMap.get(parentFile);
                            if (content == null) {
                                content = new FolderContentItem(parentFile);
                                contentItemHashMap.put(parentFile, content);
                                folderContentItems.add(content);
                            }
                            content.addItem(item);
                            itemsId.add(item.getId());
                        } else {
                            LOG.log(Level.WARNING, "No author field to " + item);
                        }
                    }
                    // Uses FolderContentItem.compareTo: known names by rank, the rest after them
                    // in first-seen order.
                    Collections.sort(folderContentItems);
                }

                // mItems is replaced only here and in start2Pick, both times under its lock.
                mItems.clear();
                mItems.addAll(folderContentItems);
            }

            //scroll to the selected clip. 
            if (mCreateViewSelectedID != null && mCreateViewSelectedID > 0) {
                // Runs once: the id is cleared after scrolling.
                scrollToClip(mCreateViewSelectedID);
                mCreateViewSelectedID = null;
            }

            // Back from the viewer, its selection replaces the current one when they differ and
            // switches to user-select mode.
            if (mIsFromFullScreenView) {
                if (!mSelectedItems.equals(mSelectedItemsFromFullScreenView)) { 
                     mSelectedItems.clear();
                     mSelectedItems.addAll(mSelectedItemsFromFullScreenView);
                     setInUserSelectedContentMode(true);
                }
            } else {
                // Otherwise, with nothing selected and either playlist mode or valid saved URIs,
                // the selection is seeded from the project in playlist mode; an existing
                // selection, or user mode with no valid URIs, keeps user-select mode.
                if (mSelectedItems.size() <= 0 && (!project.isUserSelectContentMode() || isValideUserSelectedUris(project.getUserSelectedUris()))) {
                    setInUserSelectedContentMode(false);
                    convertPlaylistToSelectedItems(project);
                } else {
                    setInUserSelectedContentMode(true);
                }
            }

            updateTimeBarSecondsAndLevel();
            updateView();
            selectedItemUpdated();
            // Select-all is posted to the UI thread and recorded as done.
            if (isSelectAll) {
                mGridView.post(new Runnable() {
                    @Override
                    public void run() {
                        defaultSelectAll();
                    }
                });
                setHasRunSelectAll(true);
            }
            result = true;
        } else {
            LOG.log(Level.WARNING, "Project was null");
            result = false;
        }
        return result;
    }

    /**
     * Reads the stored start and end ids into both the current and the original fields. A missing
     * URI leaves both fields as they were; a non-numeric one makes Long.parseLong throw
     * NumberFormatException.
     */
    protected void updateStartEndClip() {
        String startClipUri = mVideoProject.getStartClipUri();
        if (startClipUri != null) {
            mStartClipID = Long.parseLong(startClipUri);
            mOriginalStartClipID = Long.parseLong(startClipUri);
        }
        String endClipUri = mVideoProject.getEndClipUri();
        if (endClipUri != null) {
            mEndClipID = Long.parseLong(endClipUri);
            mOriginalEndClipID = Long.parseLong(endClipUri);
        }
        LOG.log(Level.ALL, "se_picker s:" + mStartClipID + " e: " + mEndClipID);
    }

    /**
     * Compares the current ids with the ones read from the project, treating null as 0: start read
     * as 5 and then cleared to 0 by deselectAll gives true.
     */
    public boolean isStartEndChange() {
        boolean ret = false;
        try {
            long originalStart = null != mOriginalStartClipID ? mOriginalStartClipID : START_END_CLIPS_INIT_VALUE;
            long originalEnd = null != mOriginalEndClipID ? mOriginalEndClipID : START_END_CLIPS_INIT_VALUE;
            long start = null != mStartClipID ? mStartClipID : START_END_CLIPS_INIT_VALUE;
            long end = null != mEndClipID ? mEndClipID : START_END_CLIPS_INIT_VALUE;
            LOG.log(Level.INFO, "isStartEndChange? originalStart: " + originalStart + "  originalEnd: " + originalEnd + "  start: " + start + "  end: " + end);
            if (originalStart == start && originalEnd == end) {
                ret = false;
            } else {
                ret = true;
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "" + e);
        }
        return ret;
    }

    /**
     * Clears start and end and the full-screen flag before the base deselection.
     */
    @Override
    public void deselectAll() {
        setClearStartEndClip();  
        mIsFromFullScreenView = false;

        super.deselectAll();  
    }
    
    @Override
    protected void selectedItemUpdated() {
        //nop
    }

    /**
     * True for a non-empty array unless it is a single zero-length entry: null, an empty array or
     * one empty entry are invalid, while two entries count as valid even if the first is empty.
     */
    public static boolean isValideUserSelectedUris(String[] uris) {
        return uris != null && uris.length > 0 && (uris[0].length() > 0 || uris.length > 1);
    }

    /**
     * Loads content only the first time, while no project is set; later calls keep the current
     * folders. After the viewer the project's start and end are not read, so the values the viewer
     * returned stand.
     */
    @Override
    public void start2Pick(VideoEditorProject project, PickerListener listener, boolean isSelectAll) {
        super.start2Pick(project, listener, isSelectAll);
        setPickerListener(listener);

        if ((project != null) && (mGridView != null)) {
            if (mVideoProject == null) {
                updateContentItems(project, false);
                if (!isFromFullScreenView()) {
                    updateStartEndClip();
                }
            }
            setUserSelectable(true);

            // Drops any pending feed request.
            if (mRequestItem != null) {
                mRequestItem.cancel();
                mRequestItem = null;
            }

            selectedItemUpdated();
        } else {
            // With no project or grid, the folders are emptied and the rows rebuilt.
            LOG.log(Level.WARNING, "HighlightPicker setVideoProject but project == null || mGridView == null");
            synchronized (mItems) {
                mItems.clear();
            }
            updateView();
        }

    }

    /**
     * Writes the project state: start and end ids, the selected URIs in user-select mode or null
     * otherwise, and the mode flag; then saves through the player and updates the indicator file.
     */
    @Override
    public void save(boolean needToSave) {
        if (mVideoProject != null) {
            mVideoProject.invalidate();
            saveStartEndClip();
            if (isInUserSelectedContentMode()) {
                mVideoProject.setUserSelectedUris(getUserLocalSelectedUris());
            } else {
                mVideoProject.setUserSelectedUris(null);
            }
            mVideoProject.setUserSelectContentMode(isInUserSelectedContentMode());
            mPlayer.saveProejctChanges(mVideoProject);
            saveNoContentIndicatorFile();
        } else {
            LOG.log(Level.WARNING, "mVideoProject was null: " + mVideoProject);
        }
    }
    
    /**
     * Stores the start clip and end clip ids in the project unless they are -1.
     */
    protected void saveStartEndClip() {
        // The fields default to 0, not -1, so a cleared role is written as 0.
        if (mStartClipID != -1) 
            mVideoProject.setStartClipUri(String.valueOf(mStartClipID));
           
        if (mEndClipID != -1) 
            mVideoProject.setEndClipUri(String.valueOf(mEndClipID));
    }

    /**
     * Keeps a marker file in the folder named by the SHA-512 hash of the collection id under the
     * projects root. It exists exactly when the project is in user-select mode with no valid
     * selected URIs and is deleted otherwise; temporary projects are skipped.
     */
    @Override
    public void saveNoContentIndicatorFile() {
        try {
            if ((mVideoProject != null) && !FragmentInput.getCurrent().isTemporaryProject()) {
                String rootPath = FileUtils.getProjectsRootDir(getContext()).getAbsolutePath();
                String id = FileUtils.hashStringBySHA512(FragmentInput.getCurrent().getCollectionID(), null);
                if (id != null) {
                    String path = rootPath + File.separator + id;
                    File indicatorFile = new File(path, NO_CONTENT_INDICATOR_FILE_NAME);
                    if (isInUserSelectedContentMode() && !isValideUserSelectedUris(mVideoProject.getUserSelectedUris())) {
                        if (!indicatorFile.exists()) {
                            indicatorFile.createNewFile();
                        }
                    } else {
                        if (indicatorFile.exists()) {
                            indicatorFile.delete();
                        }
                    }
                }
            } else {
                LOG.log(Level.WARNING, "[jordancontent] mVideoProject was null or it is temporary project: " + mVideoProject + ", " + FragmentInput.getCurrent().isTemporaryProject());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the content URI of each selected id under the external files collection, in the
     * set's iteration order, or null when nothing is selected.
     */
    public String[] getUserLocalSelectedUris() {
        String uris[] = null;
        if (mSelectedItems.size() > 0) {
            Iterator<Long> iterator = mSelectedItems.iterator();
            int i = 0;
            uris = new String[mSelectedItems.size()];

            while (iterator.hasNext()) {
                uris[i] = MediaStore.Files.getContentUri("external", iterator.next().longValue()).toString();
                i++;
            }
        }
        LOG.log(Level.INFO, "User selected contents: " + Arrays.toString(uris));

        return uris;
    }

    /**
     * Cancels the previous build without interrupting it and starts a new one. A cancelled task
     * does not run onPostExecute, so only the latest build updates the rows; AsyncTask.execute has
     * to be called on the UI thread.
     */
    @Override
    public void updateView() {
    	if (mUpdateGridItemsAsyncTask != null)
    		mUpdateGridItemsAsyncTask.cancel(false);
    	mUpdateGridItemsAsyncTask = new UpdateGridItemsAsyncTask();
    	mUpdateGridItemsAsyncTask.execute();
    }

    @Override
    public void setOnItemSelectListner(VHAdapterView.OnItemSelectedListener l) {
        if (mGridView != null) {
            mGridView.setOnItemSelectedListener(l);
        }
    }

    @Override
    public void setScrollToTopListener(Runnable r) {
        if (mGridView != null) {
            mGridView.setScrollToTopListener(r);
        }
    }

    /**
     * Cell size from the last getView, in pixels.
     */
    public float getItemHeight() {
        return mItemHeight;
    }

    @Override
    public int getNumColumns() {
        return mNumColumns;
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener l) {
        if (mGridView != null) {
            mGridView.setOnKeyListener(l);
        }

    }

    /**
     * Treats every row as one cell high: 10 rows of 267 pixels need a scroll bar when the height
     * is under 2670.
     */
    @Override
    public boolean isRequireScrollBar(int height) {
        return ((mGridItems != null) && (mGridItems.size() > 0)) && (height < mGridItems.size() * mItemHeight);
    }

    @Override
    protected View getTitleView() {
		return null;
	}
  
    /**
     * Tells getView that a cell's label must be redrawn. True when the label shows the start text
     * on a clip that is no longer the start (or the end text likewise), after first setting it to
     * a single space; also true when the clip is the current start or end but its label text
     * differs.
     */
    public boolean isTextViewUpdate(ViewHolder itemHolder) {
        if ((itemHolder.mTextView != null) && (itemHolder.mItem != null)) {
            if (((String) itemHolder.mTextView.getText()).equals(mContext.getResources().getString(R.string.flag_start_clip)) && (itemHolder.mItem.getId() != mStartClipID)) {
                itemHolder.mTextView.setText(" ");
                return true;
            } else if (((String) itemHolder.mTextView.getText()).equals(mContext.getResources().getString(R.string.flag_end_clip)) && (itemHolder.mItem.getId() != mEndClipID)) {
                itemHolder.mTextView.setText(" ");
                return true;
            }
        }

        if ((itemHolder.mTextView != null) && (itemHolder.mItem != null)) {
            if ((itemHolder.mItem.getId() == mStartClipID) && !((String) itemHolder.mTextView.getText()).equals(mContext.getResources().getString(R.string.flag_start_clip))) {
                return true;
            } else if ((itemHolder.mItem.getId() == mEndClipID) && !((String) itemHolder.mTextView.getText()).equals(mContext.getResources().getString(R.string.flag_end_clip))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hidden entirely when checkboxes are disabled; otherwise visible and checked when selected,
     * and invisible and unchecked when not, so the cell layout does not shift.
     */
    public void updateCheckbox(boolean needToCheck, VHGridCheckBox checkbox, boolean selected) {
        if (!needToCheck) {
            checkbox.setVisibility(View.GONE); 
        } else if (checkbox != null) {
            if (selected) {
                 checkbox.setVisibility(View.VISIBLE);
            } else {
                 checkbox.setVisibility(View.INVISIBLE);
            }
            checkbox.setChecked(selected);
        }
    }

    /**
     * Only ever shows the label, for a selected clip whose id is the start or end id, using the
     * start text when it is both; hiding is left to the callers. A skin color of -1 keeps the
     * label's background.
     */
    public void updatemTextView(RelativeLayout layout, TextView textView, long contentId, boolean selected, Long startClipId, Long endClipId) {
        // start & end clip labels are only shown by this picker and the collaborator picker
        if ((getPickerName().equals(PICKER_NAME) || getPickerName().equals(CollaboratorPicker.COLLABORATOR_PICKER_NAME))) {
            if (selected) {
                LOG.log(Level.WARNING, "se_picker " + " selected = " + selected + " id = " + contentId + " start: " + startClipId + " end " + endClipId);

                if ((contentId == startClipId) || (contentId == endClipId)) {
                    int id = (contentId == startClipId) ? R.string.flag_start_clip : R.string.flag_end_clip;
                    int color = ThemeColorsUtils.getCurrentSkinColor(mActivity);
                    layout.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(mContext.getResources().getString(id));
                    if (color != -1) {
                        textView.setBackgroundColor(color);
                    }
                }
            }
        }
    }

    public void setActivity(Activity activity) {
    }

    /**
     * Selects every clip, then notifies the listener with a null item.
     */
    @Override
    public void selectAll() {
        defaultSelectAll();
        if (mPickerListener != null) {
			mPickerListener.onSingleItemSelect(getPickerName(), null, (Object[]) null);
		} else {
			LOG.log(Level.WARNING, "mPickerListener was null: " + mPickerListener);
		}
    }

    /**
     * Counts clips across folders except the invited folder, placeholders included, and refreshes
     * each counted folder's title on the way.
     */
    @Override
    public int getAllItemsCount() {
        int count = 0;
        Iterator<Item> iterator = mItems.iterator();

        while (iterator.hasNext()) {
            final Item friendContentItem = iterator.next();
            if (friendContentItem instanceof FolderContentItem) {
                if (!COLLABORATE_INVITED.equals(friendContentItem.getTitle())) {
                    ((GroupItem) friendContentItem).updateTitle();
                    count += ((GroupItem) friendContentItem).getItems().size();
                }
            } else {
                LOG.log(Level.INFO, "Unknown item type: " + (friendContentItem));
            }
        }
        return count;
    }

    /**
     * Adds every clip id in every folder, including the invited folder and downloading
     * placeholders, then rebuilds the rows; the click limit of 16 does not apply here.
     */
    public void defaultSelectAll() {
        Iterator<Item> iterator = mItems.iterator();
        while (iterator.hasNext()) {
            final Item friendContentItem = iterator.next();
            if (friendContentItem instanceof FolderContentItem) {
                ((GroupItem) friendContentItem).updateTitle();
                Iterator<Item> itr = ((GroupItem) friendContentItem).getItems().iterator();
                while (itr.hasNext()) {
                    Item item = itr.next();
                    mSelectedItems.add(item.getId());
                }

            } else {
                LOG.log(Level.INFO, "Unknown item type: " + (friendContentItem));
            }
        }

        updateView();
        selectedItemUpdated();
    }

    /**
     * Adds the ids and saves the project at once.
     */
    public void addSelectedItem(Collection<Long> items, boolean needToSave) {
        mSelectedItems.addAll(items);
        save(needToSave);
    }

    /**
     * Follows playlist changes only in playlist mode; in user-select mode the user's picks stand.
     */
    @Override
    public void onPlaylistUpdated(VideoEditorProject project) {
        LOG.log(Level.INFO, "onPlaylistUpdated()");

        if (project != null) {
            if (!isInUserSelectedContentMode()) {
                convertPlaylistToSelectedItems(project);
                updateView();
                mGridView.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedItemUpdated();
                    }
                });
            }
        } else {
            LOG.log(Level.INFO, "project was null");
        }
    }

    private RequestItem<Feed> mRequestItem;

    /**
     * Stops the row build and any feed request so neither lands after the picker stops.
     */
    @Override
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);

        if (mUpdateGridItemsAsyncTask != null) mUpdateGridItemsAsyncTask.cancel(false);
        mUpdateGridItemsAsyncTask = null;

        if (mRequestItem != null) {
            mRequestItem.cancel();
            mRequestItem = null;
        }

    }

    /**
     * Without force, keeps only thumbnails keyed by the link of a clip in a visible row and
     * removes the rest; with force, empties the cache.
     */
    @Override
    public void cleanCache(boolean force) {
        LOG.log(Level.INFO, "Visible postions: " + mGridView.getFirstVisiblePosition() + " to " + mGridView.getLastVisiblePosition() + ", isAll = " + force);
        if (!force) {
            // Iterates a snapshot so entries can be removed from the live cache in the meantime.
            Map<String, Bitmap> map = mCacheMap.snapshot();
            HashSet<String> idSet = new HashSet<String>();
            for (int i = mGridView.getFirstVisiblePosition(); i <= mGridView.getLastVisiblePosition(); i++) {
                if ((i >= 0) && (i < mGridItems.size())) {
                    GridItem gridItem = mGridItems.get(i);
                    if (gridItem.getObject() instanceof List) {
                        Iterator<Item> iterator = ((List<Item>) gridItem.getObject()).iterator();
                        while (iterator.hasNext()) {
                            idSet.add(iterator.next().getLink());
                        }
                    }
                } else {
                    LOG.log(Level.WARNING, "Visible position was out of range: " + i + ", mItems.size = " + mItems.size());
                }
            }

            LOG.log(Level.INFO, "Visible ids: " + idSet.toString());

            for (Map.Entry<String, Bitmap> entry : map.entrySet()) {
                String key = entry.getKey();
                if (!idSet.contains(key)) {
                    mCacheMap.remove(key);
                }
            }
        } else {
            mCacheMap.evictAll();
        }
    }

    public int getNumFreindContentColumns() {
        return mNumFreindContentColumns;
    }

    /**
     * Cell size depends on this count, so every cached thumbnail is dropped.
     */
    public void setNumFreindContentColumns(int numFreindContentColumns) {
        this.mNumFreindContentColumns = numFreindContentColumns;
        cleanCache(true);
    }

    /**
     * Grid item clicks do nothing here; ContentItemClickedManager calls the base version itself.
     */
    @Override
    protected void onVHItemClick(Object objTag) {
        // do nothing
    }
    /**
     * Redraws with the current rows without rebuilding them.
     */
    @Override
    public void updateViewNow() {
        if (mImageAdapter != null){
            mImageAdapter.notifyDataSetChanged();
        }
        mGridView.invalidateViews();
    }

    /**
     * Builds a placeholder feed item with the given id, the downloading marker as description, and
     * one content and one thumbnail entry. A media item, when given, also supplies the link,
     * content, image URL and type.
     */
    private Item toFeedItem(long id, com.htc.zero.library.collaborate.MediaItem mediaItem) {
        Item item = new Item();
        Item.Media media = item.getMedia();
        Item.Thumbnail thumbnail = item.new Thumbnail();
        Item.Media.Content content = media.new Content();

        item.setId(id);
        item.setDescription("DOWNLOADING_CLIP_ITEM");

        if (null != mediaItem) {
            item.setContent(mediaItem.getPath());
            item.setImageUrl(mediaItem.getUrl());
            item.setLink(mediaItem.getPath());

            item.setServiceName("LocalFile");
            thumbnail.setUrl(mediaItem.getUrl());
            content.setUrl(mediaItem.getUrl());
            content.setType(mediaItem.getItemType());
        }

        media.addContent(content);
        media.addThumbnail(thumbnail);

        return item;
    }

    /**
     * When true, updateContentItems ignores the collaborate event and groups clips by directory.
     */
    private boolean mForceNoCollaborateEvent = false;
    
    /**
     * Orders prism cover items first, then by rank from highest: with covers {5}, item 5 at rank
     * 0.1 comes before item 7 at rank 0.9, and among non-covers 0.9 comes before 0.1.
     */
    private class PrismComparator implements Comparator<Item> {
        private final HashSet<Long> mPrismCoverIds = new HashSet<Long>();

        public PrismComparator(int[] prismCoverId) {
            if (prismCoverId != null) {
                for (int id : prismCoverId) {
                    // Stored as Long so contains matches the boxed long ids; Integer keys would
                    // never be equal to them.
                    mPrismCoverIds.add((long) id);
                }
            }
        }

        @Override
        public int compare(Item lhs, Item rhs) {
            int l = mPrismCoverIds.contains(lhs.getId()) ? 1 : 0;
            int r = mPrismCoverIds.contains(rhs.getId()) ? 1 : 0;
            // The negated difference puts the item with l = 1 first.
            int c = -(l - r);
            if (c != 0) {
                return c;
            } else {
                return -Double.compare(lhs.getRank(), rhs.getRank());
            }
        }
    }

    public boolean isForceNoCollaborateEvent() {
        return mForceNoCollaborateEvent;
    }
    
    public void setForceNoCollaborateEvent(boolean force) {
        mForceNoCollaborateEvent = force;
    }

    /**
     * Applies a menu choice to the long-pressed clip. Unsupported clips are refused, and so are
     * clips not yet selected once 16 are selected; otherwise the start or end id is set, the other
     * is cleared if it names the same clip, and the holder goes to the selection manager.
     */
    public void setStartEndClip(int menuid) {
    	
    	if ((mLongPressItem != null) && (mLongPressItem instanceof ViewHolder)) {
    		ViewHolder itemHolder = (ViewHolder) mLongPressItem;   		
			  SupportCode code = MediaFilter.getSupportCode(itemHolder.mItem);
			  if (code != SupportCode.IS_SUPPORT) {
				  LOG.log(Level.INFO, "the setStartEndClip item is unsupport file, type: " + code);
				  showUnSupportDialog(code);
				  return;
			  }
		  }    	
     
    	// With 16 or more clips selected, only a clip that is already selected can take the start
    	// or end role.
    	if ((mSelectedItems.size() >= 16) && !mSelectedItems.contains(getLongPressItemId())) {
    		LOG.log(Level.INFO, "the size of mSelectedItems is 16, so cancel item onClick");
    		showErrorDialog(ErrorCode.CLIP_COUNT_OVER_LIMIT);
    	} else {
    	    if (R.id.menu_set_start_clip == menuid) {
    	        mStartClipID = getLongPressItemId();
    	        if (mStartClipID != null && mStartClipID.equals(mEndClipID)) mEndClipID = START_END_CLIPS_INIT_VALUE;
    	        mItemSelectedManager.onLongClick(mLongPressItem);
    	    } else if (R.id.menu_set_end_clip == menuid) {
    	        mEndClipID = getLongPressItemId();
    	        if (mEndClipID != null && mEndClipID.equals(mStartClipID)) mStartClipID = START_END_CLIPS_INIT_VALUE;
    	        mItemSelectedManager.onLongClick(mLongPressItem);
    	    }
    	}
    }
    
    /**
     * Resets both roles and tells the selection manager with a null item.
     */
    public void setClearStartEndClip() {
    	mStartClipID = START_END_CLIPS_INIT_VALUE;
    	mEndClipID = START_END_CLIPS_INIT_VALUE;
    	mItemSelectedManager.onLongClick((Object) null);
    }
   
    public Long getStartClip() {
        return mStartClipID;
    }
    
    public Long getEndClip() {
        return mEndClipID;
    }
    
    private Object mLongPressItem = null;
    /**
     * Id of the long-pressed clip, or 0 when none was recorded.
     */
    private Long getLongPressItemId() {
        Long itemId = START_END_CLIPS_INIT_VALUE;
        if ((mLongPressItem != null) && (mLongPressItem instanceof ViewHolder)) {
            ViewHolder itemHolder = (ViewHolder) mLongPressItem;
            itemId = itemHolder.mItem.getId();
            LOG.log(Level.INFO, "ContentItemLongClickedManager getLongPressItemId : " + itemId);
        } else {
            LOG.log(Level.INFO, "ContentItemLongClickedManager getLongPressItemId : 0 !!!");
        }
        return itemId;
    }
    
    /**
     * Set once updateContentItems has posted a select-all.
     */
    private boolean isHasRunSelectAll = false;

    public boolean isHasRunSelectAll() {
        return isHasRunSelectAll; 
    }

    public void setHasRunSelectAll(boolean hasRun) {
        isHasRunSelectAll = hasRun;
    }

    /**
     * When set, only that collaborator's folder is shown, and collaborator folders get no header
     * rows.
     */
    private String mCollaboratorId = null;

    @Override
    public void setCollaboratorId(String id){
    	mCollaboratorId = id;
    }

    private void DEBUG_ZoeShareDatabaseItemMap(HashMap<String, Item> databaseItemMap) {
        if (databaseItemMap != null) {
            LOG.log(Level.WARNING, "DEBUG_ZoeShareDatabaseItemMap ++ ");
            LOG.log(Level.WARNING, "DEBUG_ZoeShareDatabaseItemMap size = " + databaseItemMap.size());
            for (int i = 0; i < databaseItemMap.size(); i++) {
                Item item = databaseItemMap.get(i);
                if (item != null) {
                    LOG.log(Level.WARNING, "DEBUG_ZoeShareDatabaseItemMap [" + i + "] = " + item.getLink());
                } else {
                    LOG.log(Level.WARNING, "DEBUG_ZoeShareDatabaseItemMap [" + i + "] = null");
                }
            }
            LOG.log(Level.WARNING, "DEBUG_ZoeShareDatabaseItemMap -- ");
        }
    }

    @Override
    public void cleanSelected() {
		// NOP
	}
      
    /**
     * Opens the full screen viewer on the long-pressed clip, passing every folder as a portfolio
     * of clip items marked selected or not, plus the start and end ids; results come back through
     * onActivityResult.
     */
    public void launchFullScreenView() {
        if (mLongPressItem == null) {
        	LOG.log(Level.WARNING, "select item is null");
        	return;
        }
    	
    	if (mItems != null) {
    		if (mQuickTips != null) {
    			mQuickTips.dismissPortraitShareMenuQuickTip(true);
    		}
            long selectItemID = ((ViewHolder)mLongPressItem).mItem.getId();

            // collectionIdx counts every entry of mItems and itemIdx restarts for each folder, so
            // the third clip of the second folder gives indices 1 and 2.
            long collectionIdx = 0;
            long selectCollectionIdx = 0;
    		long itemIdx =  0;
    		long selectItemIdx = 0;
    		String collaborateId;
            if (mCollaborateEvent != null) {
    		    collaborateId = mCollaborateEvent.getCollaborateId();
    		} else {
    		    collaborateId = "";
    		}
    		
    		ArrayList<CollaborationViewerClipsFragment.ClipItemPortfolio> ClipItemPortfolioList = new ArrayList<CollaborationViewerClipsFragment.ClipItemPortfolio>();
    		for (Item item : mItems) {
    			if (item instanceof FolderContentItem) {
    				FolderContentItem contentItem = (FolderContentItem)item;
                    ArrayList<CollaborationViewerClipsFragment.ClipItem> clipItemList = new ArrayList<CollaborationViewerClipsFragment.ClipItem>();
                    itemIdx =  0;
    		        
                    for (Item cItem : contentItem.getItems()) {
                        if (cItem.getId() == selectItemID) {
                            selectCollectionIdx = collectionIdx;
                            selectItemIdx = itemIdx; 
                        }
                        
                        itemIdx++;
                        String clipUri = cItem.getLink();
                        String clipUrl = "";
                        String type = "";
                        List<Item.Media.Content> contents = cItem.getMedia().getContents();
                        // The first media content's type, when there is one, feeds the media item
                        // type.
                        if (contents.size() > 0) {
                            type = contents.get(0).getType();
                        }
                        String mediaItemType = CommonUtils.getMediaItemType(cItem.getHtcType(), cItem.getFavorite(), type);
                        CollaborationViewerClipsFragment.ClipItem clipItem = new CollaborationViewerClipsFragment.ClipItem(mediaItemType, clipUri, clipUrl, cItem.getId());
                        if (mSelectedItems.contains(cItem.getId())) {
                        	clipItem.setSelected(true);
                        }                       
                        clipItemList.add(clipItem);
                    }
                    
                    String collaboratorName = "";	
                    String collaboratorUserID = "";
                    // Collaborator folders are named by first and last name joined with a space;
                    // the gallery folder and folders without a collaborator use the upper-cased
                    // gallery description and the id local content.
                    if (contentItem != null && contentItem.getCollaborator() != null && !contentItem.getCollaborator().getFirstName().equals(UPLOAD_FROM_GALLERY)) {
                    	collaboratorName = String.format("%s%s", (TextUtils.isEmpty(contentItem.getCollaborator().getFirstName())) ? "" : contentItem.getCollaborator().getFirstName(), 
                    			                                (TextUtils.isEmpty(contentItem.getCollaborator().getLastName())) ? "" : " " + contentItem.getCollaborator().getLastName());                                		
                    	collaboratorUserID = contentItem.getCollaborator().getId();
                        
                    } else { 
                        Integer collaboratorId = CONTENT_FOLDER_DESCRIPTION.get(UPLOAD_FROM_GALLERY);
                        collaboratorName = CommonUtils.toUpperCase(mContext, mResources.getString((collaboratorId)));     
                        collaboratorUserID = "local content";   
                    }
                    
                    CollaborationViewerClipsFragment.ClipItemPortfolio portfolio = new CollaborationViewerClipsFragment.ClipItemPortfolio(collaboratorName, collaboratorUserID, clipItemList, collaborateId);                    
                    ClipItemPortfolioList.add(portfolio);                    
    			}
    			
    			collectionIdx++;
    		}
    		
            LOG.log(Level.WARNING, "selectCollectionIndex: " + selectCollectionIdx + ", selectItemIndex: " + selectItemIdx);
    		Intent intent = new Intent();       
    		intent.setAction(Intent.ACTION_VIEW);
    		intent.putExtra(SELECTED_CLIP_ITEM_PORTFOLIO_INDEX, (int) selectCollectionIdx);
    		intent.putExtra(SELECTED_CLIP_ITEM_INDEX, (int) selectItemIdx);   
    		intent.putExtra(CLIP_ITEM_PORTFOLIO_LIST, ClipItemPortfolioList);
    		intent.putExtra(SELECTED_START_CLIP_ID, mStartClipID);
    		intent.putExtra(SELECTED_END_CLIP_ID, mEndClipID);
    		// Explicit component in another package, started for a result with
    		// REQUEST_CODE_FULLSCREEN_VIEW.
    		intent.setComponent( new ComponentName("com.htc.zero", "com.htc.zero.activity.FullScreenMediaViewer"));
    		mActivity.startActivityForResult(intent, REQUEST_CODE_FULLSCREEN_VIEW);
    	} else {
    	    LOG.log(Level.WARNING, "mItem is null");
    	}
    }
    
    /**
     * True once the viewer has reported at least one deleted clip.
     */
    public boolean isUserRemoveItem() {
    	if (mDeleteIdList != null && mDeleteIdList.size() > 0) 
    		return true;
    	else
    		return false;
    }
    
    /**
     * Sends the queued paths as file URIs, with the event id, to the collaborate service and
     * returns true. Without an event or queued paths it sends nothing and returns false; the queue
     * is not cleared here.
     */
    public boolean startServiceToRemove() {    
    	if (mCollaborateEvent != null && mDeletePathList != null && mDeletePathList.size() != 0) {
    	    ArrayList<Uri> uris = new   ArrayList<Uri>();
    	    Iterator<String> it = mDeletePathList.iterator();  
    	
    	    while (it.hasNext()) {
    	        String path = it.next();  
    	        LOG.log(Level.INFO,"[ContentPicker][startServiceToRemove] delete file path: " + path);
    	        uris.add(Uri.parse("file://" + path));   
    	    }
	   
    		Intent intent = new Intent(REMOVE_CLIPS);
    		intent.setClassName("com.htc.zero", "com.htc.zero.services.CollaborateService");
    		intent.putExtra("collaborate_id", mCollaborateEvent.getCollaborateId());
    		intent.putExtra(Intent.EXTRA_STREAM, uris);
    		mActivity.startService(intent);
        
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Takes the viewer's results whenever data is present, whatever the request or result code.
     * Deleted ids are merged without duplicates, start and end are taken (0 when absent), the
     * full-screen selection is rebuilt from the selected clip items, and mIsFromFullScreenView is
     * set for the next updateContentItems.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
    	    @SuppressWarnings("unchecked")
			ArrayList<CollaborationViewerClipsFragment.ClipItemPortfolio> ClipItemPortfolioList = (ArrayList<CollaborationViewerClipsFragment.ClipItemPortfolio>)data.getSerializableExtra(CLIP_ITEM_PORTFOLIO_LIST);		
            @SuppressWarnings("unchecked")
            ArrayList<Long> deleteList = (ArrayList<Long>)data.getSerializableExtra(FULL_SCREEN_DELETE_LIST);
            if (deleteList != null && deleteList.size() > 0) {
                Iterator<Long> it = deleteList.iterator();  
                while (it.hasNext()) {
                    long deleteId = it.next();
                    if(!mDeleteIdList.contains(deleteId)) {
                        mDeleteIdList.add(deleteId);
                    }
                }
            }
            mStartClipID = data.getLongExtra(SELECTED_START_CLIP_ID, 0);
            mEndClipID = data.getLongExtra(SELECTED_END_CLIP_ID, 0);
            
            mSelectedItemsFromFullScreenView.clear();
            for (CollaborationViewerClipsFragment.ClipItemPortfolio clipItemPortfolio : ClipItemPortfolioList) {
                ArrayList<CollaborationViewerClipsFragment.ClipItem> clipItemList = clipItemPortfolio.getItemList();
				for (CollaborationViewerClipsFragment.ClipItem clipItem : clipItemList) {
                    if (clipItem.isSelected()) {
                        mSelectedItemsFromFullScreenView.add(clipItem.getItemId());
                    }
                }
            }
            mIsFromFullScreenView = true;
        }
    }
    
    /**
     * True after viewer results arrive, false after a grid click or deselectAll. While true,
     * updateContentItems drops deleted owner clips and takes the viewer's selection, and
     * start2Pick does not read start and end from the project.
     */
    private boolean mIsFromFullScreenView = false;
    public boolean isFromFullScreenView(){
    	return mIsFromFullScreenView;
    }
    
    public enum ErrorCode {
    	CLIP_COUNT_OVER_LIMIT
    }
    
    /**
     * Only the clip-limit code has text; any other code shows a dialog with no title or message.
     */
    private void showErrorDialog (ErrorCode errCode) {
    	String title = null;
    	String message = null;
    	
    	switch(errCode){
    	case CLIP_COUNT_OVER_LIMIT:
    		title = mResources.getString(R.string.vh_title_cant_use_this_clip);
    		message = mResources.getString(R.string.clips_limit_message);
    		break;
    		
    	default:
    		break;
    	}
    	
		showDialog(title, message);
    }
    
    /**
     * Text for an unsupported resolution, which includes the supported width and height, and for
     * an unknown MIME type; other codes show a dialog with no title or message.
     */
    private void showUnSupportDialog (SupportCode code) {
    	String title = null;
    	String message = null;
    	
		switch (code) {
        case UNSUPPORT_RESOLUTION:
        	Point point = ResolutionFilter.getSupportedResolution();
        	title = mResources.getString(R.string.vh_title_resolution_too_high);
        	message = String.format(mResources.getString(R.string.vh_message_resolution_too_high), point.x, point.y);
        	break;
    		
        case UNKNOWN_MIME_TYPE:
        	title = mResources.getString(R.string.vh_title_cant_use_this_clip);
        	message = mResources.getString(R.string.vh_message_clip_format_not_support);
        	break;
        	
        default:
        	break;
	    }
    	
        showDialog(title, message);
    }
    
    /**
     * Non-cancelable alert whose single OK button dismisses it.
     */
    private void showDialog (String title, String message) {
        VHAlertDialog dialog = VHAlertDialog.create(mActivity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, mResources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
        	    dialog.dismiss();
            }    	
        });

        dialog.show();
    }
    
    public void setCreateViewSelectedID(Long createViewSelectedID){
    	mCreateViewSelectedID = createViewSelectedID;
    }  
    
    /**
     * Starts at -1, so no scroll happens until a positive id is set.
     */
    private Long mCreateViewSelectedID = (long) -1;
    /**
     * Counts clips across folders in order up to the matching id and selects grid position count /
     * 4; a clip at overall index 9 selects position 2.
     */
    private void scrollToClip(long clipID) {
        long itemIdx =  0;
        for (Item item : mItems) { 
           FolderContentItem contentItem = (FolderContentItem)item;
           
           for (Item cItem : contentItem.getItems()) {
               if (CommonUtils.equals(clipID, cItem.getId())) {
                   mGridView.setSelection((int)itemIdx / 4);
                   break;
               }
               
               itemIdx++;
          }
        }

    }

    // What the highlight fragment of the other build hands the picker: its player manager, itself,
    // whether zoe thumbnails may play and how far its page is moved up.
    private com.htc.videohighlights.fragment.view.HighlightViewManager mHighlightsManager;
    private android.app.Fragment mVideoHighlightFragment;
    private boolean mZoePlayAllowed = true;
    private float mATranslation = 0f;

    public void setHighlightsManager(com.htc.videohighlights.fragment.view.HighlightViewManager manager) {
        mHighlightsManager = manager;
    }

    public void setVideoHighlightFragment(android.app.Fragment fragment) {
        mVideoHighlightFragment = fragment;
    }

    public void allowZoePlay(boolean allowed) {
        mZoePlayAllowed = allowed;
    }

    public void setATranslation(float translation) {
        mATranslation = translation;
    }
}
