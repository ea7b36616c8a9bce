/*
 * Tags a list item with a section id and a draw flag, which the list uses to decide dividers. Two
 * Separators separate only when their section ids differ.
 */
package com.htc.album.onlineAlbum;

import com.htc.widget.HtcListItemSeparable;

public class Separator implements HtcListItemSeparable {
    private boolean shouldDraw = false;
    private boolean shouldSeparable = true;
    private int sectionId = 0;
    
    /**
     * Leaves the section id at 0, so default-built Separators never separate from one another.
     */
    public Separator() {
        shouldDraw = false;
        shouldSeparable = true;
    }
    
    public Separator(boolean draw, int id) {
        shouldDraw = draw;
        sectionId = id;
    }
    void setShouldDraw(boolean value) {
        shouldDraw = value;
    }
    
    void setShouldSeparate(boolean value) {
        shouldSeparable = value;
    }

    public boolean shouldDrawOnThis() {
        return shouldDraw;
    }

    /**
     * A null or non-Separator next item always separates.
     */
    public boolean shouldSeparate(Object nextObject) {
        //items separate unless both belong to the same section
        boolean separate = true;
        if(nextObject !=null && (nextObject instanceof Separator))
        {
           Separator ns = (Separator)nextObject;
           separate = ns.getSectionId() != sectionId ;
        }
        return separate;
    }

    public int getSectionId(){
    return sectionId;
    }
}
