/*
 * Marker type for save-state changes; it declares no methods.
 */
package com.htc.photoenhancer.gif.control;

public interface IFrameControllerSaveStateChanged {
}
