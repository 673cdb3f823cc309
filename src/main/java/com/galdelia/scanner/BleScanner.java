/*
 * Base for the two BLE scanner variants. It picks one by API level, keeps the beacon events found
 * by scan callbacks in a list guarded by lockObject, and turns raw advertisement bytes into
 * BeaconEvent objects. Subclass callbacks add events under the lock, while consumers take them
 * with clearAndGetEvents, which swaps in a new list.
 */
package com.galdelia.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

import com.galdelia.BleScannerException;
import com.galdelia.JBCPManager;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.BeaconEventManager;
import com.galdelia.service.GpsManager;
import com.galdelia.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BleScanner {
    public abstract void start();

    public abstract void stop();

    //スキャン停止スレッドの停止時間
    protected static final int STOP_SCAN_INTERVAL = 1000;

    //スキャン再開デッドの再開時間
    protected static final int START_SCAN_INTERVAL = 500;

    //Android7.0以上でのスキャン再開時間
    protected static final int START_SCAN_INTERVAL_30SEC = 30000;

    /** 受信したイベントリスト */
    protected List<BeaconEvent> receivedEvents = new ArrayList<BeaconEvent>();

    /** スキャナオブジェクト */
    protected static BluetoothAdapter bluetoothAdapter;
    /**
     * Static, so one callback is shared by every instance; each subclass constructor resets its
     * own callback to null.
     */
    protected static BluetoothAdapter.LeScanCallback leScanCallback;
    protected static ScanCallback scanCallback;

    protected ScanResultListener scanResultListener;

    public interface ScanResultListener{
        //ビーコンスキャンを継続して良い場合はtrue、停止すべき場合はfalseを返す
        boolean needContinue();
        void catchException(BleScannerException bleScannerException);
    }

    /**
     * 保持している受信したビーコンイベントのリストをクリアする。
     */
    public void clearEvents() {
        synchronized (lockObject) {
            receivedEvents.clear();
        }
    }

    /** 同期用オブジェクト */
    protected final Object lockObject = new Object();

    /**
     * 現在保持している受信したビーコンイベントのリストを返す。
     * 返したリストをクリアする。
     */
    public List<BeaconEvent> clearAndGetEvents() {
        // Swapping instead of copying hands the caller the old list, which callbacks no longer
        // touch, while new events go into the fresh list.
        synchronized (lockObject) {
            List<BeaconEvent> returnEvents = receivedEvents;
            receivedEvents = new ArrayList<BeaconEvent>();
            return returnEvents;
        }
    }

    /**
     * Android SDKのバージョンを見て、使用するBluetoothLeScannerクラスを選択して、オブジェクトを返す
     *
     * @param scanResultListener
     * @return
     */
    public static BleScanner createBleScanner(ScanResultListener scanResultListener){
        BleScanner ret = null;
        // API 21 and above gets the BluetoothLeScanner variant; older versions get the
        // BluetoothAdapter.startLeScan variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            ret = new NewBleScanner();
        }else {
            ret = new OldBleScanner();
        }
        ret.scanResultListener = scanResultListener;
        return ret;
    }

    // IBeconのIDを表す
    protected static final byte[] I_BEACON_ID = {0x4c, 0x00, 0x02, 0x15};

    // 受信データをBeconEventに分析して、イベントを返す
    protected BeaconEvent analyzeRawEvent(int rssi, byte[] data) {
        // An RSSI of 0 yields no event.
        if(rssi == 0) {
            return null;
        }

        //iBeaconの確認
        if (data.length <= 30
                || data[5] != I_BEACON_ID[0] || data[6] != I_BEACON_ID[1]
                || data[7] != I_BEACON_ID[2] || data[8] != I_BEACON_ID[3]) {
            // Reached when the record is 30 bytes or shorter, or when bytes 5 to 8 differ from
            // I_BEACON_ID.
            return null;
        } else {
            //UUIDを生成
            String uuid = Util.bin2hex(Arrays.copyOfRange(data,9,25)).toUpperCase();
            // Bytes 9 to 24 give the UUID, laid out 8-4-4-4-12 over 32 upper-case characters.
            uuid = uuid.substring(0,8)+"-"+uuid.substring(8,12)+"-"+uuid.substring(12,16)+"-"+uuid.substring(16,20)+"-"+uuid.substring(20,32);

            //major,minorを生成
            int major = (((data[25] & 0xFF) * 256) + (data[26] & 0xFF));
            int minor = (((data[27] & 0xFF) * 256) + (data[28] & 0xFF));

            //ビーコンデフォルトtxPower値を取得
            int txpower = data[29];

            //BASE_TX_POWERが有効な範囲で指定されていれば置き換える
            if(JBCPManager.BASE_TX_POWER <= -20 && JBCPManager.BASE_TX_POWER >= -120){
                // Otherwise txpower stays the signed byte 29, so 0xC5 reads as -59; any
                // BASE_TX_POWER from -120 to -20 replaces it.
                txpower = JBCPManager.BASE_TX_POWER;
            }

            BeaconEvent event = new BeaconEvent(uuid, major, minor);
            // distance = 10^((txpower - rssi)/20). With txpower -59 and rssi -79 it is 10^(20/20)
            // = 10, and with rssi -59 it is 1.
            event.distance = Math.pow(10d, ((double) txpower - rssi) / (10 * 2));
            event.signal = BeaconEventManager.distanceToProximity(event.distance);
            event.power = txpower;
            event.rssi = rssi;
            event.setLocation(GpsManager.getLastGpsLocation());

            return event;
        }
    }
}
