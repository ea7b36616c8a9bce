/*
 * Transform node contract: prepare, report the connected input pins, reset single pins or all of
 * them, clean and release. RenderDropException is declared for transforms to use.
 */
package com.htc.videoengine.interfaces;

import java.util.List;

public interface ITransformNode extends IScheduleNode {
	public class RenderDropException extends Exception {
	}

	void prepare() throws Exception;
	/**
	 * Fills the list passed in by the caller instead of returning a new one.
	 */
	void getConnectedPins(List<Integer> pin);

	void resetAllPins();
	void resetPin(int pin);
	void release();

	void clean() throws Exception;
}
