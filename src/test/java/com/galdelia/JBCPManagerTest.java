/*
 * Checks JBCPManager's jobs end to end under Robolectric against local DynamoDB, Kinesis and API
 * services: sign-in checks, guarded calls, event loading, scanning, log sending and location. Each
 * test starts from static state cleared by StandIns.setUp and stops the service afterwards, so no
 * manager or binding carries over. Failures are compared as JBCPException codes through code().
 * Fired events and heard messages collect in two shared lists that listener callbacks fill and the
 * tests poll.
 */
package com.galdelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.galdelia.service.BeaconEvent;
import com.galdelia.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** The jobs of JBCPManager, run as an app runs them, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JBCPManagerTest {
    private Application app;
    private JBCPManager manager;
    /**
     * Wrapped in synchronizedList because listener callbacks and the test's polling may touch them
     * from different threads.
     */
    private final List<JSONObject> fired = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds service messages, "target/other <minor>" beacon reports and the "sent"/"error" log
     * results, so one list can be searched for all of them.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Resets the singletons and endpoints before each test; CreateStream on an existing stream
        // returns error JSON rather than throwing, so repeating it is harmless.
        app = StandIns.setUp();
        StandIns.createStream();
    }

    @After
    public void stopService() throws Exception {
        // Null when a test failed before signing in; otherwise the service is stopped so the next
        // test binds afresh.
        if (manager != null) {
            manager.stopJbcpService();
        }
    }

    /**
     * Turns a call into a number: 0 when it returns, the JBCPException code when it throws one.
     * Any other exception becomes an AssertionError, so it fails the test instead of passing as a
     * code.
     */
    private static int code(ThrowingRunnable call) {
        try {
            call.run();
            return 0;
        } catch (JBCPException e) {
            return e.getCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runnable cannot throw checked exceptions, and the calls under test can.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private int signIn(String secret) {
        return code(() -> JBCPManager.getManager(app, StandIns.TOKEN, secret, null));
    }

    @Test
    public void initialiseChecksTheDeviceAndSignsIn() throws Exception {
        // Each check is undone before the next, so each call fails for one reason only: wrong
        // secret, then Bluetooth off, then location permission denied.
        assertEquals(JBCPException.INVALID_ACTIVATION_KEY, signIn("wrong secret"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(JBCPException.BLUETOOTH_LE_NOT_ENABLED, signIn(StandIns.SECRET));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(JBCPException.GPS_NOT_AUTHORIZED, signIn(StandIns.SECRET));
        // Permission is granted back so the sign-in below succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        manager = JBCPManager.getManager(app, StandIns.TOKEN, StandIns.SECRET, null);
        // The activation data is stored encrypted in a private file; decrypting it must yield JSON
        // whose user.identifier matches the manager's.
        String stored = Util.decrypt(Util.readFile(app, "jbcp_activation_data"));
        assertEquals(manager.getDeviceIdentifier(), new JSONObject(stored).getJSONObject("user").getString("identifier"));
    }

    @Test
    public void emptyManagerRejectsGuardedCalls() throws Exception {
        // getManager() without arguments gives a manager that has not signed in, and each guarded
        // call on it throws NOT_INITIALIZE_YET.
        JBCPManager empty = JBCPManager.getManager();
        assertEquals(JBCPException.NOT_INITIALIZE_YET, code(empty::startUpdateEvents));
        assertEquals(JBCPException.NOT_INITIALIZE_YET, code(() -> empty.customLog("hello")));
        assertEquals(JBCPException.NOT_INITIALIZE_YET, code(empty::startScan));
        manager = JBCPManager.getManager(app, StandIns.TOKEN, StandIns.SECRET, null);
        // After a real sign-in the same kind of call returns normally, so code() yields 0.
        assertEquals("signing in replaces the empty one", 0, code(() -> manager.setFireEventListener(fired::add)));
    }

    @Test
    public void updateEventsReadsDynamoDb() throws Exception {
        StandIns.putEvents(new JSONObject(StandIns.read("control.json")), StandIns.read("events.json"));
        manager = JBCPManager.getManager(app, StandIns.TOKEN, StandIns.SECRET, null);
        List<String> progress = new ArrayList<>();
        assertEquals(0, StandIns.updateEvents(manager, progress).getCode());
        assertFalse(progress.isEmpty());
        // The 1/2 beacon is one of exactly three keys the loaded definitions produce.
        assertTrue(manager.getLatestBeaconEventMap().containsKey(BeaconEvent.makeKey(StandIns.UUID, 1, 2)));
        assertEquals(3, manager.getLatestBeaconEventMap().size());
    }

    @Test
    public void updateEventsRefusesADisabledControlItemAndAsksTheApp() throws Exception {
        JSONObject control = new JSONObject(StandIns.read("control.json"));
        // enabled is stored as the string "0", and the update must then end with DB_ERROR.
        StandIns.putEvents(control.put("enabled", "0"), StandIns.read("events.json"));
        manager = JBCPManager.getManager(app, StandIns.TOKEN, StandIns.SECRET, null);
        assertEquals(JBCPException.DB_ERROR, StandIns.updateEvents(manager, new ArrayList<>()).getCode());

        StandIns.putEvents(control.put("enabled", "1"), StandIns.read("events.json"));
        List<Map<String, Object>> asked = new ArrayList<>();
        // asked.add returns true, and && false makes the answer false, so the app declines the
        // fetch after its info has been recorded.
        manager.setShouldUpdateEventsListener(info -> asked.add(info) && false);
        assertEquals(0, StandIns.updateEvents(manager, new ArrayList<>()).getCode());
        // With the control item enabled again, the SDK reports that the local data is not the
        // newest.
        assertEquals(false, asked.get(0).get("alreadyNewest"));
        // Declining the fetch still ends with code 0, but no map exists, so reading it throws
        // DB_ERROR.
        assertEquals("nothing was fetched", JBCPException.DB_ERROR, code(manager::getLatestBeaconEventMap));
    }

    @Test
    public void updateEventsDownloadsTheEventsUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the
        // events_url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events.json.gz", exchange -> {
            // Length 0 means a chunked response of unknown length; the gzip stream is closed to
            // finish the body.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write(StandIns.read("events.json").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        try {
            JSONObject control = new JSONObject(StandIns.read("control.json"))
                    .put("events_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/events.json.gz");
            // The DynamoDB chunks hold an empty events list, so the three keys below can only come
            // from the downloaded file.
            StandIns.putEvents(control, "{\"events\":[]}");
            manager = JBCPManager.getManager(app, StandIns.TOKEN, StandIns.SECRET, null);
            assertEquals(0, StandIns.updateEvents(manager, new ArrayList<>()).getCode());
            assertEquals(3, manager.getLatestBeaconEventMap().size());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /** Signs in and loads the events unless done, sets the listeners and starts scanning. */
    private void scan(int scanMode) throws Exception {
        // Tests that already signed in, for example to set a filter or a partition key first, keep
        // their manager.
        if (manager == null) {
            manager = StandIns.ready(app);
        }
        manager.setFireEventListener(fired::add);
        manager.setServiceNotificationListener(heard::add);
        manager.setBeaconEventListener(new BeaconEventListener() {
            public boolean targetBeaconDetected(BeaconEvent evt) {
                // add always returns true, so both callbacks answer true while recording the
                // beacon's minor.
                return heard.add("target " + evt.minor);
            }

            public boolean nonTargetBeaconDetected(BeaconEvent evt) {
                return heard.add("other " + evt.minor);
            }
        });
        // SCAN_MODE is static and read by the scan, so it is set before binding and starting.
        JBCPManager.SCAN_MODE = scanMode;
        StandIns.bindService(app);
        manager.startScan();
    }

    private boolean advertiseUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // Each round advertises the target beacon 1/2 and the other beacon 7/7 at -60 dBm, for up
        // to 6 s.
        return StandIns.idleUntil(() -> {
            StandIns.advertise(1, 2, -60);
            StandIns.advertise(7, 7, -60);
            return condition.getAsBoolean();
        }, 6000);
    }

    @Test
    public void scanFiresEventsUntilStopped() throws Exception {
        scan(1);
        assertTrue(advertiseUntil(() -> !fired.isEmpty()));
        // 101 and the message are the first definition's values in stubs/data/events.json, for
        // beacon 1/2.
        assertEquals(101, fired.get(0).getInt("event_id"));
        assertEquals("Welcome to the entrance", fired.get(0).getJSONObject("action_data").getString("message"));
        assertTrue(heard.contains("target 2"));
        assertFalse("SCAN_MODE 1 leaves out other beacons", heard.contains("other 7"));

        manager.stopScan();
        int count = fired.size();
        // A condition that is never true makes the loop advertise for the full 6 s; no new fire
        // may arrive once scanning stops.
        advertiseUntil(() -> false);
        assertEquals(count, fired.size());
        manager.stopJbcpService();
        // stopJbcpService reports its stop through the notification listener.
        assertTrue(heard.contains("JBCPScanService was stopped"));
    }

    @Test
    public void scanModeTwoAdditionalLogAndPartitionKey() throws Exception {
        // nanoTime makes the option unique, so records left in the stream by earlier runs never
        // match.
        String option = "option " + System.nanoTime();
        manager = StandIns.ready(app);
        manager.setAdditonalLog(option);
        manager.setPartitionKey("the-key");
        scan(2);
        // Mode 2 must report both a fired event and the non-target 7/7 beacon; the message shows
        // both lists on failure.
        assertTrue(heard + " " + fired, advertiseUntil(() -> !fired.isEmpty() && heard.contains("other 7")));
        assertTrue(StandIns.sendLogsUntil(() -> recordsWith(option).size() > 0));
        for (JSONObject record : recordsWith(option)) {
            // Scan log records carry type 1 and the partition key set above.
            assertEquals(1, record.getInt("type"));
            assertEquals("the-key", record.getString("PartitionKey"));
        }
    }

    /**
     * optString gives "" for a record without "option", so such records never match.
     */
    private static List<JSONObject> recordsWith(String option) {
        List<JSONObject> found = new ArrayList<>();
        try {
            for (JSONObject record : StandIns.records()) {
                if (option.equals(record.optString("option"))) {
                    found.add(record);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return found;
    }

    @Test
    public void serviceBindsAfterABindThatFailed() throws Exception {
        manager = StandIns.ready(app);
        manager.setServiceNotificationListener(heard::add);
        StandIns.bindService(app);
        int[] failed = new int[1];
        // A plain thread has no Looper, so startJbcpService fails there with START_SCAN_FAILED;
        // the array holds the result because a lambda cannot assign a local, and join makes it
        // visible before the check.
        Thread noLooper = new Thread(() -> failed[0] = code(manager::startJbcpService));
        noLooper.start();
        noLooper.join();
        assertEquals(JBCPException.START_SCAN_FAILED, failed[0]);
        // After the failed attempt, a call on the test's Looper thread must still bind and report
        // the start.
        manager.startJbcpService();
        assertTrue(StandIns.idleUntil(() -> heard.contains("JBCPScanService was started"), 6000));
    }

    @Test
    public void beaconEventFilterSuppressesHits() throws Exception {
        manager = StandIns.ready(app);
        // The filter rejects every beacon event.
        manager.setBeaconEventFilter(beaconEvent -> false);
        scan(1);
        // Expected to time out: with every event filtered, neither a fire nor a target report may
        // appear within 6 s.
        assertFalse(advertiseUntil(() -> !fired.isEmpty() || heard.contains("target 2")));
    }

    private void signInListeningToLogs() throws Exception {
        manager = JBCPManager.getManager(app, StandIns.TOKEN, StandIns.SECRET, null);
        manager.setLogEventListener(new LogEventListener() {
            public void onLogSend() {
                heard.add("sent");
            }

            public void onLogError(Exception e) {
                heard.add("error");
            }
        });
    }

    @Test
    public void customLogReachesKinesisAndIsChecked() throws Exception {
        // Routes onLogSend and onLogError into heard as "sent" and "error".
        signInListeningToLogs();
        String value = "hello " + System.nanoTime();
        manager.customLog(value);
        // A second log right after the first is refused as too frequent.
        assertEquals(JBCPException.TOO_FREQUENT_LOG, code(() -> manager.customLog("again")));
        // These expect ILLEGAL_LOG_DATA, not TOO_FREQUENT_LOG, although they follow at once, so
        // content is checked before frequency; "<" and 1001 characters are both rejected.
        assertEquals(JBCPException.ILLEGAL_LOG_DATA, code(() -> manager.customLog("a<b")));
        assertEquals(JBCPException.ILLEGAL_LOG_DATA, code(() -> manager.customLog(String.join("", Collections.nCopies(1001, "a")))));
        assertTrue(StandIns.sendLogsUntil(() -> heard.contains("sent") && !recordsWith(value).isEmpty()));
        // Custom log records carry type 256, unlike the type 1 of scan logs.
        assertEquals(256, recordsWith(value).get(0).getInt("type"));
    }

    @Test
    public void eventLogRetriesAfterAFailedSend() throws Exception {
        signInListeningToLogs();
        // Nothing listens on port 1, so the first send fails and the listener hears "error".
        System.setProperty(AmazonKinesisClient.ENDPOINT_PROPERTY, "http://127.0.0.1:1");
        String value = "retried " + System.nanoTime();
        manager.customLog(value);
        assertTrue(StandIns.sendLogsUntil(() -> heard.contains("error")));
        assertFalse(heard.contains("sent"));
        // Pointing back at port 8733 lets the log held since the failed send reach the stream.
        System.setProperty(AmazonKinesisClient.ENDPOINT_PROPERTY, StandIns.HOST + ":8733");
        assertTrue(StandIns.sendLogsUntil(() -> heard.contains("sent") && !recordsWith(value).isEmpty()));
    }

    @Test
    public void lastLocationComesFromTheService() throws Exception {
        // Mode 0 still starts the service, and setUp cleared the stored fix, so no location is
        // known yet.
        scan(0);
        assertEquals(null, manager.getLastLocationOnManager());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.68);
        location.setLongitude(139.76);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Running the main looper delivers the simulated fix to the registered LocationListener.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(manager.getLastLocationOnManager());
        assertEquals(35.68, manager.getLastLocationOnManager().getLatitude(), 1e-9);
    }
}
