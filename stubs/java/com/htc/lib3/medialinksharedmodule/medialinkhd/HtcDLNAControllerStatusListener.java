// Stand-in for the HTC DLNA library's renderer controller listener (com.htc.lib3.medialinksharedmodule).
package com.htc.lib3.medialinksharedmodule.medialinkhd;

import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;

public interface HtcDLNAControllerStatusListener {
    void onPlayStateChanged(int state);

    void onUpdatePosition(int position);

    void onItemDetailsUpdated(long index, DLNAContentItemDetails details);

    void onError(String rendererId, int errorId, String errorMessage);
}
