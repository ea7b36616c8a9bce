/*
 * Shows the comment thread for one online photo: a header with the owner's icon, the photo
 * thumbnail and its text, then a list of comments, with a placeholder footer when the list is
 * empty. syncExternalRequest copies the service name, user id and photo id from the launching
 * intent into mServiceInfo, and initPageComponents builds the list, header and adapter from that
 * intent. A background HeaderFetcher looks up the user and photo records and hands them over as
 * code 20004, which onMessageHandler routes to onUpdateSelf. onUpdateSelf queues the icon and
 * thumbnail downloads; their results return through onDCDLfinished, go out as code 20009 and are
 * drawn by onUpdateThumbnail. New comments are written in a separate screen and passed to the
 * adapter when that screen returns.
 */
package com.htc.album.comments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.album.LayoutConstants;
import com.htc.album.R;
import com.htc.album.SocialNetworkManager.ActivityMainBaseHost;
import com.htc.album.SocialNetworkManager.SeparatorTag;
import com.htc.album.SocialNetworkManager.comments.util.HelperUtil;
import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineItem.CacheComment;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.onlineItem.CacheUser;
import com.htc.album.onlineItem.DataCenterCallback;
import com.htc.album.onlineItem.PhotoDownloadStatusListener;
import com.htc.app.HtcProgressDialog;
import com.htc.widget.HtcListView;

/**
 * Implementing the download listener lets this activity pass itself to downloadPhotobyUrl and
 * receive the finished files in onDCDLfinished.
 */
public class ActivityMain extends ActivityMainBaseHost implements PhotoDownloadStatusListener, DataCenterCallback {

    private static final String LOG_TAG 	                    =  ActivityMain.class.getName();

    protected HtcListView mListView 						    = null;
    protected TextView 	  mImgBtnEdit 					        = null;
    private OnlineDataCenter mDataCenter 					    = null;

    private Intent mIntent 									    = null;
    private ListViewAdapterSNComments mAdapter                  = null;
    /**
     * Downloaded photo thumbnail owned by this activity: it is recycled when a newer thumbnail
     * replaces it and again in onDestroy.
     */
    private Bitmap mBmpUser 									= null;
    private Bitmap mBmpPhoto 									= null;
    /**
     * Placeholder bitmap used in the header text until a real thumbnail arrives; it is loaded once
     * in setHeaderView and recycled in onDestroy.
     */
    private Bitmap mBmpPhotoDefault 							= null;
    private View mViewuser 									    = null;
    private View mViewEmpty 									= null;
    private TextView mTxtHeader 								= null;
    private TextView mTxtSubHeader                              = null;
    private ImageView mImgViewUser 							    = null;
    /**
     * At most one fetcher per activity: setHeaderView creates it only when none exists, and
     * onDestroy cancels and drops it.
     */
    private HeaderFetcher mThreadHeaderFetcher 				    = null;
    /**
     * Copy of the "launch_key" extra read in onCreate; onResume finishes the activity whenever it
     * is false.
     */
    private boolean mLaunchKey                                  = false;

    /**
     * Looks up the user and photo records off the UI thread and delivers both in one bundle, so
     * the page does not wait on the data center.
     */
    private class HeaderFetcher extends Thread{

        /**
         * Set by cancel from another thread and checked after each lookup, so a lookup that is
         * already running still completes.
         */
        private boolean mIsStop 							    = false;
        public HeaderFetcher(){
            setName("HeaderFetcher");
        }

        public void cancel(){
            mIsStop = true;
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, "[HTCAlbum][comments:HeaderFetcher][run]: Begin");

            // Without service info there are no ids to look up, so nothing is posted and the
            // header keeps its placeholder.
            if(null == mServiceInfo){
                Log.w(LOG_TAG, "[HTCAlbum][comments:HeaderFetcher][run]: no service info...");
                return;
            }

            CacheUser cacheuser 		    = null;
            CachePhoto cachephoto			= null;
            try{
                //## Get user information
                Log.d(LOG_TAG, "[HTCAlbum][comments:HeaderFetcher][run]: getUserById...");
                cacheuser = mDataCenter.getUserById(mServiceInfo.mUserID);
                // A cancel that arrives during the user lookup ends the thread here, and nothing
                // is posted.
                if(true == mIsStop){
                    Log.w(LOG_TAG, "[HTCAlbum][comments:HeaderFetcher][run]: Stop return1..");
                    return;
                }

                //## Get photo information
                Log.d(LOG_TAG, "[HTCAlbum][comments:HeaderFetcher][run]: getPhotoByID...");
                cachephoto = mDataCenter.getPhotoByID(mServiceInfo.mPhotoID);
                if(true == mIsStop){
                    Log.w(LOG_TAG, "[HTCAlbum][comments:HeaderFetcher][run]: Stop return2..");
                    return;
                }

            }catch(Exception ex){
                // An exception from either lookup is logged and the thread still posts what it
                // has; for example, a failed photo lookup sends the user with a null photo, and
                // onUpdateSelf then queues only the icon download.
                Log.e(LOG_TAG, "[HTCAlbum][comments:HeaderFetcher][run]: error retrieving user ");
            }

            if(cacheuser != null){
                Log.d(LOG_TAG, "[HTCAlbum][comments:HeaderFetcher][run]: " + cacheuser.getName());
            }
            if(cachephoto != null){
                Log.d(LOG_TAG, "[HTCAlbum][comments:HeaderFetcher][run]: " + cachephoto.getId());
            }

            // Either entry may be null; onUpdateSelf checks each one before using it.
            Bundle retBundle = new Bundle();
            retBundle.putParcelable("cacheuser", cacheuser);
            retBundle.putParcelable("comment_photo", cachephoto);
            onUIUpdateNotify(20004, retBundle);
            Log.d(LOG_TAG, "[HTCAlbum][comments:HeaderFetcher][run]: End");
        }
    }

    /**
     * Opens the write-comment screen; request code 14 is the one onActivityResult checks for.
     */
    private View.OnClickListener mClickListener_EditComment = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignored while the comment cacher is updating, so a new comment cannot be started in
            // the middle of a refresh.
            if(true == mAdapter.getCommentCacher().isUpdating()){
                return;
            }

            Intent gotoIntent = new Intent();
            gotoIntent.setClass(ActivityMain.this, ActivityMainWriteComment.class);
            ActivityMain.this.startActivityForResult(gotoIntent, 14);
        }
    };

    /**
     * Avatar tap handler: opens the owner's profile tab, and only for the "facebook" service.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(null == mServiceInfo.mServiceName){
                return;
            }
            // mUserName is filled by onUpdateSelf only once the fetched user matches the requested
            // id, so a tap before that returns early.
            if(true == mServiceInfo.mServiceName.equals("facebook")){
                // Take me to facebook Profile page
                if(mServiceInfo.mUserName == null || mServiceInfo.mUserName.length() <= 0){
                    Log.w(LOG_TAG, "[HTCAlbum][comments:ActivityMain][mOnClickListener]: Not ready!");
                    return;
                }

                Intent launchProfileAppIntent = new Intent();
                launchProfileAppIntent.setComponent(new ComponentName("com.htc.socialnetwork.facebook", "com.htc.socialnetwork.facebook.FacebookProfileTab"));
                launchProfileAppIntent.putExtra("com.facebook.theuserid", mServiceInfo.mUserID);
                launchProfileAppIntent.putExtra("com.facebook.theusername", mServiceInfo.mUserName);
                launchProfileAppIntent.putExtra("com.facebook.theusericon", mServiceInfo.mPhotoID);
                startActivity(launchProfileAppIntent);
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onCreate]: Begin");

        // The platform requires window features to be requested before setContentView adds any
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comments_view);

        super.onCreate(icicle);

        Intent intent = getIntent();
        // A missing extra defaults to false, which makes onResume finish the activity.
        mLaunchKey = intent.getBooleanExtra("launch_key", false);
        Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onCreate]: key: " + mLaunchKey);
    }

    @Override
    public void onResume(){
        super.onResume();

        // The page closes when any of these holds: no service info, no service name, or a launch
        // key that is false, including one cleared by onDestroy.
        if(null == mServiceInfo || null == mServiceInfo.mServiceName
                || mLaunchKey == false){
            Log.w(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onResume]: No service info!! ");
            finish();
            return;
        }

        // The background sync starts only while the adapter reports that it is not initialized, so
        // later resumes do not start another one.
        if(false == mAdapter.IsInitialized()){
            mAdapter.syncBackgroundService(mServiceInfo.mServiceName, getUIHandler());
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Releases in this order: stop the fetcher, destroy the adapter, recycle the three bitmaps,
     * then unbind the data center.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onDestroy]: Begin");

        Intent intent = getIntent();
        // Writes false into this activity's own Intent object, so any later read of launch_key
        // from that same object sees false and onResume finishes.
        intent.putExtra("launch_key", false);

        if(null != mThreadHeaderFetcher){
        // cancel only sets the flag and the thread is not joined, so a lookup in progress finishes
        // in the background.
        mThreadHeaderFetcher.cancel();
        mThreadHeaderFetcher = null;
        }

        if(null != mAdapter){
            mAdapter.onDestroy();
            mAdapter = null;
        }

        if(null != mBmpUser){
        mBmpUser.recycle();
        mBmpUser = null;
        }

        if(null != mBmpPhoto){
        mBmpPhoto.recycle();
        mBmpPhoto = null;
        }

        if(null != mBmpPhotoDefault){
        mBmpPhotoDefault.recycle();
        mBmpPhotoDefault = null;
        }

        // The unbind runs only if initPageComponents obtained a data center.
        if(null != mDataCenter){
            OnlineDataCenter.unbindContext(this);
            mDataCenter = null;
        }
        Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onDestroy]: End");
    }

    /**
     * Handles the result of the write-comment screen started with request code 14; results without
     * data are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(14 == requestCode && null != data){
            String szComment = data.getStringExtra("comment_text");
            // Null or empty text is dropped, so the adapter never receives a blank comment.
            if(null != szComment && szComment.length() > 0){
                if(null != mServiceInfo.mPhotoID){
                    Bundle argument = new Bundle();
                    argument.putString("comment_photo", mServiceInfo.mPhotoID);
                    argument.putString("comment_text", szComment);
                    // The adapter gets the text and the target photo id together in one bundle
                    // under code 20018; this method does not change the list itself.
                    mAdapter.onDataUpdateNotify(20018, argument, 0);
                }
            }
        }
    }

    /**
     * Opens the author's profile when a comment row is tapped; only the "facebook" service has
     * this feature.
     */
    @Override
    protected void onListItemClick(final HtcListView l, final View v, final int position, final long id) {
        if(null == mServiceInfo || null == mServiceInfo.mServiceName){
            return;
        }
        if(false == mServiceInfo.mServiceName.equals("facebook")){
            // only facebook has this feature required..
            return;
        }

        Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onListItemClick]: " + position);

        // The header and the empty footer are tagged SEPARABLE_SINGLE in this class, so they fail
        // this test and never reach the lookup; a comment row at position 3 reads cacher item 2.
        if(SeparatorTag.SEPARABLE_BREAKER == v.getTag() || SeparatorTag.SEPARABLE_MIDDLE == v.getTag()){
            // the header view takes the first list position
            CacheComment cacheitemcomment	= (CacheComment)mAdapter.getCommentCacher().getItem(position - 1);
            if(null != cacheitemcomment){
                // The author record comes from the adapter's cacher by the comment's author id; if
                // it is not cached yet, the tap only logs.
                final CacheUser cacheuser	= mAdapter.getCommentCacher().getUser(cacheitemcomment.getFromId());

                if(null != cacheuser){
                    Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onListItemClick]: " + cacheuser.getId());
                    HelperUtil.gotoFacebookProfileTab(ActivityMain.this, cacheitemcomment.getFromId(), cacheuser.getName(), cacheuser.getBuddyIconUrl());
                }else{
                    Log.w(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onListItemClick]: Not ready: " + cacheitemcomment.getFromId());
                }
            }
        }
    }

    /**
     * Copies the request from the launching intent into mServiceInfo and keeps the intent in
     * mIntent for initPageComponents to read.
     */
    @Override
    public void syncExternalRequest() {
        mIntent = getIntent();

        if(null != mIntent){
            String szServiceName 	= mIntent.getStringExtra("servicetype");
            String szUserID      	= mIntent.getStringExtra("itemId");
            String szPhotoID     	= mIntent.getStringExtra("photoId");

            Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][syncExternalRequest]: service:       " + szServiceName);
            Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][syncExternalRequest]: userID:       " + szUserID);
            Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][syncExternalRequest]: photoID:     " + szPhotoID);

            // All three extras are needed; if any is missing, mServiceInfo is left as it was, and
            // if it is still null, onResume finishes the activity.
            if(null != szServiceName && null != szUserID && null != szPhotoID){

                // An existing ServiceInfo is reused, so fields not set here, such as mUserName and
                // mPhoto, keep their earlier values.
                if(null == mServiceInfo){
                    mServiceInfo 				= new ActivityMainBaseHost.ServiceInfo();
                }
                if(null != mServiceInfo){
                    mServiceInfo.mServiceName 	= szServiceName;
                    mServiceInfo.mUserID		= szUserID;
                    mServiceInfo.mPhotoID		= szPhotoID;
                }

            }
        }
    }

    @Override
    public void RelayoutPageView(boolean bIsEmpty) {
    }

    /**
     * Reads mIntent, so syncExternalRequest must run first; otherwise the data-center call throws,
     * the error is logged and mDataCenter stays null.
     */
    @Override
    public void initPageComponents() {
        mListView = (HtcListView) findViewById(android.R.id.list);
        // A cache color hint equal to the solid background lets the list draw its scrolling cache
        // in that same color.
        mListView.setCacheColorHint(Color.WHITE);
        mListView.setBackgroundColor(Color.WHITE);

        mImgBtnEdit = (TextView) findViewById(R.id.cmd_bar_text_1x1);

        // The command button may be missing from the layout, and then the page has no way to start
        // a new comment.
        if(null != mImgBtnEdit){
            Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][initPageComponents]: setOnClickListener");
            mImgBtnEdit.setOnClickListener(mClickListener_EditComment);
            mImgBtnEdit.setClickable(true);
        }

        // loader dc & init
        if(null == mDataCenter){
            // A failed lookup is only logged; mDataCenter stays null, and onUpdateSelf and
            // onDCDLfinished then skip their data-center work.
            try{
                mDataCenter = OnlineDataCenter.getDataCenter(mIntent.getStringExtra("servicetype"), this);
            }catch(Exception e){
                Log.e(LOG_TAG, "[HTCAlbum][comments:ActivityMain][initPageComponents]: " + e.getMessage());
            }
        }

        // The header is added before the setAdapter call below, so it is in place when the adapter
        // is attached and takes list position 0.
        setHeaderView();

        // The adapter receives the same data center, which may be null.
        mAdapter = new ListViewAdapterSNComments(this, mDataCenter);
        mAdapter.setItemRequest(mIntent);

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onHandleDataLoadPrepareItem(boolean isForce) {
        // do nothing...
    }

    @Override
    public void setActivityTitle() {
        // do nothing...
    }

    @Override
    public void onHandleDoInBackground() {
        // do nothing...
    }

    @Override
    public void onNotifyDataLoadComplete(Object result) {
        // do nothing...
    }

    /**
     * Inflates the header view once into mViewuser, adds it to the list, starts the background
     * fetch, and shows the header text with the placeholder bitmap until real data arrives.
     */
    @Override
    public void setHeaderView() {

        LayoutInflater Inflater = LayoutInflater.from(this);

        if(null == mViewuser){
            mViewuser = Inflater.inflate(R.layout.comments_view_user, mListView, false);
        }
        if(null == mImgViewUser){
            mImgViewUser = (ImageView)mViewuser.findViewById(R.id.comments_user_image);
            mImgViewUser.setOnClickListener(mOnClickListener);
        }

        // SEPARABLE_SINGLE keeps onListItemClick from treating the header as a comment row.
        mViewuser.setTag(SeparatorTag.SEPARABLE_SINGLE);
        // Passing false for isSelectable means the header cannot be selected in the list.
        mListView.addHeaderView(mViewuser, null, false);

        // Starts at most one fetcher; its results come back as code 20004.
        if(mBmpUser == null){
            if(mThreadHeaderFetcher == null){
                mThreadHeaderFetcher = new HeaderFetcher();
                mThreadHeaderFetcher.start();
            }
        }
        if(mBmpPhotoDefault == null){
            mBmpPhotoDefault = HelperUtil.getResourceBitmap(getApplicationContext(), R.drawable.com_htc_scalable_photo_album_service);
        }

        // set content
        mTxtHeader = (TextView)mViewuser.findViewById(R.id.comments_view_user_text);
        // No user, title or description is known yet, so all three are passed as null with the
        // placeholder bitmap.
        if(null != mTxtHeader){
            mTxtHeader.setText(HelperUtil.getFormatedPhotoContent(this, mBmpPhotoDefault, null, null, null));
        }

        mTxtSubHeader = (TextView)mViewuser.findViewById(R.id.comments_user_name);
    }

    /**
     * Shows or hides the "no comments" footer; onMessageHandler calls it with the Boolean carried
     * by code 10080.
     */
    public void setFooterView(boolean isEmpty) {
        Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][setFooterView]: Begin");

        LayoutInflater Inflater = LayoutInflater.from(this);
        // Inflated once and reused, so adding and removing always act on the same view.
        if(null == mViewEmpty){
            mViewEmpty = Inflater.inflate(R.layout.comments_empty, mListView, false);
            // Tagged SEPARABLE_SINGLE so that onListItemClick ignores taps on it.
            mViewEmpty.setTag(SeparatorTag.SEPARABLE_SINGLE);
        }

        if(true == isEmpty){
            mListView.addFooterView(mViewEmpty, null, false);
        }else{
            mListView.removeFooterView(mViewEmpty);
        }

        Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][setFooterView]: End");
    }

    /**
     * Only id 10020 builds a dialog; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(final int nID) {
        Dialog dialog 			=  null;

        switch(nID){
            case 10020:
                dialog 			= new HtcProgressDialog(this);
                // The loading text is the comment_loading resource with the service name formatted
                // into it.
                String txtLoading = String.format(getResources().getString(R.string.comment_loading), mServiceInfo.mServiceName);
                ((HtcProgressDialog)dialog).setMessage(txtLoading);
                ((HtcProgressDialog)dialog).setOnKeyListener(
                        new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // The Back key posts 10021 and closes the page; any other key
                                // returns false, so the dialog handles it in the normal way.
                                boolean result = false;
                                switch(keyCode){
                                    case KeyEvent.KEYCODE_BACK:
                                        //## cancel
                                        onUIUpdateNotify(10021, null);

                                        //## finish
                                        finish();
                                        result = true;
                                        break;
                                }
                                return result;
                            }
                        }
                );
                break;

            default:
                break;
        }

        return dialog;
    }

    /**
     * Dispatches UI messages by code; any code not listed here goes to the base handler.
     */
    @Override
    public void onMessageHandler(final Message msg) {
        switch (msg.what) {
            case 10080:
                // msg.obj must be a Boolean: true adds the empty footer and false removes it.
                if(true == (Boolean)msg.obj){
                    setFooterView(true);
                }else{
                    setFooterView(false);
                }
                break;

            // The bundle posted by HeaderFetcher.
            case 20004:
                onUpdateSelf(msg.obj);
                break;

            // Bitmaps posted by onDCDLfinished.
            case 20009:
                onUpdateThumbnail(msg.obj);
                break;

            case 20017:
                if(null != mAdapter){
                    // Scrolling happens only when there is at least one item, since an empty list
                    // has no comment to show. The header takes list position 0.
                    if(0 < mAdapter.getCount()){
                        // Example: with three comments, the rows sit at positions 1 to 3, so
                        // setSelection(3) brings the last comment into view.
                        mListView.setSelection(mAdapter.getCount());
                    }
                }
                break;

            default:
                super.onMessageHandler(msg);
                break;
        }
    }

    @Override
    public void onDownloadStatusChanged(int status) {
        // do nothing..
    }

    @Override
    public void onDCDLError(Exception error, Bundle bundle) {
        // do nothing..
    }

    /**
     * Turns a finished download into a bitmap and posts it as 20009 under the same key that tagged
     * the request, which is the key onUpdateThumbnail reads.
     */
    @Override
    public void onDCDLfinished(final CachePhoto photo, final String path, final Bundle bundle) {
        if(null == mDataCenter || null == bundle){
            return;
        }

        Bitmap btmp = null;
        // The user icon key is checked first; a bundle that has neither key is ignored.
        if(null != bundle.getString("onlineitem_user")){
            // Icons are cut to a square of SQR_THUMBNAIL_SIZE, while photo thumbnails go through
            // loadCommentBitmap instead.
            btmp = mDataCenter.loadSquareBitmap(path, LayoutConstants.SQR_THUMBNAIL_SIZE);
            if(null != btmp){
                Bundle _bundle = new Bundle();
                _bundle.putParcelable("onlineitem_user", btmp);
                // A null bitmap posts nothing, so the header keeps the image it already shows.
                onUIUpdateNotify(20009, _bundle);
            }
        }else if(null != bundle.getString("comment_photo")){
            btmp = mDataCenter.loadCommentBitmap(path);
            if(null != btmp){
                Bundle _bundle = new Bundle();
                _bundle.putParcelable("comment_photo", btmp);
                onUIUpdateNotify(20009, _bundle);
            }
        }
    }

    /**
     * Handles the HeaderFetcher bundle: stores the user name and photo record, queues the icon and
     * thumbnail downloads, and redraws the header text with the placeholder bitmap.
     */
    public void onUpdateSelf(final Object obj){
        Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onUpdateSelf]: ");

        if(null != mServiceInfo ){

            String szPhotoContent = null;
            String szPhotoTitle   = null;

            // from thread case & #onlineitem_user from message handler
            Bundle bundle        = (Bundle)obj;
            // obj must be the Bundle built by HeaderFetcher, and either entry may be null.
            CacheUser cacheuser				= (CacheUser) bundle.getParcelable("cacheuser");
            CachePhoto cachephoto   	    = (CachePhoto) bundle.getParcelable("comment_photo");
            // Without a data center no downloads are queued, but the header text below is still
            // refreshed.
            if(null != mDataCenter){
                //## Loading user's thumbnail
                if(cacheuser != null && cacheuser != null && mServiceInfo.mUserID != null && mServiceInfo.mUserID.equals(cacheuser.getId())){
                    // Put to DL queue
                    mServiceInfo.mUserName = cacheuser.getName();
                    // The key tells onDCDLfinished which kind of download finished; the id check
                    // above drops a user record that does not match the requested user.
                    Bundle _bundle = new Bundle();
                    _bundle.putString("onlineitem_user", cacheuser.getBuddyIconUrl());
                    mDataCenter.downloadPhotobyUrl(cacheuser.getBuddyIconUrl(), this, _bundle);
                }

                //## Loading photo thumbnail
                if(cachephoto != null && cachephoto != null && mServiceInfo.mPhotoID != null && mServiceInfo.mPhotoID.equals(cachephoto.getId())){
                    // Put to DL queue
                    mServiceInfo.mPhoto = cachephoto;

                    // The photo record is stored only when its id matches the requested photo; its
                    // thumbnail URL is then queued under the photo key.
                    Bundle _bundle = new Bundle();
                    _bundle.putString("comment_photo", mServiceInfo.mPhoto.getThumbUrl());
                    mDataCenter.downloadPhotobyUrl(mServiceInfo.mPhoto.getThumbUrl(), this, _bundle);
                }

            }

            // Update the page data
            String szUserName  		= mServiceInfo.mUserName;
            // Without a photo record, the title and description stay null.
            if(mServiceInfo.mPhoto != null){
                szPhotoContent = mServiceInfo.mPhoto.getDescription();
                szPhotoTitle   = mServiceInfo.mPhoto.getTitle();
            }

            // The header layout depends on the service: "facebook" shows the name and title, and
            // "flickr" shows the name, description and title; any other name leaves the header
            // text unchanged.
            if(mServiceInfo.mServiceName != null){
                if(mServiceInfo.mServiceName.equals("facebook") == true){
                    mTxtHeader.setText(HelperUtil.getFormatedPhotoContent(ActivityMain.this, mBmpPhotoDefault, szUserName, szPhotoTitle, null));
                }else if(mServiceInfo.mServiceName.equals("flickr") == true){
                    mTxtHeader.setText(HelperUtil.getFormatedPhotoContent(ActivityMain.this, mBmpPhotoDefault, szUserName, szPhotoContent, szPhotoTitle));
                }
            }
        }
    }

    /**
     * Draws one downloaded bitmap from a 20009 bundle: a user icon goes into the avatar view, and
     * a photo thumbnail becomes mBmpPhoto and replaces the placeholder in the header text.
     */
    public void onUpdateThumbnail(final Object obj){
        if(null != mServiceInfo ){

            // from thread case & #onlineitem_user from message handler
            Bundle bundle       = (Bundle)obj;

            String szPhotoContent = null;
            String szPhotoTitle   = null;
            String szLastUpdate  	= null;

            // Update the page data
            String szUserName  		= mServiceInfo.mUserName;
            if(mServiceInfo.mPhoto != null){
                szPhotoContent = mServiceInfo.mPhoto.getDescription();
                szPhotoTitle   = mServiceInfo.mPhoto.getTitle();
                // The last-update text exists only when there is a photo record; otherwise the
                // sub-header is later set to null.
                szLastUpdate  	= mServiceInfo.mPhoto.getTimeLastUpdate(this);
            }

            // The user icon key is checked first; each bundle from onDCDLfinished carries only one
            // of the two keys.
            Bitmap btmp			= (Bitmap) bundle.getParcelable("onlineitem_user");
            if(null != btmp){
                Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onUpdateThumbnail]: KEY_ONLINEITEM_USER");

                // The icon bitmap goes only to the view; this class keeps no field for it and
                // never recycles it.
                mImgViewUser.setImageBitmap(btmp);

                if(mServiceInfo.mServiceName != null){
                    if(mServiceInfo.mServiceName.equals("facebook") == true){
                        // The header is rebuilt with the downloaded photo if one has already
                        // arrived, and with the placeholder if not, so the icon arriving second
                        // does not erase the thumbnail.
                        if(mBmpPhoto != null){
                            mTxtHeader.setText(HelperUtil.getFormatedPhotoContent(ActivityMain.this, mBmpPhoto, szUserName, szPhotoTitle, null));
                        }else{
                            mTxtHeader.setText(HelperUtil.getFormatedPhotoContent(ActivityMain.this, mBmpPhotoDefault, szUserName, szPhotoTitle, null));
                        }
                    }else if(mServiceInfo.mServiceName.equals("flickr") == true){
                        if(mBmpPhoto != null){
                            mTxtHeader.setText(HelperUtil.getFormatedPhotoContent(ActivityMain.this, mBmpPhoto, szUserName, szPhotoContent, szPhotoTitle));
                        }else{
                            mTxtHeader.setText(HelperUtil.getFormatedPhotoContent(ActivityMain.this, mBmpPhotoDefault, szUserName, szPhotoContent, szPhotoTitle));
                        }
                    }
                }
            }else{
                btmp = (Bitmap) bundle.getParcelable("comment_photo");
                if(null != btmp){
                    Log.d(LOG_TAG, "[HTCAlbum][comments:ActivityMain][onUpdateThumbnail]: KEY_COMMENT_PHOTO");
                    // The previous thumbnail is recycled before the new one is stored, so only one
                    // downloaded photo bitmap is held at a time.
                    if(mBmpPhoto != null){
                        mBmpPhoto.recycle();
                        mBmpPhoto = null;
                    }

                    mBmpPhoto = btmp;

                    // Uses the same service-specific layout as onUpdateSelf, but with the
                    // downloaded thumbnail in place of the placeholder.
                    if(mServiceInfo.mServiceName != null){
                        if(mServiceInfo.mServiceName.equals("facebook") == true){
                            mTxtHeader.setText(HelperUtil.getFormatedPhotoContent(ActivityMain.this, mBmpPhoto, szUserName, szPhotoTitle, null));
                        }else if(mServiceInfo.mServiceName.equals("flickr") == true){
                            mTxtHeader.setText(HelperUtil.getFormatedPhotoContent(ActivityMain.this, mBmpPhoto, szUserName, szPhotoContent, szPhotoTitle));
                        }
                    }

                    // set time
                    mTxtSubHeader.setText(szLastUpdate);
                }
            }
        }
    }
}
