package com.htc.sunny2.zoe;

/**
 * The owner of a Zoe player's texture, handed to the player when it starts (see IZoeVideoPlayer.init).
 */
public interface IZoeTextureOwner {
}
