/*
 * Result of a media filter check: supported, or the rejection reason.
 */
package com.htc.zeroediting.mediafilter;

public enum SupportCode {
    
    IS_SUPPORT, 
    UNKNOWN_MIME_TYPE, 
    UNSUPPORT_RESOLUTION 
}
