package com.htc.zeroediting;

/**
 * Marks the package that holds the preview player: its package name is the one the loaders and
 * VideoHighlightContextWrapper ask the package manager for.
 */
public final class ZeroEditingPreviewPlayer {
    private ZeroEditingPreviewPlayer() {
    }
}
