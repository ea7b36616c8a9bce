package android.app.wallpaper;

/**
 * Host gap: Robolectric 4.18.1's wallpaper shadow names this API 36 type, which SDK 35 lacks; without it no
 * test can set a wallpaper. Nothing reads it.
 */
public final class WallpaperDescription {
}
