/*
 * Checked exception that carries a numeric error code alongside its message, and optionally a
 * stack trace array supplied by the caller. Subclasses pass one of the public constants below, and
 * callers branch on getCode rather than on the exception type. Each deprecated misspelled constant
 * shares its value with the correctly spelled one, so the two always compare equal.
 */
package com.galdelia;

public class JBCPException extends Exception{
	
	private static final long serialVersionUID = 1L;
	public static final int SUCCESS = 0;
	/**
	 * Codes from 1000 upward identify SDK error kinds, and 9999 is the catch-all; Activation maps
	 * its internal failures onto INVALID_ACTIVATION_KEY, NETWORK_ERROR and SYSTEM_ERROR.
	 */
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
	public static final int BLUETOOTH_LE_ADAPTER_IS_NULL = 1011;
	public static final int BLUETOOTH_LE_ADAPTER_NOT_STATE_ON = 1012;
    public static final int REMOTE_EXCEPTION =1013;
	public static final int JSON_EXCETPION = 1014;
	
	
	public static final int SYSTEM_ERROR = 9999;
	
	/**
	 * <p>
	 * Bluetooth LE をサポートしていない端末かをチェックする為のエラーコードです。
	 * サポートしている場合は、この値になりません。
	 * </p>
	 * 
	 * @Deprecated
	 * @see JBCPException#BLUETOOTH_LE_NOT_SUPPORTED
	 */
	@Deprecated
	public static final int BLUTOOTHLE_NOT_SUPPORTED = 1005;
	
	/**
	 * スマートフォンのBluetooth機能がONの状態になっているかをチェックする為のエラーコードです。
	 * ONになっている場合は、この値になりません。
	 * 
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
	
    /**
     * The default 0 equals SUCCESS, but every constructor overwrites it.
     */
    private int exceptionCode = 0;
    private StackTraceElement[] stackTraceElement = null;
    
    public JBCPException(int code, String msg, StackTraceElement[] st){
    	super(msg);
    	this.exceptionCode = code;
    	this.stackTraceElement = st;
    }
	
    public JBCPException(int code, String msg){
    	super(msg);
    	this.exceptionCode = code;
    }
    
    public JBCPException(int code){
    	// Passing an empty string means getMessage returns "" rather than null for code-only
    	// exceptions.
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
