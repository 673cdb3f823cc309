/*
 * Tests Event's evaluation of trigger definitions against a BeaconEvent, and EventManager's
 * parsing and dispatch of event lists. Definitions are JSON written with ' for " and built by the
 * trigger helper, which gives each trigger one beacon with beacon_id 10 + trigger_id, a lower-case
 * UUID, major 1 and a chosen minor; conditions are spliced in by replacing the 'beacons' key. The
 * beacon helper uses an upper-case UUID, so every expected match also shows that UUIDs compare
 * without regard to case. Location checks read the fix given to GpsManager through
 * onLocationChanged.
 */
package com.galdelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    /** JSON written with ' for ". */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    /**
     * The extra text is appended inside the beacon object, which is where location_check and
     * location go.
     */
    private static String trigger(int id, String type, int minor, String extra) {
        return "{'trigger_id':" + id + ",'type':{" + type + "},'beacons':[{'beacon_id':" + (10 + id)
                + ",'uuid':'" + UUID.toLowerCase() + "','major':1,'minor':" + minor + extra + "}]" + "}";
    }

    private static BeaconEvent beacon(int minor, int signal, int region) {
        BeaconEvent event = new BeaconEvent(UUID, 1, minor);
        event.signal = signal;
        event.region = region;
        return event;
    }

    @Test
    public void signalRegionTimeAndDatetimeConditions() throws Exception {
        // 'near' holds for signal 2 and 'in' for region 1; each of the three false cases changes
        // just one of signal, region or minor.
        Event signal = new Event(json("{'event_id':1,'triggers':[" + trigger(1, "'signal':true,'region':true", 2, "")
                .replace("'beacons'", "'signal_condition':'near','region_condition':'in','beacons'") + "]}"));
        assertTrue(signal.evaluate(beacon(2, 2, 1)));
        assertFalse(signal.evaluate(beacon(2, 1, 1)));
        assertFalse(signal.evaluate(beacon(2, 2, 2)));
        assertFalse(signal.evaluate(beacon(3, 2, 1)));

        // "kk:mm" runs from 01:00 to 24:59
        Event allDay = new Event(json("{'triggers':[" + trigger(1, "'time':true", 2, "").replace("'beacons'", "'time':{'start':'0:0','end':'24:59'},'beacons'") + "]}"));
        // A window from 25:00 to 25:00 can never contain the current time, while 0:0 to 24:59
        // holds at any hour.
        Event never = new Event(json("{'triggers':[" + trigger(1, "'time':true", 2, "").replace("'beacons'", "'time':{'start':'25:00','end':'25:00'},'beacons'") + "]}"));
        assertTrue(allDay.evaluate(beacon(2, 0, 1)));
        assertFalse(never.evaluate(beacon(2, 0, 1)));

        // Datetime bounds are epoch seconds given as strings: a window from a minute before to a
        // minute after now holds, one from 0 to 1 does not.
        long now = System.currentTimeMillis() / 1000;
        String range = "'datetime':{'start':'%d','end':'%d'},'beacons'";
        Event current = new Event(json("{'triggers':[" + trigger(1, "'datetime':true", 2, "").replace("'beacons'", String.format(range, now - 60, now + 60)) + "]}"));
        Event past = new Event(json("{'triggers':[" + trigger(1, "'datetime':true", 2, "").replace("'beacons'", String.format(range, 0, 1)) + "]}"));
        assertTrue(current.evaluate(beacon(2, 0, 1)));
        assertFalse(past.evaluate(beacon(2, 0, 1)));
    }

    @Test
    public void locationCheck() throws Exception {
        // Both events need a fix within 100 m of 35.0, 139.0 with a term_of_validity of 60; type 1
        // ignores the fix's age, while type 2 also needs the fix to be recent.
        String check = ",'location_check':{'type':%d,'distance':100,'term_of_validity':60},'location':{'latitude':'35.0','longitude':'139.0'}";
        Event inRange = new Event(json("{'triggers':[" + trigger(1, "'region':true", 2, String.format(check, 1)).replace("'beacons'", "'region_condition':'in','beacons'") + "]}"));
        Event fresh = new Event(json("{'triggers':[" + trigger(1, "'region':true", 2, String.format(check, 2)).replace("'beacons'", "'region_condition':'in','beacons'") + "]}"));
        GpsManager gps = GpsManager.initGpsManager(RuntimeEnvironment.getApplication());
        Location location = new Location("gps");
        // 0.0005 degrees of latitude is about 56 m, inside the 100 m limit; the fix time is set
        // 600 000 ms in the past.
        location.setLatitude(35.0005);
        location.setLongitude(139.0);
        location.setTime(System.currentTimeMillis() - 600_000);
        assertFalse("no fix yet", inRange.evaluate(beacon(2, 0, 1)));
        gps.onLocationChanged(location);
        assertTrue(inRange.evaluate(beacon(2, 0, 1)));
        assertFalse("the fix is 10 minutes old", fresh.evaluate(beacon(2, 0, 1)));
        // The Location is changed without another onLocationChanged call, so the later checks rely
        // on the manager reading this same object.
        location.setTime(System.currentTimeMillis());
        assertTrue(fresh.evaluate(beacon(2, 0, 1)));
        // 0.01 degrees of latitude is about 1.1 km, far past the 100 m limit.
        location.setLatitude(35.01);
        assertFalse("over 1 km away", inRange.evaluate(beacon(2, 0, 1)));
        // Replaces this test's fix with null once the checks are done.
        gps.onLocationChanged((Location) null);
    }

    @Test
    public void triggerConditionOfTriggerIds() throws Exception {
        String region = trigger(1, "'region':true", 2, "").replace("'beacons'", "'region_condition':'in','beacons'");
        String near = trigger(2, "'signal':true", 2, "").replace("'beacons'", "'signal_condition':'near','beacons'");
        String other = trigger(3, "'region':true", 3, "").replace("'beacons'", "'region_condition':'in','beacons'");
        // trigger_condition names trigger_ids: $or holds when either trigger matches, $and only
        // when both do.
        Event or = new Event(json("{'event_id':5,'triggers':[" + region + "," + other + "],'trigger_condition':{'$or':[1,3]}}"));
        Event and = new Event(json("{'event_id':6,'triggers':[" + region + "," + near + "],'trigger_condition':{'$and':[1,2]}}"));

        assertTrue(or.evaluate(beacon(2, 1, 1)));
        // getMatchedBeaconJson lists the triggers whose beacon matched, so the beacon's minor
        // decides which trigger_id comes first.
        assertEquals(1, or.getMatchedBeaconJson(beacon(2, 1, 1)).getJSONObject(0).getInt("trigger_id"));
        assertTrue(or.evaluate(beacon(3, 1, 1)));
        assertEquals(3, or.getMatchedBeaconJson(beacon(3, 1, 1)).getJSONObject(0).getInt("trigger_id"));
        // Region 2 fails the 'in' condition of both triggers.
        assertFalse(or.evaluate(beacon(2, 1, 2)));

        assertFalse("in the region but not near", and.evaluate(beacon(2, 1, 1)));
        assertTrue(and.evaluate(beacon(2, 2, 1)));
        JSONObject hit = and.makeHitEvent();
        // In the hit event the ids 1 and 2 are replaced by the triggers' positions 0 and 1 in the
        // triggers array.
        assertEquals("{\"$and\":[0,1]}", hit.getJSONObject("trigger_condition").toString());
        assertEquals(2, hit.getJSONArray("triggers").length());
    }

    @Test
    public void beaconlessTriggersAndUnknownIdsInConditions() throws Exception {
        String region = trigger(1, "'region':true", 2, "").replace("'beacons'", "'region_condition':'in','beacons'");
        // A trigger with only a time condition and no beacons; its window has no start and ends at
        // 24:59.
        String timeOnly = "{'trigger_id':2,'type':{'time':true},'time':{'end':'24:59'}}";
        Event event = new Event(json("{'event_id':8,'triggers':[" + region + "," + timeOnly + "],'trigger_condition':{'$or':[1,2]}}"));
        // The region trigger fails for region 2, yet $or holds through the time trigger, and since
        // that trigger has no beacons the matched list is empty.
        assertTrue("the time alone holds", event.evaluate(beacon(2, 0, 2)));
        assertEquals(0, event.getMatchedBeaconJson(beacon(2, 0, 2)).length());

        // Id 9 names no trigger; the $or still holds through trigger 1.
        Event unknown = new Event(json("{'triggers':[" + region + "],'trigger_condition':{'$or':[1,9]}}"));
        assertTrue(unknown.evaluate(beacon(2, 0, 1)));
    }

    @Test
    public void hitEventOfTheFirstTrigger() throws Exception {
        Event event = new Event(json("{'event_id':7,'priority':3,'action_data':{'url':'x'},'triggers':["
                + trigger(1, "'signal':true", 2, "").replace("'beacons'", "'signal_condition':'immediate','beacons'") + "]}"));
        // 'immediate' matches signal 3.
        assertTrue(event.evaluate(beacon(2, 3, 1)));
        JSONObject hit = event.makeHitEvent();
        assertEquals(7, hit.getInt("event_id"));
        assertEquals(3, hit.getInt("priority"));
        assertEquals("x", hit.getJSONObject("action_data").getString("url"));
        JSONObject trigger = hit.getJSONArray("triggers").getJSONObject(0);
        assertEquals("immediate", trigger.getString("signal_condition"));
        // The hit event copies event_id, priority, action_data and the matched trigger with its
        // beacon, beacon_id 11 being 10 + trigger_id 1; with no trigger_condition defined, none is
        // added.
        assertEquals(11, trigger.getJSONArray("beacons").getJSONObject(0).getInt("beacon_id"));
        assertFalse(hit.has("trigger_condition"));
    }

    @Test
    public void eventManagerParsesMapsAndHandsOnHits() throws Exception {
        List<Integer> fired = new ArrayList<>();
        // The listener records the event_id of each event handed on.
        EventManager manager = new EventManager((beaconEvent, event) -> fired.add(event.cEvent_id));
        // Event 1 wants the minor-2 beacon in; event 2 has one trigger wanting it out and one for
        // minor 3, so two beacon keys exist and the minor-2 key maps to both events.
        String events = "{'events':[{'event_id':1,'triggers':[" + trigger(1, "'region':true", 2, "").replace("'beacons'", "'region_condition':'in','beacons'")
                + "]},{'event_id':2,'triggers':[" + trigger(2, "'region':true", 2, "").replace("'beacons'", "'region_condition':'out','beacons'")
                + "," + trigger(3, "'region':true", 3, "") + "]}]}";
        assertTrue(manager.parseJsonEvents(events.replace('\'', '"')));
        String key = BeaconEvent.makeKey(UUID, 1, 2);
        assertEquals(2, manager.getBeaconEventMap().size());
        assertEquals(2, manager.getBeaconEventMap().get(key).size());
        assertTrue(manager.isTargetBeacon(key));
        assertFalse(manager.isTargetBeacon(BeaconEvent.makeKey(UUID, 1, 9)));

        // Minor 9 is not a target and is ignored; minor 2 in region 1 fires only event 1.
        manager.scanEventDefinition(new ArrayList<>(Arrays.asList(beacon(2, 0, 1), beacon(9, 0, 1))));
        assertEquals(Arrays.asList(1), fired);
        // The list accumulates, so 1 then 2 means region 2 fired only event 2.
        manager.scanEventDefinition(new ArrayList<>(Arrays.asList(beacon(2, 0, 2))));
        assertEquals(Arrays.asList(1, 2), fired);

        // Non-JSON text, an object without events and an event without triggers are all rejected.
        for (String bad : new String[] {"not json", "{}", "{\"events\":[{\"event_id\":3}]}"}) {
            assertFalse(bad, manager.parseJsonEvents(bad));
        }
        assertTrue("the old definitions stay", manager.isTargetBeacon(key));
    }
}
