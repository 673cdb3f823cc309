/*
 * Holds one beacon observation, identified by uuid, major and minor, with its distance, proximity
 * code, region state, power, RSSI and optional GPS coordinates. An event is built either from the
 * three ids or from a colon-separated key, passes between Android components through Parcel, and
 * is duplicated with copy. The key format from makeKey links both constructors, and strSignal and
 * strRegion turn the numeric codes into labels.
 */
package com.galdelia.service;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.galdelia.JBCPManager;

import java.util.Date;

public class BeaconEvent implements Parcelable {

    private static final String TAG = "BeaconEvent";

    public String uuid;
    public int major;
    public int minor;
    /**
     * Either set by a constructor or read from a parcel; getKey rebuilds it if it is null.
     */
    private String key;
    public long eventTime;
    public double distance;
    public int signal;    // 1: far, 2: near, 3: immediate, otherwise area
    public int region;    // 1: in, otherwise out
    public int power;
    public int rssi;
    /**
     * Boxed so that "no fix yet" stays null instead of reading as 0.0 coordinates.
     */
    public Double gpsLatitude = null;
    public Double gpsLongitude = null;

    /**
     * A null location leaves any earlier coordinates unchanged.
     */
    public void setLocation(Location loc) {
        if (loc != null) {
            this.gpsLatitude = loc.getLatitude();
            this.gpsLongitude = loc.getLongitude();
        }
    }

    public BeaconEvent(String uuid, int major, int minor) {
        this.eventTime = System.currentTimeMillis();
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.key = makeKey(this.uuid, this.major, this.minor);
        distance = -1.0;
        signal = JBCPManager.PROXIMITY_UNKNOWN;
        // EXIT_REGION counts as "out" in strRegion.
        region = JBCPManager.EXIT_REGION;
        power = 0;
        rssi = 0;
    }

    // Builds an event from a key of the form "uuid:major:minor"
    public BeaconEvent(String key) {
        this.eventTime = new Date().getTime();
        this.key = key;
        // Needs at least three parts with numeric ids. Fewer parts or a non-numeric id throws.
        // Padded ids such as "00012" parse back to 12.
        String[] ids = this.key.split(":");
        this.uuid = ids[0];
        this.major = Integer.parseInt(ids[1]);
        this.minor = Integer.parseInt(ids[2]);
        // Power and rssi keep their default of 0 here.
        distance = 1000.0;
        signal = JBCPManager.PROXIMITY_UNKNOWN;
        region = JBCPManager.EXIT_REGION;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any reordering in one method
     * must be mirrored in the other.
     */
    protected BeaconEvent(Parcel in) {
        key = in.readString();
        eventTime = in.readLong();
        uuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        distance = in.readDouble();
        signal = in.readInt();
        region = in.readInt();
        power = in.readInt();
        rssi = in.readInt();
        gpsLatitude=(Double)in.readSerializable();
        gpsLongitude=(Double)in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeLong(eventTime);
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeDouble(distance);
        dest.writeInt(signal);
        dest.writeInt(region);
        dest.writeInt(power);
        dest.writeInt(rssi);
        // Serializable writes are used so that null coordinates survive the round trip.
        dest.writeSerializable(gpsLatitude);
        dest.writeSerializable(gpsLongitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BeaconEvent> CREATOR = new Parcelable.Creator<BeaconEvent>() {
        @Override
        public BeaconEvent createFromParcel(Parcel in) {
            return new BeaconEvent(in);
        }

        @Override
        public BeaconEvent[] newArray(int size) {
            return new BeaconEvent[size];
        }
    };

    public String getKey() {
        return (this.key != null) ? this.key : makeKey(this.uuid, this.major, this.minor);
    }

    public BeaconEvent copy() {
        // The constructor stamps a new time and rebuilds the key, so eventTime is copied back. A
        // key-built event with key "abc:12:7" gets "abc:00012:00007" in its copy.
        BeaconEvent beaconEvent = new BeaconEvent(this.uuid, this.major, this.minor);
        beaconEvent.eventTime = this.eventTime;
        beaconEvent.distance = this.distance;
        beaconEvent.signal = this.signal;
        beaconEvent.region = this.region;
        beaconEvent.power = this.power;
        beaconEvent.rssi = this.rssi;
        beaconEvent.gpsLatitude = this.gpsLatitude;
        beaconEvent.gpsLongitude = this.gpsLongitude;
        return beaconEvent;
    }

    public static String makeKey (String uuid, int major, int minor) {
        // Zero-pads major and minor to five digits, so uuid "abc", 12 and 7 give
        // "abc:00012:00007".
        return String.format("%1$s:%2$05d:%3$05d", uuid, major, minor);
    }

    public String strSignal() {
        // Any value other than the three matched constants keeps the "area" label.
        String strSignal = "area";
        switch (signal) {
            case JBCPManager.PROXIMITY_FAR: strSignal = "far"; break;
            case JBCPManager.PROXIMITY_NEAR: strSignal = "near"; break;
            case JBCPManager.PROXIMITY_IMMEDIATE: strSignal = "immediate"; break;
        }
        return strSignal;
    }

    public String strRegion() {
        return (this.region == JBCPManager.ENTER_REGION) ? "in" : "out";
    }



}
