// Stand-in for the HTC social network client library (com.htc.socialnetwork): gives the client of a named service ("facebook", "flickr").
package com.htc.socialnetwork;

import android.content.Context;

public class SocialNetworkFactory {
    public static SocialNetworkClient getSNClientByName(String name, Context context) throws SocialNetworkException {
        if (!"facebook".equals(name) && !"flickr".equals(name)) {
            throw new SocialNetworkException(2000);
        }
        return new SocialNetworkClient(name);
    }

    /** The factory keeps no clients, so there is nothing to let go. */
    public static void release() {
    }
}
