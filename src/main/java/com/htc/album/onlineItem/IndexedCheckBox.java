/*
 * A CheckBox that carries an integer index, set through the two-argument constructor or setIndex
 * and read back with getInd; the XML-inflation constructors leave it at 0.
 */
package com.htc.album.onlineItem;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class IndexedCheckBox extends CheckBox
{
	private int mIndex;
	
    public IndexedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexedCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IndexedCheckBox(Context context, int ind)
    {
    	super(context);
    	mIndex = ind;
	}
    
    public int getInd(){
    	return mIndex;
    }
    
    public void setIndex(int ind){
    	mIndex = ind;
    }
}
