// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): an access request's error (HTTP status or internal code, and reason).
package com.drarevio.mercury;

public class AccessControlError {
    public final int code;
    public final String message;

    public AccessControlError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
