/*
 * Logs an exception, starting with the method name when one is given. If
 * PhotoPlatformException.cast yields a platform exception, it also logs the error code and a
 * message. For code 1 the message comes from the cause; otherwise it comes from getDecodedMessage.
 */
package com.htc.mediamanager.cloud.utils;

import com.drarevio.mercury.provider.PhotoPlatformException;
import com.htc.mediamanager.LOG;

public class PPUtils {
    public static void dumpPPException(String tag, String methodname, Exception ex) {
        if (methodname != null)
            LOG.E(tag, " (" + methodname + ") has an exception");
        PhotoPlatformException ppException = PhotoPlatformException.cast(ex);
        if (ppException != null) {
            int errorCode = ppException.getCode();
            String errorMsg = (errorCode == 1) ? ppException.getCause().getMessage() : ppException.getDecodedMessage();
            LOG.E(tag, String.format("PP Error code:%d, Error msg:%s", errorCode, errorMsg));
        }
    }
}
