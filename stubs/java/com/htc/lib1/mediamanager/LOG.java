// Stand-in for the HTC media manager client library's LOG (com.htc.lib1.mediamanager): the app's own media manager log (com.htc.mediamanager.LOG), each level handed on to android.util.Log.
package com.htc.lib1.mediamanager;

public class LOG extends com.htc.mediamanager.LOG {
}
