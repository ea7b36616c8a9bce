/*
 * Checked exception that adds no fields or behaviour; its four constructors pass an optional
 * detail message and cause straight to Exception, so callers must declare or catch it.
 */
package com.htc.zeroediting.service;

public class PlayListGenerationException extends Exception {

    private static final long serialVersionUID = -5210397458727311729L;

    public PlayListGenerationException() {
        super();
    }

    public PlayListGenerationException(String detailMessage) {
        super(detailMessage);
    }

    public PlayListGenerationException(Throwable throwable) {
        super(throwable);
    }

    public PlayListGenerationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
