// Stand-in for the HTC DLNA library's renderer list listener (com.htc.lib3.medialinksharedmodule).
package com.htc.lib3.medialinksharedmodule.medialinkhd;

public interface HtcDLNARendererStatusListener {
}
