package com.htc.zeroediting.ui;

import android.os.Bundle;

/**
 * Receives the player controller's events (event ids 30xx). The controllers call
 * onEvent(int, Bundle); a listener overrides either form.
 */
public abstract class ControllerListener {

    /** Returns whether the event was handled; by default it hands the event to onEvent(int, Object). */
    public boolean onEvent(int what, Bundle data) {
        onEvent(what, (Object) data);
        return false;
    }

    public void onEvent(int what, Object data) {
    }
}
