// Stand-in for the HTC social network client library (com.htc.socialnetwork): the client of one social network service.
package com.htc.socialnetwork;

public class SocialNetworkClient {
    private String mPhotoCachePath;
    private String mSmallPhotoCachePath;

    public void setPhotoCache(String path, long maxBytes, boolean enable) {
        mPhotoCachePath = enable ? path : null;
    }

    public void setSmallPhotoCache(String path, long maxBytes, boolean enable) {
        mSmallPhotoCachePath = enable ? path : null;
    }
}
