package com.htc.album.modules.player;

/**
 * A player that plays an item of a scene in place (a Zoe video, a GIF preview): the scene makes
 * it for an item (onCreatePlayer), gives it the view to play in, and hears when it stops.
 */
public interface IPlayer {
}
