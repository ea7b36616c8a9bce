// Stand-in for the HTC DLNA library's error for a session cookie it cannot use (com.htc.lib3.medialinksharedmodule).
package com.htc.lib3.medialinksharedmodule.medialinkhd;

public class CookieException extends Exception {
    public CookieException(String message) {
        super(message);
    }
}
