/*
 * Runs a whole session in order, printing each stage: it seeds the event tables and log stream,
 * signs in, loads event definitions, scans advertised beacons until an event fires, sends a custom
 * log, then stops. Each stage relies on the one before it: events must be loaded for the scan to
 * find target beacons, and the service must be bound before startScan. The only assertion is the
 * last one; everything else is output for reading.
 */
package com.galdelia;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galdelia.service.BeaconEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's example: an app's use of the SDK, job by job, against the stand-ins of stubs/,
 * under Robolectric, which plays Android. Run it with stubs/run (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Clears static state left by earlier runs and points the SDK's endpoints at the local
        // services before anything signs in.
        Application app = StandIns.setUp();

        System.out.println("1. control item and events into DynamoDB, log stream into Kinesis");
        // Puts the control item and the event chunks into DynamoDB, where startUpdateEvents reads
        // them.
        StandIns.putEvents(new JSONObject(StandIns.read("control.json")), StandIns.read("events.json"));
        StandIns.createStream();

        System.out.println("2. sign in");
        // Signing in with the shared token and secret; a wrong secret would throw
        // INVALID_ACTIVATION_KEY instead.
        JBCPManager manager = JBCPManager.getManager(app, StandIns.TOKEN, StandIns.SECRET, null);
        System.out.println("   device identifier: " + manager.getDeviceIdentifier());
        List<String> sent = new ArrayList<>();
        manager.setLogEventListener(new LogEventListener() {
            public void onLogSend() {
                sent.add("sent");
            }

            public void onLogError(Exception e) {
                System.out.println("   log error: " + e);
            }
        });

        System.out.println("3. event definitions");
        List<String> progress = new ArrayList<>();
        // Blocks until onFinished arrives or 20 s pass; a code of 0 means the definitions were
        // loaded.
        JBCPException finished = StandIns.updateEvents(manager, progress);
        System.out.println("   progress " + progress);
        System.out.println("   finished with code " + finished.getCode());
        System.out.println("   beacons: " + manager.getLatestBeaconEventMap().keySet());

        System.out.println("4. scan");
        List<JSONObject> fired = new ArrayList<>();
        // Each fired event's JSON is added to the list, which the scan loop below polls.
        manager.setFireEventListener(fired::add);
        manager.setServiceNotificationListener(message -> System.out.println("   service: " + message));
        manager.setBeaconEventListener(new BeaconEventListener() {
            public boolean targetBeaconDetected(BeaconEvent evt) {
                System.out.println("   target beacon " + evt.getKey() + " " + evt.strSignal());
                return true;
            }

            public boolean nonTargetBeaconDetected(BeaconEvent evt) {
                System.out.println("   other beacon " + evt.getKey());
                return true;
            }
        });
        // Mode 2 also reports beacons without definitions, so the 7/7 beacon reaches
        // nonTargetBeaconDetected.
        JBCPManager.SCAN_MODE = 2;
        // The service must be registered for binding before startScan, otherwise there is nothing
        // for the bind to reach.
        StandIns.bindService(app);
        manager.startScan();
        // Each round delivers one advertisement from the target beacon 1/2 and one from the other
        // beacon 7/7, until an event fires or 20 s pass.
        StandIns.idleUntil(() -> {
            StandIns.advertise(1, 2, -60);
            StandIns.advertise(7, 7, -70);
            return !fired.isEmpty();
        }, 20000);
        System.out.println("   the app received: " + fired);

        System.out.println("5. logs");
        manager.customLog("hello from the example");
        // Advances the fake clock past the send delay repeatedly until the listener has counted
        // two sends.
        StandIns.sendLogsUntil(() -> sent.size() >= 2);
        for (JSONObject record : StandIns.records()) {
            System.out.println("   kinesis: " + record);
        }
        System.out.println("   LogEventListener heard " + sent.size() + " sends");

        System.out.println("6. stop");
        manager.stopScan();
        manager.stopJbcpService();
        // Fails the run only when the scan never fired an event.
        assertTrue(!fired.isEmpty());
    }
}
