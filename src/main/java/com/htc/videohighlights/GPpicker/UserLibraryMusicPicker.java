/*
 * Lists the music tracks in the device's external media store as a single-choice list and reports
 * the tapped track to a picker listener. The constructor wires up the list view, adapter and
 * asynchronous query handler, then starts a title-sorted query. setSortMode re-queries in album or
 * artist order, and the adapter's text filter re-queries synchronously with a filter parameter.
 * Each asynchronous result passes through onQueryComplete into the adapter's changeCursor, which
 * caches column indices, keeps mCursor in step and rebuilds the alphabet indexer when the sort
 * mode changes. The selection lives in mSelectedId and mSelectedUri, and a static position field
 * shared by every instance carries the selected row so each result scrolls to it.
 */
package com.htc.videohighlights.GPpicker;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.cc.widget.HtcEmptyView;
import com.htc.lib1.cc.widget.HtcRadioButton;
import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.picker.MusicItem;
import com.htc.videohighlights.fragment.picker.PickerViewPager;
import com.htc.videohighlights.widget.VHAdapterView;
import com.htc.videohighlights.widget.VHListItem2LineText;
import com.htc.videohighlights.widget.VHListItemTileImage;
import com.htc.videohighlights.widget.VHListView;
import com.htc.zeroediting.R;
import com.htc.zeroediting.util.FileUtils;

public class UserLibraryMusicPicker extends BasePicker {
	private static String LOG_TAG = UserLibraryMusicPicker.class.getSimpleName(); 
	final static boolean DBG = true;
	public static String PICKER_NAME="UserLibraryMusicPicker";
	/**
	 * Sort modes accepted by setSortMode; bindView and changeCursor also read mSortMode to pick
	 * the secondary text and the indexed column.
	 */
	static final int TRACK_MENU = 1;
	static final int ALBUM_MENU = 2;
	static final int ARTIST_MENU = 3;
	
	private VHListView mListView = null;
	Parcelable mListState = null;
	
	/**
	 * Stays -1 until the constructor's setSortMode call; setSortMode assigns it before querying,
	 * so the changeCursor that follows sees the new mode.
	 */
	int mSortMode = -1;
	/**
	 * Row _ID of the selected track, or -1 for none; onQueryComplete skips its search for the
	 * selected row while it is -1.
	 */
	long mSelectedId = -1;
	
	private String[] mTestContents = {"F", "G", "H", "I", "J"};
	
	/**
	 * Returns early, leaving the picker unconfigured, when resourceContext or the content view is
	 * null. mQueryHandler must exist before the closing setSortMode call, because doQuery cancels
	 * and starts queries through it.
	 */
	public UserLibraryMusicPicker(Context context, Context resourceContext, PickerViewPager musicPickerTabHost, ViewGroup musicPickerContent, int layoutId, PickerListener listner) {
		super(musicPickerTabHost, musicPickerContent, layoutId);
		
		if( resourceContext == null || musicPickerContent == null ) {
			Log.d(LOG_TAG, "UserLibraryMusicPicker has no context or layout");
			return;
		}
		setPickerName(PICKER_NAME);
		setContext(context);
		setResourceContext(resourceContext);
		setPickerListener(listner);
		
		// The adapter starts with no cursor and gets one through changeCursor in onQueryComplete;
		// the empty from/to arrays leave all row binding to bindView.
		mAdapter = new TrackListAdapter(
                context,
                mListView,
                R.layout.vh_music_picker_item,
                new String[] {},
                new int[] {});
		mListView = (VHListView)musicPickerContent.findViewById(R.id.music_picker_listview);
		mListView.setDrawSelectorOnTop(true);

		// The list shows this view while the adapter reports itself empty;
		// TrackListAdapter.isEmpty keeps it hidden during a load.
		HtcEmptyView mHtcEmptyView = (HtcEmptyView) musicPickerContent.findViewById(R.id.empty_music);
		mHtcEmptyView.setText(R.string.vh_music_empty);
		if (!HtcResUtil.isInAllCapsLocale(context)) {
			mHtcEmptyView.disableAllCaps();
		}
        mListView.setEmptyView(mHtcEmptyView);
	
		if( mListView == null ) {
			Log.d(LOG_TAG, "UserLibraryMusicPicker has no mListView");
			return;
		}
		
		setContentView(mListView);
		mListView.setFocusableInTouchMode(false);
		mListView.setBackgroundResource(R.color.white);
		mListView.setAdapter(mAdapter);
		mListView.setTextFilterEnabled(true);
		mListView.setFastScrollEnabled(false);
		mListView.setItemsCanFocus(true);
		mListView.setFocusableInTouchMode(false);
		mListView.setSaveEnabled(false);
		
        mQueryHandler = new QueryHandler(context);
		// The list position is also the cursor row, so moving mCursor there lets setSelected read
		// that track's _ID. The listener gets the content URI as a string plus an item carrying
		// the same URI.
		mListView.setOnItemClickListener(new VHListView.OnItemClickListener() {
			public void onItemClick(VHListView parent, View view,
					int position, long id) {
            	 mCursor.moveToPosition(position);
            	 if (DBG)
     				Log.v(LOG_TAG, "Click on " + position + " (id=" + id +", cursid=" + mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media._ID)) + ") in cursor " + mCursor +
     						" adapter=" + parent.getAdapter());

                 setSelected(mCursor);
            	
            	 MusicItem music = new MusicItem("none");
            	 music.setUri(mSelectedUri);
            	 
            	 PickerListener listner = getPickerListener();
     			 if(null != listner){
     				 listner.onSingleItemSelect(PICKER_NAME, mSelectedUri.toString(), music);
     			 }
			 }
		});
        
		// Starts the first asynchronous, title-ordered query with no filter; rows appear only when
		// onQueryComplete delivers the cursor.
		setSortMode(TRACK_MENU, null);
        
	}
	
	/**
	 * Closes the cursor last delivered through changeCursor; does nothing if no query has
	 * completed yet.
	 */
	public void stopUserLibraryMusicPicker(){
		if (mCursor != null)
			mCursor.close();

	}
	
	Cursor mCursor;
    TrackListAdapter mAdapter;
    boolean mListHasFocus;
    Uri mSelectedUri;

    String mSortOrder;
    /**
     * Projection shared by both query paths; columns are looked up by name in changeCursor and
     * onQueryComplete, so their order here does not matter there.
     */
    final static String[] CURSOR_COLS = new String[] {
        MediaStore.Audio.Media._ID, 
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.TITLE_KEY,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.TRACK,
        MediaStore.Audio.Media.MIME_TYPE
    };
    /**
     * One token serves both startQuery and cancelOperation, so each doQuery call drops a
     * still-pending asynchronous query before issuing its own.
     */
    final static int MY_QUERY_TOKEN = 42;

    QueryHandler mQueryHandler;

    /**
     * Binds track rows from the current cursor, loads album art in the background, and supplies
     * section data through a MusicAlphabetIndexer built over the column that matches the sort
     * mode.
     */
    class TrackListAdapter extends SimpleCursorAdapter implements SectionIndexer {
        private int mTitleIdx;
        private int mArtistIdx;
        private int mAlbumIdx;
        private int mIdIdx;
        private int mPathIdx;

        /**
         * Starts true so the empty view does not appear before the first result; onQueryComplete
         * clears it and doQuery sets it again for each asynchronous query.
         */
        private boolean mLoading = true;
        private MusicAlphabetIndexer mIndexer;
        private int mIndexerSortMode;
        /**
         * Album art keyed by file path; LruCache counts each entry as 1 by default, so it holds up
         * to 30 drawables.
         */
        private LruCache<String, Drawable> mCache = new LruCache<String, Drawable>(30);

        /**
         * Cached child views of a row; id is the track _ID the row was last bound to, which the
         * cover task compares against.
         */
        class ViewHolder {
            VHListItemTileImage cover;
            VHListItem2LineText text;
            HtcRadioButton radio;
            long id;
        }

        final ListView mListView;

        @SuppressWarnings("deprecation")
		TrackListAdapter(Context context, ListView listview, int layout, String[] from, int[] to) {
            super(context, layout, null, from, to);
            mListView = listview;
            context.getString(R.string.unknown_artist_name);
            context.getString(R.string.unknown_album_name);
        }

        public void setLoading(boolean loading) {
            mLoading = loading;
        }

        /**
         * While loading it reports non-empty whatever the cursor holds, so the list keeps its
         * empty view hidden.
         */
        @Override
        public boolean isEmpty() {
            if (mLoading) {
                return false;
            }
            return super.isEmpty();
        }
        
        /**
         * Stores the child views in the tag so bindView and the cover task can reach them without
         * searching the row again.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
    		ViewHolder vh = new ViewHolder();
    		vh.cover = (VHListItemTileImage) v.findViewById(R.id.music_album_art);
    		vh.text = (VHListItem2LineText) v.findViewById(R.id.listitem_text);
    		vh.radio = (HtcRadioButton) v.findViewById(R.id.radio);
            v.setTag(vh);
            return v;
        }

        /**
         * Title is always the first line. The second line is the artist in ARTIST_MENU mode and
         * the album otherwise. The radio button is checked only for the row whose _ID equals
         * mSelectedId.
         */
        public void bindView(View view, Context context, Cursor cursor) {
    		ViewHolder vh = (ViewHolder) view.getTag();
        	String title = cursor.getString(mTitleIdx);
    		vh.text.setPrimaryText(title);
    		if(mSortMode == ARTIST_MENU) {
    			String name = cursor.getString(mArtistIdx);
    			vh.text.setSecondaryText(name);
    		} else {
    			String album = cursor.getString(mAlbumIdx);
    			vh.text.setSecondaryText(album);
    		}
    		long id = cursor.getLong(mIdIdx);
    		vh.radio.setChecked(id == mSelectedId);
    		
    		// Records the row of the selected track in the shared static field. onQueryComplete
    		// recomputes it from each new result before scrolling.
    		if(id == mSelectedId) {
				position = cursor.getPosition();
			}
    		
    		// This must come before the cover task is created, because the task's constructor
    		// copies vh.id to check in onPostExecute.
    		vh.id = id;
    		
    		String path = cursor.getString(mPathIdx);
    		
    		// A new task starts on every bind, including the rebinds caused by invalidateViews;
    		// the cache spares repeat decodes for the same path.
    		new QueryAlbumCoverTask(UserLibraryMusicPicker.this.mContext, view, path).execute();
            
            if (DBG)
			Log.v(LOG_TAG, "Binding id=" + id + " sel=" + mSelectedId + " cursor=" + cursor);
        }

        /**
         * Loads one row's album art. Rows are recycled, so a result is applied only if the row
         * still shows the track it was started for.
         */
        private class QueryAlbumCoverTask extends AsyncTask<Void, Void, Drawable> {

			private String path;
			private long id;
			private Context context;
			private View view;

			public QueryAlbumCoverTask(Context context, View view, String path) {
				this.context = context;
				this.view = view;
				ViewHolder vh = (ViewHolder) view.getTag();
				this.id = vh.id;
				this.path = path;
			}
			
			/**
			 * On a cache hit it sets the cached art and cancels the task; a task cancelled before
			 * it runs does no background work and skips onPostExecute. A null path always falls
			 * through to the placeholder.
			 */
			@Override
    		protected void onPreExecute() {
				ViewHolder vh = (ViewHolder) view.getTag();
    			if (this.path != null) {
					Drawable d = mCache.get(this.path);
					if (d != null) {
						vh.cover.setBackground(d);
						this.cancel(true);
						return;
					}
				}
    			// The placeholder replaces any art left over from the track this recycled view
    			// showed before.
    			vh.cover.setBackgroundResource(R.drawable.music_default_albumart_list_item);
    		}
			
			/**
			 * Runs off the UI thread and returns null when FileUtils finds no art, which leaves
			 * the placeholder in place. The URI's string form is decoded as a file path.
			 */
			@Override
			protected Drawable doInBackground(Void... params) {
		    	Drawable drawable = null;
		    	Uri uri = FileUtils.getAlbumArtBySong(context, path);
		    	if (uri != null) {
        			Bitmap bmp = BitmapFactory.decodeFile(uri.toString());
        			drawable = new BitmapDrawable(bmp);
        		}
				return drawable;
			}
			
			/**
			 * Example: a row bound to track 5 and then rebound to track 9 before this runs holds
			 * vh.id 9, so the result for track 5 is dropped and not cached.
			 */
			@Override
    		protected void onPostExecute(Drawable drawable) {
				if (drawable != null) {
	        		ViewHolder vh = (ViewHolder) view.getTag();
					if (this.id == vh.id) {
						mCache.put(path, drawable);
						vh.cover.setBackground(drawable);
	        		}
				}
    		}
			
		}
        
        /**
         * Besides swapping the cursor, it points mCursor at the new one so the click handler and
         * setSelected read the displayed rows. A null cursor updates mCursor but leaves the
         * indices and indexer as they were.
         */
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);

            if (DBG)
			Log.v(LOG_TAG, "Setting cursor to: " + cursor + " from: " + UserLibraryMusicPicker.this.mCursor);
    		Context context = getResourceContext();
            UserLibraryMusicPicker.this.mCursor = cursor;
            if (cursor != null) {
                mIdIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                mTitleIdx = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                mArtistIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                mAlbumIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                mPathIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                // Example: switching from TRACK_MENU to ALBUM_MENU makes the modes differ, so a
                // new indexer over the album column is built; a re-query in the same mode only
                // repoints the existing indexer.
                if (mIndexerSortMode == mSortMode && mIndexer != null) {
                    mIndexer.setCursor(cursor);
                } else {
                	mIndexerSortMode = mSortMode; 
                    int idx = mTitleIdx;
                    switch (mIndexerSortMode) {
                        case ALBUM_MENU:
                            idx = mAlbumIdx;
                            break;
                        case ARTIST_MENU:
                            idx = mArtistIdx;
                            break;
                    }
                    mIndexer = new MusicAlphabetIndexer(cursor, idx,
                            context.getResources().getString(R.string.fast_scroll_alphabet));
                }
                
            }
        }
        
        /**
         * The text filter path: it queries synchronously on the filter thread, bypassing
         * QueryHandler, and cancels any pending asynchronous query.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            if (DBG)
    		Log.v(LOG_TAG, "Getting new cursor...");
            return UserLibraryMusicPicker.this.doQuery(true, constraint.toString());
        }
        
        /**
         * Returns 0 while no cursor is set; otherwise the indexer maps the section to a row.
         */
        public int getPositionForSection(int section) {
            Cursor cursor = getCursor();
            if (cursor == null) {
            	return 0;
            }
            return mIndexer.getPositionForSection(section);
        }

        /**
         * Always 0, so every position maps to the first section.
         */
        public int getSectionForPosition(int position) {
            return 0;
        }

        public Object[] getSections() {
            return mIndexer != null ? mIndexer.getSections() : null;
        }
    }

    /**
     * Receives asynchronous query results on the thread that created it and hands them to the
     * adapter.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			
        	// Resets the row so a result lacking the selected track, or with no selection, scrolls
        	// to the top.
        	position = 0;
        	if (cursor != null && mSelectedId != -1) {
        		int idIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        		// Rewinds before the linear scan; afterwards the cursor rests on the match or past
        		// the end, and the adapter positions it itself when binding.
        		cursor.moveToPosition(-1);
        		while (cursor.moveToNext()) {
        			if (cursor.getLong(idIdx) == mSelectedId) {
        				position = cursor.getPosition();
        				break;
        			}
        		}
        	}
        	// When the hosting activity is finishing, the result is closed instead of being handed
        	// to the adapter.
        	boolean bActivityFinish = false;
        	if(mContext instanceof Activity){
	        	Activity act = (Activity)mContext;
				bActivityFinish = act.isFinishing();
        	}
			if(!bActivityFinish){
	            mAdapter.setLoading(false);
	            mAdapter.changeCursor(cursor);
	
	        	// Saved list state is applied once, after the first result that arrives with it,
	        	// and then cleared along with the focus flag.
	        	if (mListState != null) {
	                mListView.onRestoreInstanceState(mListState);
	        		if (mListHasFocus) {
	        		    mListView.requestFocus();
	        		}
	        		mListHasFocus = false;
	        		mListState = null;
	        	}
			}else{
				cursor.close();
			}
			// Runs whether or not the result was used. It scrolls to the selected track's row in
			// this result, or to 0.
			mListView.setSelection(position);
        }
    }

    Uri mBaseUri = Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * With sync true it returns the cursor directly. Otherwise it starts a QueryHandler query and
     * returns null, and the result arrives in onQueryComplete. Either way any pending asynchronous
     * query is cancelled first.
     */
    Cursor doQuery(boolean sync, String filterstring) {
    	Context context = getResourceContext();
    	mQueryHandler.cancelOperation(MY_QUERY_TOKEN);
    	
    	// Keeps rows with a non-empty title that are flagged as music and have one of the four
    	// MIME types bound as arguments below.
    	StringBuilder where = new StringBuilder();
    	where.append(Audio.Media.TITLE + " != ''");
    	where.append(" AND " + Audio.Media.IS_MUSIC + "=1");

    	// Restrict to the supported audio mime types
    	where.append(" AND (" + Audio.Media.MIME_TYPE + "=? OR "
    			+ Audio.Media.MIME_TYPE + "=? OR "
    			+ Audio.Media.MIME_TYPE + "=? OR "
    			+ Audio.Media.MIME_TYPE + "=?)");
    	Uri uri = mBaseUri;
    	// A null or empty filter queries the plain external audio URI.
    	if (!TextUtils.isEmpty(filterstring)) {
    		uri = uri.buildUpon().appendQueryParameter("filter", Uri.encode(filterstring)).build();
    	}

    	if (sync) {
    		// An UnsupportedOperationException from the provider is swallowed, and the method
    		// falls through to return null.
    		try {
    			return context.getContentResolver().query(uri, CURSOR_COLS, where.toString(),
    					new String[] {"audio/mpeg","audio/aac-3gpp", "audio/mp4", "audio/x-ms-wma"}, mSortOrder);
    		} catch (UnsupportedOperationException ex) {
    		}
    	} else {
    		mAdapter.setLoading(true);
    		mQueryHandler.startQuery(MY_QUERY_TOKEN, null, uri, CURSOR_COLS, where.toString(),
    				new String[] {"audio/mpeg","audio/aac-3gpp", "audio/mp4", "audio/x-ms-wma"}, mSortOrder);
    	}
    	return null;
    }

    /**
     * Sets the order and starts an asynchronous query for modes 1 to 3, returning true. Any other
     * mode changes nothing and returns false. Artist order is case-sensitive, while the other keys
     * use COLLATE NOCASE.
     */
    public boolean setSortMode(int mode, String keyword) {
        boolean doQuery = false;
        switch (mode) {
            case TRACK_MENU:
                mSortMode = mode;
                mSortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
                doQuery(false, keyword);
                doQuery = true;
                break;
            case ALBUM_MENU:
                mSortMode = mode;
                mSortOrder = MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE ASC, "
                        + MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC, "
                        + MediaStore.Audio.Media.TRACK + " COLLATE NOCASE ASC";
                doQuery(false, keyword);
                doQuery = true;
                break;
            case ARTIST_MENU:
                mSortMode = mode;
                mSortOrder = MediaStore.Audio.Media.ARTIST + " ASC, "
                        + MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC, "
                        + MediaStore.Audio.Media.TRACK + " COLLATE NOCASE ASC, "
                        + MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE ASC";
                doQuery(false, keyword);
                doQuery = true;
                break;
            default:
                break;
        }
        return doQuery;
    }
    
    /**
     * Reads the _ID from mCursor's current row, so the cursor must already be moved to the tapped
     * row. Invalidating makes every visible row rebind and update its radio button.
     */
    void setSelected(Cursor cursor) {
    	Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
        long newId = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media._ID));
        mSelectedUri = ContentUris.withAppendedId(uri, newId);
        mSelectedId = newId;
        mListView.invalidateViews();
    }

	/**
	 * Posts the invalidation to the main looper so callers on any thread can request a redraw.
	 */
	@Override
	public void updateView() {
		Handler mHandler = new Handler(Looper.getMainLooper()) ;
		mHandler.post(new Runnable() {
			public void run() {
				mListView.invalidateViews();
			}
		});
	}
	
	@Override
	public void updateViewNow() {
		if(mListView != null){
			mListView.invalidateViews();
		}
	}
	@Override
	public int getBackupTouchSlop() {
		return 0;
	}
	@Override
	public void setOnItemSelectListner(VHAdapterView.OnItemSelectedListener listener) {
		if(mListView != null){
			mListView.setOnItemSelectedListener(listener);
		}
	}
	@Override
	public void setOnKeyListener(View.OnKeyListener listener) {
		//this picker doesn't support key event
	}
	/**
	 * Clears the selection id; mSelectedUri keeps its last value.
	 */
	@Override
	public void cleanSelected() {
		mSelectedId = -1;
		updateView();
	}

	/**
	 * Static, so every instance shares it. bindView and onQueryComplete both write it, and
	 * onQueryComplete scrolls to it.
	 */
	private static int position = 0;
	/**
	 * A null URI is ignored. parseId takes the last path segment as the id, so "…/media/17"
	 * selects row 17. Views are not invalidated here, so the check mark appears on the next bind.
	 */
	public void setSelected(Uri selectedUri) {
		if(selectedUri != null) {
			mSelectedUri = selectedUri;
			mSelectedId = ContentUris.parseId(selectedUri);
		}
	}
}
