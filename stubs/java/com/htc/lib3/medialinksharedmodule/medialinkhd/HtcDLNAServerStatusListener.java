// Stand-in for the HTC DLNA library's media server listener (com.htc.lib3.medialinksharedmodule).
package com.htc.lib3.medialinksharedmodule.medialinkhd;

public interface HtcDLNAServerStatusListener {
}
