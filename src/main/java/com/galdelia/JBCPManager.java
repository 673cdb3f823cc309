/*
 * Acts as the single entry point an Android app uses to activate the SDK, tune beacon scanning and
 * drive a bound JBCPScanService. getManager checks Bluetooth and location prerequisites, runs
 * Activation and writes an init log, then stores one shared instance that the listener setters,
 * event updates and scan calls work on. startJbcpService and startScan first use DynamoDbAccess to
 * confirm event data exists, then bind the service; onServiceConnected hands it callbacks, the
 * filter, activation credentials and, when startScan did the binding, scan parameters built from
 * the static tuning fields. Service callbacks are reposted through a Handler and dispatched to the
 * listeners of the shared instance. The startStopInProgress flag makes start, stop and update
 * requests return early while another is still running.
 */
package com.galdelia;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdelia.aws.Activation;
import com.galdelia.aws.ActivationInfo;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.aws.EventLog;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.Event;
import com.galdelia.service.JBCPScanService;
import com.galdelia.service.JBCPServiceParameter;
import com.galdelia.util.UtilMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JBCPManager {
    private static final String TAG = "JBCPManager";
    /**
     * Compared against running service class names in both isServiceRunning variants.
     */
    private static final String SERVICE_NAME = JBCPScanService.class.getCanonicalName();
    /**
     * Proximity が非常に近い値を表す定数です。
     * このときの反応距離はDISTANCE_IMMEDIATEで指定されたm（デフォルト：0.5m）未満です。
     */
    public static final int PROXIMITY_IMMEDIATE = 3;
    /**
     * Proximity が近い値を表す定数です。
     * このときの反応距離はDISTANCE_NEARで指定されたm（デフォルト：5m）未満です。
     */
    public static final int PROXIMITY_NEAR = 2;
    /**
     * Proximity が遠い値を表す定数です。
     * このときの反応距離はDISTANCE_FARで指定されたm（デフォルト：30m）未満です。
     */
    public static final int PROXIMITY_FAR = 1;
    /**
     * Proximity が判断できない場合の値を表す定数です。
     */
    public static final int PROXIMITY_UNKNOWN = 0;
    /**
     * ビーコン信号が検知されなくなった場合の値を表す定数です。
     */
    public static final int PROXIMITY_NOSIGNAL = -1;
    /**
     * ビーコンリージョンにいることを表す定数です。@see com.galdelia.service.BeaconEvent
     */
    public static final int ENTER_REGION = 1;
    /**
     * ビーコンリージョンの外にいることを表す定数です。@see com.galdelia.service.BeaconEvent
     */
    public static final int EXIT_REGION = 2;
    /**
     * ビーコンの送信出力と、ビーコンから１m離れた所での電波の強さの組み合わせの補正値。
     */
    public static int BASE_TX_POWER = 0;
    /**
     * 「非常に近く」の反応距離（デフォルト：0.5m）。
     */
    public static double DISTANCE_IMMEDIATE = 0.5;
    /**
     * 「近く」の反応距離（デフォルト：5m）。
     */
    public static double DISTANCE_NEAR = 5.0;
    /**
     * 「遠く」の反応距離（デフォルト：30m）。
     */
    public static double DISTANCE_FAR = 30.0;
    /**
     * スキャンモードを指定する。（デフォルト：0）
     * See {@link android.bluetooth.le.ScanSettings#setScanMode(int)}
     */
    public static int SCAN_MODE = 0;
    /**
     * GPS取得インターバル（秒）を指定する（デフォルト:30）
     * 0より大きい場合は位置情報の権限が必要となる
     */
    public static int GPS_INTERVAL = 30; //[SEC]
    /**
     * GPSでの移動距離間隔（m）を指定する（デフォルト:10）
     */
    public static int GPS_DISTANCE = 10; //[m]

    /**
     * 反応距離の計算方式を指定する。（デフォルト値は0）
     */
    public static int DISTANCE_CALCULATION_TYPE = 0;
    /**
     * Copied into the scan parameters by makeParameter, so a change takes effect at the next scan
     * start.
     */
    private static String packageName = "";
    private static String proxyUrl = "";
    private static int proxyPort = 0;
    /**
     * Shared instance returned by every getManager overload and read directly by the callbacks and
     * async tasks.
     */
    private static JBCPManager jbcpManager = null;
    /**
     * True only after the service reported a successful scan start; gates delivery of fire and
     * target-beacon callbacks.
     */
    private static boolean scanStarted;
    /**
     * Last code returned by startScanServicing, where 0 means success; reset to -1 by
     * initInstance.
     */
    private static int startScanServicingResult;


    /*
     * JBCPService start,stop変数
     */
    private JBCPServiceAIDL jbcpService;
    /**
     * Non-null from the bindService call until stop or disconnect; non-null while jbcpService is
     * still null means the bind is pending.
     */
    private ServiceConnection serviceConnection;
    /*
     * 関数仕様: JBCPManagerを初期化する
     * 引数:
     * context	アプリが持つコンテキストを指定。
     * ActivityならActivityが、ServiceならServiceが持つコンテキストを指定する。
     *
     * requestToken
     * secretKey
     * options
     *
     * 戻り値:
     * 無し
     */
    private JBCPManager(Context pContext, String pRequestToken, String pSecretKey, Map<String, Object> pOptions) {
        // initInstance must run first because it sets the context that getCacheDir is read from
        // below.
        initInstance(pContext, pRequestToken, pSecretKey, pOptions);
        logStorageDir = context.getCacheDir();
        // Default storage cap handed to the scan service through makeParameter; setMaxStorageSize
        // changes it before the next scan start.
        maxStorageSize = 5242480L;
    }

    private JBCPManager() {
        // Leaves context and credentials null, so checkSdkStatus rejects every guarded call until
        // getManager with a context replaces this instance.
        initInstance(null, null, null, null);
    }
    public Context context;
    public String requestToken;
    public String secretKey;
    public Map<String, Object> options;
    /*
     * イベントリスナー
     */
    private FireEventListener fireEventListener;
    private UpdateEventsListener updateEventsListener;
    private UpdateContentsListener updateContentsListener;
    private ShouldUpdateEventsListener shouldUpdateEventsListener;
    private ShouldUpdateContentsListener shouldUpdateContentsListener;
    private BeaconEventListener beaconEventListener;
    private BeaconEventFilter beaconEventFilter;
    private ServiceNotificationListener serviceNotificationListener;
    private JBCPExceptionListener jbcpExceptionListener;
    private LogEventListener logEventListener;
    private EventLog eventLog;
    /**
     * True when startScan did the binding; then onServiceConnected starts scanning, and stopScan
     * also stops the service.
     */
    private boolean isServiceStartWithScanStarting;
    /*
     * JBCPServiceのEventReceiver
     */
    private static JBCPServiceCallbackAIDL serviceCallback;
    /**
     * Static, so a newer instance built by getManager replaces the callbacks of an older one.
     */
    private static JBCPScanServiceExceptionCallbackAIDL jbcpScanServiceExceptionCallback;
    /**
     * Created in startJbcpServiceWithOption so callbacks from the service run on the thread that
     * started it.
     */
    private static Handler serviceCallbackHandler;
    /**
     * Time in milliseconds of the last accepted customLog call, used for its one-second throttle;
     * 0 lets the first call through.
     */
    private long lastCustomLogTime;
    /**
     * Boxed flag used both as the lock object and as the in-progress marker for start, stop and
     * update requests.
     */
    private Boolean startStopInProgress;
    /**
     * Forwarded to the service each time a scan starts; null when setPartitionKey was never
     * called.
     */
    private String partitionKey;
    private long maxStorageSize;
    private File logStorageDir;


    public long getMaxStorageSize() {
        return maxStorageSize;
    }

    public void setMaxStorageSize(long maxStorageSize) {
        this.maxStorageSize = maxStorageSize;
    }

    public File getLogStorageDir() {
        return logStorageDir;
    }

    public void setLogStorageDir(File logStorageDir) {
        this.logStorageDir = logStorageDir;
    }

    private void initInstance(Context pContext, String pRequestToken, String pSecretKey, Map<String, Object> pOptions) {
        // Keeping the application context rather than the caller's stops the long-lived singleton
        // from holding an Activity or Service.
        context = (pContext != null) ? pContext.getApplicationContext() : null;
        requestToken = pRequestToken;
        secretKey = pSecretKey;
        options = pOptions;
        jbcpService = null;
        serviceConnection = null;
        fireEventListener = null;
        updateEventsListener = null;
        updateContentsListener = null;
        shouldUpdateEventsListener = null;
        shouldUpdateContentsListener = null;
        beaconEventListener = null;
        jbcpExceptionListener = null;
        eventLog = null;
        // These static fields are reset too, so building a new instance also clears scan state and
        // callbacks left by an earlier one.
        scanStarted = false;
        isServiceStartWithScanStarting = false;
        serviceCallback = null;
        jbcpScanServiceExceptionCallback = null;
        serviceCallbackHandler = null;
        lastCustomLogTime = 0;
        startStopInProgress = false;
        // -1 means no scan start has been attempted yet.
        startScanServicingResult = -1;
    }

    /**
     * API通信先URLを取得する
     * @deprecated not use
     * @return API通信先URL
     */
    @Deprecated
    public static String getApiHostUrl() {
        return Activation.getHostUrl();
    }

    /**
     * API通信先URLを変更する
     * @param apiHostUrl
     * @deprecated not use
     */
    @Deprecated
    public static void setApiHostUrl(String apiHostUrl) {
        Activation.setHostUrl(apiHostUrl);
    }

    /**
     * JBCPManagerを取得する
     * @param context アプリが持つコンテキストを指定
     * @param requestToken
     * @param secretKey
     * @param options HashMap<String, Object> 今のところ指定なし
     * @return JBCPManager
     * @throws JBCPException
     */
    public static JBCPManager getManager(Context context, String requestToken, String secretKey, Map<String, Object> options) throws JBCPException {
        return getManager(context, requestToken, secretKey, options, false);
    }

    /**
     * JBCPManagerを取得する
     * @param context アプリが持つコンテキストを指定
     * @param requestToken
     * @param secretKey
     * @param options HashMap<String, Object> 今のところ指定なし
     * @param forceTokenUpdate
     * @return JBCPManager
     * @throws JBCPException
     */
    public static JBCPManager getManager(Context context, String requestToken, String secretKey, Map<String, Object> options, boolean forceTokenUpdate) throws JBCPException {
        // The environment check runs before the singleton check, so disabled Bluetooth throws even
        // when a manager already exists.
        checkEnvironment(context);
        // Only the first successful call builds the instance, and later token, key and options are
        // ignored. Passing forceTokenUpdate reruns activation with them. The empty instance of
        // getManager() has no context and is replaced.
        if (jbcpManager != null && jbcpManager.context != null) {
            if (forceTokenUpdate) {
                // Re-runs activation with the new arguments, but the existing instance keeps its
                // original requestToken, secretKey and options fields.
                Activation.execute(context, requestToken, secretKey, forceTokenUpdate);
            }
            return jbcpManager;
        }
        JBCPManager tempJbcpManager = new JBCPManager(context, requestToken, secretKey, options);
        // Activation runs before the EventLog is built, so the init log below is written after
        // credentials are set up.
        Activation.execute(context, requestToken, secretKey, forceTokenUpdate);
        // The listener reads the shared jbcpManager when a send completes: code 0 is reported as
        // onLogSend, any other code as onLogError with the exception.
        tempJbcpManager.eventLog = new EventLog(tempJbcpManager, new EventLog.EventLogListener() {
            @Override
            public void onSend(int code, int count, Exception ex) {
                if (jbcpManager.logEventListener != null) {
                    if (code == 0) {
                        jbcpManager.logEventListener.onLogSend();
                    } else {
                        jbcpManager.logEventListener.onLogError(ex);
                    }
                }
            }
        }, "App");
        // Starting and stopping the EventLog around sdkInitLog brackets the single init log entry,
        // the same pattern customLog uses.
        tempJbcpManager.eventLog.start();
        tempJbcpManager.eventLog.sdkInitLog();
        tempJbcpManager.eventLog.stop();
        Log.i(TAG, "Galdelia SDK was initialized");
        // Assigned only after activation and logging succeeded, so an exception above leaves the
        // previous shared instance in place.
        jbcpManager = tempJbcpManager;
        return jbcpManager;
    }

    /**
     * BLEおよび位置情報の権限が使用可能かチェックする
     *
     * @param context
     * @throws JBCPException
     */
    private static void checkEnvironment(Context context) throws JBCPException {
        // Checks run in order: the BLE feature, then a default adapter, then an enabled adapter;
        // the first failure decides the exception code.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new JBCPException(JBCPException.BLUETOOTH_LE_NOT_SUPPORTED, UtilMessage.BLUETOOTH_LE_NOT_SUPPORTED.getString());
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new JBCPException(JBCPException.BLUETOOTH_LE_NOT_SUPPORTED, UtilMessage.BLUETOOTH_LE_NOT_SUPPORTED.getString());
        }
        if (!bluetoothAdapter.isEnabled()) {
            throw new JBCPException(JBCPException.BLUETOOTH_LE_NOT_ENABLED, UtilMessage.BLUETOOTH_LE_NOT_ENABLED.getString());
        }
        // Runtime permissions exist from API 23, and the check is skipped when GPS_INTERVAL is 0
        // or less; either fine or coarse location is enough.
        if (GPS_INTERVAL > 0 && Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new JBCPException(JBCPException.GPS_NOT_AUTHORIZED, UtilMessage.GPS_NOT_AUTHORIZED.getString());
            }
        }
    }

  /*
  *
  *JBCPManagerを取得する（未生成の場合は空のインスタンスを生成する）
  *
  */
    public static JBCPManager getManager(){
        // Lets getters be called before initialization; the empty instance has no context, so the
        // guarded methods throw NOT_INITIALIZE_YET.
        if(jbcpManager == null){
            jbcpManager = new JBCPManager();
        }
        return jbcpManager;
    }

    /**
     * 識別用のパッケージ名を設定する。
     *
     * @param pkgName
     */
    public static void setPackageName(String pkgName) {
        packageName = pkgName;
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * プロクシ接続についての設定を行う。
     *
     * @param url プロクシサーバのURL
     * @param port プロクシサーバのポート
     */
    public static void setProxy(String url, int port) {
        proxyUrl = url;
        proxyPort = port;
    }

    public static String getProxyUrl() {
        return proxyUrl;
    }

    public static int getProxyPort() {
        return proxyPort;
    }


    /**
     * Fetches event data on a background thread and reports completion through onFinishEventsRead,
     * which also pushes the new events to a bound service.
     */
    public void startUpdateEvents() throws JBCPException {
        /*
         * SDK初期化のチェック
         */
        checkSdkStatus();

        // A second request made while any start, stop or update is running returns silently
        // without queuing.
        synchronized(startStopInProgress){
            if (startStopInProgress) {
                return;
            } else {
                startStopInProgress = true;
            }
        }

        //イベントデータの更新
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            // Captures the fetch error on the background thread so onPostExecute can pass it on.
            JBCPException error = null;
            @Override
            protected Integer doInBackground(Void... params) {
                // DynamoDbAccess is opened and closed around each use, here and in the other
                // DynamoDbAccess callers of this class.
                DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation.getInstance());
                error = DynamoDbAccess.updateEventData();
                DynamoDbAccess.close();
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // onPostExecute runs on the thread that owns the AsyncTask looper, so the flag is
                // cleared before listeners run.
                startStopInProgress = false;
                // Goes through the shared instance, so the listener on jbcpManager receives the
                // result even if this method was called on another instance.
                jbcpManager.onFinishEventsRead(error);
            }
        };
        task.execute();
    }


    /**
     * コンテンツの更新
     */
    public void startUpdateContents() throws JBCPException {
        /*
         * SDK初期化のチェック
         */
        checkSdkStatus();
        synchronized(startStopInProgress){
            if (startStopInProgress) {
                return;
            } else {
                startStopInProgress = true;
            }
        }
        // Only opens and closes DynamoDbAccess; no listener is notified when it ends.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // The flag stays set until onPostExecute, so other start, stop and update calls
                // return early during the whole task.
                DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation.getInstance());
                DynamoDbAccess.close();
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                startStopInProgress = false;
            }
        };
        task.execute();
    }

    /**
     * Each listener setter requires an initialized manager and replaces any previous listener;
     * passing null removes it.
     */
    public void setFireEventListener(FireEventListener listener) throws JBCPException {
        checkSdkStatus();
        this.fireEventListener = listener;
    }

    public void setUpdateEventsListener(UpdateEventsListener listener) throws JBCPException {
        checkSdkStatus();
        this.updateEventsListener = listener;
    }

    public void setUpdateContentsListener(UpdateContentsListener listener) throws JBCPException {
        checkSdkStatus();
        this.updateContentsListener = listener;
    }

    public void setShouldUpdateEventsListener(ShouldUpdateEventsListener listener) throws JBCPException {
        checkSdkStatus();
        this.shouldUpdateEventsListener = listener;
    }

    public void setShouldUpdateContentsListener(ShouldUpdateContentsListener listener) throws JBCPException {
        checkSdkStatus();
        this.shouldUpdateContentsListener = listener;
    }

    /**
     * ログ送信の状態を取得するリスナー
     *
     * @param listener
     * @throws JBCPException
     */
    public void setLogEventListener(LogEventListener listener) throws JBCPException {
        checkSdkStatus();
        this.logEventListener = listener;
    }

    public void setBeaconEventListener(BeaconEventListener listener) throws JBCPException {
        checkSdkStatus();
        this.beaconEventListener = listener;
    }

    public void setServiceNotificationListener(ServiceNotificationListener listener) throws JBCPException {
        checkSdkStatus();
        this.serviceNotificationListener = listener;
    }

    public void setJBCPExceptionListener(JBCPExceptionListener listener) throws JBCPException {
        checkSdkStatus();
        this.jbcpExceptionListener = listener;
    }

    /**
     * If the service is bound, the filter is pushed at once; otherwise it is stored and pushed in
     * onServiceConnected.
     */
    public void setBeaconEventFilter(BeaconEventFilter filter) throws JBCPException {
        checkSdkStatus();
        this.beaconEventFilter = filter;
        if (jbcpService != null) {
            try {
                if (beaconEventFilter != null) {
                    // The stub reads the beaconEventFilter field on every call, so the service
                    // sees whatever filter is set on the manager at that moment.
                    jbcpService.setBeaconEventFilter(new JBCPBeaconEventFilterAIDL.Stub() {
                        @Override
                        public boolean filterBeaconEvent(BeaconEvent beaconEvent) throws RemoteException {
                            return beaconEventFilter.filterBeaconEvent(beaconEvent);
                        }
                    });
                } else {
                    jbcpService.setBeaconEventFilter(null);
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
                // The remote failure is rethrown as REMOTE_EXCEPTION carrying the original stack
                // trace; the filter field stays set.
                JBCPException jbcpException = new JBCPException(JBCPException.REMOTE_EXCEPTION, UtilMessage.REMOTE_EXCEPTION.getString(), ex.getStackTrace());
                throw jbcpException;
            }
        }
    }


    /**
     * 測定電力の補正値を設定する
     * -120以上-20以下の値のみ反映される
     * @param power
     */
    public void setMeasuredPower(int power){
        // Values outside -120..-20 are ignored silently; for example -59 is stored and -10 leaves
        // BASE_TX_POWER unchanged. The static value is read at the next scan start.
        if (power <= -20 && power >= -120) {
            BASE_TX_POWER = power;
        }
    }

    /**
     * partitionKeyを設定する
     *
     * @param keyValue String値
     */
    public void setPartitionKey(String keyValue){
        // Not sent immediately; startScanServicing forwards it to the service the next time a scan
        // starts.
        partitionKey = keyValue;
    }

    private void checkSdkStatus() throws JBCPException {
        // Checks the shared instance exists and that this instance has a context and both
        // credentials; the empty instance from getManager() fails here.
        if (jbcpManager == null || context == null ||
                requestToken == null || secretKey == null) {
            throw new JBCPException(JBCPException.NOT_INITIALIZE_YET, "");
        }
    }

    public void onProgressEventsRead(int current, int total){
        // Forwards fetch progress as current and total counts when an update listener is set.
        if (updateEventsListener != null) {
            updateEventsListener.onProgress(current, total);
        }
    }

    /**
     * Called with the outcome of the background fetch; it may replace a null error with an
     * environment or remote failure before notifying the listener.
     */
    public void onFinishEventsRead(JBCPException error){
        //イベントデータの更新完了後にJBCPServiceを更新する
        try {
            /*
             * JBCPServiceが未起動の場合は更新しない。
             */
            if (error == null && jbcpService != null) {
                checkEnvironment(jbcpManager.context);
                jbcpService.updateEvent();
            }
        } catch (JBCPException ex) {
            error = ex;
        } catch (RemoteException e) {
            // A remote failure while pushing events is reported as DB_ERROR with the
            // RemoteException as its cause.
            error = new JBCPException(JBCPException.DB_ERROR,"");
            error.initCause(e);
        }
        if (this.updateEventsListener != null) {
            if (error == null) {
                // Success is reported as a JBCPException with code 0 rather than null, so
                // listeners must check the code.
                this.updateEventsListener.onFinished(new JBCPException(0, ""));
            } else {
                this.updateEventsListener.onFinished(error);
            }
        }
    }


    /**
     * この関数は使用されない
     * @deprecated not use
     * @param forceUpdate
     * @throws JBCPException
     */
    @Deprecated
    public void refreshCredentials(boolean forceUpdate) throws JBCPException {
        Activation instance = null;
        // Does nothing when Activation has no instance yet.
        if ((instance = Activation.getInstance()) != null) {
            instance.refresh(forceUpdate);
        }
    }


    /*
    *
    * 最新のビーコンイベントのmapを返す
    *
     */
    public Map<String, List<Event>> getLatestBeaconEventMap() throws JBCPException {
        // Delegates to DynamoDbAccess; the map is keyed by String and holds lists of Event.
        return DynamoDbAccess.getLatestBeaconEventMap();
    }

    public String getDeviceIdentifier(){
        // Returns the user_id of the current Activation instance.
        return Activation.getInstance().user_id;
    }

/*
* イベントリスナー関連getter
 */
    public FireEventListener getFireEventListener() {
        return fireEventListener;
    }
    public UpdateEventsListener getUpdateEventsListener() {
        return updateEventsListener;
    }
    public UpdateContentsListener getUpdateContentsListener() {
        return updateContentsListener;
    }

    public ShouldUpdateEventsListener getShouldUpdateEventsListener(){
        return shouldUpdateEventsListener;
    }

    public ShouldUpdateContentsListener getShouldUpdateContentsListener(){
        return shouldUpdateContentsListener;
    }

    public JBCPExceptionListener getJbcpExceptionListener() {
        return jbcpExceptionListener;
    }

    public BeaconEventListener getTargetBeaconEventListener(){
        return beaconEventListener;
    }

    /*
     * JBCPService start/stop
     */
    public synchronized void startJbcpService() throws JBCPException {
        // Unlike startScan, this binds the service without starting a scan.
        checkSdkStatus();
        checkEnvironment(jbcpManager.context);
        /*
         * startStopInProgressでstartJbcpServiceや、startScan/stopScanの
         * JBCPServiceへの指示をタイミングを合わせる
         */
        synchronized(startStopInProgress){
            if (startStopInProgress) {
                return;
            } else {
                startStopInProgress = true;
            }
        }
        // Binds only when there is neither a bound service nor a pending bind; otherwise the flag
        // is released and the call does nothing.
        if (jbcpService == null && serviceConnection == null) {
            // False keeps onServiceConnected from starting a scan and keeps stopScan from stopping
            // the service it did not start.
            isServiceStartWithScanStarting = false;
            startJbcpServiceWithOption();
        } else {
            startStopInProgress = false;
        }
    }

    /**
     * The caller must already have set startStopInProgress; this method clears it on failure and
     * onServiceConnected clears it on success.
     */
    private synchronized void startJbcpServiceWithOption() throws JBCPException {
        Log.i(TAG, "JBCPService is starting");
        DynamoDbAccess.open(jbcpManager.context, jbcpManager, Activation.getInstance());
        DynamoDbAccess.getInstance();
        // Refuses to start while no event data is stored, so startUpdateEvents must have completed
        // once before the service can start.
        if (DynamoDbAccess.isEventExists() == false) {
            DynamoDbAccess.close();
            startStopInProgress = false;
            throw new JBCPException(JBCPException.NOT_INITIALIZE_YET, "イベント情報が取得されていない可能性があります");
        }
        DynamoDbAccess.close();
        try {
            // The no-argument Handler uses the calling thread's Looper; without one it throws,
            // which the catch below turns into START_SCAN_FAILED.
            serviceCallbackHandler = new Handler();
            // The AIDL callbacks arrive on binder threads, so every one except the exception
            // callback reposts its work through serviceCallbackHandler.
            serviceCallback = new JBCPServiceCallbackAIDL.Stub() {
                @Override
                public void onFireEvent(final String jsonStrEvent) throws RemoteException {
                    serviceCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Fire events are dropped while no scan is running, even if the
                            // service still sends them.
                            if (scanStarted) {
                                if (jbcpManager.fireEventListener != null) {
                                    try {
                                        // The event arrives as a JSON string; a parse failure goes
                                        // to the exception listener instead of the fire listener.
                                        JSONObject event = new JSONObject(jsonStrEvent);
                                        jbcpManager.fireEventListener.fireEvent(event);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        JBCPException jbcpException = new JBCPException(JBCPException.JSON_EXCETPION,UtilMessage.JSON_EXCEPTION.getString(),e.getStackTrace());
                                        if (jbcpExceptionListener != null) {
                                            jbcpExceptionListener.catchException(jbcpException);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void targetBeaconDetected(final BeaconEvent event) throws RemoteException {
                    serviceCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scanStarted) {
                                if (jbcpManager.beaconEventListener != null) {
                                    jbcpManager.beaconEventListener.targetBeaconDetected(event);
                                }
                            }
                        }
                    });
                }

                @Override
                public void nonTargetBeaconDetected(final BeaconEvent event) throws RemoteException {
                    serviceCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike target beacons, non-target detections are delivered whether
                            // or not a scan is running.
                            if (jbcpManager.beaconEventListener != null) {
                                jbcpManager.beaconEventListener.nonTargetBeaconDetected(event);
                            }

                        }
                    });

                }

                @Override
                public void serviceNotification(final String message) throws RemoteException {
                    serviceCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (jbcpManager.serviceNotificationListener != null) {
                                jbcpManager.serviceNotificationListener.onNotification(message);
                            }
                        }
                    });
                }

                @Override
                public void onLogSend(final int code, final int count, final String errorMessage) {
                    serviceCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (jbcpManager.logEventListener != null) {
                                // Code 0 means the log was sent; any other code becomes a
                                // JBCPLogException carrying the service's message.
                                if (code == 0) {
                                    jbcpManager.logEventListener.onLogSend();
                                } else {
                                    JBCPLogException ex = new JBCPLogException(JBCPLogException.CODE,errorMessage);
                                    jbcpManager.logEventListener.onLogError(ex);
                                }
                            }
                        }
                    });
                }

            };

            jbcpScanServiceExceptionCallback = new JBCPScanServiceExceptionCallbackAIDL.Stub(){
                @Override
                public void onCatchException(int code,String errMessage){
                    if (jbcpExceptionListener != null) {
                        jbcpExceptionListener.catchException(new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString() +", code:" + code));
                    }
                }
            };

            //サービスの起動
            serviceConnection = new ServiceConnection() {
                // Runs after bindService once the service is up; it wires the service, then
                // optionally starts the scan and clears the flag.
                public void onServiceConnected(ComponentName name, IBinder ibinder) {
                    Log.i(TAG, "JBCPService was started");
                    jbcpService = JBCPServiceAIDL.Stub.asInterface(ibinder);
                    try {
                        // Callbacks and the exception callback are installed before any scan
                        // starts so no event is missed.
                        jbcpService.setCallback(serviceCallback);
                        jbcpService.setExceptionCallback(jbcpScanServiceExceptionCallback);
                        if (beaconEventFilter != null) {
                            jbcpService.setBeaconEventFilter(new JBCPBeaconEventFilterAIDL.Stub() {
                                @Override
                                public boolean filterBeaconEvent(BeaconEvent beaconEvent) throws RemoteException {
                                    return beaconEventFilter.filterBeaconEvent(beaconEvent);
                                }
                            });
                        } else {
                            jbcpService.setBeaconEventFilter(null);
                        }

                        // Copies the credentials and endpoint of the current Activation into a
                        // parcelable ActivationInfo for the service.
                        Activation activation = Activation.getInstance();
                        ActivationInfo activationInfo = new ActivationInfo(activation.aws_access_key_id, activation.aws_secret_access_key,
                            activation.aws_session_token, activation.user_id, activation.kinesis_stream, activation.kinesis_hash,
                            activation.requestToken, activation.secretToken, Activation.getHostUrl());

                        jbcpService.sendActivationInfo(activationInfo);


                        // イベント情報が無い場合はJBCPServiceにイベント更新を指示
                        DynamoDbAccess.getInstance();
                        // If no event data is stored, the service is asked to fetch it itself.
                        if (DynamoDbAccess.isEventExists() == false) {
                            jbcpService.updateEvent();
                        }
                        // Pushes any support info already set through setAdditonalLog so logs sent
                        // by the service include it.
                        jbcpService.setAdditionalLog(eventLog.getAdditionalLog());

                        // Only when startScan did the binding; failures here go to the exception
                        // listener because startScan has already returned.
                        if (isServiceStartWithScanStarting) {
                            startScanServicingResult = startScanServicing();
                            if(startScanServicingResult == 0){
                                scanStarted = true;
                            }else{
                                scanStarted = false;
                                Log.e(TAG, "startScanServicingResult: " + startScanServicingResult);
                            }

                            if(scanStarted == false){
                                if (jbcpExceptionListener != null) {
                                    jbcpExceptionListener.catchException(new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString() +", " + startScanServicingResult));
                                }
                            }
                            Log.i(TAG, "scan service is ready");
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        if (jbcpExceptionListener != null) {
                            JBCPException jbcpException = new JBCPException(JBCPException.REMOTE_EXCEPTION,UtilMessage.REMOTE_EXCEPTION.getString(),e.getStackTrace());
                            jbcpExceptionListener.catchException(jbcpException);
                        }
                    } catch (Exception e) {
                        if (jbcpExceptionListener != null) {
                            JBCPException jbcpException = new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString(),e.getStackTrace());
                            jbcpExceptionListener.catchException(jbcpException);
                        }
                    }
                    // Cleared on every path, including after a caught exception, so later start
                    // and stop calls are not blocked.
                    startStopInProgress = false;
                }

                // Called when the service connection is lost; resets all binding state so the next
                // start binds again.
                public void onServiceDisconnected(ComponentName name) {
                    Log.i(TAG, "JBCPService was disconnected");
                    context.unbindService(serviceConnection);
                    scanStarted = false;
                    serviceCallback = null;
                    serviceCallbackHandler = null;
                    serviceConnection = null;
                    jbcpService = null;
                    startStopInProgress = false;
                }
            };
            Intent serviceIntent = new Intent(context, JBCPScanService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // follows asynchronously.
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            // No connection callback will come to clear the flag.
            startStopInProgress = false;
            JBCPException jbcpException = new JBCPException(JBCPException.START_SCAN_FAILED, ex.getMessage());
            jbcpException.initCause(ex);
            throw jbcpException;
        }
    }

    /**
     * スキャン開始
     * ビーコン検出も開始する
     *
     * @throws JBCPException
     */
    public synchronized void startScan() throws JBCPException {
        Log.i(TAG, "scan service is starting");
        /*
         * SDK初期化のチェック
         */
        checkSdkStatus();
        checkEnvironment(jbcpManager.context);

        /*
         * startStopInProgressでstartJbcpServiceや、startScan/stopScanの
         * JBCPServiceへの指示をタイミングを合わせる
         */
        synchronized (startStopInProgress) {
            if (startStopInProgress) {
                return;
            } else {
                startStopInProgress = true;
            }
        }
        // A second start while scanning is a no-op that only releases the flag.
        if (scanStarted) {
            startStopInProgress = false;
            return;
        }
        // With no bound service the scan starts later in onServiceConnected, so this call returns
        // without knowing the result.
        if (jbcpService == null) {
            isServiceStartWithScanStarting = true;
            startJbcpServiceWithOption();
        } else {
            // With a bound service the scan starts synchronously, and a non-zero result is thrown
            // after the flag is released.
            startScanServicingResult = startScanServicing();
            if(startScanServicingResult == 0){
                scanStarted = true;
            }else{
                scanStarted = false;
                Log.e(TAG, "startScanServicingResult: " + startScanServicingResult);
            }
            startStopInProgress = false;
            if(!scanStarted){
                throw new JBCPException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString() + ", " +startScanServicingResult);
            }
            Log.i(TAG, "scan service is ready");
        }
    }


    /**
     * JBCPServiceにスキャンパラメータを設定しスキャン開始
     */
    private synchronized int startScanServicing() {
        // Returns a code from UtilMessage instead of throwing, so both callers treat it like a
        // non-zero service result.
        if(jbcpService == null){
            return UtilMessage.JBCPSERVICE_IS_NULL.getCode();
        }
        try {
            // Parameters and partition key are sent before startScan so the service starts with
            // the current static settings.
            jbcpService.setScanParameter(makeParameter());
            jbcpService.setPartitionKey(partitionKey); // partitionKey 設定
            return jbcpService.startScan();
        } catch (RemoteException e) {
            e.printStackTrace();
            return UtilMessage.REMOTE_EXCEPTION.getCode();
        }

    }


    /**
     * JBCPServiceに渡すJBCPServiceParameterを生成する
     */
    private JBCPServiceParameter makeParameter(){
        // Takes a snapshot of the static tuning fields and storage settings at call time; later
        // changes need a new scan start.
        return new JBCPServiceParameter(BASE_TX_POWER, DISTANCE_IMMEDIATE, DISTANCE_NEAR, DISTANCE_FAR, SCAN_MODE, GPS_INTERVAL, GPS_DISTANCE, DISTANCE_CALCULATION_TYPE, packageName, proxyUrl, proxyPort, maxStorageSize,logStorageDir.getAbsolutePath());
    }


    /**
     * JBCPサービスの停止
     * @throws JBCPException
     */
    public synchronized void stopJbcpService() throws JBCPException {
        Log.i(TAG, "JBCPService is stopping");
        // stopScan sets scanStarted to false before it may call back into this method, so the
        // nested call skips this step and does not recurse again.
        if (scanStarted) {
            stopScan();
        }

        if (jbcpService != null) {
            try {
                // Callbacks are removed before unbinding so the service stops calling into this
                // manager.
                jbcpService.removeCallback();
            } catch (RemoteException e) {
                e.printStackTrace();
                JBCPException jbcpException = new JBCPException(JBCPException.REMOTE_EXCEPTION,UtilMessage.REMOTE_EXCEPTION.getString(),e.getStackTrace());
                throw jbcpException;
            }
            context.unbindService(serviceConnection);
            // The stop notification is produced here, not by the service.
            if (jbcpManager.serviceNotificationListener != null) {
                jbcpManager.serviceNotificationListener.onNotification("JBCPScanService was stopped");
            }
            serviceCallback = null;
            serviceCallbackHandler = null;
            serviceConnection = null;
            jbcpService = null;
        } else if (serviceConnection != null) {
            // The binding is still pending: release it, and the flag its callback would clear.
            context.unbindService(serviceConnection);
            serviceConnection = null;
            startStopInProgress = false;
        }
    }

    /**
     * スキャン停止
     * @throws JBCPException
     */
    public synchronized void stopScan() throws JBCPException {
        // Stops scanning and, when startScan bound the service, unbinds it as well.
        Log.i(TAG, "scan service is stopping");
        /*
         * SDK初期化のチェック
         */
        checkSdkStatus();

        /*
         * startStopInProgressでstartJbcpServiceや、startScan/stopScanの
         * JBCPServiceへの指示をタイミングを合わせる
         */
        synchronized (startStopInProgress) {
            if (startStopInProgress) {
                return;
            } else {
                startStopInProgress = true;
            }
        }
        try {
            // The service is asked to stop before the environment check, so a scan is stopped even
            // when Bluetooth was turned off; the check may still throw afterwards.
            if (jbcpService != null) {
                //JBCPServiceのスキャン停止
                jbcpService.stopScan();
            }
            checkEnvironment(jbcpManager.context);
        } catch (RemoteException e) {
            e.printStackTrace();
            JBCPException jbcpException = new JBCPException(JBCPException.REMOTE_EXCEPTION,UtilMessage.REMOTE_EXCEPTION.getString(),e.getStackTrace());
            throw jbcpException;
        } catch (JBCPException e) {
            e.printStackTrace();
            throw e;
        } finally {
            Log.i(TAG, "scan service was stopped");
            // The finally block resets the scan state whether or not stopping succeeded.
            scanStarted = false;
            startStopInProgress = false;
            // Only a service that startScan bound is stopped here; one started with
            // startJbcpService keeps running.
            if (isServiceStartWithScanStarting) {
                stopJbcpService();
                isServiceStartWithScanStarting = false;
            }
        }
    }

    /**
     * Static variant taking any context; returns false for null, true when a running service has
     * the scan service's class name.
     */
    public static boolean isServiceRunning(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services the system is willing to report.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(SERVICE_NAME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as the static variant, using the context stored at initialization.
     */
    public boolean isServiceRunning() {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(SERVICE_NAME)) {
                return true;
            }
        }
        return false;
    }


    /**
     * サポート用info情報の設定
     * 設定されたinfoは、ログに追加して送信される
     *
     * @param logValue 任意のinfo情報 up to 1000バイト
     * @throws JBCPException
     */
    public void setAdditonalLog(String logValue) throws JBCPException {
        // Stored in the EventLog and, if bound, sent to the service; a service bound later
        // receives it in onServiceConnected.
        checkSdkStatus();
        checkLogValue(logValue);
        eventLog.setAdditionalLog(logValue);
        if (this.jbcpService != null) {
            try {
                this.jbcpService.setAdditionalLog(logValue);
            } catch (RemoteException e) {
                e.printStackTrace();
                JBCPException jbcpException = new JBCPException(JBCPException.REMOTE_EXCEPTION, UtilMessage.REMOTE_EXCEPTION.getString());
                jbcpException.setStackTrace(e.getStackTrace());
                throw jbcpException;
            }
        }
    }

    /**
     * APPから任意のログを送信する関数
     * 1秒以内の連続送信はエラーとなる
     *
     * @param logValue 任意の情報をわたす
     * @throws JBCPException
     */
    public void customLog(String logValue) throws JBCPException {
        // Validates the text, enforces at most one log per second, then sends it through the
        // shared EventLog.
        checkSdkStatus();
        checkLogValue(logValue);
        long currentLogTime = System.currentTimeMillis();
        // With the last call at 10000 ms, a call at 10500 ms throws because 11000 > 10500; a call
        // at 11000 ms passes.
        if ((lastCustomLogTime + 1000) > currentLogTime) {
            throw new JBCPException(JBCPException.TOO_FREQUENT_LOG, UtilMessage.TOO_FREQUENT_LOG.getString());
        }
        // Updated only when the call is accepted, so rejected calls do not extend the waiting
        // time.
        lastCustomLogTime = currentLogTime;
        jbcpManager.eventLog.start();
        jbcpManager.eventLog.customLog(logValue);
        jbcpManager.eventLog.stop();
    }

    /**
     * Returns true only when the text has none of the listed symbol characters and is at most 1000
     * bytes in UTF-8.
     */
    private static boolean checkLog(String logValue) throws UnsupportedEncodingException {
        // The pipe separators sit inside the character class, so '|' is rejected too; for example
        // "a_b" fails and "hello world" passes.
        String regex = ".*[\\\\|<|>|!|\\|\"|#|\\$|%|&|'|\\(|\\)|\\-|\\^|~|\\||\\[|\\]|\\{|\\}|`|@|\\*|:|;|_|\\?|>|<].*";
        // DOTALL lets the leading and trailing .* cross line breaks, so a symbol on any line still
        // matches.
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        boolean result = p.matcher(logValue).matches();
        // Byte length counts UTF-8, so 400 three-byte Japanese characters (1200 bytes) fail
        // although they are only 400 characters.
        return !result && logValue.getBytes("UTF-8").length <= 1000;
    }

    /**
     * セットするログをチェックする関数
     * 記号を含む場合や1000バイトを超える場合はJBCPExceptionを投げる
     *
     * @param logValue 任意の情報をわたす
     * @throws JBCPException
     */
    private void checkLogValue(String logValue) throws JBCPException{
        // Turns a failed check, or an encoding failure kept as the cause, into ILLEGAL_LOG_DATA.
        try {
            if (!checkLog(logValue)) {
                throw new JBCPException(JBCPException.ILLEGAL_LOG_DATA, UtilMessage.ILLEGAL_LOG_DATA.getString());
            }
        } catch (UnsupportedEncodingException e) {
            JBCPException ex = new JBCPException(JBCPException.ILLEGAL_LOG_DATA, UtilMessage.ILLEGAL_LOG_DATA.getString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * JBCPServiceに記録されている Locationを返す<br>
     * 取得できない場合や、JBCPServiceが接続されていない場合はnullを返す。
     * @return JBCPServiceに保存されたLocation値
     */
    public Location getLastLocationOnManager() {
        try {
            // When no service is bound, jbcpService is null and the resulting NullPointerException
            // is caught below, returning null.
            return jbcpService.getLastLocation();
        } catch(RemoteException e) {
            return null;
        } catch(NullPointerException e) {
            return null;
        }
    }
}
