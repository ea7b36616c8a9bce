/*
 * Interface with no members.
 */
package com.htc.album.mapview.htcgmapview;

public interface HtcGMapDevelopHelper {

}
