package com.htc.liveretouch.timebreakin;

import com.htc.liveretouch.Size;

/**
 * Plain holder of UI sizes with no logic; callers set the fields directly.
 */
class UIResolutionContext {
    Size photoSize; // the size of current input
    Size screenSize; // the screen size
    Size thumbnailSize; // the size of thumbnail
    Size fullScreenPhotoSize; // the size for full screen image view
}
