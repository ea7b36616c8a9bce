// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the platform's error with its code.
package com.drarevio.mercury.provider;

public class PhotoPlatformException extends RuntimeException {
    private final int mCode;

    public PhotoPlatformException(int code, String message) {
        super(message);
        mCode = code;
    }

    public PhotoPlatformException(int code, String message, Throwable cause) {
        super(message, cause);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public String getDecodedMessage() {
        return getMessage();
    }

    /** The exception itself when it is one, else wrapped with code 1 (its cause), or null for null. */
    public static PhotoPlatformException cast(Exception e) {
        if (e == null) {
            return null;
        }
        if (e instanceof PhotoPlatformException) {
            return (PhotoPlatformException) e;
        }
        return new PhotoPlatformException(1, String.valueOf(e.getMessage()), e);
    }
}
