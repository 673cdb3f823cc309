/*
 * Scans for BLE advertisements on API 21 and later through BluetoothLeScanner, alternating scan
 * and pause phases on a single-thread scheduler. start builds a scan callback, which decodes each
 * result into a BeaconEvent and adds it under the shared lock. It also builds a runnable that
 * switches between startScan and stopScan and reschedules itself. The cycle ends when the listener
 * says to stop or Bluetooth is not ready, and stop shuts the scheduler down.
 */
package com.galdelia.scanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.util.Log;

import com.galdelia.BleScannerException;
import com.galdelia.JBCPException;
import com.galdelia.service.BeaconEvent;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class NewBleScanner extends BleScanner {
    private final static String TAG = "NewBleScanner";

    /** Bluetoothアダプタ */
    private BluetoothAdapter bluetoothAdapter;
    /** BLEスキャナ */
    private BluetoothLeScanner bluetoothLeScanner;
    /** スケジューラ */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /** 定期実行処理 */
    private Runnable scanRunnable;

    /** スキャン中フラグ */
    private boolean isScanning;

    protected NewBleScanner(){
        bluetoothLeScanner = null;
        scanCallback = null;
        isScanning = false;
    }

    @Override
    @SuppressLint("NewApi")
    public void start() {
        Util.logD(TAG, "start()");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothLeScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;

        // An empty filter list passes every advertisement to the callback; analyzeRawEvent does
        // the filtering.
        final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        final ScanSettings scanSettings = scanSettingsBuilder.build();

        scanCallback = new ScanCallback(){
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                // Results that arrive after the listener asks to stop are dropped.
                if(!scanResultListener.needContinue()){
                    return;
                }

                if(result != null && result.getScanRecord() != null){
                    BeaconEvent event = analyzeRawEvent(result.getRssi(),result.getScanRecord().getBytes());
                    if(event != null){
                        // Locked because clearAndGetEvents swaps the list from another thread.
                        synchronized (lockObject) {
                            receivedEvents.add(event);
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };

        scanRunnable = new Runnable() {
            @Override
            public void run() {

                // Returning here schedules nothing further, so the cycle ends.
                if(!scanResultListener.needContinue()){
                    return;
                }

                if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
                    if(bluetoothLeScanner != null) {
                        // Each pass reschedules itself only inside this branch; with a null
                        // scanner, isScanning is not toggled and nothing is rescheduled.
                        if (isScanning) {
                            bluetoothLeScanner.stopScan(scanCallback);
                            // The scan stays off for 1000 ms before the next pass restarts it.
                            scheduler.schedule(scanRunnable, STOP_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
                            Log.i(TAG, "BleScanner stopScan()");

                        } else {
                            bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
                            //Android6.0以下は短い間隔で、Android7.0以上は30秒間隔でスキャン処理を切り替える
                            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                                scheduler.schedule(scanRunnable, START_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
                            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                scheduler.schedule(scanRunnable, START_SCAN_INTERVAL_30SEC, TimeUnit.MILLISECONDS);
                            }
                        }
                        // Flipped after either branch, so the next pass does the opposite action.
                        isScanning = !isScanning;
                    }
                }else{
                    // Reports the first failing condition, in this order: no adapter, adapter
                    // disabled, then adapter not in STATE_ON. Nothing is rescheduled.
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

        // Zero delay, so the first pass starts a scan at once.
        scheduler.schedule(scanRunnable, 0, TimeUnit.MICROSECONDS);
    }

    @Override
    @SuppressLint("NewApi")
    public void stop() {
        Util.logD(TAG, "stop()");
        // Null when start never ran or the adapter gave no LE scanner.
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
            bluetoothLeScanner.flushPendingScanResults(scanCallback);
        }
        isScanning = false;
        bluetoothLeScanner = null;
        bluetoothAdapter = null;
        // A stopped scanner is not started again: BeaconEventManager builds a new one.
        scheduler.shutdownNow();
    }


}
