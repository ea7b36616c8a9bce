// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the signed-in user's linked accounts by service type.
package com.drarevio.mercury.data;

import android.util.SparseArray;

public class UserData {
    private final SparseArray<UserProfile> mProfiles = new SparseArray<UserProfile>();

    public void putUserProfile(int serviceType, UserProfile profile) {
        mProfiles.put(serviceType, profile);
    }

    /** Null when no account of that service is linked. */
    public UserProfile getUserProfile(int serviceType) {
        return mProfiles.get(serviceType);
    }
}
