/*
 * Integer codes shared by this package's handlers as Message.what values.
 */
package com.htc.album.SocialNetworkManager;

/* common message id list */
public class CommonMessageID{
	/**
	 * Login codes are not declared in numeric order; each value must stay unique, because handlers
	 * switch on them.
	 */
	public final static int LOGIN_SERVICE 					= 10000;
	public final static int LOGIN_FAILED					= 10003;
	public final static int LOGIN_NOCHANGE					= 10005;
	public final static int LOGIN_SUCCESS					= 10002;
	public final static int LOGIN_CHANGED					= 10004;
	/**
	 * The two base activities also use this value as the load dialog's ID, and HIDE_LOADDIALOG
	 * removes that dialog.
	 */
	public final static int SHOW_LOADDIALOG					= 10020;
	public final static int HIDE_LOADDIALOG					= 10021;
	public final static int ERROR_NO_CONNECTION				= 10060;
	public final static int ERROR_NO_SERVICE				= 10061;
	public final static int ERROR_TIMEDOUT					= 10062;
	public final static int ERROR_NO_LIST					= 10080;
	public final static int ERROR_NO_FRIENDLIST				= 10081;
	public final static int ERROR_NO_ALBUMLIST				= 10082;
	public final static int REQUEST_SYNCACCOUNT				= 20000;
	public final static int REQUEST_FRIENDSLIST		 		= 20001;
	public final static int REQUEST_ALBUMLIST				= 20002;
	public final static int REQUEST_PHOTOLIST				= 20003;
	/**
	 * Sits out of numeric order but does not collide with the SYNC range from 20004 to 20017.
	 */
	public final static int REQUEST_SET_COMMENT				= 20018;
	public final static int SYNC_SELF 						= 20004;
	public final static int SYNC_LIST 						= 20005;	
	public final static int SYNC_FRIENDSLIST		 		= 20006;
	public final static int SYNC_ALBUMLIST					= 20007;
	public final static int SYNC_PHOTOLIST					= 20008;
	public final static int SYNC_PHOTO						= 20009;
	public final static int SYNC_UISTATE_IDLE 				= 20010;
	public final static int SYNC_UISTATE_SCROLLING 			= 20011;	
	public final static int SYNC_UISYNC_PARENT 				= 20012;	
	/**
	 * These two codes drive the load cycle: SYNC_DATA starts it and SYNC_DATA_COMPLETE ends it.
	 */
	public final static int SYNC_DATA 						= 20013;	
	public final static int SYNC_DATA_COMPLETE 				= 20014;	 
	public final static int SYNC_USER						= 20015;	 
	public final static int SYNC_DATASETCHANGE				= 20016;	
	public final static int SYNC_LATEST_ITEM                = 20017;    
	public final static int SYNC_PHOTO_FINISH               = 30000;

}
