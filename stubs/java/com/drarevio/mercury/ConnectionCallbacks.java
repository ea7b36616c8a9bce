// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the client's connection callbacks.
package com.drarevio.mercury;

public interface ConnectionCallbacks {
    void onConnected();

    void onDisconnected();
}
