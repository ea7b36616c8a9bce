/*
 * A Wallpaper subclass that adds nothing, so it behaves exactly as Wallpaper.
 */
package com.htc.album;

public class PickWallpaper extends Wallpaper
{
}
