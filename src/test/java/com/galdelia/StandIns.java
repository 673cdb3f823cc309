/*
 * Sets up the environment the example and the tests run in: reset static state, endpoints on local
 * ports (8731 API, 8732 DynamoDB, 8733 Kinesis), Robolectric permissions and Bluetooth, seeded
 * DynamoDB tables and a Kinesis stream. It also plays Android's side: it binds the scan service,
 * delivers advertisements to registered scan callbacks, and drives the main and log-thread loopers
 * until a condition holds. setUp comes first; then putEvents, createStream and ready prepare data;
 * then updateEvents, bindService, advertise and the wait loops act on a manager.
 */
package com.galdelia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ResourceInUseException;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.galdelia.aws.Activation;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.service.JBCPScanService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the example and the tests: the stand-ins of stubs/ (started by stubs/run),
 * their data, and what Android would do (permissions, Bluetooth, binding the service, delivering
 * advertisements).
 */
public class StandIns {
    public static final String HOST = "http://127.0.0.1";
    /**
     * Used both for sign-in and as the hash key of the control item, so the item put below is the
     * one the signed-in account names.
     */
    public static final String TOKEN = "demo-request-token";
    public static final String SECRET = "demo-secret-key";
    public static final String STREAM = "jbcp-log";
    /**
     * Written into each advertisement and used by tests with BeaconEvent.makeKey, so the keys they
     * build match what the scanner reports.
     */
    public static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    /** Points the SDK at the stand-ins and clears what the last test left in static state. */
    public static Application setUp() throws Exception {
        // Reflection nulls the private static singletons and the stored GPS fix, so getManager and
        // the AWS helpers build fresh objects in each test.
        for (String[] field : new String[][] {{"com.galdelia.JBCPManager", "jbcpManager"},
                {"com.galdelia.aws.DynamoDbAccess", "dynamoDbAccess"}, {"com.galdelia.aws.Activation", "activation"},
                {"com.galdelia.service.GpsManager", "lastGpsLocation"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // SCAN_MODE is static too, and a previous test may have left it at 1 or 2.
        JBCPManager.SCAN_MODE = 0;
        JBCPManager.setApiHostUrl(HOST + ":8731/api/");
        DynamoDbAccess.setEndpoint(HOST + ":8732");
        System.setProperty(AmazonKinesisClient.ENDPOINT_PROPERTY, HOST + ":8733");
        Application app = RuntimeEnvironment.getApplication();
        // Every check the SDK makes at sign-in passes by default; tests turn single ones off to
        // provoke a code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Both enabled and STATE_ON are set, since the SDK reports an enabled adapter and an
        // adapter state that is not on as different errors.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        return app;
    }

    public static String read(String file) throws Exception {
        // The path is relative to the working directory, so runs must start from the project root.
        return new String(Files.readAllBytes(Paths.get("stubs/data", file)), StandardCharsets.UTF_8);
    }

    public static AmazonDynamoDBClient dynamo() {
        // The local DynamoDB accepts any credentials; the endpoint here matches the one setUp
        // gives the SDK.
        AmazonDynamoDBClient client = new AmazonDynamoDBClient(new BasicAWSCredentials("a", "b"));
        client.setEndpoint(HOST + ":8732");
        return client;
    }

    private static void createTable(AmazonDynamoDBClient client, String name, String hash, String range) {
        try {
            client.createTable(new CreateTableRequest().withTableName(name)
                    .withKeySchema(new KeySchemaElement(hash, "HASH"), new KeySchemaElement(range, "RANGE"))
                    .withAttributeDefinitions(new AttributeDefinition(hash, "S"), new AttributeDefinition(range, "S"))
                    .withProvisionedThroughput(new ProvisionedThroughput(5L, 5L)));
        } catch (ResourceInUseException alreadyThere) {
            // kept from an earlier run
        }
    }

    /**
     * Puts the control item that the sign-in account names, with the given attributes, and the
     * events JSON cut into items of the events table.
     */
    public static void putEvents(JSONObject control, String eventsJson) throws Exception {
        AmazonDynamoDBClient client = dynamo();
        createTable(client, "jbcp_control", "request_token", "name");
        Map<String, AttributeValue> item = new HashMap<>();
        item.put("request_token", new AttributeValue(TOKEN));
        item.put("name", new AttributeValue("events"));
        // String values become S attributes, anything else N via toString: "enabled":"0" stays a
        // string, a number 5 becomes N "5".
        for (Iterator<String> keys = control.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = control.get(key);
            item.put(key, value instanceof String ? new AttributeValue((String) value) : new AttributeValue().withN(value.toString()));
        }
        client.putItem("jbcp_control", item);
        String table = control.getString("events_table_name");
        createTable(client, table, control.getString("events_hash_key_name"), control.getString("events_secondary_key_name"));
        // Cuts the JSON into 300-character items: a 650-character text gives parts 0, 1 and 2
        // holding [0,300), [300,600) and [600,650). The %04d suffix (prefix+"0000", "0001", ...)
        // keeps string order equal to part order.
        for (int i = 0, part = 0; i < eventsJson.length(); i += 300, part++) {
            Map<String, AttributeValue> chunk = new HashMap<>();
            chunk.put(control.getString("events_hash_key_name"), new AttributeValue(control.getString("events_hash_key_value")));
            chunk.put(control.getString("events_secondary_key_name"), new AttributeValue(String.format("%s%04d", control.getString("events_secondary_key_prefix"), part)));
            chunk.put("value", new AttributeValue(eventsJson.substring(i, Math.min(i + 300, eventsJson.length()))));
            client.putItem(table, chunk);
        }
    }

    /** A call to kinesalite, which checks that a request is signed but not the signature. */
    public static JSONObject kinesis(String target, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HOST + ":8733/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
        c.setRequestProperty("X-Amz-Target", "Kinesis_20131202." + target);
        c.setRequestProperty("X-Amz-Date", "20260101T000000Z");
        c.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=a/20260101/ap-northeast-1/kinesis/aws4_request, SignedHeaders=host, Signature=0");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Error responses are read from the error stream, so a failing call such as CreateStream
        // on an existing stream returns its JSON instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        in.transferTo(answer);
        // An empty body becomes {} so callers can always parse the answer.
        return new JSONObject(answer.size() == 0 ? "{}" : answer.toString("UTF-8"));
    }

    /** Creates the log stream once. */
    public static void createStream() throws Exception {
        kinesis("CreateStream", new JSONObject().put("StreamName", STREAM).put("ShardCount", 1));
    }

    /** The records of the log stream, oldest first, each with its partition key. */
    public static List<JSONObject> records() throws Exception {
        // TRIM_HORIZON starts at the oldest record, and the stream has one shard, so this one
        // iterator covers it.
        String iterator = kinesis("GetShardIterator", new JSONObject().put("StreamName", STREAM)
                .put("ShardId", "shardId-000000000000").put("ShardIteratorType", "TRIM_HORIZON")).getString("ShardIterator");
        JSONArray records = kinesis("GetRecords", new JSONObject().put("ShardIterator", iterator)).getJSONArray("Records");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // Data is Base64 of the SDK's JSON record; the partition key from the envelope is
            // added so tests can check it.
            list.add(new JSONObject(new String(Base64.getDecoder().decode(record.getString("Data")), StandardCharsets.UTF_8))
                    .put("PartitionKey", record.getString("PartitionKey")));
        }
        return list;
    }

    /** Signs in through the stand-in and loads the events of stubs/data. */
    public static JBCPManager ready(Application app) throws Exception {
        putEvents(new JSONObject(read("control.json")), read("events.json"));
        JBCPManager manager = JBCPManager.getManager(app, TOKEN, SECRET, null);
        // Turns a failed or timed-out load into an exception, so tests built on ready start with
        // definitions in place.
        if (updateEvents(manager, new ArrayList<>()).getCode() != 0) {
            throw new IllegalStateException("events were not loaded");
        }
        return manager;
    }

    /**
     * startUpdateEvents, and what its UpdateEventsListener is told at the end; each progress
     * report goes into the list.
     */
    public static JBCPException updateEvents(JBCPManager manager, List<String> progress) throws Exception {
        // The one-element array lets the listener hand its result back; it stays null, and null is
        // returned, when onFinished does not come within 20 s.
        JBCPException[] finished = new JBCPException[1];
        manager.setUpdateEventsListener(new UpdateEventsListener() {
            public void onProgress(int current, int total) {
                progress.add(current + "/" + total);
            }

            public void onFinished(JBCPException e) {
                finished[0] = e;
            }
        });
        manager.startUpdateEvents();
        idleUntil(() -> finished[0] != null, 20000);
        return finished[0];
    }

    /** What Android does for a bindService to JBCPScanService. */
    public static void bindService(Application app) {
        // setupService runs the service's creation lifecycle; its binder is then registered so a
        // later bindService connects to this instance.
        JBCPScanService service = Robolectric.setupService(JBCPScanService.class);
        // Android calls onServiceDisconnected only when the service dies, not on unbind
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The shadow answers a bindService for this component with the binder above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JBCPScanService.class), service.onBind(null));
    }

    /** One iBeacon advertisement, as a beacon sends it, to the LE scanner's callbacks. */
    public static void advertise(int major, int minor, int rssi) {
        // The 9 fixed header bytes go at 0, then the 16 UUID bytes at 9–24, then major and minor
        // high byte first: major 1 gives record[25]=0, record[26]=1.
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits of the dash-free UUID becomes one byte.
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        // Only callbacks currently registered with the LE scanner get the result, so after
        // stopScan advertising has no effect.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Moves the fake clock past the recorders' 10 s send delay, again and again, running what the
     * log threads then have due, until the condition holds or 20 s have passed.
     */
    public static boolean sendLogsUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is real time, 20 s, while each round moves the fake clock 11 s.
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            // 11 s is more than the 10 s send delay, so every pending send on the main looper
            // becomes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    // Other live loopers, such as the log threads', get their queued work run too;
                    // dead threads are skipped.
                    shadowOf(looper).idle();
                }
            }
            // Runs the main looper again for work the other loopers posted back to it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // A short real pause lets work on plain threads, such as network calls, finish before
            // the next round.
            Thread.sleep(100);
        }
        return false;
    }

    /** Runs the main looper and waits, up to the timeout, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Milliseconds to nanoseconds: 6000 ms gives a deadline 6,000,000,000 ns ahead.
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (System.nanoTime() < end) {
            // Runs what is due on the main looper without moving the fake clock, then checks the
            // condition; the 50 ms sleep gives other threads time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
