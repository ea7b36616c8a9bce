/*
 * Static helpers that set window flags and system UI visibility bits. Each takes a possibly null
 * activity or view and does nothing, or returns null, when there is no window to act on.
 * showSystemUI and hideSystemUI go through getDecorView and setupSystemBarByView, so their bar
 * bits land on the decor view.
 */
package com.htc.sunny2.frameworks.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window helpers of the gallery: full screen, system bars and the secure flag.
 */
public class WindowHelper {
    /**
     * The bits that hide the bars; with IMMERSIVE they stay hidden while the user touches the
     * content, until a swipe from an edge brings them back.
     */
    private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
    /**
     * The bits that lay the content out as if the bars were hidden, so the layout keeps its size
     * when they come and go.
     */
    private static final int LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    public static void showFullscreen(Activity activity, boolean fullscreen) {
        // The status bar may show only when not full screen, so this form sets FLAG_FULLSCREEN on
        // entering full screen and clears it on leaving.
        showFullscreen(activity, fullscreen, !fullscreen);
    }

    /** Full screen lays the content under the bars; the status bar stays only when allowed. */
    public static void showFullscreen(Activity activity, boolean fullscreen, boolean canShowStatusBar) {
        Window window = activity == null ? null : activity.getWindow();
        if (window == null) return;
        if (fullscreen && !canShowStatusBar) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the layout bits are added or removed; any other bits already on the decor view,
        // such as the hide bits, stay as they were.
        decor.setSystemUiVisibility(fullscreen ? flags | LAYOUT_FLAGS : flags & ~LAYOUT_FLAGS);
    }

    public static void setWindowSecure(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public static View getDecorView(Activity activity) {
        return (activity == null || activity.getWindow() == null) ? null : activity.getWindow().getDecorView();
    }

    /** Shows or hides the status and navigation bars of the view's window. */
    public static void setupSystemBarByView(View view, boolean show) {
        if (view == null) return;
        // Layout bits are always set so the content does not move when the bars show or hide;
        // after that only the hide bits are toggled.
        int flags = view.getSystemUiVisibility() | LAYOUT_FLAGS;
        view.setSystemUiVisibility(show ? flags & ~HIDE_FLAGS : flags | HIDE_FLAGS);
    }

    public static void showSystemUI(Activity activity) {
        setupSystemBarByView(getDecorView(activity), true);
    }

    public static void hideSystemUI(Activity activity) {
        setupSystemBarByView(getDecorView(activity), false);
    }

    public static boolean isSystemBarHiding(int visibility) {
        // True when either the navigation or the status bar is hidden in these bits; LOW_PROFILE
        // alone does not count.
        return (visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) != 0;
    }

    /** Lets the status bar show over the content, which keeps its own colour. */
    public static void enableTrasparentStatusControl(Activity activity) {
        Window window = activity == null ? null : activity.getWindow();
        if (window == null) return;
        // Without this flag the window draws no bar backgrounds, and the transparent colour set
        // next would have no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
    }
}
