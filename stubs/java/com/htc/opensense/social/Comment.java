// Stand-in for the HTC Open Sense social service API (com.htc.opensense.social): a comment on a shared album or medium.
package com.htc.opensense.social;

public class Comment {
}
