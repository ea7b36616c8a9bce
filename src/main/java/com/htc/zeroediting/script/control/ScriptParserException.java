/*
 * Checked error that carries a message about a bad or unreadable script.
 */
package com.htc.zeroediting.script.control;

public class ScriptParserException extends Exception {

	public ScriptParserException(String message) {
		super(message);
	}

}
