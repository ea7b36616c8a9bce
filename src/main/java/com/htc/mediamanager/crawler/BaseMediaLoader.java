/*
 * Base for loaders that stream media rows from a content provider one object at a time. The
 * constructor only stores the query parts. The first next() or an explicit startQuery() runs the
 * query and positions the cursor on the first row. Each next() converts the current row through
 * the subclass's getMediaObjectFromCursor and then advances. When the cursor runs out it is closed
 * and dropped, after which next() returns null. Subclasses supply the projection, the row
 * conversion and the log tag.
 */
package com.htc.mediamanager.crawler;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.media.MMPUtils;

abstract class BaseMediaLoader {

    public static int STATE_INITED = 0;
    public static int STATE_QUERYING = 1;
    public static int STATE_END = 2;

    protected Context mContext = null;    

    private Uri mUri = null;
    private String mWhere = null;
    private String[] mArgs = null;
    private String mOrderBy = null;
    private ContentResolver mContentResolver = null;
    private Cursor mCursor = null;

    /**
     * next() reads this field only to run the query lazily; getCursorCount only logs it.
     */
    private int mState = STATE_INITED;

    public BaseMediaLoader(Context context, Uri uri, String where, String[] args, String orderBy){
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mUri = uri;
        mWhere =  where;
        mArgs = args;
        mOrderBy = orderBy;
        mState = STATE_INITED;
        
        // getTag() is called here before any subclass constructor body runs, so an override must
        // not depend on subclass fields.
        LOG.D(getTag(), "[constructor] mUri = " + ((mUri != null) ? mUri.toString() : "null"));
        LOG.D(getTag(), "[constructor] mWhere = " + mWhere);
        LOG.D(getTag(), "[constructor] mArgs = " + mArgs);                
        LOG.D(getTag(), "[constructor] mOrderBy = " + mOrderBy);
    }
    
    /**
     * Enable retrieving title operation
     * @param isEnable
     */
    public void enableRetrieveTitle(boolean isEnable){
    	// Does nothing by default, subclasses override it when needed
    }    

    public void startQuery(){
        query();
        // The state is set after query() returns. An empty result, which query marks as END,
        // therefore still ends up as QUERYING. next() only checks for INITED, so the query is not
        // run again.
        mState = STATE_QUERYING;
    }

    public void close(){
        try{
            if( mCursor != null ) {
                mCursor.close();
                mCursor = null;
            }
        }catch( Exception e){
            LOG.W(getTag(), "[close] exception = " + e.getMessage());
            e.printStackTrace();
            // The reference is dropped even when close throws, so later calls see no cursor.
            mCursor = null;
        }     
        
        mState = STATE_END;
    }

    public MediaObjectEx next(){              
        if( mState == STATE_INITED ){
            startQuery();
        }
        MediaObjectEx mediaObject = null;

        if( mCursor != null ){
            // The row is converted before the cursor moves, so the row placed by moveToFirst in
            // query is the first one returned.
            mediaObject = getMediaObjectFromCursor(mCursor);                      

            boolean bMore = false;
            try{
                bMore = mCursor.moveToNext();
            } catch (Exception e) {
                LOG.D(getTag(), "[Next] Exception: " + e.toString());
            } finally {
                // Either a false move or an exception ends the stream: the cursor is closed and
                // the next call returns null.
                if (bMore == false) {
                    MMPUtils.close(mCursor);
                    mCursor = null;
                }        			
            }

        }

        return mediaObject;
    }

    protected void query(){
        // Without a resolver or a selection the query is skipped and mCursor stays null. In that
        // case next() returns null and getCursorCount returns 0.
        if( (mContentResolver == null) || (mWhere == null) ) return;

        if( mCursor != null ) {
            mCursor.close();
            mCursor = null;
        }

        // Ascending _id is used when no order string was given, which includes the null order
        // strings from MediaLoader.
        String strOrderString = "_id ASC ";
        if (mOrderBy != null) {
            strOrderString = mOrderBy;
        }

        mCursor = mContentResolver.query(mUri, 
                getProjection(), 
                mWhere, 
                mArgs, 
                strOrderString);

        if( mCursor != null ){
            int cnt = mCursor.getCount();
            LOG.D(getTag() , "[query] : cursor count = " + cnt);                   
            // An empty cursor is closed at once, so getCursorCount reports 0 and next() returns
            // null without converting any row.
            if( cnt == 0 ) {
                mCursor.close();
                mCursor = null;
                mState = STATE_END;
            }
            if( mCursor != null) {
                boolean bret = mCursor.moveToFirst();
                LOG.D(getTag(), "[query] mCursor.moveToFirst() = " + bret);
            }
        } else {
            LOG.W(getTag() , "[query] result: cursor is null");
        }
    }

    protected abstract String[] getProjection();

    protected abstract MediaObjectEx getMediaObjectFromCursor(Cursor cur);

    protected abstract String getTag();
    
    /**
     * The count comes from the current cursor, which is null once next() has consumed every row.
     * Call this before iterating to get the total.
     */
    public int getCursorCount(){
    	int count = 0;
    	if(mCursor!=null){
    		count = mCursor.getCount();
    	}
    	else{
            LOG.W(getTag(), "[getCursorCount]: mCursor is null, state = " + mState );
    	}
        LOG.I(getTag(), "[getCursorCount]: return " + count );
    	return count;
    }
}
