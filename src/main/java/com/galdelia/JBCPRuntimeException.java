/*
 * Unchecked counterpart of JBCPException that carries an error code without forcing callers to
 * declare it. Its constants reuse the same numeric values for codes up to 1010 and for 9999, so
 * getCode can be compared against either class's constants. It has no stack trace constructor.
 */
package com.galdelia;

public class JBCPRuntimeException extends RuntimeException{
	
	private static final long serialVersionUID = 1L;
	/**
	 * These values must stay equal to the same-named JBCPException constants, or comparisons
	 * across the two classes break.
	 */
	public static final int SUCCESS = 0;
	public static final int INVALID_ACTIVATION_KEY = 1000;
	public static final int NOT_INITIALIZE_YET = 1001;
	public static final int DB_ERROR = 1002;
	public static final int NETWORK_ERROR = 1003;
	public static final int ACCESS_TOKEN_EXPIRED =1004;
	public static final int BLUETOOTH_LE_NOT_SUPPORTED = 1005;
	public static final int BLUETOOTH_LE_NOT_ENABLED = 1006;
	public static final int START_SCAN_FAILED = 1007;
	public static final int GPS_NOT_AUTHORIZED = 1008;
	public static final int ILLEGAL_LOG_DATA = 1009;
	public static final int TOO_FREQUENT_LOG = 1010;
	
	
	public static final int SYSTEM_ERROR = 9999;
	
	/**
	 * @Deprecated
	 * @see JBCPException#BLUETOOTH_LE_NOT_SUPPORTED
	 */
	@Deprecated
	public static final int BLUTOOTHLE_NOT_SUPPORTED = 1005;
	
	/**
	 * @Deprecated
	 * @see JBCPException#BLUETOOTH_LE_NOT_ENABLED
	 */
	@Deprecated
	public static final int BLUTOOTHLE_NOT_ENABLED = 1006;
	
	/**
	 * GPSの利用をユーザーに許可されているかを、チェックします。
	 * 
	 * @Deprecated
	 * @see JBCPException#GPS_NOT_AUTHORIZED
	 */
	@Deprecated
	public static final int GPS_NOT_AUTHRIZED = 1008;
	
    private int exceptionCode = 0;
    
    public JBCPRuntimeException(int code, String msg){
    	super(msg);
    	this.exceptionCode = code;
    }
    
    public JBCPRuntimeException(int code){
    	// An empty message, not null, so getMessage returns "" when only a code is given.
    	super("");
    	this.exceptionCode = code;
    }
    
	public int getCode(){
		return this.exceptionCode;
	}
	
    @Override
    public String getMessage () {
        return super.getMessage();
    }
}
