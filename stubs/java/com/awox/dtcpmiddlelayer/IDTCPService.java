// Stand-in for the AwoX DTCP-IP middle layer's service interface (com.awox.dtcpmiddlelayer.IDTCPService, AIDL): the
// server that streams DTCP-protected content. No such service runs here.
package com.awox.dtcpmiddlelayer;

import android.os.IInterface;
import android.os.RemoteException;

public interface IDTCPService extends IInterface {
    void stopDTCPServer() throws RemoteException;
}
