/*
 * Single-method listener; the tests pass heard::add to collect messages such as "JBCPScanService
 * was started".
 */
package com.galdelia;

/**
 * JBCPScanServiceからの通知を受け取るインターフェースを定義します。
 */
public interface ServiceNotificationListener {

    public void onNotification(String message);
}
