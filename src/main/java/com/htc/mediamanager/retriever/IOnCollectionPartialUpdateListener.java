package com.htc.mediamanager.retriever;

import com.htc.lib1.mediamanager.Collection;

import java.util.ArrayList;

/** Receives the collections loaded so far while a load is still running. */
public interface IOnCollectionPartialUpdateListener {
    void onUpdate(ArrayList<Collection> partialList);
}
