/*
 * Subclasses DataRetriever without adding or overriding anything, so it behaves exactly like its
 * parent.
 */
package com.htc.videohighlight.studio.panoplus;

import com.htc.lib1.panoviewer.DataRetriever;

public class VHDataRetriever extends DataRetriever {
}
