/*
 * Parses one event definition from JSON into triggers and an optional boolean trigger condition,
 * evaluates them against a beacon sighting, and builds JSON reports of what hit.
 * Event.evaluate(BeaconEvent) first stores the sighting and the current time in fields that the
 * inner Trigger and TriggerCondition classes read. A condition tree then evaluates its leaf
 * triggers and pushes its result down as hit flags. Each Trigger checks signal, region,
 * time-of-day and date-time filters, then matches a beacon by uuid, major and minor, optionally
 * confirmed by the last GPS fix. makeHitEvent and getMatchedBeaconJson read the hit flags and
 * firstHitTrigger that evaluate leaves behind, so they belong after it.
 */
package com.galdelia.service;

import android.location.Location;
import android.text.format.DateFormat;

import com.galdelia.JBCPManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	/**
	 * Formats a number with exactly six decimals for beacon_timestamp, e.g. 1.5 becomes
	 * "1.500000".
	 */
	private	static final DecimalFormat	timeStampFormat = new DecimalFormat("0.000000");
	
	public	Integer			cEvent_id = -1;	//event_id
	public	Trigger[]		cTriggers = null;			//trigger
	public	TriggerCondition cTriggerCondition = null ;			//trigger_condition
	public	int				cPriority = 1;		//priority
	
	public	JSONObject		cJsonEvent = null;
	public	JSONObject		cJsonActionData = null;

	/**
	 * A null event leaves every field at its default, including an id of -1 and null triggers.
	 */
	public Event(JSONObject event) {
		super();
		if ( event == null ) {
			return;
		}
		
		// An absent id or priority reads as 0, so the priority default of 1 only survives a null
		// event.
		cEvent_id = event.optInt("event_id");
		//trigger
		JSONArray triggers = event.optJSONArray("triggers");
		// Triggers are built before the condition because the condition's leaves look up trigger
		// ids in cTriggers while they are being constructed.
		this.cTriggers = new Trigger[triggers.length()];
		for (int i = 0; i < triggers.length(); i++) {
			this.cTriggers[i] = new Trigger(triggers.optJSONObject(i));
		}
		
		//trigger_condition
		JSONObject triggerCondition = event.optJSONObject("trigger_condition");
		cTriggerCondition = (triggerCondition != null) ? new TriggerCondition(triggerCondition) : null;
		
		cPriority = event.optInt("priority");
		
		cJsonEvent = event;
		cJsonActionData = event.optJSONObject("action_data");
	}
	
	private Event(){
	}
	
	/**
	 * The trigger array, the condition and the JSON objects are shared, not duplicated. The
	 * triggers and the condition stay bound to the Event that built them, so their evaluate reads
	 * that Event's context fields, not the copy's.
	 */
	public Event copy(){
		Event event = new Event();
		event.cEvent_id = this.cEvent_id;
		event.cTriggers = this.cTriggers;
		event.cTriggerCondition = this.cTriggerCondition;
		event.cPriority = this.cPriority;
		event.cJsonEvent = this.cJsonEvent;	
		event.cJsonActionData = this.cJsonActionData;
		
		event.currentBeaconEvent = this.currentBeaconEvent;
		event.currentDate = this.currentDate;
		event.currentTime = this.currentTime;
		event.firstHitTrigger = this.firstHitTrigger;
		
		return  event;
	}
	
	
	/**
	 * An absent type object leaves all four flags false, so a trigger built from it passes every
	 * filter and depends only on its beacons.
	 */
	public class TriggerType{
		public	Boolean		cSignal = false;
		public	boolean		cRegion = false;
		public	boolean		cTime = false;
		public	boolean		cDatetime = false;
		
		public TriggerType(JSONObject triggerType){
			super();
			if ( triggerType == null ) {
				return;
			}
			
			this.cSignal = triggerType.optBoolean("signal");
			this.cRegion = triggerType.optBoolean("region");
			this.cTime = triggerType.optBoolean("time");
			this.cDatetime = triggerType.optBoolean("datetime");
		}
		
		/**
		 * The flags are written as JSON booleans, unlike triggerType further down, which writes
		 * them as "true"/"false" strings.
		 */
		public JSONObject makeJson(){
			JSONObject triggerType = new JSONObject();

			try {
				triggerType.put("signal",	this.cSignal);
				triggerType.put("region",	this.cRegion);
				triggerType.put("time",		this.cTime);
				triggerType.put("datetime",	this.cDatetime);
			} catch (JSONException e) {
				return null;
			}
			return triggerType;
		}
	}
	
public class Trigger {
	
	public	TriggerType		cTriggerType;
	public	int 			cTrigger_id;
	public	int 			cSignalCondition;
	public	int				cRegionCondition;
	public	TimeRange		cTimeRange;
	public	DateTimeRange	cDatetimeRange; 
	public	boolean			isEventHit;
	public	Beacon			hitBeacon;
	
	public	Beacon[]		cBeacon;

	/**
	 * Conditions whose type flag is off are not parsed and keep their defaults of 0, or null for
	 * the ranges.
	 */
	public Trigger(JSONObject trigger) {
		super();
		if ( trigger == null ) {
			return;
		}

		//trigger
		this.cTrigger_id = trigger.optInt("trigger_id");
		
		//type
		JSONObject type = trigger.optJSONObject("type");
		this.cTriggerType = new TriggerType(type);

		//beacons
		JSONArray beacons = trigger.optJSONArray("beacons");

		// Null entries in the beacon list are skipped, and a trigger without the list has no beacons.
		ArrayList<Beacon> beaconArray = new ArrayList<Beacon>();
		for (int i = 0; beacons != null && i < beacons.length(); i++)
		{
			JSONObject obj = beacons.optJSONObject(i);
			if ( obj == null ) continue;
			
			beaconArray.add( new Beacon(obj) );
		}
		
		this.cBeacon = new Beacon[beaconArray.size()];
		for (int i = 0; i < beaconArray.size(); i++) {
			this.cBeacon[i] = beaconArray.get(i);
		}
		
		//signal_condition
		if ( this.cTriggerType.cSignal ) {
			String cond = trigger.optString("signal_condition");
			// These values must match BeaconEvent.signal. "area" and any unknown text both give
			// 0.
			this.cSignalCondition = cond.equalsIgnoreCase("immediate") ? JBCPManager.PROXIMITY_IMMEDIATE :
									cond.equalsIgnoreCase("near") ? JBCPManager.PROXIMITY_NEAR :
									cond.equalsIgnoreCase("far") ? JBCPManager.PROXIMITY_FAR : 
									cond.equalsIgnoreCase("area") ? JBCPManager.PROXIMITY_UNKNOWN : JBCPManager.PROXIMITY_UNKNOWN;
		}

		//region_condition
		if ( this.cTriggerType.cRegion ) {
				String cond = trigger.optString("region_condition");
				// These values must match BeaconEvent.region. Any other text gives -1.
				this.cRegionCondition = cond.equalsIgnoreCase("in") ? JBCPManager.ENTER_REGION : cond.equalsIgnoreCase("out") ? JBCPManager.EXIT_REGION : -1;
		}
		
		//time
		if ( this.cTriggerType.cTime ) {
			JSONObject time = trigger.optJSONObject("time");
			this.cTimeRange = new TimeRange(time);
		}

		//datetime
		if ( this.cTriggerType.cDatetime ) {
			JSONObject datetime = trigger.optJSONObject("datetime");
			this.cDatetimeRange = new DateTimeRange(datetime);
		}
	}

	/**
	 * Hit flags from the previous evaluation are cleared first, so makeHitJson only reports this
	 * evaluation's result.
	 */
	public boolean evaluate(){
		this.isEventHit = false;
		this.hitBeacon = null;
		for ( Beacon aCBeacon: cBeacon){
			aCBeacon.isEventHit = false;
		}

		//signal, region, time, datetime
		if (	(this.cTriggerType.cSignal && this.cSignalCondition != currentBeaconEvent.signal) ||
				(this.cTriggerType.cRegion && this.cRegionCondition != currentBeaconEvent.region) ||
				(this.cTriggerType.cTime && !this.cTimeRange.isInRange(currentDate) ) ||
				(this.cTriggerType.cDatetime && !this.cDatetimeRange.isInRange(currentTime) )
			){
			return false;
		}
		
		// An empty beacon list passes on the filters alone, but it leaves isEventHit false and
		// hitBeacon null, so the trigger contributes nothing to makeHitJson or the matched-beacon
		// list.
		if ( this.cBeacon.length == 0){
			return true;
		}
		
		//beacon 
		for ( Beacon aCBeacon: cBeacon){
			// Only the first beacon with the same uuid, major and minor is checked. If its
			// location check fails, the trigger fails without trying later beacons.
			if ( currentBeaconEvent.uuid.equals(aCBeacon.cUuid) &&
				currentBeaconEvent.major == aCBeacon.cMajor &&
				currentBeaconEvent.minor == aCBeacon.cMinor ){
				
				//location check
				boolean r = checkLocation(aCBeacon);
				if  (!r) return false;
				
				//hit
				this.isEventHit = true;
				aCBeacon.isEventHit = true;
				if ( this.hitBeacon == null ) this.hitBeacon = aCBeacon;
				// Only the first trigger to hit during one Event.evaluate is recorded here. The
				// condition tree clears it again when a branch fails.
				if ( firstHitTrigger == null) firstHitTrigger = this;
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Type 0 skips the check. Type 1 needs the last GPS fix within cDistance meters. Type 2 also
	 * needs that fix to be no older than cTermOfValidity seconds. Any other type, or no fix at
	 * all, fails.
	 */
	private boolean checkLocation(Beacon beacon) {
		if (beacon.cLocationCheckType == 0) {
			return true;
		}
		
		Location location = GpsManager.getLastGpsLocation();

		if ( location == null ) return false;

		// Location time is in milliseconds and is brought to seconds to match currentTime. For
		// example, a fix at 100 s, a current time of 130 s and a term of 60 gives 30 <= 60, which
		// passes.
		long eventTime = location.getTime() / 1000;
		
		switch(beacon.cLocationCheckType){
		case 1:
			return beacon.isInRange( location );
		case 2:
			return ((currentTime - eventTime) <= beacon.cTermOfValidity) &&
					beacon.isInRange( location );
		default:
			return false;	
		}
	}
		
	/**
	 * Returns null unless the last evaluate set isEventHit, which only happens on a beacon match.
	 */
	public JSONObject makeHitJson() {
		JSONObject trigger;
		if ( !isEventHit ) return null;
		
		try {
			trigger = new JSONObject();
			trigger.put("trigger_id", cTrigger_id);
			trigger.put("type", this.cTriggerType.makeJson());
			JSONArray beacons	= new JSONArray();
			for ( Beacon aCBeacon: cBeacon){
				if( aCBeacon.isEventHit ){
					beacons.put(aCBeacon.makeJson());
					// Only the first hit beacon is reported. evaluate marks at most one anyway.
					break;
				}
			}
			trigger.put("beacons",	beacons.length()>0 ? beacons : null);
			
			String strSignal = null;
			if ( this.cTriggerType.cSignal ) {
				switch( this.cSignalCondition ) {
					case JBCPManager.PROXIMITY_IMMEDIATE:	strSignal = "immediate"; break;
					case JBCPManager.PROXIMITY_NEAR:	strSignal = "near"; break;
					case JBCPManager.PROXIMITY_FAR:	strSignal = "far"; break;
					// Both the unknown value and "area" parse to PROXIMITY_UNKNOWN, so they come
					// back as "area" here.
					default:strSignal = "area"; break;
				}
			}
			trigger.put("signal_condition", strSignal);
			// Any value other than ENTER_REGION is written as "out", including -1 and the 0 left
			// when the region flag is off.
			trigger.put("region_condition",  cRegionCondition == JBCPManager.ENTER_REGION ? "in" : "out");
			trigger.put("time",		this.cTimeRange != null ? this.cTimeRange.makeJson() : null );
			trigger.put("datetime", this.cDatetimeRange != null ? this.cDatetimeRange.makeJson() : null );
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return trigger;
	}
}
	
	/**
	 * The coordinates are kept both as the original text, which makeJson echoes back unchanged,
	 * and as numbers for distance checks. -99999.0 remains when a coordinate is absent.
	 */
	public class LocationRange {
		public	String	cStrLatitude = null;
		public	String	cStrLongitude = null;
		public	Double	cLatitude = -99999.0;
		public	Double	cLongitude = -99999.0;
		
		public LocationRange(JSONObject location) {
			super();
			if ( location == null ) return;
			
			this.cStrLatitude	= location.isNull("latitude")	? null : location.optString("latitude");
			this.cStrLongitude	= location.isNull("longitude")	? null : location.optString("longitude");
			if ( this.cStrLatitude != null )	this.cLatitude		= Double.valueOf(this.cStrLatitude);
			if ( this.cStrLongitude != null )	this.cLongitude		= Double.valueOf(this.cStrLongitude);
		}
		
		/**
		 * Uses a flat-earth approximation around the stored point. One degree is 40000000 / 360,
		 * about 111111 m, so 0.001 degrees of latitude is about 111 m. At latitude 60 a degree of
		 * longitude counts half as much.
		 */
		public boolean isInRange(Location currentLocation, double range) {
			double	lati = currentLocation.getLatitude();
			double	longi = currentLocation.getLongitude();
			// degrees to meters, using an earth circumference of 40000 km; a degree of longitude
			// shrinks with the cosine of the latitude
			double x = (longi - this.cLongitude) * 40000.0 * 1000.0 / 360.0 * Math.cos(Math.toRadians(this.cLatitude));
			double y = (lati  - this.cLatitude) * 40000.0 * 1000.0 / 360.0;
			
			// A cheap square test rejects points outside the box before the exact circle test. A
			// point exactly on the circle is still in range.
			if ( Math.abs(x) > range || Math.abs(y) > range ) return false;
			if ( x*x + y*y > range*range ) return false;
			return true;
		}
		
		public JSONObject makeJson(){
			JSONObject location;
			try {
				location 		= new JSONObject();
				location.put("latitude",	this.cStrLatitude);
				location.put("longitude",	this.cStrLongitude);
			} catch (JSONException e) {
				return null;
			}
			return location;
		}
		
	}
	/**
	 * uuid is uppercased on parse, so matching in Trigger.evaluate compares against the uppercase
	 * form.
	 */
	public class Beacon {
		public	int			cBeaconId;
		public	String		cUuid = null;
		public	int			cMajor = 0;
		public	int			cMinor = 0;
		
		public	int			cLocationCheckType = 0;
		public	int			cDistance = 0;
		public	int			cTermOfValidity = 0;
		
		public	LocationRange	cLocation = null;
		
		public 	boolean			isEventHit;

		public Beacon(JSONObject beacon) {
			super();
			if ( beacon == null ) {
				return;
			}

			//beacon
			cBeaconId = beacon.optInt("beacon_id");
			cMajor = beacon.optInt("major");
			cMinor = beacon.optInt("minor");
			cUuid = beacon.optString("uuid").toUpperCase();
			
			JSONObject locationCheck = beacon.optJSONObject("location_check");
			// Without location_check the type stays 0, cLocation stays null, and isInRange is
			// never reached, because checkLocation returns before it for type 0.
			if (  locationCheck != null ) {
				cLocationCheckType = locationCheck.optInt("type");
				cDistance = locationCheck.optInt("distance");
				cTermOfValidity = locationCheck.optInt("term_of_validity");
				// The coordinates come from the beacon's own "location" key, not from inside
				// location_check.
				JSONObject location = beacon.optJSONObject("location");
				this.cLocation = new LocationRange(location);
				// A check type that asks for a location but has no usable coordinates is
				// downgraded to 0, so such a beacon always passes the location check.
				if ( this.cLocation.cStrLatitude == null || this.cLocation.cStrLongitude == null ) {
					this.cLocationCheckType = 0;
				}
			}		}

		/**
		 * cDistance is the radius in meters for the flat-earth test.
		 */
		public boolean isInRange(Location currentLocation) {
			return this.cLocation.isInRange(currentLocation, this.cDistance);
		}
		
		public JSONObject makeJson(){
			JSONObject	beacon;
			
			try {
				beacon 		= new JSONObject();
				beacon.put("beacon_id",			this.cBeaconId);
				beacon.put("major",				this.cMajor);
				beacon.put("minor",				this.cMinor);
				beacon.put("uuid",				this.cUuid);
				JSONObject locationCheck		= new JSONObject();
				locationCheck.put("type",		this.cLocationCheckType);
				locationCheck.put("distance",	this.cDistance);
				locationCheck.put("term_of_validity",this.cTermOfValidity);
				beacon.put("location_check",	locationCheck);
				beacon.put("location",			this.cLocation != null ? this.cLocation.makeJson() : null);
			} catch (JSONException e) {
				return null;
			}
			return beacon;
		}
	}

	/**
	 * Without a start or end the range defaults to the whole day, "00:00" through "24:00".
	 */
	class TimeRange{
		public	String	cStartHHMM = "00:00";
		public	String	cEndHHMM = "24:00";
		
		public TimeRange(JSONObject dateTime) {
			super();
			if ( dateTime == null ) {
				return;
			}


			String start = dateTime.optString("start", null);
			String end = dateTime.optString("end", null);
			if (start != null) {
				// Spaces are removed and each part is zero-padded. For example, "9:5" splits into
				// "9" and "5" and becomes "09:05", and "7" alone becomes "07:00".
				String[] hhmm = start.replaceAll(" ", "").split(":");
				int hh = hhmm.length > 0 ? Integer.parseInt(hhmm[0]) : 0;
				int mm  = hhmm.length > 1 ? Integer.parseInt(hhmm[1]) : 0;
				cStartHHMM = String.format("%1$02d:%2$02d", hh, mm);
			}
			if (end != null) {
				String[] hhmm = end.replaceAll(" ", "").split(":");
				int hh = hhmm.length > 0 ? Integer.parseInt(hhmm[0]) : 0;
				int mm  = hhmm.length > 1 ? Integer.parseInt(hhmm[1]) : 0;
				cEndHHMM = String.format("%1$02d:%2$02d", hh,mm);
			}
		}
		
		/**
		 * Compares times as text, which orders correctly because both sides have two-digit hours
		 * and minutes. With start "08:00" and end "17:30", "12:15" is in range, and both ends are
		 * included.
		 */
		public boolean isInRange(Date now) {
			String nowTime = DateFormat.format("kk:mm", now).toString();
			return  (nowTime.compareTo(this.cStartHHMM) >= 0) &&
					(nowTime.compareTo(this.cEndHHMM)   <= 0);
		}
		
		public JSONObject makeJson(){
			JSONObject range;
			try {
				range = new JSONObject();
				range.put("start",	this.cStartHHMM);
				range.put("end",	this.cEndHHMM);
			} catch (JSONException e) {
				return null;
			}
			return range;
		}

	}
	
	/**
	 * Both bounds are whole seconds, compared with Event.currentTime. Without an object both stay
	 * 0, which only matches a time of exactly 0.
	 */
	class DateTimeRange {
		public	long	cStartDateTime = 0;
		public	long	cEndDateTime = 0;
		
		public DateTimeRange(JSONObject dateTime) {
			super();
			if ( dateTime == null ) {
				return;
			}

			cStartDateTime = Long.valueOf(dateTime.optString("start"));
			cEndDateTime   = Long.valueOf(dateTime.optString("end"));
			
		}
		
		/**
		 * Inclusive on both ends. For example, with start 100 and end 200, a time of 200 is in
		 * range and 201 is not.
		 */
		public boolean isInRange(long now) {
			return  (this.cStartDateTime <= now) &&
					(now <= this.cEndDateTime);
		}

		public JSONObject makeJson(){
			JSONObject range;
			try {
				range = new JSONObject();
				range.put("start",	this.cStartDateTime);
				range.put("end",	this.cEndDateTime);
			} catch (JSONException e) {
				return null;
			}
			return range;
		}
		
	}
	
/**
 * Inner class instances read the enclosing Event's cTriggers and firstHitTrigger. cOperator is 0
 * for a leaf trigger, 1 for $and, 2 for $or and 3 for $seq. It stays -1 for a null child, which
 * then always evaluates false.
 */
class TriggerCondition {
	public	int 			cOperator = -1;
	public	int 			cTriggerIndex;
	public	TriggerCondition[] cSeq = null;
	public	TriggerCondition cLeft = null;
	public	TriggerCondition cRight = null;
	public	boolean			isEventHit;
	
	public TriggerCondition(Object condition) {
		super();
		if ( condition == null ) return;
		// A child of "$and", "$or" or "$seq" is either a nested condition or a trigger id.
		JSONObject cond = (condition instanceof JSONObject) ? (JSONObject)condition : new JSONObject();
		if ( cond.has("$and") ){
			this.cOperator = 1;
			JSONArray array = cond.optJSONArray("$and");
			// Only the first two elements are used. A missing one gives a null child with operator
			// -1, so an $and with one element never hits.
			Object left = array.opt(0);

			this.cLeft = new TriggerCondition(left);
			Object right = array.opt(1);
			this.cRight = new TriggerCondition(right);
		}
		else if ( cond.has("$or") ){
			this.cOperator = 2;
			JSONArray array = cond.optJSONArray("$or");
			Object left = array.opt(0);
	
			this.cLeft = new TriggerCondition(left);
			Object right = array.opt(1);
			this.cRight = new TriggerCondition(right);
		}
		else if ( cond.has("$seq") ){
			this.cOperator = 3;
			JSONArray array = cond.optJSONArray("$seq");
			if(array!=null){
				this.cSeq = new TriggerCondition[array.length()];
				for( int i=0; i<array.length(); i++ ){
					this.cSeq[i] = new TriggerCondition(array.opt(i));
				}
			}
		}
		else {
			this.cOperator = 0;
			this.cTriggerIndex = -1;
			for (int i = 0; i < cTriggers.length; i++) {
				// The leaf's text is parsed as a trigger id, so 3 and "3" both give 3. The stored
				// value is the trigger's position in cTriggers, not its id.
				int trigger_id = Integer.parseInt(condition.toString());
				if ( cTriggers[i].cTrigger_id != trigger_id ){
					continue;
				}
				this.cTriggerIndex = i;
				break;
			}
		}	
	}

	public boolean evaluate(){
		this.isEventHit = false;
		
		switch(this.cOperator){
		case 0:
			// Leaves whose trigger id matched nothing hold -1. They never hit, and setHitFlag,
			// here or from a parent, skips them.
			if ( this.cTriggerIndex < 0 || cTriggers.length-1 < this.cTriggerIndex){
				return false;
			}
			// The leaf re-runs the trigger against the current beacon event, resetting that
			// trigger's own hit state.
			this.isEventHit = cTriggers[this.cTriggerIndex].evaluate();
			break;
		case 1:
			// Short-circuiting means the right side is not evaluated when the left side of $and
			// fails, or when the left side of $or hits.
			this.isEventHit = cLeft.evaluate() && cRight.evaluate();
			break;
		case 2:
			this.isEventHit = cLeft.evaluate() || cRight.evaluate();
			break;
		case 3:
			// Children must all pass, checked in array order. The first failure returns at once,
			// before the hit-flag and firstHitTrigger steps below.
			for (TriggerCondition aCSeq: this.cSeq){
				if ( !aCSeq.evaluate() ) return false;
			}
			this.isEventHit = true;
			break;
		default:
			this.isEventHit = false;
			break;
		}
		
		if ( !this.isEventHit ){
			// Any failing subtree clears the recorded first hit. For example, in an $and whose
			// left trigger hit and whose right failed, no first hit remains.
			firstHitTrigger = null;
		}
		
		// Pushes the final result down to every leaf under $and/$or, so after an $or hit both
		// sides' triggers are flagged, even if only one was evaluated.
		setHitFlag(this.isEventHit);
		
		return this.isEventHit;
		
	}

	private void setHitFlag(boolean val) {
		this.isEventHit = val;
		
		switch(this.cOperator){
		case 0:
			if ( this.cTriggerIndex >= 0 ) cTriggers[this.cTriggerIndex].isEventHit = val;
			break;
		case 1:
			cLeft.setHitFlag(val);
			cRight.setHitFlag(val);
			break;
		case 2:
			cLeft.setHitFlag(val);
			cRight.setHitFlag(val);
			break;
		case 3:
			// For $seq only the direct children's flags are set. Their own subtrees and triggers
			// are not visited.
			for (TriggerCondition aCSeq: this.cSeq){
				aCSeq.isEventHit = val;
			}
			break;
		default:
			break;
		}

	}
	
	public JSONObject makeHitJson() {
		JSONObject		condition;
		JSONArray		array;
		
		try {
			condition = new JSONObject();
			array = new JSONArray();
			switch(this.cOperator){
			case 1:
				// Leaves are written as their position in the trigger list. Nested operators
				// recurse.
				array.put(this.cLeft.cOperator ==  0 ? this.cLeft.cTriggerIndex : this.cLeft.makeHitJson());
				array.put(this.cRight.cOperator == 0 ? this.cRight.cTriggerIndex : this.cRight.makeHitJson());
				condition.put("$and", array);
				break;
			case 2:
				array.put(this.cLeft.cOperator ==  0 ? this.cLeft.cTriggerIndex : this.cLeft.makeHitJson());
				array.put(this.cRight.cOperator == 0 ? this.cRight.cTriggerIndex : this.cRight.makeHitJson());
				condition.put("$or", array);
				break;
			case 3:
				for (TriggerCondition aCSeq: this.cSeq)
					array.put(aCSeq.cOperator ==  0 ? aCSeq.cTriggerIndex : aCSeq.makeHitJson());
				condition.put("$seq",array);
				break;
			default:
				// A leaf or null condition at this level yields null, so a condition that is a
				// single trigger reports nothing.
				return null;
			}
		} catch (JSONException e) {
			return null;
		}
		return condition;
	}
}
	
	/**
	 * Evaluation context written by evaluate(BeaconEvent) and read by the inner classes.
	 * currentDate drives time-of-day checks, and currentTime, in whole seconds, drives datetime
	 * and GPS-age checks.
	 */
	private	BeaconEvent		currentBeaconEvent;
	private	Date			currentDate;
	private	long			currentTime;
	public	Trigger			firstHitTrigger = null;
	
	public	JSONObject	getJson(){
		return cJsonEvent;
	}

	/**
	 * The hit sent to the app: the event's id, priority and action data with the hit triggers and
	 * the trigger condition. Reads the hit flags of the last evaluate.
	 */
	public JSONObject makeHitEvent() {
		JSONObject hit = new JSONObject();
		try {
			hit.put("event_id", cEvent_id);
			hit.put("priority", cPriority);
			hit.put("action_data", cJsonActionData);
			JSONArray triggers = new JSONArray();
			for ( Trigger trigger: cTriggers ){
				JSONObject json = trigger.makeHitJson();
				if ( json != null ) triggers.put(json);
			}
			hit.put("triggers", triggers);
			hit.put("trigger_condition", cTriggerCondition != null ? cTriggerCondition.makeHitJson() : null);
		} catch (JSONException e) {
			return null;
		}
		return hit;
	}
	
	/**
	 * Resetting firstHitTrigger here lets the triggers record the first hit of this sighting only.
	 */
	public boolean evaluate(BeaconEvent beaconEvent) {
		currentBeaconEvent = beaconEvent;
		currentDate = new Date();
		currentTime = currentDate.getTime() / 1000;
		firstHitTrigger = null;
		
		if ( this.cTriggerCondition != null ){
			return this.cTriggerCondition.evaluate();
		}
		
		// Without a condition only the first trigger is evaluated. Any others are ignored.
		return (this.cTriggers != null && this.cTriggers[0] != null && this.cTriggers[0].evaluate());
	}

	public JSONArray getMatchedBeaconJson(BeaconEvent beaconEvent) {
		// Reads the firstHitTrigger of a prior evaluate, which is null when no trigger hit a beacon.
		// With a trigger_condition, every trigger that hit a beacon is appended after it, so the
		// first hit appears twice.
		Trigger hitTrigger = this.firstHitTrigger;
		Beacon  hitBeacon = (hitTrigger != null) ? hitTrigger.hitBeacon : null;

		JSONArray array = new JSONArray();
		
		//firstHitTrigger
		if ( hitBeacon != null ) array.put(getMatchedBeaconJsonOne(beaconEvent, hitTrigger, hitBeacon));
		
		//triggerCondition
		if ( this.cTriggerCondition != null ){
			for (int i=0; i<cTriggers.length; i++){
				hitTrigger = cTriggers[i];
				hitBeacon  = hitTrigger.hitBeacon;
				if ( hitBeacon == null ) continue;
				array.put(getMatchedBeaconJsonOne(beaconEvent, hitTrigger, hitBeacon));
			}
		}
			
		return array;
	}

	private JSONObject getMatchedBeaconJsonOne(BeaconEvent beaconEvent, Trigger hitTrigger, Beacon hitBeacon) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("trigger_id", hitTrigger.cTrigger_id);
			obj.put("beacon_id", hitBeacon.cBeaconId);
			obj.put("detect_type", this.triggerType(hitTrigger.cTriggerType));
			obj.put("region", beaconEvent.strRegion());
			obj.put("signal", beaconEvent.strSignal());
			// Divides eventTime by 1000 and prints six decimals. For example, 1500 becomes
			// "1.500000".
			obj.put("beacon_timestamp", timeStampFormat.format(beaconEvent.eventTime/1000.0));
			obj.put("gps", this.gps(hitBeacon, beaconEvent));

		} catch (JSONException e) {
			return null;
		}
		return obj;
	}
	
	
	/**
	 * Unlike TriggerType.makeJson, the flags are written as the strings "true" and "false".
	 */
	private	JSONObject triggerType(TriggerType type){
		JSONObject obj = new JSONObject();
		try {
			obj.put("signal", type.cSignal ? "true" : "false");
			obj.put("region", type.cRegion ? "true" : "false");
			obj.put("time", type.cTime ? "true" : "false");
			obj.put("datetime", type.cDatetime ? "true" : "false");
		} catch (JSONException e) {
			return null;
		}
		return obj;
	}
	
	/**
	 * The coordinates come from the beacon event, and location_check is the beacon's check type
	 * after any downgrade to 0.
	 */
	private	JSONObject gps(Beacon beacon, BeaconEvent beaconEvent){
		JSONObject obj = new JSONObject();
		try {
			obj.put("latitude", beaconEvent.gpsLatitude);
			obj.put("longitude", beaconEvent.gpsLongitude);
			obj.put("location_check", beacon.cLocationCheckType);
		} catch (JSONException e) {
			return null;
		}
		return obj;
		
	}
	
}
