/*
 * Checked exception that carries only a message, with no cause and no other state.
 */
package com.htc.zeroediting.service;

public class AutoGenException extends Exception {
	public AutoGenException(String message) {
		super(message);
	}
}
