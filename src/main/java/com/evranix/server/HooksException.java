/*
 * Unchecked exception that getInstance throws when the external display service cannot be found.
 */
package com.evranix.server;

public class HooksException extends RuntimeException {

	public HooksException(String message) {
		super(message);
	}
	
	public HooksException(String message, Throwable cause) {
		super(message, cause);
	}
}
