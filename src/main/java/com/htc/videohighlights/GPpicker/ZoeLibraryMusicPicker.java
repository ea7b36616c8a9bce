/*
 * Builds a static catalogue of bundled MP3 tracks and shows it as a single-choice expandable list
 * in a picker tab. initZoeMusicData must run first: it scans the music root directory and parses
 * each file name into a title, a category, a theme and an order number. It files each track into
 * two static group lists, one keyed by category and one keyed by theme. The picker constructor
 * binds the category groups to MyExpandableListAdapter. A child tap clears every selection flag,
 * marks the tapped MusicItem, refreshes the list and passes the path to the PickerListener. The
 * static lookups let other code ask whether a path is one of these tracks, and get its title or
 * the theme's ordered track list.
 */
package com.htc.videohighlights.GPpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.htc.lib1.cc.widget.HtcExpandableListView;
import com.htc.lib1.cc.widget.HtcIndicatorButton;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcRadioButton;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.picker.MusicItem;
import com.htc.videohighlights.fragment.picker.PickerViewPager;
import com.htc.videohighlights.widget.VHAdapterView;
import com.htc.videohighlights.widget.VHListItem2LineText;
import com.htc.videohighlights.widget.VHListItemTileImage;
import com.htc.zeroediting.R;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class ZoeLibraryMusicPicker extends BasePicker {
    private static  String LOG_TAG = ZoeLibraryMusicPicker.class.getSimpleName();
    public static   String PICKER_NAME = ZoeLibraryMusicPicker.class.getSimpleName();

    private HtcExpandableListView mListView = null;
    private MyExpandableListAdapter mAdapter = null;

    /**
     * Static and shared by every picker instance. The music list feeds the adapter and the path
     * lookups, while the theme list is only read by getThemePreferMusic. Both are filled by
     * initZoeMusicData.
     */
    private static  ArrayList<ZoeMusicGroup> ZOE_MUSIC_GROUPS = new ArrayList<ZoeMusicGroup>();
    private static  ArrayList<ZoeMusicGroup> ZOE_THEME_GROUPS = new ArrayList<ZoeMusicGroup>();

    /**
     * Category ids matched case-insensitively as substrings of the category part of a file name.
     * Index i pairs with ZoeMusicGroupStringID[i] for the displayed title.
     */
    private static  String[] ZoeMusicGroupID = {
        "Electronic", "Energy", "Family", "Relax", "Rock"
    };

    /**
     * Localized title resources, in the same order as ZoeMusicGroupID. updateZoeMusicCategoryTitle
     * relies on that order when it refreshes titles by index.
     */
    public static  int[] ZoeMusicGroupStringID = {
        R.string.zoe_music_electronic, R.string.zoe_music_energy,
        R.string.zoe_music_family, R.string.zoe_music_relax,
        R.string.zoe_music_rock
    };

    /**
     * Display titles for the theme groups, paired by index with ZoeThemeGroupID.
     * getThemePreferMusic matches against these titles, not the ids.
     */
    private static String[] ZoeThemeGroupStringID = {
        "Clean",
        "Muiro",
        "Noirin",
        "Jardinia",
        "Satura",
        "Windmere",
        "Los Dales",
        "Minneland",
        "Swellington",
        "Foreston",
        "Rosala",
        "6Plus_Islandia"
    };

    /**
     * Theme ids matched as case-insensitive substrings of the theme part of a file name. The first
     * match in this order wins.
     */
    private static String[] ZoeThemeGroupID = {
        "Clean",
        "Muiro",
        "Noirin",
        "Jardinia",
        "Satura",
        "Windmere",
        "Los Dales",
        "Minneland",
        "Swellington",
        "Foreston",
        "Rosala",
        "Islandia"
    };
    /**
     * Counts the files parsed so far. Once it is non-zero, initZoeMusicData returns without
     * scanning again, so the catalogue is built at most once per process.
     */
    private static int ZoeMusicNumber = 0;
    /**
     * Cached absolute path of the music root, filled on first use by getMusicRootDir.
     */
    private static String mMusicRootDir = null;
    /**
     * Shared placeholder cover. It is created lazily from a resource and used when no album art is
     * found.
     */
    public static Drawable mLoaingCover = null;
    private static String getMusicRootDir() {
        if (mMusicRootDir == null) {
            mMusicRootDir = FileUtils.getMusicRootDir().getAbsolutePath();
        }
        return mMusicRootDir;
    }

    /**
     * Linear scan of every category group. A path filed under several categories is found in the
     * first one.
     */
    public static boolean isZoeMusic(String path) {
        for (int i=0; i<ZOE_MUSIC_GROUPS.size(); i++) {
            ZoeMusicGroup group = ZOE_MUSIC_GROUPS.get(i);
            ArrayList<MusicItem> musics = group.getAllMusics();
            for (int j=0; j<musics.size(); j++) {
                if (musics.get(j).getPath().equals(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as isZoeMusic, but returns the parsed title of the first match, or null when the
     * path is not in the catalogue. The context is not used.
     */
    public static String getZoeMusicName(Context context, String path) {
        for (int i=0; i<ZOE_MUSIC_GROUPS.size(); i++) {
            ZoeMusicGroup group = ZOE_MUSIC_GROUPS.get(i);
            ArrayList<MusicItem> musics = group.getAllMusics();
            for (int j=0; j<musics.size(); j++) {
                if (musics.get(j).getPath().equals(path)) {
                    return musics.get(j).getTitle();
                }
            }
        }
        return null;
    }

    /**
     * Returns the shared placeholder for any path and creates it on first call. The path is not
     * consulted.
     */
    public static Drawable getZoeMusicCover(Context context, String path) {
        if( mLoaingCover == null ){
            mLoaingCover = context.getResources().getDrawable(R.drawable.music_default_albumart_list_item);
        }
        return mLoaingCover;
    }

    /**
     * Must run before a ZoeLibraryMusicPicker is constructed, because the constructor ends the
     * process when the category list is empty.
     */
    public static void initZoeMusicData(Context context) {

        // A non-zero count means an earlier call already parsed files. If no file parsed, the
        // groups are cleared and rebuilt on every call.
        if( ZoeMusicNumber!=0 ){
            Log.d(LOG_TAG, "initZoeMusicData size = " + ZoeMusicNumber);

            return;
        }
        // Clearing before refilling keeps a repeated run from adding duplicate groups.
        ZOE_MUSIC_GROUPS.clear();
        ZOE_THEME_GROUPS.clear();
        //add zoe music group
        for (int i=0; i<ZoeMusicGroupID.length; i++) {
            ZoeMusicGroup zoeMusicGroup = new ZoeMusicGroup(ZoeMusicGroupID[i]);
            zoeMusicGroup.setTitle(context.getResources().getString(ZoeMusicGroupStringID[i]));

            ZOE_MUSIC_GROUPS.add(zoeMusicGroup);
        }

        //add Zoe theme group
        for(int i=0; i<ZoeThemeGroupID.length; i++) {
            ZoeMusicGroup zoeMusicGroup = new ZoeMusicGroup(ZoeThemeGroupID[i]);
            zoeMusicGroup.setTitle(ZoeThemeGroupStringID[i] );
            ZOE_THEME_GROUPS.add(zoeMusicGroup);
        }

        // listFiles returns null when the directory is missing or unreadable. In that case the
        // empty groups created above remain.
        File musicDir =  FileUtils.getMusicRootDir();
        File[] musics = musicDir.listFiles();
        if (musics == null) {
            Log.d(LOG_TAG, "no music files");
            return ;
        }

        for (int i=0; i<musics.length; i++) {
            String path = musics[i].getAbsolutePath();
            Log.d(LOG_TAG, "initZoeMusicData path = " + path);
            // The text after the last dot is the extension. Only files ending in "mp3", in any
            // letter case, go on to parsing.
            String subName = path.substring(path.lastIndexOf(".")+1);
            if (!subName.equalsIgnoreCase("mp3"))continue;

            // Expected name shape is music_<title>_<category>_theme_<theme>_<n>.mp3. Any substring
            // or number failure is caught below, logged, and the file is skipped.
            int prefer_theme_index = 0;
            try {
                String keyword ="_theme_";
                if(path.contains(keyword)){
                    //get file number
                    int lastIndex = path.lastIndexOf(".mp3");
                    // Order number is the text between the last underscore and ".mp3". For
                    // "music_sunny_relax_theme_Satura_2.mp3" this yields 2.
                    int firstIndex = path.lastIndexOf("_")+1;
                    prefer_theme_index = Integer.parseInt(path.substring(firstIndex,lastIndex));

                    //get theme
                    lastIndex = path.lastIndexOf("_",firstIndex);
                    // The theme lies between the end of "_theme_" and the underscore before the
                    // number. For the example above this gives "Satura".
                    firstIndex = path.lastIndexOf(keyword);
                    String theme = path.substring(firstIndex+keyword.length(),lastIndex);

                    //get category
                    lastIndex = path.lastIndexOf(keyword);
                    // The category is the text between the previous underscore and "_theme_". For
                    // the example this gives "relax".
                    firstIndex = path.lastIndexOf("_",lastIndex-1)+1;
                    String category = path.substring(firstIndex,lastIndex);
                    Log.d(LOG_TAG, "initZoeMusicData catogroy = " + category);

                    boolean isValid = false;
                    // A file whose category contains none of the category ids is dropped entirely,
                    // so it appears in no theme group either.
                    for (int j=0; j<ZoeMusicGroupID.length; j++) {
                        if (category.toLowerCase().contains(ZoeMusicGroupID[j].toLowerCase())) {
                            isValid = true;
                            break;
                        }
                    }
                    if (!isValid) {
                        Log.d(LOG_TAG, "initZoeMusicData catogroy = " + category + ", invalid, ingore it");
                        continue;
                    }

                    // The title runs from after the last "music_" to the underscore before the
                    // category, and its first letter is upper-cased. For the example, "sunny"
                    // becomes "Sunny".
                    firstIndex = path.lastIndexOf("music_") + "music_".length();
                    lastIndex = path.lastIndexOf(category);
                    lastIndex--;
                    String title = path.substring(firstIndex,lastIndex);
                    char c = title.charAt(0);
                    c = Character.toUpperCase(c);
                    String temp = title.substring(1);
                    title = c+temp;
                    Log.d(LOG_TAG, "initZoeMusicData title = " + title);
                    // Counted only after the category has been validated and the title parsed.
                    ZoeMusicNumber++;

                    // No break here, so a category containing several ids files the track into
                    // each of those groups. Each group receives its own MusicItem.
                    for (int j=0; j<ZoeMusicGroupID.length; j++) {
                        ZoeMusicGroup group= ZOE_MUSIC_GROUPS.get(j);
                        if (category.toLowerCase().contains(group.getId().toLowerCase())) {
                            MusicItem mi = new MusicItem("none");
                            mi.setPath(path);
                            mi.setTitle(title);
                            group.addMusic(mi);
                        }
                    }


                    // Only the first matching theme group gets the track. addMusicArrange keeps
                    // that group ordered by order number.
                    for (int j=0; j<ZoeThemeGroupID.length; j++){
                        ZoeMusicGroup group = ZOE_THEME_GROUPS.get(j);
                        if (theme.toLowerCase().contains(group.getId().toLowerCase())) {
                            MusicItem mi = new MusicItem("none");
                            mi.setPath(path);
                            mi.setTitle(title);
                            mi.setPreferThemeIndex(prefer_theme_index);
                            group.addMusicArrange(mi);
                            break;
                        }
                    }

                }else{
                    Log.d(LOG_TAG, "initZoeMusicData Fail = No find keyword");
                }
            } catch (IndexOutOfBoundsException ex) {
                 Log.d(LOG_TAG, "initZoeMusicData IndexOutOfBoundsException = " + ex);
            } catch (NullPointerException ex) {
                Log.d(LOG_TAG, "initZoeMusicData NullPointerException = " + ex);
            } catch (NumberFormatException ex) {
                Log.d(LOG_TAG, "initZoeMusicData NumberFormatException = " + ex);
            }
        }

    }

    /**
     * Reapplies localized titles by index, for example after a locale change. The
     * ZoeMusicGroupStringID order must match the group list.
     */
    public static void updateZoeMusicCategoryTitle(Context context) {
        for (int i=0; i<ZOE_MUSIC_GROUPS.size(); i++) {
            ZoeMusicGroup zoeMusicGroup = ZOE_MUSIC_GROUPS.get(i);
            if (zoeMusicGroup != null) {
                zoeMusicGroup.setTitle(context.getResources().getString(ZoeMusicGroupStringID[i]));
            }
        }
    }
    /**
     * Returns the first theme group whose title is contained in the given theme name, ignoring
     * case. Returns null when nothing matches. The group's tracks are already ordered by order
     * number.
     */
    public static ZoeMusicGroup getThemePreferMusic(String theme){
        for(int j=0; j<ZOE_THEME_GROUPS.size(); j++){
            ZoeMusicGroup group = ZOE_THEME_GROUPS.get(j);
            if(theme.toLowerCase().contains(group.getTitle().toLowerCase())){//title name is same as the Theme name
                return group;
            }
        }
        return null;
    }

    /**
     * Without a resource context or container, it returns before any setup, so the list view and
     * adapter stay null.
     */
    public ZoeLibraryMusicPicker(Context appContext, Context resContext, PickerViewPager tabHost, ViewGroup pickerContainer, int container_id, PickerListener listner) {
        super(tabHost, pickerContainer,container_id);

        if (resContext == null || pickerContainer == null ) {
            Log.d(LOG_TAG, "ZoeLibraryMusicPicker has no context or layout");
            return;
        }

        setPickerName(PICKER_NAME);
        setContext(appContext);
        setResourceContext(resContext);
        setPickerListener(listner);

        // An empty category list means initZoeMusicData has not populated it. The process is
        // terminated here instead of continuing with an empty list.
        if (ZOE_MUSIC_GROUPS.size() == 0) {
            Log.d(LOG_TAG, "unexpected, ZOE_MUSIC_GROUPS.size = 0, kill itself first");
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        } else {
            updateZoeMusicCategoryTitle(appContext);
        }

        if( mLoaingCover==null ){
            mLoaingCover = getContext().getResources().getDrawable(R.drawable.music_default_albumart_list_item);
        }

        mListView = (HtcExpandableListView) pickerContainer.findViewById(R.id.group_listview);
        if (mListView == null) {
            Log.d(LOG_TAG, "ZoeLibraryMusicPicker has no mListView");
            return;
        }

        setContentView(mListView);
        mListView.setIndicatorEnabled(true);

        mListView.setFocusableInTouchMode(false);
        mListView.setDrawSelectorOnTop(true);
        // Every row index gets divider type 1.
        mListView.setDividerController(new IDividerController() {
            @Override
            public int getDividerType(int index) {
                return 1;
            }
        });

        // The adapter holds the shared static list itself, so groups added to it elsewhere are
        // visible here.
        mAdapter = new MyExpandableListAdapter(ZOE_MUSIC_GROUPS);

        mListView.setBackgroundResource(R.color.white);
        mListView.setAdapter(mAdapter);

        mListView.setFastScrollEnabled(true);

        // Clears leftover selection flags on the shared MusicItems from an earlier picker, then
        // posts a refresh.
        cleanSelected();

        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
            return false;
            }
        });
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition, long id) {
                MusicItem music = null;

                // The tag was set in getGenericView. Checking the radio button directly gives
                // immediate feedback before the full refresh below.
                ViewHolder2 vh2 = (ViewHolder2) v.getTag();
                if (vh2.mRadioBtn != null) {
                    vh2.mRadioBtn.setChecked(true);
                }

                // Clearing every item first keeps the selection single-choice across all groups.
                // The tapped item is then flagged.
                if (mAdapter != null) {
                    mAdapter.resetAllSelectedChild();

                    music = (MusicItem)mAdapter.getChild(groupPosition, childPosition);
                    if (music != null) {
                        music.setSelected(true);
                    }
                }
                updateViewNow();
                PickerListener listner = getPickerListener();
                if (listner != null) {
                    // Reports the tapped item's path and the item itself to the listener under
                    // this picker's name.
                    listner.onSingleItemSelect(PICKER_NAME, music.getPath(), music);
                }
                return false;
            }
        });
    }

    @Override
    public void updateView() {

        // Posts to the main looper so the adapter and list are touched on the UI thread whatever
        // thread calls this. It runs after the current message.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run(){
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }
        });
    }

    @Override
    public void updateViewNow() {
        // Synchronous counterpart of updateView. It must be called on the UI thread, and it
        // tolerates a picker whose setup stopped early.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mListView != null) {
            mListView.invalidateViews();
        }
    }

    @Override
    public int getBackupTouchSlop() { return 0; }

    @Override
    public void setOnItemSelectListner(VHAdapterView.OnItemSelectedListener listener) {
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener listener) {}

    /**
     * Clears all selection flags and schedules a redraw on the main thread.
     */
    @Override
    public void cleanSelected() {
        if (mAdapter != null) {
            mAdapter.resetAllSelectedChild();
        }
        updateView();
    }

    /**
     * Marks every track whose path ends with the given string. A bare file name therefore matches,
     * and the same file in several groups is marked in each.
     */
    public void setSelected(String music_path) {
        if (music_path == null) return;

        if (mAdapter != null) {
            mAdapter.setSelectedItem(music_path);
        }
        updateView();
    }


    /**
     * Holds a category, theme and path as plain package-visible fields.
     */
    public class ZoeMusic{
        String catogory,theme,path;
    }
    /**
     * ViewHolder Class
     *
     * It represents keeper of
     * views to speed up list updating.
     */
    private class ViewHolder2
    {
        VHListItem2LineText mText;
        HtcRadioButton mRadioBtn;
        VHListItemTileImage mImage;
        HtcIndicatorButton mIndicatorBtn;
    }

    /**
     * One expandable group: an id used for matching, a display title and its tracks. addMusic
     * appends in scan order, while addMusicArrange keeps the list sorted by order number.
     */
    public static class ZoeMusicGroup {

        private String mGroupId = null;
        private String mGroupTitle = null;
        private ArrayList<MusicItem> mGroupMusics = new ArrayList<MusicItem>();
        private boolean mExpand = false;

        public ZoeMusicGroup(String id) {
            mGroupId = id;
        }
        public String getId() {
            return mGroupId;
        }
        public void setTitle(String title) {
            mGroupTitle = title;
        }

        public String getTitle() {
            return mGroupTitle;
        }

        public void addMusic(MusicItem music) {
            mGroupMusics.add(music);
        }
        /**
         * Inserts before the first track whose order number is greater than or equal to the new
         * one's, so the list stays ascending. Example: [1,3] plus 2 gives [1,2,3], and a second 3
         * goes before the existing 3. A number larger than all existing ones is appended.
         */
        public void addMusicArrange(MusicItem music) {
            int list_size = mGroupMusics.size();
            if(list_size!=0){
                for (int i=0; i<mGroupMusics.size(); i++) {
                    MusicItem temp = mGroupMusics.get(i);
                    if(music.getPreferThemeIndex()<=temp.getPreferThemeIndex()){
                        mGroupMusics.add(i,music);
                        return ;
                    }
                }
                mGroupMusics.add(music); // add to last

            }else{
                mGroupMusics.add(music);
            }
        }

        public ArrayList<MusicItem> getAllMusics() {
            return mGroupMusics;
        }
        public void setExpand(boolean flag) {
            mExpand = flag;
        }

        public boolean isExpand() {
            return mExpand;
        }
    }

    /**
     * Loads track metadata and album art off the UI thread for one MusicItem. It then sets the
     * cover on the UI thread and refreshes the list.
     */
    public class QueryTrackInfo extends AsyncTask<MusicItem, Void, Drawable> {
        private String LOG_TAG = QueryTrackInfo.class.getSimpleName();
        MusicItem item;

        /**
         * Only the first item of the arguments is processed. Items with a null path yield a null
         * result.
         */
        @Override
        protected Drawable doInBackground(MusicItem... items) {
            Drawable result = null;
            if (items != null) {
                item = items[0];
                if (item.getPath() != null) {
                    result = download_Image(item);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                item.setCover(result);
            }else{
                item.setCover(mLoaingCover);
            }
            Log.d(LOG_TAG, "done");
            item.setForceUpdate(false);
            updateViewNow();
        }


        /**
         * Sets the artist and album id on the item, and the title only when none was parsed from
         * the file name. Any failure, such as a non-numeric album id, is logged and gives null.
         */
        private Drawable download_Image(MusicItem item) {
            Drawable result = null;
            try {
                String [] ret = FileUtils.getTrackInfoByUri(mContext, item.getPath());
                item.setArtist( ret[FileUtils.TRACK_INFO_ARTIST]);
                if (item.getTitle() == null) {
                    item.setTitle(ret[FileUtils.TRACK_INFO_TITLE]);
                }
                item.setAlbumID(Long.parseLong(ret[FileUtils.TRACK_INFO_ABLUM_ID]));
                Log.d(LOG_TAG, "item.artist=" + item.getArtist());
                Log.d(LOG_TAG, "item.title=" + item.getTitle());
                Log.d(LOG_TAG, "item.albumID=" + item.getAlbumID());

                Uri uris = null;
                uris = FileUtils.getAlbumArtBySong(getContext(), item.getPath());
                Log.d(LOG_TAG, "cover uris=" + uris);
                if ( uris != null) {
                    // The album-art Uri is turned into a string and decoded as a file path.
                    Bitmap bmp = BitmapFactory.decodeFile(uris.toString());
                    result = new BitmapDrawable(bmp);
                }
            }catch(Exception e) {
                Log.e(LOG_TAG, "exception: " + e.getMessage());
                result = null;
            }

            return result;
        }
    }
    /**
     * Adapts the shared group list to the expandable list. Group and child rows both use
     * getGenericView and reuse rows through their ViewHolder2 tag. Child rows take their title,
     * cover and radio state from the MusicItem on each bind.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter  {
        private static final int GROUP = 0;
        private static final int CHILD = 1;
        /**
         * Selection helpers visit exactly this many groups, matching the five category ids.
         */
        public static final int GROUP_COUNT = 5;

        private LayoutInflater mInflater ;
        private ArrayList<ZoeMusicGroup> mZoeMusicGroups = null;

        /**
         * When the picker has no context, the inflater and list stay null. getGroupCount then
         * catches the failure and returns 0.
         */
        public MyExpandableListAdapter(ArrayList<ZoeMusicGroup> zoeMusicGroups) {

            Context context = getContext();
            if (context == null) return;

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mZoeMusicGroups = zoeMusicGroups;
        }

        /**
         * Checks for a non-empty list and non-negative positions. Both position checks use a
         * strict greater-than against the list sizes.
         */
        private boolean isValid(int groupPosition, int childPosition) {
            if (mZoeMusicGroups ==null) return false;
            if (mZoeMusicGroups.size() == 0) return false;

            if (groupPosition < 0) return false;
            if (groupPosition > mZoeMusicGroups.size()) return false;

            if (childPosition < 0) return false;
            if (childPosition > mZoeMusicGroups.get(groupPosition).getAllMusics().size()) return false;

            return true;
        }

        /**
         * Clears the flag on every track in the first GROUP_COUNT groups. Any exception stops the
         * loop and is only logged.
         */
        public void resetAllSelectedChild() {
            if (!isValid(0,0)) return;
            try {
                for (int i=0; i<GROUP_COUNT; i++) {
                    ZoeMusicGroup group = mZoeMusicGroups.get(i);
                    ArrayList<MusicItem> musics = group.getAllMusics();
                    for (int j=0; j<musics.size(); j++) {
                        MusicItem music = musics.get(j);
                        music.setSelected(false);
                    }
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "resetAllSelectedChild, exception = " + e);
            }
        }

        public void setSelectedItem(String music_path) {
            if (!isValid(0,0)) return;
            try {
                for (int i=0; i<GROUP_COUNT; i++) {
                    ZoeMusicGroup group = mZoeMusicGroups.get(i);
                    ArrayList<MusicItem> musics = group.getAllMusics();
                    for (int j=0; j<musics.size(); j++) {
                        MusicItem music = musics.get(j);
                        if (music.getPath().endsWith(music_path)) {
                            music.setSelected(true);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "setSelectedItem, exception = " + e);
            }
        }

        /**
         * Returns null when isValid rejects the positions.
         */
        public Object getChild(int groupPosition, int childPosition) {
            if (!isValid(groupPosition, childPosition))return null;

            ZoeMusicGroup group = mZoeMusicGroups.get(groupPosition);
            return group.getAllMusics().get(childPosition);
        }

        /**
         * Child ids are just the child position within its group. Group ids likewise use the group
         * position.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

         public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            /** Check range */
            if (!isValid(groupPosition, childPosition)) return convertView;

            // A recycled row already carries its ViewHolder2. A new row gets one from
            // getGenericView.
            View view = (convertView != null) ? convertView : getGenericView(CHILD, parent);
            ViewHolder2 vh2 = (ViewHolder2) view.getTag();

            if (vh2.mText != null) {
                String titleName = null;
                try {
                    titleName = mZoeMusicGroups.get(groupPosition).getAllMusics().get(childPosition).getTitle();
                } catch (Exception e) {
                    Log.d(LOG_TAG, "getChildView, exception = " + e);
                }
                vh2.mText.setPrimaryText(titleName);
                vh2.mText.setSecondaryTextVisibility(View.GONE);
            }

            if (vh2.mImage != null) {
                Drawable drawable = null;
                try {
                    // The cover may be null until QueryTrackInfo or other code sets it.
                    drawable = mZoeMusicGroups.get(groupPosition).getAllMusics().get(childPosition).getCover();
                } catch (Exception e) {
                    Log.d(LOG_TAG, "getChildView, exception = " + e);
                }
                vh2.mImage.setTileImageDrawable(drawable);
            }

            if (vh2.mRadioBtn != null) {
                boolean isSelected = false;
                try {
                    isSelected = mZoeMusicGroups.get(groupPosition).getAllMusics().get(childPosition).isSelected();
                } catch (Exception e) {
                    Log.d(LOG_TAG, "getChildView, exception = " + e);
                }
                vh2.mRadioBtn.setChecked(isSelected);
            }
            return view;
        }

        /**
         * Returns 0 when the group position is rejected or when lookup throws.
         */
        public int getChildrenCount(int groupPosition) {

             if(!isValid(groupPosition, 0)) return 0;
             try {
             ZoeMusicGroup group = mZoeMusicGroups.get(groupPosition);
             return group.getAllMusics().size();
             } catch (Exception e) {
                 Log.d(LOG_TAG, "getChildrenCount, exception = " + e);
                 return 0;
             }
        }

        public Object getGroup(int groupPosition) {

            if (!isValid(groupPosition, 0)) return null;

            return mZoeMusicGroups.get(groupPosition);
        }


        public int getGroupCount() {
            try {
                return mZoeMusicGroups.size();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getGroupCount, exception = " + e);
                return 0;
            }
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }


        /**
         * Inflates the group or child layout and caches its sub-views in a ViewHolder2 tag. Views
         * absent from a layout stay null, and the bind methods skip null views.
         */
        public View getGenericView(int type,   ViewGroup parent)
        {
            View view ;
            if (type == MyExpandableListAdapter.GROUP) {
                view = mInflater.inflate(R.layout.vh_zoe_music_group_list_item, parent,false);
            } else {
                view = mInflater.inflate(R.layout.vh_zoe_music_child_list_item, parent,false);
            }

            ((HtcListItem)view).setLastComponentAlign(true);
            ViewHolder2 vh2 = new ViewHolder2();

            vh2.mText = (VHListItem2LineText) view.findViewById(R.id.music_text);
            vh2.mImage = (VHListItemTileImage) view.findViewById(R.id.music_album_art);
            vh2.mRadioBtn = (HtcRadioButton) view.findViewById(R.id.radio_button);
            vh2.mIndicatorBtn = (HtcIndicatorButton) view.findViewById(R.id.expnadable_indicator);

            view.setTag(vh2);
            return view;
        }

        /**
         * The indicator mirrors the expanded state passed in by the list, not the group's own
         * mExpand flag.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            /** Check range */
            if (!isValid(groupPosition, 0)) return convertView;

            View view = (convertView != null) ? convertView : getGenericView(GROUP, parent);
            ViewHolder2 vh2 = (ViewHolder2) view.getTag();

            if( vh2.mText != null && mZoeMusicGroups!=null && mZoeMusicGroups.get(groupPosition) != null) {
                String title = mZoeMusicGroups.get(groupPosition).getTitle();
                vh2.mText.setPrimaryText(title);
                vh2.mText.setSecondaryTextVisibility(View.GONE);
            }

            if (vh2.mIndicatorBtn != null) {
                vh2.mIndicatorBtn.setExpanded(isExpanded);
            }

            return view;
        }
        /**
         * Claims stable ids while ids are positions, so the ids stay consistent only while the
         * lists are not reordered.
         */
        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
