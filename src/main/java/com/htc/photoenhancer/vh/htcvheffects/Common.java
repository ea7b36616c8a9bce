/*
 * Defines a checked exception that holds a message and an integer error code, both fixed at
 * construction, which toString prints together.
 */
package com.htc.photoenhancer.vh.htcvheffects;

public class Common {
    public static class CommonException extends Exception {
        private final String mMessage;
        private final int mErrorCode;

        public String toString(){
            return "Message: " + mMessage + ", error code: " + mErrorCode;
        }

        public CommonException (String message,int errorCode){
            mMessage = message;
            mErrorCode = errorCode;
        }

        public String getMessage(){
            return mMessage;
        }
    }
}
