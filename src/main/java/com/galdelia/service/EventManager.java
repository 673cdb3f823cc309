package com.galdelia.service;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the parsed event definitions by beacon key and evaluates them for beacon events.
 * The events JSON is an object whose "events" array holds the objects Event reads.
 */
public class EventManager {
    private final FireEventListener fireEventListener;
    private volatile Map<String, List<Event>> beaconEventMap = new HashMap<String, List<Event>>();

    public EventManager(FireEventListener listener) {
        fireEventListener = listener;
    }

    /**
     * Replaces the definitions when the whole text parses; returns false and keeps the old ones
     * otherwise.
     */
    public boolean parseJsonEvents(String jsonEvents) {
        try {
            JSONArray events = new JSONObject(jsonEvents).getJSONArray("events");
            Map<String, List<Event>> map = new HashMap<String, List<Event>>();
            for (int i = 0; i < events.length(); i++) {
                Event event = new Event(events.getJSONObject(i));
                for (Event.Trigger trigger : event.cTriggers) {
                    for (Event.Beacon beacon : trigger.cBeacon) {
                        String key = BeaconEvent.makeKey(beacon.cUuid, beacon.cMajor, beacon.cMinor);
                        List<Event> list = map.get(key);
                        if (list == null) {
                            list = new ArrayList<Event>();
                            map.put(key, list);
                        }
                        if (!list.contains(event)) {
                            list.add(event);
                        }
                    }
                }
            }
            beaconEventMap = map;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Map<String, List<Event>> getBeaconEventMap() {
        return beaconEventMap;
    }

    public boolean isTargetBeacon(String key) {
        return beaconEventMap.containsKey(key);
    }

    /**
     * Evaluates the events of each beacon event's key and hands each hit to the listener.
     */
    public void scanEventDefinition(ArrayList<BeaconEvent> beaconEvents) {
        for (BeaconEvent beaconEvent : beaconEvents) {
            List<Event> events = beaconEventMap.get(beaconEvent.getKey());
            if (events == null) {
                continue;
            }
            for (Event event : events) {
                if (event.evaluate(beaconEvent) && fireEventListener != null) {
                    fireEventListener.onEvent(beaconEvent, event);
                }
            }
        }
    }
}
