package com.htc.media.aggregator.service;

/** A service whose content needs a signed-in session; it tells whether the session is still valid. */
public interface SessionBasedService {
    boolean isSessionValid();
}
