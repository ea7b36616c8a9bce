package com.htc.album.SocialNetworkManager;

/* common context menu ID define */
public class CommonMenuID{
	public final static int UNKNOWN = -1;
	/**
	 * 10000 equals CommonMessageID.LOGIN_SERVICE, so menu ids and message ids must be matched
	 * separately.
	 */
	public final static int REFRESH = 10000;
	
}
