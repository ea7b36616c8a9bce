// Stand-in for the HTC user agreement library (lib1.useragree): what the agreement is for.
package com.htc.lib1.useragree;

public class UserAgreeContent {
    private final String mFeatureName;

    public UserAgreeContent(String featureName) {
        mFeatureName = featureName;
    }

    public String getFeatureName() {
        return mFeatureName;
    }
}
