package com.htc.zeroediting.service;

/**
 * A project could not be made: no photo or video of the request was usable.
 */
public class NoContentException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoContentException(String message) {
        super(message);
    }
}
