/*
 * Tests BleScanner.analyzeRawEvent, which turns an RSSI and raw advertisement bytes into a
 * BeaconEvent, and BeaconEventManager.distanceToProximity, which maps a distance to a proximity
 * constant. A scanner with empty start and stop is enough because only parsing is exercised.
 * JBCPManager.BASE_TX_POWER is static, so it is reset after each test.
 */
package com.galdelia.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galdelia.JBCPManager;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.BeaconEventManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    private final BleScanner scanner = new BleScanner() {
        public void start() {
        }

        public void stop() {
        }
    };

    /**
     * Builds a 62-byte advertisement: a fixed header, sixteen UUID bytes from 0xa0 to 0xaf, major
     * 0x0102, minor 0xfffe and the signed transmit power at index 29.
     */
    private static byte[] advertisement(int txPower) {
        byte[] data = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, data, 0, head.length);
        for (int i = 0; i < 16; i++) {
            data[9 + i] = (byte) (0xa0 + i);
        }
        data[25] = 0x01;
        data[26] = 0x02;
        data[27] = (byte) 0xff;
        data[28] = (byte) 0xfe;
        data[29] = (byte) txPower;
        return data;
    }

    @After
    public void resetPower() {
        JBCPManager.BASE_TX_POWER = 0;
    }

    @Test
    public void parsesIBeaconAdvertisements() {
        // UUID bytes print as upper-case hex in 8-4-4-4-12 groups; major and minor are read
        // big-endian and unsigned, so 0xfffe gives 65534 rather than -2. Distance is 10^((power -
        // rssi)/20): (-59 + 79)/20 = 1 gives 10 m.
        BeaconEvent event = scanner.analyzeRawEvent(-79, advertisement(-59));
        assertEquals("A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF", event.uuid);
        assertEquals(258, event.major);
        assertEquals(65534, event.minor);
        assertEquals(-59, event.power);
        assertEquals(10.0, event.distance, 1e-9);
        assertEquals(JBCPManager.PROXIMITY_FAR, event.signal);

        // A nonzero base power takes the place of the advertised one: (-69 + 79)/20 = 0.5 gives
        // sqrt(10) m.
        JBCPManager.BASE_TX_POWER = -69;
        assertEquals(Math.sqrt(10), scanner.analyzeRawEvent(-79, advertisement(-59)).distance, 1e-9);

        // An RSSI of 0, a packet cut to 30 bytes, or a changed byte 6 each make the parser return
        // null.
        assertNull("no RSSI", scanner.analyzeRawEvent(0, advertisement(-59)));
        assertNull("too short", scanner.analyzeRawEvent(-79, Arrays.copyOf(advertisement(-59), 30)));
        byte[] other = advertisement(-59);
        other[6] = 0x01;
        assertNull("not Apple's iBeacon", scanner.analyzeRawEvent(-79, other));
    }

    @Test
    public void distanceToProximity() {
        // At the boundaries 0.5 m is still immediate and just above it is near, 30 m is still far,
        // and anything beyond 30 m, or NaN, is unknown.
        assertEquals(JBCPManager.PROXIMITY_IMMEDIATE, BeaconEventManager.distanceToProximity(0.5));
        assertEquals(JBCPManager.PROXIMITY_NEAR, BeaconEventManager.distanceToProximity(0.51));
        assertEquals(JBCPManager.PROXIMITY_NEAR, BeaconEventManager.distanceToProximity(5.0));
        assertEquals(JBCPManager.PROXIMITY_FAR, BeaconEventManager.distanceToProximity(30.0));
        assertEquals(JBCPManager.PROXIMITY_UNKNOWN, BeaconEventManager.distanceToProximity(30.01));
        assertEquals(JBCPManager.PROXIMITY_UNKNOWN, BeaconEventManager.distanceToProximity(Double.NaN));
    }
}
