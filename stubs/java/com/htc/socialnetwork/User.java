// Stand-in for the HTC social network client library (com.htc.socialnetwork): a social network user (a friend).
package com.htc.socialnetwork;

import android.net.Uri;

import java.util.List;

public class User {
    /** The client's table of users (friends), with their "selected" flag. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.htc.socialnetwork/users");

    public String id;
    public String userName;
    public String fullName;
    public String buddyIconURL;
    public List<User> friends;

    public String getId() { return id; }
    public String getUserName() { return userName; }
    public String getFullName() { return fullName; }
    public String getBuddyIconURL() { return buddyIconURL; }
    public List<User> getFriends() { return friends; }
}
