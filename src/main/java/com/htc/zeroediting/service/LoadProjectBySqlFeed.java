/*
 * Kinds of SQL-backed request that LoadProjectBySqlCallback tells apart by their user objects.
 */
package com.htc.zeroediting.service;

public enum LoadProjectBySqlFeed {
    MEDIA_LIST,
    HIGHLIGHT_RANK,
    NONE
}
