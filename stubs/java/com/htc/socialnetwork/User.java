// Stand-in for the HTC social network client library (com.htc.socialnetwork): a social network user (a friend).
package com.htc.socialnetwork;

import java.util.List;

public class User {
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
