// Stand-in for the HTC social network client library (com.htc.socialnetwork): the account is not signed in.
package com.htc.socialnetwork;

public class AuthenticationException extends Exception {
    public AuthenticationException() {
        super("not signed in");
    }

    public AuthenticationException(String message) {
        super(message);
    }
}
