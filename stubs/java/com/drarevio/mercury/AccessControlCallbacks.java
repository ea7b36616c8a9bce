// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the answer of an access request.
package com.drarevio.mercury;

import com.drarevio.mercury.data.model.access.ActivateResponse;

public interface AccessControlCallbacks {
    void onResponse(ActivateResponse response, AccessControlError error);
}
