package com.htc.photoenhancer.widget;

/** The tag of a gallery item view: the id of the item it shows. */
public interface IViewHolder {
    int getId();
}
