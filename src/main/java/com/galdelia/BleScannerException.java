/*
 * JBCPException subtype for scanner failures, built from a code with or without a message.
 */
package com.galdelia;

public class BleScannerException extends JBCPException {
	
	public static final int CODE = 500;

	public BleScannerException(int status_code, String message){
		super(status_code, message);
	}
	
	public BleScannerException(int status_code){
		super(status_code);
	}
}
