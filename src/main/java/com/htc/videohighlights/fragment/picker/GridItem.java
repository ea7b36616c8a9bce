/*
 * Pairs a GroupItem with an arbitrary payload object. The four type codes, 0 to 3, are declared
 * here but not used by this class.
 */
package com.htc.videohighlights.fragment.picker;

public class GridItem {

	public static final int TITLE_TYPE = 0;
	public static final int BODY_TYPE = 1;
	public static final int ITEM_TYPE = 2;
	public static final int UNKNOWN_TYPE = 3;
	private final GroupItem mFolderItem;
	/**
	 * Both fields are final, so an item never changes its group or payload after construction.
	 */
	private final Object mObject;

	public GridItem(GroupItem folderItem, Object object) {
		mFolderItem = folderItem;
		mObject = object;
	}

	public GroupItem getFolderItem() {
		return mFolderItem;
	}

	public Object getObject() {
		return mObject;
	}

}
