/*
 * Scans for BLE advertisements on versions before API 21 with BluetoothAdapter.startLeScan and
 * stopLeScan. start sets the inherited static adapter and callback, then schedules a runnable that
 * toggles the scan and reschedules itself: 500 ms scanning, then 1000 ms paused. Events decoded by
 * analyzeRawEvent are added to the shared list under lockObject.
 */
package com.galdelia.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galdelia.BleScannerException;
import com.galdelia.JBCPException;
import com.galdelia.service.BeaconEvent;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class OldBleScanner extends BleScanner {
    private final static String TAG = "OldBleScanner";

    /** スケジューラ */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /** 定期実行処理 */
    private Runnable scanRunnable;
    /** スキャン中フラグ */
    private boolean isScanning;

    protected OldBleScanner(){
        // leScanCallback is static in BleScanner, so constructing a scanner clears any callback
        // left by an earlier one.
        leScanCallback = null;
        isScanning = false;
    }

    @Override
    public void start() {
        Util.logD(TAG, "start()");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Advertisements that arrive after the listener asks to stop are dropped.
                if(!scanResultListener.needContinue()){
                    return;
                }

                //受信データから、BeconEventを生成する
                BeaconEvent event = analyzeRawEvent(rssi,scanRecord);
                if(event != null){
                    // Locked because clearAndGetEvents swaps the list from another thread.
                    synchronized (lockObject){
                        receivedEvents.add(event);
                    }
                }
            }
        };

        // 定期実行処理を定義
        scanRunnable = new Runnable() {
            @Override
            public void run() {

                // Returning without rescheduling ends the cycle.
                if(!scanResultListener.needContinue()){
                    return;
                }

                if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
                    if (isScanning) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        // The scan stays off for 1000 ms before the next pass restarts it.
                        scheduler.schedule(scanRunnable, STOP_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
                    } else {
                        bluetoothAdapter.startLeScan(leScanCallback);
                        // The scan runs for 500 ms before the next pass stops it.
                        scheduler.schedule(scanRunnable, START_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
                    }
                    isScanning = !isScanning;
                }else{
                    // Checks run in order and report only the first failing condition; nothing is
                    // rescheduled.
                    if(bluetoothAdapter == null){
                        scanResultListener.catchException(new BleScannerException(JBCPException.BLUETOOTH_LE_ADAPTER_IS_NULL, UtilMessage.BLUETOOTH_LE_ADAPTER_IS_NULL.getString()));
                    }else if(!bluetoothAdapter.isEnabled()){
                        scanResultListener.catchException(new BleScannerException(JBCPException.BLUETOOTH_LE_NOT_ENABLED, UtilMessage.BLUETOOTH_LE_NOT_ENABLED.getString()));
                    }else{
                        scanResultListener.catchException(new BleScannerException(JBCPException.BLUETOOTH_LE_ADAPTER_NOT_STATE_ON, UtilMessage.BLUETOOTH_LE_ADAPTER_NOT_STATE_ON.getString()));
                    }
                }
            }
        };

        // スケジュールを開始
        scheduler.schedule(scanRunnable, 0, TimeUnit.MICROSECONDS);
    }

    @Override
    public void stop() {
        Util.logD(TAG, "stop()");
        // stopLeScan is called only during a scan phase, because during a pause the scan is
        // already off.
        if(bluetoothAdapter != null && isScanning){
            bluetoothAdapter.stopLeScan(leScanCallback);
            isScanning = false;
        }
        bluetoothAdapter = null;
        // A stopped scanner is not started again: BeaconEventManager builds a new one.
        scheduler.shutdownNow();
    }
}
