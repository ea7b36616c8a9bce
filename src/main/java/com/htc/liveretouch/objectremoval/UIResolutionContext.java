/*
 * Pixel sizes for the editor layout, computed by the engine's getUIResolutionContext.
 */
package com.htc.liveretouch.objectremoval;

import com.htc.liveretouch.Size;

class UIResolutionContext {
	Size thumbnailSize;
	Size screenSize;
	Size photoSize;
	Size fullScreenPhotoSize;
	int nListViewHeight;
}
