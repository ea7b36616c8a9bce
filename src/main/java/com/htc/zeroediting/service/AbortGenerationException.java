/*
 * Checked exception with no state of its own; each constructor forwards an optional detail message
 * and cause unchanged to Exception, so callers must declare or catch it.
 */
package com.htc.zeroediting.service;

public class AbortGenerationException extends Exception {

    private static final long serialVersionUID = -5210397458727311729L;

    public AbortGenerationException() {
        super();
    }

    public AbortGenerationException(String detailMessage) {
        super(detailMessage);
    }

    public AbortGenerationException(Throwable throwable) {
        super(throwable);
    }

    public AbortGenerationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
