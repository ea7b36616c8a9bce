// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the platform's user, sync and link events.
package com.drarevio.mercury;

public interface PhotoPlatformListener {
    void onUserStateChanged(int userState);

    void onSyncStateChanged(boolean inSync);

    void onLinkStateChanged(boolean processing, int serviceType);

    void onLinkStateChanged(int serviceType, String sourceId, int linkState);
}
