/*
 * Watches the antenna current and antenna voltage items on the blackboard and turns each change
 * into at most one queued health notification. Each observer parses the changed item together with
 * the other item's stored value and passes both to handleAntennaSupplyChange. That method checks,
 * in order, for disconnection, current limits, the protection flag and power limits. The
 * alreadyNotified flag persists between calls, so a problem is queued once until a call finds no
 * problem. init must be called after construction to load the limits and register the observers.
 */
package de.seldelia.infoman.impl.io.comm;

import de.seldelia.infoman.event.EventQueue;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.ObservableBlackboard;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Capsulate GPS relevant health report topics
 * 
 * 
 *
 */
public class GPSHealthReport {
	
	/**
	 * Notification ids passed to createNotifyEvent, one for each check in
	 * handleAntennaSupplyChange.
	 */
	protected static final int GPS_ANTENNA_DISCONNECTED = 820;
	protected static final int GPS_ANTENNA_CURRENT_OUT_OF_LIMITS = 821;	
	protected static final int GPS_ANTENNA_PROTECTION_TRIGGERED = 822;
	protected static final int GPS_ANTENNA_POWER_OUT_OF_LIMITS = 823;
	
	private static final Log log = LogFactory.getLog(GPSHealthReport.class);
	
	final EventQueue eventQueue;
	final ObservableBlackboard blackboard;
	
	Integer maxCurrent;
	Integer minCurrent;
	
	Integer minPower;
	Integer maxPower;
	
	private String gpsAntennaBlackboardItem;
	
	/**
	 * Set once an event is queued and cleared when a call finds no problem, so the next problem is
	 * queued again; checkLimits also passes it to createNotifyEvent.
	 */
	private boolean alreadyNotified;
	
	public GPSHealthReport(final ObservableBlackboard blackboard, final EventQueue eventQueue) {
		super();
		
		if(blackboard == null)
			throw new IllegalArgumentException("blackboard cannot be null");
		
		if(eventQueue == null)
			throw new IllegalArgumentException("eventQueue cannot be null");
		
		this.blackboard = blackboard;
		this.eventQueue = eventQueue;
	}
	
	public void init(final Properties configuration) {
		this.gpsAntennaBlackboardItem = configuration.getProperty("infoman.geo.gps.antennaProblemBlackboardItem");
		// A missing or non-numeric value makes valueOf throw, which leaves that limit and every
		// later one unset. For example, a missing max current leaves maxCurrent, minPower and
		// maxPower null, so those bounds are skipped.
		try {
			this.minCurrent = Integer.valueOf(configuration.getProperty("infoman.geo.gps.antennaMinCurrent"));
			this.maxCurrent = Integer.valueOf(configuration.getProperty("infoman.geo.gps.antennaMaxCurrent"));
			this.minPower =  Integer.valueOf(configuration.getProperty("infoman.geo.gps.antennaMinPower"));
			this.maxPower =  Integer.valueOf(configuration.getProperty("infoman.geo.gps.antennaMaxPower"));
		}
		catch(final Exception ex) {
			log.error("runs into", ex);
		}
		
		this.blackboard.addObserverAndInit(
			new BlackboardItemObserver() {
				// Reads the stored voltage so both values are evaluated together; a null item is
				// ignored.
				public void blackboardItemChanged(final String key, final Object item) {
					if(item != null) {
						final AntennaCurrent result = parseAntennaCurrentResponse((String) item);
						final Integer voltage = parseAntennaVoltage(GPSHealthReport.this.blackboard.get("gps.antenna.voltage"));
						
						handleAntennaSupplyChange(voltage, result.current, result.outOfLimits);
					}
				}
			}, 
			"gps.antenna.current");
		
		this.blackboard.addObserverAndInit(
			new BlackboardItemObserver() {
				public void blackboardItemChanged(final String key, final Object item) {
					if(item != null) {
						final String currentItem = (String) GPSHealthReport.this.blackboard.get("gps.antenna.current");
						// If no current is stored yet, the empty AntennaCurrent has null fields,
						// so no power is computed and no check can find a problem.
						final AntennaCurrent result = currentItem != null ? parseAntennaCurrentResponse(currentItem) : new AntennaCurrent();
						final Integer voltage = parseAntennaVoltage(item);
						
						handleAntennaSupplyChange(voltage, result.current, result.outOfLimits);
					}
				}
			}, 
			"gps.antenna.voltage");
	}
	
	Integer parseAntennaVoltage(final Object item) {
		if(item == null)
			return null;
		
		// The item must be a String holding a decimal integer; otherwise the cast or valueOf
		// throws out of the observer.
		return Integer.valueOf((String) item);
	}
	
	/**
	 * Parses "current[,flag]": "45,1" gives current 45 and outOfLimits TRUE, while "45" leaves
	 * outOfLimits null, which counts as not triggered. StringUtils.split drops empty tokens, so an
	 * empty item yields an empty array and response[0] throws.
	 */
	AntennaCurrent parseAntennaCurrentResponse(final String item) {
		final AntennaCurrent currentResponse = new AntennaCurrent();
		final String[] response = StringUtils.split(item, ",");
		
		currentResponse.current = Integer.valueOf(response[0]);
		
		if(response.length > 1) {
			if(Integer.parseInt(response[1]) == 1) {
				currentResponse.outOfLimits = Boolean.TRUE;
			}
			else {
				currentResponse.outOfLimits = Boolean.FALSE;
			}
		}
		
		return currentResponse;
	}
	
	/**
	 * Returns an event when the value is below min or above max. A null bound is skipped, and a
	 * null value or two null bounds return null. For example, value 5 with min 10 and no max
	 * yields an event.
	 */
	Properties checkLimits(final int notificationId, final Integer currentValue, final Integer min, final Integer max) {
		Properties event = null;
		
		if(currentValue != null && (min != null || max != null)) {
			if(min != null) {
				if(currentValue.intValue() < min.intValue()) {
					event = WwtEventBuilder.getSharedInstance().createNotifyEvent(notificationId, alreadyNotified);
				}
			}
			
			if(max != null) {
				if(currentValue.intValue() > max.intValue()) {
					event = WwtEventBuilder.getSharedInstance().createNotifyEvent(notificationId, alreadyNotified);
				}
			}
			
			return event;
		}
		else
			return null;
	}
	
	void handleAntennaSupplyChange(final Integer voltage, final Integer current, final Boolean consumtionOutOfLimits) {
		Properties event = null;
		
		Integer power = null;
		if(current != null && voltage != null) {
			// Power is current times voltage, for example 40 * 5 = 200; this int product can
			// overflow for large readings.
			power = new Integer(current.intValue() * voltage.intValue());
		}
		
		if(current != null) {
			// Zero current means a disconnected antenna and takes precedence over the current
			// limit check.
			if(current.intValue() == 0) {
				event = WwtEventBuilder.getSharedInstance().createNotifyEvent(GPS_ANTENNA_DISCONNECTED, true);
			}
			else {
				event = checkLimits(GPS_ANTENNA_CURRENT_OUT_OF_LIMITS, current, this.minCurrent, this.maxCurrent);
				
				if(event != null) {
					WwtEventBuilder.getSharedInstance().addRemark(event, new StringBuffer().append(current.toString()).append(" (").append(this.minCurrent).append("..").append(this.maxCurrent).append(")").toString());
				}
			}
		}
		
		// Each later check runs only if no earlier one produced an event, so only the
		// highest-priority problem is reported.
		if(event == null) {
			if(consumtionOutOfLimits != null && consumtionOutOfLimits.booleanValue()) {
				event = WwtEventBuilder.getSharedInstance().createNotifyEvent(GPS_ANTENNA_PROTECTION_TRIGGERED, true);
			}
		}
		
		if(event == null) {
			if(power != null) {
				event = checkLimits(GPS_ANTENNA_POWER_OUT_OF_LIMITS, power, this.minPower, this.maxPower);

				if(event != null) {
					WwtEventBuilder.getSharedInstance().addRemark(event, new StringBuffer().append(power.toString()).append(" (").append(this.minPower).append("..").append(this.maxPower).append(")").toString());
				}
			}
		}
		
		
		// The problem state on the blackboard is refreshed on every call, but the event is queued
		// only on the first call of an unbroken run of problems.
		if(event != null) {
			updateBlackboardAntennaProblemState(true);
			
			if(!this.alreadyNotified) {
				this.eventQueue.add(event);
				
				this.alreadyNotified = true;
			}
		}
		else {
			updateBlackboardAntennaProblemState(false);
			
			this.alreadyNotified = false;
		}
	}
	
	/**
	 * Does nothing when no item name is configured. It writes only when the value differs from the
	 * stored one. A stored value that is not a Boolean is logged and then overwritten.
	 */
	void updateBlackboardAntennaProblemState(final boolean value) {
		if(this.gpsAntennaBlackboardItem != null) {
			Boolean oldValue = null;
			
			// could run into a ClassCastException on the Item
			try {
				oldValue = (Boolean) this.blackboard.get(this.gpsAntennaBlackboardItem);
			}
			catch(final ClassCastException ex) {
				GPSHealthReport.log.error("updateBlackboardAntennaProblemState()", ex);
			}
			
			if(oldValue == null || oldValue.booleanValue() != value) {
				this.blackboard.put(this.gpsAntennaBlackboardItem, Boolean.valueOf(value));
			}
		}
	}
	
	/**
	 * Holds one parsed current response; a null field means that part was absent.
	 */
	class AntennaCurrent {
		Integer current;
		
		Boolean outOfLimits;
	}
	
}
