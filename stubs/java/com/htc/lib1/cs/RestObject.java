// Stand-in for the HTC account library's REST object base (com.htc.lib1.cs.RestObject): a reply object parsed by Gson
// that tells whether its fields make a usable reply.
package com.htc.lib1.cs;

public abstract class RestObject {
    public abstract boolean isValid();
}
