/*
 * Holds an int meaning no mode and two string mode keys.
 */
package com.htc.album.SocialNetworkManager;

/* common entry mode ID define */
public class CommonEntryModeID{
	public final static int MODE_NONE = -1;
	public final static String MODE_ACTIVITY_ONLINEALBUMLIST = "ONLINEALBUMLIST";
	public final static String MODE_ACTIVITY_ONLINEALBUMFAKELIST = "ONLINEALBUMFAKELIST";

}
