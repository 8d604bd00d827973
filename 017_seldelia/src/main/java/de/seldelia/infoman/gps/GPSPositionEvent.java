package de.seldelia.infoman.gps;

import de.seldelia.infoman.gps.geofencing.Area;
import de.seldelia.infoman.gps.records.NMEARecord;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * event with all data or messages to one valid GPS position.
 * This class combines tracked NMEA data. 
 * The following events must be combined:
 * <ul>
 * <l1> GPGLL: Latitude, Longitude, Timestamp, track type (status and time is used)</l1>
 * <l1> GPGGA: Latitude, Longitude, Height, Timestamp, Satellits (track type is used)</l1>
 * <l1> GPRMC: Timestamp, Track informations, track type </l1>
 * </ul>
 * The priority of this different NMEA strings is  GPGGA, GPGLL, GPRMC. If higher prior event
 * is received then the lower prior messages are marked untrusted.
 * <br><br>
 * The following aspects to trust or not:
 * <ul>
 * <l1>if time is not send -> untrusted</l1>
 * <l1>if minium one trigger exceed (distance/speed) -> trusted</l1>
 * <l1>if no timeout, but for LOW_PRIOR messages is not exeed -> untrusted </l1>
 * <l1>if no timeout, but for FIRST messages another message was send -> untrusted </l1>
 * <l1>if timeout and the version is too old -> untrusted </l1>
 * <l1>if timeout and a LOW_PRIOR messages trigger exceeds or the track validityvalue)) </l1>
 * </ul>
 **<br><br>
 * The following trigger are currently implemented: 
 * <ul>
 * <l1>time triggered</l1>
 * <l1>distance triggered</l1>
 * <l1>speed triggered</l1>
 * <l1>RMC Timeout</l1>
 * <l1>Satline notification</l1>
 * <l1>HDOP Quality low and ok</l1>
 * <l1>Area change</l1>
 * </ul>
 *
 */
public class GPSPositionEvent{
    
    /**
     * the GPSPositionEvent isn't event or it is a simple order to send this
     * event to the listeners
     */
	public static final int TYPE_FORCE = 0;
	
	/**
	 * to each valid RMC message is critical. the RMC message is the only
	 * unique indicator for a new position matches to GPGLL or GPGSA/GPGGA.
	 */
	public static final int TYPE_RMC_VALID_NOTIFICATION = 1;
	
	/**
	 * the first event  send to the listener
	 */
	public static final int TYPE_FIRST_RECORD = 2;
	
	
	/**
	 * if the current speed exceed the speed trigger machine, then 
	 * this event is generated. This event indicates also, that 
	 * all position informations are complete in collected events.
	 */
	public static final int TYPE_SPEED_TRIGGER = 3;
	
	
	/**
	 * if the current distance exceed the distance trigger machine, then 
	 * this event is generated. This event indicates also, that 
	 * all position informations are complete in collected events.
	 */
	public static final int TYPE_DISTANCE_TRIGGER = 4;
	
	
	/**
	 * it is currently not useable, because the implementation, that
	 * these notification are provides performance depends informations
	 * does not exist.
	 * The following information are interesting and currently not realized:
	 * 	If this Event is not fired, then the position might be good.
	 * 	The bad position might be a 2D Position or DIFF position or something like 
	 * That.
	* if some criteria of the quality part are exceed, 
	 *  if the satellits are lost. This means specific the
	 *  number of satellits fall through the configurate
	 *  satelitsTreshold down.  
	 *  <br><br>
	 *  notice:<br>
	 *  With the current interface there is no possible, to why the satelites are lost:
	 *  <ul>
	 *    <li>no time triggered or <l1>
	 *    <li>the position is complete wrong or
	 *  </ul>
	 */
	public static final int TYPE_QUALITY_SATELLITES_LOST_NOTIFICATION = 5;
	
	
	/**
	 * if the satellit criteria is ok again.
	 * @see #TYPE_QUALITY_SATELLITES_LOST_NOTIFICATION
	 */
	public static final int TYPE_QUALITY_SATELLITES_CAUGHT_NOTIFICATION = 6;
	

	
	/**
	 * if the HDOP value exceed the configurate hdopTreshold value.   
	 */
	public static final int TYPE_QUALITY_HDOP_BAD_NOTIFICATION = 7;

	
	/**
	 * if the HDOP value is under the configurate hdopTreshold value.   
	 */
	public static final int TYPE_QUALITY_HDOP_OK_NOTIFICATION = 8;

	/**
	 * if the area change.
	 */
	public static final int TYPE_AREA_CHANGE = 9;
    
    /**
     * it time expired.
     */
    public static final int TYPE_TIME_TRIGGER = 10;    
	

	
	/**
	 * an exception ist thrown by the GPS device,
	 * the GPS or the GPS driver.
	 */
	public static final int TYPE_READER_ERROR = 99;

	

	private final  Map nmeaRecords = new HashMap();
	private int type; // EVENT Typ
	private Throwable throwable; // Exception
	
	private boolean trusted;
	private int triggerSpeedIndex;
	private boolean triggerSpeedRaisingEdge;	
	private float trackedDistance;
	private Area area;
	
	
	public GPSPositionEvent(){}
	
	
	/**
	 * this constructor are used to create the only one notification type
	 * this object ist an TYPE_READER_ERROR.
	 *  
	 */
	public GPSPositionEvent(Throwable throwable)
	{
		this();
		this.throwable = throwable;
		setType(TYPE_READER_ERROR);
	}
	   
	

	/**
	 * Constructor, which copies the given event and adds the given record.
	 * 
	 */
	public GPSPositionEvent(GPSPositionEvent event, NMEARecord nmeaRecord)
	{
		this();
		this.throwable = event.throwable;
		this.trackedDistance = event.trackedDistance;
		this.triggerSpeedIndex = event.triggerSpeedIndex;
		this.triggerSpeedRaisingEdge = event.triggerSpeedRaisingEdge;
		this.trusted = event.trusted;		
		this.area = event.area;
		setType(event.getType());
		
		nmeaRecords.putAll(event.nmeaRecords);
		addNMEARecord(nmeaRecord);
	}
	
	
	/**
	 * add a record to this GPSPositionEvent.
	 *  
	 */
	public void addNMEARecord(NMEARecord nmeaRecord)
	{
		nmeaRecords.put(nmeaRecord.getRecordName(),nmeaRecord);
	}

    
    /**
     * compares records, error, tracked distance, speed trigger state, type and area.
     * 
     */
	public boolean equals(Object obj)
	{
        if (!obj.getClass().getName().equals((gpsPositionEventClass == null ? (gpsPositionEventClass = classForName("de.seldelia.infoman.gps.GPSPositionEvent")) : gpsPositionEventClass).getName())) return false;
		if (this == obj) return true;
        GPSPositionEvent that = (GPSPositionEvent)obj;
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.nmeaRecords, that.nmeaRecords);
		eqBuilder.append(this.throwable, that.throwable);
		eqBuilder.append(this.trackedDistance, that.trackedDistance);
		eqBuilder.append(this.triggerSpeedIndex, that.triggerSpeedIndex);
		eqBuilder.append(this.triggerSpeedRaisingEdge, that.triggerSpeedRaisingEdge);
		eqBuilder.append(this.getType(), that.getType());
		eqBuilder.append(this.area, that.area);
		return eqBuilder.isEquals();
	}


	/**
	 * returns the current area, which belongs to the current GPS position. 
	 * It might be possible, that the area is null, even though
	 * tracking geofencing is enabled.
	 */
	public Area getArea()
	{
		return area;
	}

	
	
	/**
	 * get the current NMEA Record, with the given recordName .
	 */
	public NMEARecord getNMEARecord(String recordName)
	{
		return (NMEARecord)nmeaRecords.get(recordName);
	}
	
	
	/**
	 * get a reference to the current occurs exception, if one.
	 */
	public Throwable getThrowable()
	{
		return throwable;
	}
	
	
	/**
	 * get the index of the speedtrigger, which is exceeded.
	 * This value is not defined outside the specified range.
	 * @return the speed index 
	 */
	public int getTriggerSpeedIndex()
	{
		return triggerSpeedIndex;
	}
		
		
		
	/**
	 * the type of this event.
	 */
	public int getType()
	{
		return type;
	}	
		

	/**
	 * hash code over the same fields, which are compared by equals().
	 */	
	public int hashCode()
	{
		HashCodeBuilder hq = new HashCodeBuilder(99,157);
		hq.append(this.nmeaRecords);
		hq.append(this.throwable);
		hq.append(this.trackedDistance);
		hq.append(this.triggerSpeedIndex);
		hq.append(this.triggerSpeedRaisingEdge);
		hq.append(this.getType());
		hq.append(this.area);
		return hq.toHashCode();
	}
	
	
	/**
	 * returns the state of the triggerSpeedRaisingEdge. If this value is true,
	 * then the speed has increase, otherwise the speed has decrease with 
	 * the falling speed trigger index. 
	 * <br><br>
	 * This value is not defined outside the specified speed triggers range.
	 */
	public boolean isTriggerSpeedRaisingEdge()
	{
		return triggerSpeedRaisingEdge;
	}
	
	
	/**
	 * checks the trustNess of this GPS position event.
	 */
	public boolean isTrusted()
	{
		return trusted;
	}
	
	
	/**
     * set the current GPS position area, in which the 
	 * GPS position is.
	 */
	public void setArea(Area area)
	{
		this.area = area;
	}	
	

	/**
	 * set the typ of the position event. The right type explain
	 * the consumer of the the current GPS position message.
	 * @see #TYPE_FORCE
	 * @see #TYPE_RMC_VALID_NOTIFICATION
	 * @see #TYPE_FIRST_RECORD
	 * @see #TYPE_DISTANCE_TRIGGER
	 * @see #TYPE_SPEED_TRIGGER
	 * @see #TYPE_QUALITY_SATELLITES_LOST_NOTIFICATION
	 * @see #TYPE_READER_ERROR
	 */
	public void setType(int type)
	{
		this.type = type;	
	}	


	/**
	 * converts this class to a String. 
	 */
	public String toString()
	{
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		switch (getType())
		{
			case TYPE_SPEED_TRIGGER:
				toStringBuilder.append("triggerSpeedIndex", triggerSpeedIndex);
				toStringBuilder.append("triggerSpeedRaisingEdge", triggerSpeedRaisingEdge);
				toStringDefault(toStringBuilder);
				break;			

			case TYPE_READER_ERROR:
				toStringBuilder.append("error", throwable);
				break;
                
			default:
				toStringDefault(toStringBuilder);
				break;
		}
		return toStringBuilder.toString();
	}
	
	
	
	/**
	 * native initialize of GPSPositionEvent
	 */
	protected static native void initNativeIDs();
	
	
	/**
	 * abstraction of the standard toString() method.
	 * Each NMEA record are append to the given ToStringBuilder.
	 */
	protected void toStringDefault(ToStringBuilder toStringBuilder)
	{
        toStringBuilder.append("trackedDistance", MessageFormat.format("{0,number,#0.000}",new Float(trackedDistance)));
		toStringBuilder.append("typ", typeToString());

		Iterator it = nmeaRecords.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			toStringBuilder.append(entry.getKey().toString(), entry.getValue());
		}		
	}


	/**
	 * converts the type of this GPSPositionEvent to String.
	 * 
	 */
	protected String typeToString()
	{
		StringBuffer buffer = new StringBuffer(Integer.toString(getType()));
		switch(getType())
		{
			case TYPE_FORCE:
				buffer.append(" (FORCE)");
				break;

			case TYPE_RMC_VALID_NOTIFICATION:
				buffer.append(" (RMC-VALID)");
				break;

			case TYPE_FIRST_RECORD:
				buffer.append(" (FIRST)");
				break;

			case TYPE_SPEED_TRIGGER:
				buffer.append(" (SPEED)");
				break;

			case TYPE_DISTANCE_TRIGGER:
				buffer.append(" (DISTANCE)");
				break;
                
            case TYPE_TIME_TRIGGER:
                buffer.append(" (TIME TRIGGER)");
                break;    
			
			case TYPE_QUALITY_SATELLITES_LOST_NOTIFICATION:
				buffer.append(" (LOST SATS)");
				break;    

			case TYPE_QUALITY_SATELLITES_CAUGHT_NOTIFICATION:
				buffer.append(" (CAUGHT SATS)");
				break;    

			case TYPE_QUALITY_HDOP_BAD_NOTIFICATION:
				buffer.append(" (BAD HDOP)");
				break;

			case TYPE_QUALITY_HDOP_OK_NOTIFICATION:
				buffer.append(" (HDOP OK)");
				break;

			case TYPE_AREA_CHANGE:
				buffer.append(" (AREA CHANGE) " + area);
				break;

			case TYPE_READER_ERROR:
				buffer.append(" (ERROR)");
				break;

			default:
				buffer.append(" (unkown)");
				break;
		}
		
		return buffer.toString();
	}
	
	
	/**
	 * set the current tracked distance to this event.
	 */
	private void setTrackedDistance(float trackedDistance)
	{
		this.trackedDistance = trackedDistance;	
	}



    /**
     * cached class reference and its lookup
     */         
    static Class gpsPositionEventClass;      
    static Class classForName(String className)
    {
        try
        {   
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    } 
}
