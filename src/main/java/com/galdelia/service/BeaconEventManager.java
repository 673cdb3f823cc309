/*
 * Turns raw BLE scanner readings into per-beacon distance, proximity and enter/exit region events.
 * start() creates the scanner and a thread whose timer, once a second, drains scanned events into
 * a per-beacon hold queue. Each tick then trims every beacon's samples to a 4-second window,
 * reduces them to one event with the calculator chosen by JBCPManager.DISTANCE_CALCULATION_TYPE,
 * and passes the result to the detection hooks. For target beacons, checkEventRegion compares the
 * new proximity level with the one stored in lastEvents and expands the change into a step-by-step
 * list of enter and exit events. stop() raises managerIsStopping, which the scanner listener and
 * the timer task check, then tears down the scanner, the timer and the queue.
 */
package com.galdelia.service;

import android.os.RemoteException;
import android.util.Log;

import com.galdelia.BleScannerException;
import com.galdelia.JBCPBeaconEventFilterAIDL;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.scanner.BleScanner;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Owns the scanner, the analysis thread and two maps: holdEventQueue with each beacon's recent raw
 * samples, and lastEvents with the last region state of each target beacon. The four on... and
 * catch... methods are empty hooks that the analysis calls with its results.
 */
public class BeaconEventManager {
	private static final String TAG = "BeaconEventManager";
	public static final boolean SEQUENTIAL_EVENT = true;
	private static final String[] PROXIMITY_STRING = {"unknown","far","near","immediate"};
	/**
	 * Period in milliseconds of the analysis timer scheduled by BeaconEventThread.
	 */
	public static final long EVENTS_MEASUREMENT_INTERVAL = 1000;
	public static final long EVENTS_MEASUREMENT_INTERVAL_APIL24 = 30*1000;
	/**
	 * Sliding window in milliseconds: samples older than this are dropped from a beacon's hold
	 * list, so each tick aggregates roughly the last four seconds of readings, not just the newest
	 * ones.
	 */
	protected static int EVENT_MEASUREMENT_TIME = 4000;
	/**
	 * A beacon with no samples whose last stored event is older than this many milliseconds is
	 * reported as having left.
	 */
	private static final int EVENT_BREAKOUT_TIME = 10000;
	private BleScanner bleScanner;
	private BeaconEventThread beaconEventThread;
	/**
	 * Raw samples per beacon key, in arrival order; after construction, every access in this class
	 * synchronizes on the map itself.
	 */
	private final HashMap<String,ArrayList<BeaconEvent>> holdEventQueue;
	/**
	 * Last region state per target beacon, written by checkEventRegion; start() replaces it with
	 * an empty map.
	 */
	public HashMap<String,BeaconEvent> lastEvents;
	private EventManager eventManager;
	/**
	 * Raised by stop() and cleared by start(); the scanner listener and the timer task poll it to
	 * cut work short.
	 */
	private boolean managerIsStopping;

	private Object lockBeaconEventFilterObject = new Object();
	private JBCPBeaconEventFilterAIDL beaconEventFilterAIDL = null;

	/**
	 * Installs the remote filter consulted for each sample in getEffectiveEvents; null turns
	 * filtering off.
	 */
	public void setJBCPBeaconEventFilterAIDL(JBCPBeaconEventFilterAIDL iJBCPBeaconEventFilterAIDL){
		synchronized (lockBeaconEventFilterObject) {
			beaconEventFilterAIDL = iJBCPBeaconEventFilterAIDL;
		}
	}
	/**
	 * Base for the six strategies in distanceCalculator; each reduces one beacon's sample list to
	 * a single event (index 4 returns a copy of one sample).
	 */
	private class DistanceCalculator{
		BeaconEvent calculate(String key,ArrayList<BeaconEvent> newEventList){
			return null;
		}
	}
	/**
	 * Indexed by JBCPManager.DISTANCE_CALCULATION_TYPE, which must lie in 0..5. Every entry except
	 * [4] averages rssi, builds a fresh ENTER_REGION event, derives proximity with
	 * distanceToProximity and keeps the GPS pair of the last sample, in list order, that has both
	 * coordinates.
	 */
	private DistanceCalculator[] distanceCalculator =
		new DistanceCalculator[]{
			//[0]
			//--------------------------------------------
			// Arithmetic mean of tx power and rssi
			//--------------------------------------------
			new DistanceCalculator(){
				// Averages power and rssi, then converts once: distance = 10^((power - rssi)/20).
				// For example, power -59 and rssi -65 give 10^0.3, about 2.0. It is called only
				// with a non-empty list.
				@Override public BeaconEvent calculate(String key,ArrayList<BeaconEvent> newEventList){
					int beaconEventCount = newEventList.size();
					double newEventPower = 0.0;
					double newEventRssi = 0.0;
					Double gpsLatitude=null;
					Double gpsLongitude=null;
					for(BeaconEvent event:newEventList){
						newEventPower += event.power;
						newEventRssi  += event.rssi;
						if(event.gpsLatitude != null && event.gpsLongitude != null){
							gpsLatitude  = event.gpsLatitude;
							gpsLongitude = event.gpsLongitude;
						}
					}
					newEventPower /= beaconEventCount;
					newEventRssi  /= beaconEventCount;
					BeaconEvent newEv = new BeaconEvent(key);
					newEv.distance = Math.pow(10.0,(newEventPower - newEventRssi)/20.0);
					newEv.region = JBCPManager.ENTER_REGION;
					newEv.signal = distanceToProximity(newEv.distance);
					// The cast truncates toward zero, so an average of -59.6 is stored as -59.
					newEv.power = (int)newEventPower;
					newEv.rssi = (int)newEventRssi;
					newEv.gpsLatitude=gpsLatitude;
					newEv.gpsLongitude=gpsLongitude;
					return newEv;
				}
			},
			//[1]
			//--------------------------------------------
			// Estimation by reciprocal average
			//--------------------------------------------
			new DistanceCalculator(){
				// Harmonic mean of the samples' own distances, n / Σ(1/d): distances 1 and 3 give
				// 2 / (1 + 1/3) = 1.5, which weights the nearer reading more than the arithmetic
				// mean of 2 would.
				@Override public BeaconEvent calculate(String key,ArrayList<BeaconEvent> newEventList){
					int beaconEventCount = newEventList.size();
					double totalDistance = 0.0;
					double totalRssi = 0.0;
					Double gpsLatitude=null;
					Double gpsLongitude=null;
					for(BeaconEvent event:newEventList){
						totalDistance += 1.0 / event.distance;
						totalRssi += event.rssi;
						if(event.gpsLatitude != null && event.gpsLongitude != null){
							gpsLatitude  = event.gpsLatitude;
							gpsLongitude = event.gpsLongitude;
						}
					}
					totalRssi /= beaconEventCount;
					BeaconEvent newEv = new BeaconEvent(key);
					newEv.distance = newEventList.size() / totalDistance;
					newEv.region = JBCPManager.ENTER_REGION;
					newEv.signal = distanceToProximity(newEv.distance);
					newEv.rssi = (int)totalRssi;
					// Power is back-derived from the same model as the other calculators, power =
					// rssi + 20·log10(distance); rssi -65 and distance 1.5 give -61.48, stored as
					// -61.
					newEv.power = (int)(totalRssi + 20.0*Math.log10(newEv.distance));
					newEv.gpsLatitude=gpsLatitude;
					newEv.gpsLongitude=gpsLongitude;
					return newEv;
				}
			},
			//[2]
			//--------------------------------------------
			// Harmonic mean of tx power
			//--------------------------------------------
			new DistanceCalculator(){
				@Override public BeaconEvent calculate(String key,ArrayList<BeaconEvent> newEventList){
					int beaconEventCount = newEventList.size();
					double totalPower = 0.0;
					double totalRssi = 0.0;
					Double gpsLatitude=null;
					Double gpsLongitude=null;
					for(BeaconEvent event:newEventList){
						// Sums the reciprocals of tx power for a harmonic mean; with negative dBm
						// values the result stays negative, e.g. -59 and -61 give about -59.98.
						totalPower += 1.0 / event.power;
						totalRssi += event.rssi;
						if(event.gpsLatitude != null && event.gpsLongitude != null){
							gpsLatitude  = event.gpsLatitude;
							gpsLongitude = event.gpsLongitude;
						}
					}
					totalPower = beaconEventCount / totalPower;
					totalRssi  /= beaconEventCount;
					BeaconEvent newEv = new BeaconEvent(key);
					newEv.distance = Math.pow(10.0,(totalPower - totalRssi)/20.0);
					newEv.region = JBCPManager.ENTER_REGION;
					newEv.signal = distanceToProximity(newEv.distance);
					newEv.power = (int)totalPower;
					newEv.rssi = (int)totalRssi;
					newEv.gpsLatitude=gpsLatitude;
					newEv.gpsLongitude=gpsLongitude;
					return newEv;
				}
			},
			//[3]
			//--------------------------------------------
			// Mean value and sigma method
			//--------------------------------------------
			new DistanceCalculator(){
				// Trims outlying tx-power samples before averaging them; rssi is still the plain
				// mean of all samples.
				@Override public BeaconEvent calculate(String key,ArrayList<BeaconEvent> newEventList){
					int beaconEventCount = newEventList.size();
					double totalPower = 0.0;
					double totalRssi = 0.0;
					Double gpsLatitude=null;
					Double gpsLongitude=null;
					for(BeaconEvent event:newEventList){
						totalPower += event.power;
						totalRssi += event.rssi;
						if(event.gpsLatitude != null && event.gpsLongitude != null){
							gpsLatitude  = event.gpsLatitude;
							gpsLongitude = event.gpsLongitude;
						}
					}
					totalPower /= beaconEventCount;
					totalRssi  /= beaconEventCount;
					double sigma = 0.0;
					for(BeaconEvent event:newEventList){
						double total = event.power - totalPower;
						sigma += total*total;
					}
					// Population standard deviation of power: powers -58, -59, -60 and -67 have
					// mean -61 and sigma sqrt(50/4), about 3.54.
					sigma = Math.sqrt(sigma/beaconEventCount);
					double averagePower = 0.0;
					// Widen the accepted range one sigma at a time until it holds any samples
					for(int i=1;i<=6;i++){
						beaconEventCount = 0;
						averagePower = 0.0;
						for(BeaconEvent event:newEventList){
							// Within one sigma, [-64.54, -57.46], the example keeps -58, -59 and
							// -60, so the trimmed power is -59. When all powers are equal, sigma
							// is 0 and the first pass keeps every sample.
							if(event.power <= totalPower + sigma*i
							&& event.power >= totalPower - sigma*i){
								beaconEventCount++;
								averagePower += event.power;
							}
						}
						if(beaconEventCount > 0)
							break;
					}
					if(beaconEventCount == 0)
						return null;
					totalPower = averagePower / beaconEventCount;
					BeaconEvent newEv = new BeaconEvent(key);
					newEv.distance = Math.pow(10.0,(totalPower - totalRssi)/20.0);
					newEv.region = JBCPManager.ENTER_REGION;
					newEv.signal = distanceToProximity(newEv.distance);
					newEv.power = (int)totalPower;
					newEv.rssi = (int)totalRssi;
					newEv.gpsLatitude=gpsLatitude;
					newEv.gpsLongitude=gpsLongitude;
					return newEv;
				}
			},
			//[4]
			//--------------------------------------------
			// median of tx power
			//--------------------------------------------
			new DistanceCalculator(){
				@Override public BeaconEvent calculate(String key,ArrayList<BeaconEvent> newEventList){
				// Returns a copy of the sample at rank size/2 from the smallest power, so its
				// distance, signal and region are that reading's own values rather than recomputed
				// ones.
				return (selectMedian(newEventList,newEventList.size()/2)).copy();}
				// Partitions around the element at index, leaving out elements equal to it, then
				// either takes the nearest neighbour on one side or recurses into one partition.
				// For example, powers -60, -65 and -62 with index 1: the pivot is -65, nothing is
				// smaller, and the two larger values fill size - index = 2, so minLarger (-62) is
				// returned.
				private BeaconEvent selectMedian(ArrayList<BeaconEvent> arrayList,int index){
					BeaconEvent median = arrayList.get(index);
					ArrayList<BeaconEvent> smallerThanMedian = new ArrayList<BeaconEvent>();
					ArrayList<BeaconEvent> largerThanMedian = new ArrayList<BeaconEvent>();
					BeaconEvent maxSmaller = null;
					BeaconEvent minLarger = null;
					for(BeaconEvent element:arrayList){
						if(element.power < median.power){
							smallerThanMedian.add(element);
							if(maxSmaller==null || element.power>maxSmaller.power)
								maxSmaller = element;
						}
						else
						if(element.power > median.power){
							largerThanMedian.add(element);
							if(minLarger==null || element.power<minLarger.power)
								minLarger = element;
						}
					}
					// index is the rank from the smallest; a recursion keeps it within the subset
					if(smallerThanMedian.size() == index+1)	median = maxSmaller;
					else
					if(largerThanMedian.size() == arrayList.size()-index)	median = minLarger;
					else
					if(smallerThanMedian.size() > index+1){
						largerThanMedian.clear();
						median = selectMedian(smallerThanMedian,index);
					}
					else
					if(largerThanMedian.size() > arrayList.size()-index){
						smallerThanMedian.clear();
						median = selectMedian(largerThanMedian,index-(arrayList.size()-largerThanMedian.size()));
					}
					return median;
				}
			},
			//[5]
			//--------------------------------------------
			// The average value of the arithmetic mean of distance calculation
			//--------------------------------------------
			new DistanceCalculator(){
				// Plain arithmetic mean of the per-sample distances, unlike [0], which averages
				// signal levels first and converts them once.
				@Override public BeaconEvent calculate(String key,ArrayList<BeaconEvent> newEventList){
					int beaconEventCount = newEventList.size();
					double totalPower = 0.0;
					double totalRssi = 0.0;
					double totalDistance = 0.0;
					Double gpsLatitude=null;
					Double gpsLongitude=null;
					for(BeaconEvent event:newEventList){
						totalPower += event.power;
						totalRssi  += event.rssi;
						totalDistance += event.distance;
						if(event.gpsLatitude != null && event.gpsLongitude != null){
							gpsLatitude  = event.gpsLatitude;
							gpsLongitude = event.gpsLongitude;
						}
					}
					totalPower /= beaconEventCount;
					totalRssi /= beaconEventCount;
					totalDistance /= beaconEventCount;
					BeaconEvent newEv = new BeaconEvent(key);
					newEv.distance = totalDistance;
					newEv.region = JBCPManager.ENTER_REGION;
					newEv.signal = distanceToProximity(newEv.distance);
					newEv.power = (int)totalPower;
					newEv.rssi = (int)totalRssi;
					newEv.gpsLongitude = gpsLongitude;
					newEv.gpsLatitude = gpsLatitude;
					return newEv;
				}
			}
	};
	/**
	 * Stores only the event manager and empty state; no scanning happens until start().
	 */
	public BeaconEventManager(EventManager pEventManager){
		eventManager = pEventManager;
		holdEventQueue = new HashMap<String,ArrayList<BeaconEvent>>();
		lastEvents = new HashMap<String,BeaconEvent>();
		bleScanner = null;
		beaconEventThread = null;
		managerIsStopping = false;
	}
	public void start(){
		Util.logD(TAG,"start()");
		if(bleScanner != null)	return;	// already Started
		managerIsStopping = false;
		// A fresh lastEvents means every target beacon restarts with no region state, so its first
		// result is reported as a new entry.
		lastEvents = new HashMap<String,BeaconEvent>();
		// The scanner keeps running while needContinue is true and forwards its own errors to the
		// same exception hook that the analysis uses.
		bleScanner = BleScanner.createBleScanner(new BleScanner.ScanResultListener(){
			@Override public boolean needContinue(){	return !managerIsStopping; }
			@Override public void catchException(BleScannerException bleScannerException){
				catchBeaconEventManagerException(bleScannerException);
			}
		});
		bleScanner.start();
		// bleScanner is already assigned at this point, so the first timer tick, which runs at
		// once, finds a scanner to drain.
		beaconEventThread = new BeaconEventThread();
		beaconEventThread.start();
	}
	public void stop(){
		Util.logD(TAG,"stop()");
		// Raised first, so that a tick already running bails out at its next check while the rest
		// is torn down.
		managerIsStopping = true;
		if(bleScanner != null){
			// Drops scanned events that have not yet been moved to the hold queue, then stops the
			// scanner.
			bleScanner.clearEvents();
			bleScanner.stop();
			bleScanner = null;
		}
		if(beaconEventThread != null){
			// Cancels the timer and wakes the waiting thread so that it can end.
			beaconEventThread.stopBeaconEventThread();
			beaconEventThread = null;
		}
		// Taking the lock waits for a running tick to leave getEffectiveEvents, including its
		// sleeps, before the queue is emptied.
		synchronized(holdEventQueue){
			holdEventQueue.clear();
		}
	}

	/**
	 * Hook, empty here; it receives the enter/exit steps that checkEventRegion produced for one
	 * target beacon, in order.
	 */
	public void onBeaconEventAreaChangeDetection(ArrayList<BeaconEvent> events)
	{
	}
	/**
	 * Hook, empty here; it receives each aggregated or lost-beacon event for a target beacon
	 * before checkEventRegion rewrites signal and region on the same object.
	 */
	public void onTargetBeaconEventDetection(BeaconEvent event){
	}
	/**
	 * Hook, empty here; non-target beacons get this call and no region tracking.
	 */
	public void onNonTargetBeaconEventDetection(BeaconEvent event){
	}
	/**
	 * Hook, empty here; it receives scanner errors and the missing-scanner error raised by the
	 * timer task.
	 */
	public void catchBeaconEventManagerException(JBCPException exception){
	}

	/**
	 * Exists to own the analysis Timer: run() schedules it and then parks on lockObject until
	 * stopBeaconEventThread cancels the timer and notifies.
	 */
	private class BeaconEventThread extends Thread{
		private class BeaconEventAnalyzeTimerTask extends TimerTask
		{
			/**
			 * One analysis tick: drain the scanner into the hold queue, then reduce and dispatch
			 * each beacon's samples.
			 */
			@Override public void run()
			{
				if(managerIsStopping)
					return;
				// tryAcquire does not block, so a tick that finds the permit taken is skipped
				// rather than queued.
				if(!semaphore.tryAcquire()){
					return;
				}
				moveReceivedEventsToHoldQueue();
				// getEffectiveEvents relies on this lock, since it iterates over holdEventQueue
				// and edits both the map and its lists.
				synchronized (holdEventQueue) {
					getEffectiveEvents();
				}
				semaphore.release();
			}

			private void moveReceivedEventsToHoldQueue(){
				ArrayList<BeaconEvent> newEventList = new ArrayList<BeaconEvent>();
				// Without a scanner, the 1006 error is reported and this tick moves nothing. stop()
				// may clear the field at any time, so it is read once.
				BleScanner scanner = bleScanner;
				if(scanner == null){
					Log.e(TAG,"bleScanner is null");
					catchBeaconEventManagerException(new BleScannerException(JBCPException.BLUETOOTH_LE_NOT_ENABLED,UtilMessage.BLUETOOTH_LE_NOT_ENABLED.getString()));
					return;
				}
				// clearAndGetEvents hands over the scanner's buffered events; they are copied into
				// a local list before the queue lock is taken.
				newEventList.addAll(scanner.clearAndGetEvents());
				synchronized(holdEventQueue)
				{
					for(int i=0;i<newEventList.size();i++){
						// A stop in mid-batch discards both the rest of the batch and everything
						// already held.
						if(managerIsStopping){
							holdEventQueue.clear();
							return;
						}
						BeaconEvent event = newEventList.get(i);
						// Samples are grouped by getKey(), so the readings of one beacon end up in
						// one list, in arrival order.
						String beaconKey = event.getKey();
						ArrayList<BeaconEvent> holdEventList = holdEventQueue.get(beaconKey);
						if(holdEventList == null){
							holdEventList = new ArrayList<BeaconEvent>();
							holdEventQueue.put(beaconKey,holdEventList);
						}
						holdEventList.add(event);
					}
			        }
			}

		    /**
		     * Runs under the holdEventQueue lock. For each beacon, stale or filtered samples are
		     * removed, the rest are reduced to one event and dispatched, and a beacon left with no
		     * samples is either reported lost or dropped from the queue. Samples that survive stay
		     * in their list, so consecutive ticks overlap in the data they use.
		     */
		    private void getEffectiveEvents(){
		    	if(holdEventQueue.isEmpty())	return;
		    	if(managerIsStopping){
		    		holdEventQueue.clear();
		    		return;
		    	}
		    	Util.logD(TAG,"getEffectiveEvents()");
				long nowTime = (new Date()).getTime();
				Iterator<String> i_beacon = holdEventQueue.keySet().iterator();
				// Spread the processing of all beacons over about 500ms
				int queueSize = holdEventQueue.size();
				// For example, 4 beacons give a 125 ms sleep after each beacon, about 500 ms per
				// tick, while a single beacon gets none. The lock stays held during these sleeps.
				long waitTime = queueSize <= 1 ? 0 : (500/queueSize);
				while(i_beacon.hasNext()){
					if(managerIsStopping)
						return;
					String beaconKey = i_beacon.next();
					ArrayList<BeaconEvent> beaconEventList = holdEventQueue.get(beaconKey);
					Iterator<BeaconEvent> i_event = beaconEventList.iterator();
					while(i_event.hasNext()){
						BeaconEvent event = i_event.next();
						// Drop events older than EVENT_MEASUREMENT_TIME[ms] and those rejected by the filter
						if(event.eventTime < (nowTime-EVENT_MEASUREMENT_TIME))
							i_event.remove();
						else
						if(beaconEventFilterAIDL!=null){
							// A failed remote call keeps the sample rather than dropping it.
							try {
								if(!beaconEventFilterAIDL.filterBeaconEvent(event))	i_event.remove();
							}
							catch(RemoteException e){
								Log.e(TAG,"filterBeaconEvent call failure",e);
							}
						}
					}
					ArrayList<BeaconEvent> newEventList = null;
					int beaconEventCount = beaconEventList.size();
					if(beaconEventCount>0)
					{
						// The calculator builds a separate event (a copy for [4]), so the samples
						// in beaconEventList stay as they are for later ticks.
						BeaconEvent event = distanceCalculator[JBCPManager.DISTANCE_CALCULATION_TYPE].calculate(beaconKey,beaconEventList);
						DecimalFormat formatX = new DecimalFormat();
						formatX.setMaximumFractionDigits(2);
						formatX.setMinimumFractionDigits(2);
						Util.logV(TAG,
								"beacon event:"+beaconKey+
								" event count:"+beaconEventCount+
								" distance="+
								formatX.format(event.distance)+
								",signal="+getProximityText(event.signal));
						// Only target beacons go through region tracking, so lastEvents holds
						// target beacons only.
						if(eventManager.isTargetBeacon(beaconKey)){
							onTargetBeaconEventDetection(event);
							newEventList = checkEventRegion(event);
						}
						else{
							onNonTargetBeaconEventDetection(event);
						}
					}
					else
					if(beaconEventCount<=0)
					{
						// The list is empty here because every sample aged out or was filtered. If
						// the last stored event is younger than EVENT_BREAKOUT_TIME, the beacon
						// keeps its empty list and is examined again on the next tick.
						BeaconEvent lastEvent = lastEvents.get(beaconKey);
						// No signal for EVENT_BREAKOUT_TIME[ms]: report the beacon as lost
						if(lastEvent != null && lastEvent.eventTime < (nowTime-EVENT_BREAKOUT_TIME))
						{
							Util.logV(TAG,"beacon event:"+beaconKey+" distance=???,signal=nosignal");
							// Synthetic lost event: distance -1 and EXIT_REGION, carrying the last
							// known GPS position.
							BeaconEvent event = new BeaconEvent(beaconKey);
							event.distance = -1.0;
							event.region = JBCPManager.EXIT_REGION;
							event.signal = JBCPManager.PROXIMITY_UNKNOWN;
							event.gpsLatitude = lastEvent.gpsLatitude;
							event.gpsLongitude = lastEvent.gpsLongitude;

							if(eventManager.isTargetBeacon(beaconKey)){
								onTargetBeaconEventDetection(event);
								// The hook sees PROXIMITY_UNKNOWN, while checkEventRegion is given
								// PROXIMITY_NOSIGNAL.
								event.signal = JBCPManager.PROXIMITY_NOSIGNAL;
								newEventList = checkEventRegion(event);
							}
							else{
								onNonTargetBeaconEventDetection(event);
							}
							// Removing through the iterator keeps the keySet iteration valid; a
							// lost beacon leaves the queue and comes back with its next sample.
							i_beacon.remove();
						}
						// A beacon never recorded in lastEvents (a non-target one) leaves at once
						else if(lastEvent == null)	i_beacon.remove();
					}
					// Skipped once managerIsStopping is set.
					if(newEventList != null && !managerIsStopping)
						onBeaconEventAreaChangeDetection(newEventList);
					if(waitTime != 0){
						try {
							Thread.sleep(waitTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			/**
			 * Mutates the given event, stores it as the beacon's new state and returns the
			 * enter/exit steps, or null when nothing changed. Signals 0..3 are levels; region 1
			 * marks an entry and region 2 an exit, as the inline comments label them.
			 */
			public ArrayList<BeaconEvent> checkEventRegion(BeaconEvent event){
				if(event == null)	return null;
				ArrayList<BeaconEvent> newEventList = new ArrayList<BeaconEvent>();
				String beaconKey = event.getKey();
				BeaconEvent lastEvent = lastEvents.get(beaconKey);
				// First sighting: stored as an entry at level 0 and reported as one event,
				// whatever proximity was measured.
				if(lastEvent == null){
					event.signal = 0;
					event.region = 1;
					lastEvents.put(beaconKey,event);
					newEventList.add(event);
					return newEventList;
				}
				// After an exit (region 2) the beacon is one proximity level further out
				int lastProximity = (lastEvent.region==1?lastEvent.signal:lastEvent.signal-1);
				BeaconEvent tmpev;
				// Moves are expanded one level at a time. Going from level 1 to 3 yields Enter 2
				// then Enter 3. Going from 3 to 0 yields Exit 3, Exit 2, Exit 1 and stores signal
				// 1 with region 2, which the next call reads as level 0. An unchanged level copies
				// the stored signal and region and emits nothing.
				switch(lastProximity){
				case 0:
					switch(event.signal){
					case 0:			//0->0
						event.signal = lastEvent.signal;
						event.region = lastEvent.region;
						break;
					case 1:			//0->1
						event.signal = 1;
						event.region = 1;										//Enter
						newEventList.add(event);
						break;
					case 2:			//0->2
						tmpev = event.copy();
						tmpev.signal = 1;
						tmpev.region = 1;										//Enter 0,1
						newEventList.add(tmpev);
						event.signal = 2;
						event.region = 1;										//Enter 2
						newEventList.add(event);
						break;
					case 3:			//0->3
						tmpev = event.copy();
						tmpev.signal = 1;
						tmpev.region = 1;										//Enter 0,1
						newEventList.add(tmpev);
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 1;										//Enter 0,2
						newEventList.add(tmpev);
						event.signal = 3;
						event.region = 1;										//Enter 3
						newEventList.add(event);
						break;
					// NoSignal exits every level down to 0 and clears the stored state, so the
					// beacon's next sample counts as a first sighting again.
					case -1:	//0->NoSignal
						event.signal = 0;
						event.region = 2;										//Exit 0
						newEventList.add(event);
						event = null;
						break;
					// Any other signal value also clears the stored state, without emitting
					// anything.
					default:
						event = null;
						break;
					}
					break;
				case 1:
					switch(event.signal){
					case 0:			//1->0
						event.signal = 1;
						event.region = 2;										//Exit 1
						newEventList.add(event);
						break;
					case 1:			//1->1
						event.signal = lastEvent.signal;
						event.region = lastEvent.region;
						break;
					case 2:			//1->2
						event.signal = 2;
						event.region = 1;										//Enter 2
						newEventList.add(event);
						break;
					case 3:			//1->3
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 1;										//Enter 2
						newEventList.add(tmpev);
						event.signal = 3;
						event.region = 1;										//Enter 3
						newEventList.add(event);
						break;
					case -1:	//1->NoSignal
						tmpev = event.copy();
						tmpev.signal = 1;
						tmpev.region = 2;										//Exit 1
						newEventList.add(tmpev);
						event.signal = 0;
						event.region = 2;										//Exit 0
						newEventList.add(event);
						event = null;
						break;
					default:
						event = null;
						break;
						}
					break;
				case 2:
					switch(event.signal){
					case 0:			//2->0
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 2;										//Exit 2
						newEventList.add(tmpev);
						event.signal = 1;
						event.region = 2;										//Exit 1
						newEventList.add(event);
						break;
					case 1:			//2->1
						event.signal = 2;
						event.region = 2;										//Exit 2
						newEventList.add(event);
						break;
					case 2:			//2->2
						event.signal = lastEvent.signal;
						event.region = lastEvent.region;
						break;
					case 3:			//2->3
						event.signal = 3;
						event.region = 1;										//Enter 3
						newEventList.add(event);
						break;
					case -1:	//2->NoSignal
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 2;										//Exit 2
						newEventList.add(tmpev);
						tmpev = event.copy();
						tmpev.signal = 1;
						tmpev.region = 2;										//Exit 1
						newEventList.add(tmpev);
						event.signal = 0;
						event.region = 2;										//Exit 0
						newEventList.add(event);
						event = null;
						break;
					default:
						event = null;
						break;
					}
					break;
				case 3:
					switch(event.signal){
					case 0:			//3->0
						tmpev = event.copy();
						tmpev.signal = 3;
						tmpev.region = 2;										//Exit 3
						newEventList.add(tmpev);
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 2;										//Exit 2
						newEventList.add(tmpev);
						event.signal = 1;
						event.region = 2;										//Exit 1
						newEventList.add(event);
						break;
					case 1:			//3->1
						tmpev = event.copy();
						tmpev.signal = 3;
						tmpev.region = 2;										//Exit 3
						newEventList.add(tmpev);
						event.signal = 2;
						event.region = 2;										//Exit 2
						newEventList.add(event);
						break;
					case 2:			//3->2
						event.signal = 3;
						event.region = 2;										//Exit 3
						newEventList.add(event);
						break;
					case 3:			//3->3
						event.signal = lastEvent.signal;
						event.region = lastEvent.region;
						break;
					case -1:	//3->NoSignal
						tmpev = event.copy();
						tmpev.signal = 3;
						tmpev.region = 2;										//Exit 3
						newEventList.add(tmpev);
						tmpev = event.copy();
						tmpev.signal = 2;
						tmpev.region = 2;										//Exit 2
						newEventList.add(tmpev);
						tmpev = event.copy();
						tmpev.signal = 1;
						tmpev.region = 2;										//Exit 1
						newEventList.add(tmpev);
						event.signal = 0;
						event.region = 2;										//Exit 0
						newEventList.add(event);
						event = null;
						break;
					default:
						event = null;
						break;
					}
					break;
				default:
					event=null;
					break;
				}
				if(event != null)	lastEvents.put(beaconKey,event);
				else				lastEvents.remove(beaconKey);
			// Null rather than an empty list tells getEffectiveEvents that there is nothing to
			// report.
			return (newEventList.size()==0?null:newEventList);
			}
		}

		    /**
		     * A single permit, shared by the ticks of this thread's timer task.
		     */
		    private Semaphore semaphore = new Semaphore(1,false);
			private Timer timer;
			private BeaconEventAnalyzeTimerTask timerTask;
			private final Object lockObject;
			/**
			 * Set under lockObject by stopBeaconEventThread, so a stop that arrives before run()
			 * starts keeps the timer from ever being created.
			 */
			private boolean threadStopped;
		    public BeaconEventThread(){
		    	super();
		    	timerTask = new BeaconEventAnalyzeTimerTask();
		    	lockObject = new Object();
		    	timer = null;
			}
		    public void run(){
				synchronized(lockObject){
					// stopBeaconEventThread may have run before this thread did
					if(threadStopped)	return;
					// With a delay of 0 the first tick runs immediately, and then every
					// EVENTS_MEASUREMENT_INTERVAL ms.
					timer = new Timer();
					timer.schedule(timerTask,0,BeaconEventManager.EVENTS_MEASUREMENT_INTERVAL);
					try {
						// wait releases lockObject so that stopBeaconEventThread can enter, and
						// returns once it notifies.
						lockObject.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		    /**
		     * Works whether or not run() has started: the flag covers the early case, while cancel
		     * and notify cover the later one.
		     */
		    private void stopBeaconEventThread(){
				synchronized(lockObject){
					threadStopped = true;
					if(timer != null){
						timer.cancel();
						timer = null;
					}
					lockObject.notify();
				}
			}
	}
	/**
	 * Maps a distance to a proximity constant using the first threshold it does not exceed,
	 * checked from the nearest outward; anything beyond DISTANCE_FAR, including NaN, becomes
	 * PROXIMITY_UNKNOWN.
	 */
	public static int distanceToProximity(double distance)
		{
		if(distance<=JBCPManager.DISTANCE_IMMEDIATE)	return JBCPManager.PROXIMITY_IMMEDIATE;	//Immediate
			else
		if(distance<=JBCPManager.DISTANCE_NEAR)			return JBCPManager.PROXIMITY_NEAR;	//near
			else
		if(distance<=JBCPManager.DISTANCE_FAR)			return JBCPManager.PROXIMITY_FAR;	//far
		return JBCPManager.PROXIMITY_UNKNOWN;														//out of range...
	}
	/**
	 * Negative signals read as unknown; other values index PROXIMITY_STRING directly, so they must
	 * be 0..3.
	 */
	private String getProximityText(int signal){
		if(signal<0)	return PROXIMITY_STRING[0];
		else			return PROXIMITY_STRING[signal];
	}
}
