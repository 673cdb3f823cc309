/*
 * Single-method interface, so an app can pass a lambda.
 */
package com.galdelia;

/**
 * 非同期に起きたエラーを通知するインターフェースを定義します。
 */
public interface JBCPExceptionListener {

    public void catchException(JBCPException e);
}
