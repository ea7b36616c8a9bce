// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): a linked account of one service.
package com.drarevio.mercury.data;

public class UserProfile {
    public final String name;

    public UserProfile(String name) {
        this.name = name;
    }
}
