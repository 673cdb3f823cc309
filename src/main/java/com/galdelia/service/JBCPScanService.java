/*
 * Android bound service that lets a client set scan parameters, callbacks and a beacon filter,
 * pass in activation credentials, and start or stop beacon scanning through a binder stub.
 * Starting a scan checks Bluetooth, opens an EventLog, then reads, decrypts and parses the stored
 * events file into the EventManager. It then builds a BeaconEventManager whose detections go to
 * the EventManager and, depending on SCAN_MODE, to the client. Fired events come back as JSON
 * through the client callback. lockObject guards the callbacks, filter and scan objects; settings
 * made by setScanParameter are static JBCPManager values that later scans read.
 */
package com.galdelia.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdelia.JBCPBeaconEventFilterAIDL;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.JBCPScanServiceExceptionCallbackAIDL;
import com.galdelia.JBCPServiceAIDL;
import com.galdelia.JBCPServiceCallbackAIDL;
import com.galdelia.aws.Activation;
import com.galdelia.aws.ActivationInfo;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.aws.EventLog;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class JBCPScanService extends Service {

    private static final String TAG = "JBCPScanService";

    /**
     * JBCPManager singleton; passed to each EventLog created at scan start.
     */
    private JBCPManager jbcpManager;

    /**
     * Created once in onCreate and reused by every scan; each start or update parses the events
     * file into it again.
     */
    private EventManager eventManager;
    /**
     * Non-null only between a successful startBeaconScan and the next stopBeaconScan.
     */
    private BeaconEventManager beaconEventManager;

    private GpsManager gpsManager;

    /**
     * Client callback, or null when no client is registered; each notify path checks it for null
     * before calling.
     */
    private JBCPServiceCallbackAIDL jbcpServiceCallback;
    private JBCPScanServiceExceptionCallbackAIDL jbcpScanServiceExceptionCallback;

    /**
     * Guards the callbacks, filter, scan objects and scanStarted against concurrent binder calls
     * and scanner callbacks.
     */
    private final Object lockObject = new Object();
    /**
     * Set true only at the very end of startBeaconScan, so a start that fails partway leaves it
     * false.
     */
    private boolean scanStarted;

    /**
     * Created per scan; stopped and set to null on stop, or when the events file cannot be loaded.
     */
    private EventLog eventLog;
    /**
     * Kept so that an EventLog created at a later scan start also receives a value set while no
     * scan was running.
     */
    private String additionalLog;

    /**
     * Read only when a scan starts, so a new value takes effect at the next start.
     */
    private String partitionKey;

    /**
     * Kept so that each new BeaconEventManager gets the filter, even one set before any scan.
     */
    private JBCPBeaconEventFilterAIDL beaconEventFilterAIDL = null;

    /**
     * Binder interface returned from onBind; its methods run on binder threads.
     */
    private JBCPServiceAIDL.Stub bleServiceStub = new JBCPServiceAIDL.Stub() {

        @Override
        public void setBeaconEventFilter(JBCPBeaconEventFilterAIDL filter) throws RemoteException {
            Util.logD(TAG,"setBeaconFilter()");

            synchronized (lockObject) {
                // Stored first so a later scan picks it up, then pushed to the running manager if
                // there is one.
                beaconEventFilterAIDL = filter;
                if(beaconEventManager!= null) {
                    beaconEventManager.setJBCPBeaconEventFilterAIDL(filter);
                }
            }
        }

        @Override
        public void setCallback(JBCPServiceCallbackAIDL callback) throws RemoteException {
            Util.logD(TAG,"setCallback()");

            synchronized (lockObject) {
                jbcpServiceCallback = callback;
                // notification() is synchronized on the service instance, so this call holds both
                // that lock and lockObject.
                notification("JBCPScanService was started");
            }
        }

        @Override
        public void setExceptionCallback(JBCPScanServiceExceptionCallbackAIDL callback) throws RemoteException {
            Util.logD(TAG,"setExceptionCallback()");
            synchronized (lockObject) {
                jbcpScanServiceExceptionCallback = callback;
            }
        }

        @Override
        public void removeCallback() throws RemoteException {
            Util.logD(TAG,"removeCallback()");

            synchronized (lockObject) {
                jbcpServiceCallback = null;
            }
        }

        @Override
        public void setScanParameter(JBCPServiceParameter parameter) throws RemoteException {
            Util.logD(TAG,"setParameter()");
            // Writes process-wide static settings; the detection callbacks read SCAN_MODE on every
            // event, so a running scan sees a new mode at once.
            setupScanParameter(parameter);
        }

        @Override
        public int startScan() throws RemoteException {
            Util.logD(TAG,"startScan()");

            synchronized (lockObject) {
                // A running scan is torn down first so its BeaconEventManager and EventLog are
                // released before new ones are built; returns 0 or a UtilMessage error code.
                if ( scanStarted ) stopBeaconScan();
                return startBeaconScan();
            }
        }

        @Override
        public void stopScan() throws RemoteException {
            Util.logD(TAG, "stopScan()");
            synchronized (lockObject) {
                stopBeaconScan();
            }
        }

        @Override
        public boolean updateEvent() throws RemoteException {
            Util.logD(TAG,"updateEvent()");
            synchronized (lockObject) {
                return updateJsonEvent();
            }
        }

        @Override
        public void sendActivationInfo(ActivationInfo activationInfo) throws RemoteException {
            synchronized (lockObject) {
                // Copies every credential field into the Activation instance; the API host URL is
                // set statically on Activation.
                Activation activation = Activation.initialize(getApplicationContext());
                activation.aws_access_key_id = activationInfo.awsAccessKeyId;
                activation.aws_secret_access_key = activationInfo.awsSecretAccessKey;
                activation.aws_session_token = activationInfo.awsSessionToken;
                activation.user_id = activationInfo.userId;
                activation.kinesis_stream = activationInfo.kinesisStream;
                activation.kinesis_hash = activationInfo.kinesisHash;
                activation.requestToken = activationInfo.requestToken;
                activation.secretToken = activationInfo.secretToken;
                Activation.setHostUrl(activationInfo.apiHostUrl);
            }
        }

        @Override
        public void setAdditionalLog(String logValue) throws RemoteException {
            synchronized (lockObject) {
                additionalLog = logValue;
                // An EventLog exists only during a scan; otherwise the value reaches the next one
                // through additionalLog.
                if (eventLog != null) {
                    eventLog.setAdditionalLog(logValue);
                }
            }
        }

        @Override
        public Location getLastLocation() {
            // Reads the static last GPS fix without taking lockObject.
            return GpsManager.getLastGpsLocation();
        }
        @Override
        public void setPartitionKey(String keyValue) throws RemoteException { partitionKey = keyValue; }
    }; // jbcp service


    /**
     * Copies each field into JBCPManager statics, then the storage limit and log directory into
     * the singleton. A null logStorageDirPath makes new File throw NullPointerException after the
     * statics are already set.
     */
    private void setupScanParameter(JBCPServiceParameter parameter) {
        JBCPManager.BASE_TX_POWER = parameter.baseTxPower;
        JBCPManager.DISTANCE_IMMEDIATE = parameter.distanceImmediate;
        JBCPManager.DISTANCE_NEAR = parameter.distanceNear;
        JBCPManager.DISTANCE_FAR = parameter.distanceFar;
        JBCPManager.SCAN_MODE = parameter.scanMode;
        JBCPManager.GPS_INTERVAL = parameter.gpsInterval;
        JBCPManager.GPS_DISTANCE = parameter.gpsDistance;
        JBCPManager.DISTANCE_CALCULATION_TYPE = parameter.distanceCalculationType;
        JBCPManager.setPackageName(parameter.packageName);
        JBCPManager.setProxy(parameter.proxyUrl, parameter.proxyPort);

        JBCPManager manager = JBCPManager.getManager();
        manager.setMaxStorageSize(parameter.maxStorageSize);
        manager.setLogStorageDir(new File(parameter.logStorageDirPath));
    }

    /**
     * On Create
     */
    @Override
    public void onCreate() {
        super.onCreate();

        jbcpManager = JBCPManager.getManager();

        // Called when a stored event fires: the fire is logged first, then the hit event's JSON
        // goes to the client under lockObject; a null hit event sends nothing.
        eventManager = new EventManager(new FireEventListener() {

            @Override
            public void onEvent(BeaconEvent beaconEvent, Event event) {

                // Local copy, because stopBeaconScan on another thread can null the field between
                // the check and the call.
                EventLog log = eventLog;
                if (log != null) {
                    log.eventFireLog(beaconEvent, event);
                }

                JSONObject hitEvent = event.makeHitEvent();
                if ( hitEvent != null ) {
                    synchronized (lockObject) {
                        if ( jbcpServiceCallback != null ) {
                            try {
                                String jsonString = hitEvent.toString();
                                Util.logV(TAG, jsonString);

                                jbcpServiceCallback.onFireEvent(jsonString);
                            } catch (RemoteException e) {
                                Log.e(TAG,"fireEvent RemoteException",e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } // onEvent
        });

        scanStarted = false;
        jbcpServiceCallback = null;
        beaconEventManager = null;

        // Gps
        gpsManager = GpsManager.initGpsManager(getApplicationContext());
        // GPS starts only if GPS_INTERVAL is positive when the service is created; setting
        // parameters afterwards does not start it here.
        if ( JBCPManager.GPS_INTERVAL > 0 ) gpsManager.start();

        additionalLog = null;
    }

    /**
     * On Bind
     */
    @Override
    public IBinder onBind(Intent intent) {
        Util.logD(TAG,"JBCPScanService onBind");
        return bleServiceStub;
    }

    /**
     * On UnBind
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Util.logD(TAG,"JBCPScanService onUnbind");
        super.onUnbind(intent);
        // Returning false means onRebind will not be called for later binds.
        return false;
    }

    /**
     * On Destroy
     */
    @Override
    public void onDestroy() {

        // GPS and scan are stopped under lockObject so no binder call can start a scan in between.
        synchronized (lockObject) {
            if ( gpsManager != null ) {
                gpsManager.stop();
                gpsManager = null;
            }
            stopBeaconScan();
        }

        Log.i(TAG, "JBCPScanService was stopped");
        super.onDestroy();
    }

    /**
     * Start Beacon Scan
     * @return error code
     */
    private int startBeaconScan() {
        Util.logD(TAG,"startBeaconScan()");

        // Bluetooth Adapter
        BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
        // The adapter comes from getDefaultAdapter; bluetoothManager is only checked for null.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothManager == null || bluetoothAdapter == null) {
            Log.e(TAG,"bluetooth not supported");
            return UtilMessage.BLUETOOTH_LE_NOT_SUPPORTED.getCode();
        }

        // Bluetooth Adapter の有効チェック
        if (bluetoothAdapter.isEnabled() == false) {
            Log.e(TAG,"bluetooth adapter is not available");
            return UtilMessage.BLUETOOTH_LE_NOT_ENABLED.getCode();
        }

        // Beacon Event Manager Start
        {
            // The log is created before the events file is loaded; each send result is relayed to
            // the client as code, count and exception message.
            eventLog = new EventLog(jbcpManager, new EventLog.EventLogListener() {
                @Override
                public void onSend(int code, int count, Exception e) {
                    try {
                        JBCPServiceCallbackAIDL callback = jbcpServiceCallback;
                        if (callback != null) {
                            callback.onLogSend(code, count, (e != null) ? e.getMessage() : null);
                        }
                    } catch (RemoteException e1) {
                        Log.e(TAG, "onSend RemoteException", e1);
                        e1.printStackTrace();
                    }
                }
            }, "Service");
            // started with the current partition key, then given any extra log value set earlier.
            eventLog.start(partitionKey);
            eventLog.setAdditionalLog(additionalLog);
        }

        // json ファイル読み込み & パース
        {
            // The file is read on every start, so an updated events file is picked up without
            // restarting the service.
            String fileString = Util.readFile(getApplicationContext(), DynamoDbAccess.EVENTS_DATA_FILE);

            // 暗号化保存してるファイルなので復号化する
            fileString = Util.decrypt(fileString);

            // An unreadable or undecryptable file yields null; the log just opened is stopped so
            // no EventLog stays behind.
            if ( fileString == null ) {
                Log.e(TAG,"illegal Event file");
                eventLog.stop();
                eventLog = null;
                return UtilMessage.ILLEGAL_EVENT_DATA.getCode();
            }

            // パース
            boolean isParse = eventManager.parseJsonEvents(fileString);
            if ( isParse == false ) {
                Log.e(TAG, "Event parse failed");
                eventLog.stop();
                eventLog = null;
                return UtilMessage.ILLEGAL_EVENT_DATA.getCode();
            }
        }

        // BeaconEventManager開始
        {
            // Bridges scanner detections back into this service and the EventManager.
            beaconEventManager = new BeaconEventManager(eventManager) {
                @Override
                public void onBeaconEventAreaChangeDetection(ArrayList<BeaconEvent> beaconEventList) {

                    if (eventManager != null) {
                        eventManager.scanEventDefinition(beaconEventList);
                    }
                }

                @Override
                public void onTargetBeaconEventDetection(BeaconEvent targetBeaconEvent) {

                    // SCAN_MODE 1 sends only target detections to the client, 2 sends target and
                    // non-target; any other value, e.g. 0, sends neither, though area changes
                    // still reach the EventManager.
                    if (JBCPManager.SCAN_MODE == 1 || JBCPManager.SCAN_MODE == 2) {
                        notifyTargetBeaconEvent(targetBeaconEvent);
                    }

                }

                @Override
                public void onNonTargetBeaconEventDetection(BeaconEvent nonTargetBeaconEvent) {

                    if (JBCPManager.SCAN_MODE == 2) {
                        notifyNonTargetBeaconEvent(nonTargetBeaconEvent);
                    }
                }

                @Override
                public void catchBeaconEventManagerException(JBCPException e) {
                    try {
                        // Read without lockObject; an exception with no registered callback is
                        // dropped.
                        if (jbcpScanServiceExceptionCallback != null) {
                            jbcpScanServiceExceptionCallback.onCatchException(e.getCode(), e.getMessage());
                        }
                    } catch (RemoteException remoteException) {
                        Log.e(TAG,"catchBeaconEventManagerException RemoteException",remoteException);
                        remoteException.printStackTrace();
                    }
                }
            }; // new Beacon Event Manager
            // The filter is set before start so the first detections are already filtered.
            beaconEventManager.setJBCPBeaconEventFilterAIDL(beaconEventFilterAIDL);
            beaconEventManager.start();

            // Clients are told before scanStarted is set, while the caller still holds lockObject.
            notification("beacon scan was started");
            scanStarted = true;

            Log.i(TAG,"beacon scan started");
        }

        // 0 is the success code; every failure path above returns a UtilMessage code instead.
        return 0;
    }

    /**
     * Stop Beacon Scan
     */
    private void stopBeaconScan() {

        // Each part is null-checked, so calling this with no scan running is harmless; the
        // notification is still sent and the flag cleared every time.
        if (beaconEventManager != null) {
            beaconEventManager.stop();
            beaconEventManager = null;

            Log.i(TAG,"beacon scan stopped");
        }

        if (eventLog != null) {
            eventLog.stop();
            eventLog = null;
        }


        notification("beacon scan was stopped");

        scanStarted = false;
    }

    /**
     * target Event の通知
     * @param beaconEvent
     */
    private void notifyTargetBeaconEvent(BeaconEvent beaconEvent) {
        synchronized (lockObject) {

            // Skips the call when no client is registered or the event is null.
            if ( jbcpServiceCallback == null || beaconEvent == null ) return;

            try {
                jbcpServiceCallback.targetBeaconDetected(beaconEvent);
            } catch (RemoteException e) {
                Log.e(TAG,"notifyTargetBeaconEvent RemoteException",e);
                e.printStackTrace();
            }
        }
    }

    /**
     * non-target Event の通知
     * @param beaconEvent
     */
    private void notifyNonTargetBeaconEvent(BeaconEvent beaconEvent) {
        synchronized (lockObject) {

            if ( jbcpServiceCallback == null || beaconEvent == null ) return;

            try {
                jbcpServiceCallback.nonTargetBeaconDetected(beaconEvent);
            } catch (RemoteException e) {
                Log.e(TAG,"notifyNonTargetBeaconEvent RemoteException",e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Json event file の更新
     */
    private boolean updateJsonEvent() {

        // json ファイル読み込み & パース
        String fileString = Util.readFile(getApplicationContext(), DynamoDbAccess.EVENTS_DATA_FILE);

        // 暗号化保存してるファイルなので復号化する
        fileString = Util.decrypt(fileString);

        // An unreadable file returns false before touching a running scan.
        if ( fileString == null ) return false;

        // running 中なら stop させる
        boolean isScan = false;
        // The scan is stopped before parsing; if parsing fails, false is returned and scanning
        // stays stopped.
        if (scanStarted) {
            isScan = true;
            stopBeaconScan();
        }

        // パース
        boolean isParse = eventManager.parseJsonEvents(fileString);
        if ( isParse == false ) return false;


        // 再スキャン開始
        if (isScan) {
            // The result is true only if the restart returns code 0; a scan that was not running
            // is not started.
            return startBeaconScan() == 0;
        }

        return true;
    }

    /**
     * service 通知
     */
    private synchronized void notification(String message) {
        if ( jbcpServiceCallback != null ) {

            try {
                jbcpServiceCallback.serviceNotification(message);
            } catch (RemoteException e) {
                Log.e(TAG,"notification RemoteException",e);
                e.printStackTrace();
            }
        }
    }
}
