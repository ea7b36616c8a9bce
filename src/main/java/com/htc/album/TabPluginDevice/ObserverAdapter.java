package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

/**
 * A scene adapter that watches its data: a change seen while the scene was away is remembered,
 * so the next refresh reloads even when nothing else asks for it.
 */
public abstract class ObserverAdapter extends SceneAdapter {
    private boolean mObservedDataChange = false;

    protected ObserverAdapter(Context context, Handler messageQueue, int adapterID, Bundle extras) {
        super(context, messageQueue, adapterID, extras);
    }

    public void setObservedDataChange() {
        mObservedDataChange = true;
    }

    public boolean isObservedDataChange() {
        return mObservedDataChange;
    }

    @Override
    public void load() {
        mObservedDataChange = false;
        super.load();
    }
}
