/*
 * Row kinds whose ordinals serve as adapter view type ids, so their order matters.
 */
package com.htc.album.mapview.locationtab.row;

public enum RowType {
    MAP_ROW,
    CITY_ROW;
}
