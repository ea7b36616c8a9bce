// Stand-in for the HTC social network client library (com.htc.socialnetwork): a failed call to a social network.
package com.htc.socialnetwork;

public class SocialNetworkException extends Exception {
    public SocialNetworkException(String message) {
        super(message);
    }
}
