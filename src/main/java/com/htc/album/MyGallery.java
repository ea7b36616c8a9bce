/*
 * Adapts the album gallery widget to AlbumLayoutInterface so it can be used wherever that layout
 * interface is expected. Grid-only calls such as column count, vertical spacing, the scroll
 * listener and the fast scroller do nothing or return null. onPrepareOptionsMenu builds the
 * options menu for the current mode and records the label of the layout-switch item, which
 * getChangeLayoutStringRes later returns.
 */
package com.htc.album;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.htc.album.util.AlbumLayoutInterface;
import com.htc.album.widget.AlbumAbsListView;
import com.htc.album.widget.AlbumGallery;
import com.htc.album.widget.HtcFastScroller;

public class MyGallery extends AlbumGallery implements AlbumLayoutInterface {

	private int change_layout_string = R.string.menu_grid_view;
	
	public MyGallery(Context ctx) {
		super(ctx);
        setFadingEdgeLength(0);
        setUnselectedAlpha((float) 255);
        setVerticalScrollBarEnabled(false);
	}

	public int getCenterChildPosition() {
		return super.getSelectedItemPosition();
	}
	
	public boolean onPrepareOptionsMenu(Menu menu,boolean FS,boolean isViewLocal){
		
		// In delete mode only the delete-all item is added. It uses id 1, the same id the layout
		// toggle uses otherwise, so callers must check the mode to tell the two apart.
		if(DisplayManager.isDeleteModeFlag) {
    		menu.add(Menu.FIRST, 1, 0, R.string.menu_delete_all).setIcon(CustomizationMenuItem.getDrawableIcon_Delete());
    		return true;
		}
		
		int resId;
		if(FS){
			change_layout_string = R.string.menu_grid_view;
			resId = CustomizationMenuItem.getDrawableIcon_ToGridView();
		}
		else{
			change_layout_string = R.string.menu_filmstrip_view;
			resId = CustomizationMenuItem.getDrawableIcon_ToFilmStripView();
		}
		MenuItem item;
		if(isViewLocal){
			// Local mode expects a LocalPhotosAdapter. With no adapter the method returns false
			// before adding any item, and any other adapter type fails the cast.
			Adapter gettedAdapter = getAdapter();
			LocalPhotosAdapter photoAdapter = null;
 
			if( gettedAdapter == null )
			{
				return false;
			}
			else
			{
				photoAdapter = (LocalPhotosAdapter) gettedAdapter;
			}
						
			// Slide show is offered only when the adapter reports more than one such image.
			if(photoAdapter!=null && photoAdapter.getSetAsDrmImageCount() > 1) {
				item = menu.add(Menu.FIRST, 0, 0, R.string.menu_slide_show);
				item.setIcon(CustomizationMenuItem.getDrawableIcon_SlideShow());
			}
			item = menu.add(Menu.FIRST, 2, 2, R.string.menu_set_as);
			item.setIcon(CustomizationMenuItem.getDrawableIcon_SetAs());
		}
		else {
			item = menu.add(Menu.FIRST, 10, 10, R.string.button_comment);
			item.setIcon(CustomizationMenuItem.getDrawableIcon_Comment());
		}
		menu.add(Menu.FIRST, 1, 1, change_layout_string).setIcon(resId);
		item = menu.add(Menu.FIRST, 4, 4, R.string.menu_options);
		item.setIcon(CustomizationMenuItem.getDrawableIcon_Settings());

		return true;
	}

    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);
    }

    public void setSelection(int position) {
        // Clamps into [0, getCount()-1]. With 5 items, 7 becomes 4 and -2 becomes 0; with no items
        // the result is -1.
        if (position < 0) {
            position = 0;
        }
        else if (position >= getCount()) {
            position = getCount() - 1;
        }
        super.setSelection(position);
    }

    /**
     * Builds the view through the adapter for the selected position, with no recycled view and no
     * parent, instead of looking up the on-screen child.
     */
    public View getCenterView() {
        return super.getAdapter().getView(getCenterChildPosition(), null, null);
    }

    //override setSpacing to HorizontalSpacing
    public void setHorizontalSpacing(int space) {
        super.setSpacing(space);
    }
    
    public void setVerticalSpacing(int space) {
    	//nothing to implement.
    }
    
    public void setNumColumns(int columns){
    	//nothing to implement.
    }

    public HtcFastScroller getFastScroller(){
    	return null;
    }
    
    public int getChangeLayoutStringRes(){
		return change_layout_string;
    }
    
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener l) {
    	super.setOnCreateContextMenuListener(l);
    }

    public void setOnScrollListener(AlbumAbsListView.OnScrollListener l) {
    	//Ignore
    }

}
