package com.galdelia;

/**
 * APIへのログのPOST状況を通知するインターフェースを定義します。
 * 
 *
 */
public interface LogEventListener {

	/**
	 * APIへのログのPOSTが成功した場合に通知されます。
	 */
	public void onLogSend();
	
	/**
	 * APIへのログのPOSTが失敗した場合に通知されます。
	 */
   public void onLogError(Exception e);
}
