// Stand-in for the HTC Open Sense social service API (com.htc.opensense.social): a comment on a shared album or medium.
package com.htc.opensense.social;

public class Comment {
    private final String mText;
    private final long mTime;

    public Comment(String text) {
        mText = text;
        mTime = System.currentTimeMillis();
    }

    public String getText() { return mText; }
    public long getTime() { return mTime; }
}
