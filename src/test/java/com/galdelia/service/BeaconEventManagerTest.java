/*
 * Tests the beacon analysis in BeaconEventManager by reaching its private parts through
 * reflection: the region check run by the timer task of the inner BeaconEventThread, the array of
 * distance calculators, and the thread that start and stop manage. Region state outlives each
 * thread object, as manager.lastEvents shows, so the new thread object built for every check still
 * sees the earlier calls. The EventManager gets a null listener because no event definitions take
 * part.
 */
package com.galdelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconEventManagerTest {
    private static final String KEY = BeaconEvent.makeKey("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2);
    private final BeaconEventManager manager = new BeaconEventManager(new EventManager(null));

    /** The analysis pass's checkEventRegion, as the manager's timer task runs it. */
    @SuppressWarnings("unchecked")
    private List<String> region(int signal) throws Exception {
        // BeaconEventThread is an inner class, so its constructor takes the enclosing manager as
        // its argument; one new instance per call is enough to reach timerTask.
        Class<?> threadClass = Class.forName(BeaconEventManager.class.getName() + "$BeaconEventThread");
        Constructor<?> constructor = threadClass.getDeclaredConstructor(BeaconEventManager.class);
        constructor.setAccessible(true);
        Field task = threadClass.getDeclaredField("timerTask");
        task.setAccessible(true);
        Object timerTask = task.get(constructor.newInstance(manager));
        Method check = timerTask.getClass().getDeclaredMethod("checkEventRegion", BeaconEvent.class);
        check.setAccessible(true);
        BeaconEvent event = new BeaconEvent(KEY);
        event.signal = signal;
        // checkEventRegion returns the step events to report, or null; each is rendered as Enter
        // or Exit with its signal level, region 1 meaning enter.
        List<BeaconEvent> events = (List<BeaconEvent>) check.invoke(timerTask, event);
        List<String> steps = new ArrayList<>();
        if (events != null) {
            for (BeaconEvent e : events) {
                steps.add((e.region == 1 ? "Enter " : "Exit ") + e.signal);
            }
        }
        return steps;
    }

    @Test
    public void enterAndExitSequences() throws Exception {
        // A first sighting only enters level 0; the next sighting at level 3 enters 1, 2 and 3 one
        // step at a time, and the same level again reports nothing. Going down exits level by
        // level to the new one, and signal -1 exits through 0 and drops the key, so the next
        // sighting starts from Enter 0 again.
        assertEquals(List.of("Enter 0"), region(3));
        assertEquals(List.of("Enter 1", "Enter 2", "Enter 3"), region(3));
        assertEquals(List.of(), region(3));
        assertEquals(List.of("Exit 3", "Exit 2"), region(1));
        assertEquals(List.of("Enter 2"), region(2));
        assertEquals(List.of("Exit 2", "Exit 1", "Exit 0"), region(-1));
        assertNull("forgotten after the loss", manager.lastEvents.get(KEY));
        assertEquals(List.of("Enter 0"), region(1));
    }

    private BeaconEvent sample(int power, int rssi, double distance) {
        BeaconEvent event = new BeaconEvent(KEY);
        event.power = power;
        event.rssi = rssi;
        event.distance = distance;
        return event;
    }

    @Test
    public void distanceCalculatorsByType() throws Exception {
        // Three samples with power -59, -59, -65, RSSI -65 and distances 1, 3 and 8 m feed every
        // calculator; where a power is used, the distance follows 10^((power - rssi)/20).
        ArrayList<BeaconEvent> samples = new ArrayList<>(List.of(sample(-59, -65, 1.0), sample(-59, -65, 3.0), sample(-65, -65, 8.0)));
        Field field = BeaconEventManager.class.getDeclaredField("distanceCalculator");
        field.setAccessible(true);
        Object[] calculators = (Object[]) field.get(manager);
        // Worked values: the mean power -61 gives 10^0.2; the one-sigma filter keeps only -59,
        // since the mean is -61 and the spread is sqrt(8), about 2.83, which -65 at 4 away
        // exceeds.
        double[] expected = {
                Math.pow(10, (-61.0 + 65) / 20),            // mean power and rssi
                3 / (1 + 1 / 3.0 + 1 / 8.0),                // harmonic mean of distances
                Math.pow(10, (3 / (-2 / 59.0 - 1 / 65.0) + 65) / 20), // harmonic mean of power
                Math.pow(10, (-59.0 + 65) / 20),            // power within one sigma: -59
                3.0,                                        // median power -59: the middle sample
                4.0};                                       // mean distance
        // Each calculator's private calculate is invoked with the key and the samples, and its
        // distance is compared with the expected entry of the same index.
        for (int type = 0; type < calculators.length; type++) {
            Method calculate = calculators[type].getClass().getDeclaredMethod("calculate", String.class, ArrayList.class);
            calculate.setAccessible(true);
            BeaconEvent event = (BeaconEvent) calculate.invoke(calculators[type], KEY, samples);
            assertEquals("type " + type, expected[type], event.distance, 1e-9);
        }

        // the sample in the middle of the list has the second largest power
        samples.clear();
        // Distances are -power / 10, so the median power -58 gives 5.8 m, while the sample at the
        // middle of the list, -52, would give 5.2 m; the result shows the median is taken after
        // sorting by power.
        for (int power : new int[] {-70, -66, -62, -52, -58, -50, -54}) {
            samples.add(sample(power, -65, -power / 10.0));
        }
        Method median = calculators[4].getClass().getDeclaredMethod("calculate", String.class, ArrayList.class);
        median.setAccessible(true);
        assertEquals(5.8, ((BeaconEvent) median.invoke(calculators[4], KEY, samples)).distance, 1e-9);
    }

    @Test
    public void stopRightAfterStartEndsTheAnalysisThread() throws Exception {
        Field field = BeaconEventManager.class.getDeclaredField("beaconEventThread");
        field.setAccessible(true);
        // Twenty rounds of a stop issued right after start check that the analysis thread always
        // ends, each within two seconds.
        for (int i = 0; i < 20; i++) {
            manager.start();
            Thread thread = (Thread) field.get(manager);
            manager.stop();
            thread.join(2000);
            assertFalse("start " + i, thread.isAlive());
        }
    }
}
