package com.htc.videohighlights.fragment.picker;

import com.htc.media.aggregator.feed.Item;

import java.util.List;

/**
 * A feed item that stands for a group of items (a folder of clips) in a picker grid.
 */
public abstract class GroupItem extends Item {

    public abstract List<Item> getItems();

    public abstract void updateTitle();
}
