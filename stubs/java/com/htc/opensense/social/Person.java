// Stand-in for the HTC Open Sense social service API (com.htc.opensense.social): a signed-in person; no service to look up others.
package com.htc.opensense.social;

import android.os.RemoteException;

import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkException;

public class Person {
    private final String mId;

    public Person(String id) {
        mId = id;
    }

    public Person getPerson(String id) throws SocialNetworkException, AuthenticationException, RemoteException {
        if (mId != null && mId.equals(id)) return this;
        throw new SocialNetworkException("unknown person " + id);
    }
}
