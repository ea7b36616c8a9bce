// Stand-in for the HTC social network client library (com.htc.socialnetwork): a failed call to a social network, with its error code (2000 and up).
package com.htc.socialnetwork;

public class SocialNetworkException extends Exception {
    private int mErrorCode;

    public SocialNetworkException(String message) {
        super(message);
    }

    public SocialNetworkException(int errorCode) {
        super("social network error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
