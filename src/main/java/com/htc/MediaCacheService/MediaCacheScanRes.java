package com.htc.MediaCacheService;

/**
 * Result codes of the thumbnail cache work.
 */
public class MediaCacheScanRes {
    public enum Code { S_OK, E_NULL, E_UNKNOWN }

    public static final Code S_OK = Code.S_OK;
    public static final Code E_NULL = Code.E_NULL;
    public static final Code E_UNKNOWN = Code.E_UNKNOWN;
}
