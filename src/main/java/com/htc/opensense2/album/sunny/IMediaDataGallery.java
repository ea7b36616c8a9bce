package com.htc.opensense2.album.sunny;

import com.htc.sunny2.IMediaData;

/**
 * An item of the gallery's own media as the scene framework's media data.
 */
public interface IMediaDataGallery extends IMediaData {
}
