// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the signed-in user's linked accounts by service type.
package com.drarevio.mercury.data;

public class UserData {
    /** Null: no account of any service is linked (no one is signed in here). */
    public UserProfile getUserProfile(int serviceType) {
        return null;
    }
}
