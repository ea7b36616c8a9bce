// Stand-in for the AwoX DTCP-IP middle layer's callback interface (com.awox.dtcpmiddlelayer.IDTCPServiceCB, AIDL):
// what the DTCP server reports to its client.
package com.awox.dtcpmiddlelayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDTCPServiceCB extends IInterface {
    void onServiceStartComplete() throws RemoteException;

    void onReadByteNotify(long reqId, long pos, int size) throws RemoteException;

    void onServiceEventNotify(int type, int eventCode) throws RemoteException;

    /** The local side of the callback: the client implements it and hands the binder to the service. */
    abstract class Stub extends Binder implements IDTCPServiceCB {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
