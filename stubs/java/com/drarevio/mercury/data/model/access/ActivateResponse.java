// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the access server's answer: access granted or not, and for how many seconds.
package com.drarevio.mercury.data.model.access;

public class ActivateResponse {
    public final boolean access;
    public final long duration;

    public ActivateResponse(boolean access, long duration) {
        this.access = access;
        this.duration = duration;
    }
}
