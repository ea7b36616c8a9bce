/*
 * Declares a Wallpaper subtype that adds no members and inherits everything.
 */
package com.htc.photoenhancer;

public class PickWallpaper extends Wallpaper {

}
