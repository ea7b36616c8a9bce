// Stand-in for the HTC Open Sense social service API (com.htc.opensense.social): a shared object (album or medium).
package com.htc.opensense.social;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public abstract class Core {
    protected String mId;
    protected String mOwnerId;
    protected String mName;
    protected String mDescription;
    protected Long mLastModified;
    private final List<Comment> mComments = new ArrayList<>();

    protected Core(String id, String ownerId, String name) {
        mId = id;
        mOwnerId = ownerId;
        mName = name;
    }

    public abstract String getType();
    public String getId() { return mId; }
    public String getOwnerId() { return mOwnerId; }
    public String getName() { return mName; }
    public String getDescription() { return mDescription; }
    public Long getLastModified() { return mLastModified; }

    public synchronized Comment[] getComments() throws RemoteException {
        return mComments.toArray(new Comment[0]);
    }

    public synchronized void addComment(String text) throws RemoteException {
        mComments.add(new Comment(text));
        mLastModified = System.currentTimeMillis();
    }
}
