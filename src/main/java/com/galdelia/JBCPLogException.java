/*
 * JBCPException subtype for log sending errors; the one-argument constructor leaves an empty
 * message.
 */
package com.galdelia;

public class JBCPLogException extends JBCPException{

	public static final int CODE = 500;
	
	public JBCPLogException(int status_code, String message){
		super(status_code, message);
	}
	
	public JBCPLogException(int status_code){
		super(status_code);
	}
}
