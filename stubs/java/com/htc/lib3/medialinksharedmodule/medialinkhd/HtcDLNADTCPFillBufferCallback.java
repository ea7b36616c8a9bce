// Stand-in for the HTC DLNA library's DTCP buffer callback (com.htc.lib3.medialinksharedmodule): the DTCP server asks
// for size bytes at pos of request reqId.
package com.htc.lib3.medialinksharedmodule.medialinkhd;

public interface HtcDLNADTCPFillBufferCallback {
    void onReadByteNotify(long reqId, long pos, int size);
}
