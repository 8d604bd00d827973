/*
 * Carries one GPS position notification: a type code, the latest NMEA records keyed by record
 * name, tracked distance, speed trigger details, an optional geofencing area, a trusted flag and,
 * for reader errors, a throwable. The copy constructor builds a follow-up event from an earlier
 * one and adds one newer record. equals and hashCode cover the same fields in the same order,
 * leaving out the trusted flag. toString picks its fields by type code, and typeToString supplies
 * the readable label.
 */
package de.seldelia.infoman.gps;

import de.seldelia.infoman.gps.geofencing.Area;
import de.seldelia.infoman.gps.records.NMEARecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class GPSPositionEvent {

	/**
	 * Codes stored in type and labelled by typeToString; a code outside this set is labelled
	 * unknown.
	 */
	public final static int TYPE_FORCE							= 0;
	public final static int TYPE_RMC_VALID_NOTIFICATION			= 1;
	public final static int TYPE_FIRST_RECORD					= 2;
	public final static int TYPE_SPEED_TRIGGER					= 3;
	public final static int TYPE_DISTANCE_TRIGGER				= 4;
	public final static int TYPE_QUALITY_SATELLITES_LOST_NOTIFICATION	= 5;
	public final static int TYPE_QUALITY_SATELLITES_CAUGHT_NOTIFICATION = 6;
	public final static int TYPE_QUALITY_HDOP_BAD_NOTIFICATION = 7;
	public final static int TYPE_QUALITY_HDOP_OK_NOTIFICATION = 8;
	public final static int TYPE_AREA_CHANGE 					 = 9;
	public final static int TYPE_TIME_TRIGGER 					 = 10;
	public final static int TYPE_ANGLE_TRIGGER					= 11;
	public final static int TYPE_READER_ERROR 					= 99;
	
	// ----------
	
	
	private final Map nmeaRecords = new HashMap();
	private int trackedDistance;
	private Throwable throwable;
	private boolean triggerSpeedRaisingEdge;
	private int triggerSpeedIndex;
	private int type;
	private Area area; // geofencing
	private boolean trusted;

	
	/**
	 * Creates empty object
	 */
	public GPSPositionEvent ()
	{
		   // nothing to do
	}
	

	/**
	 * Copycontructor
	 */
	public GPSPositionEvent (final GPSPositionEvent event, final NMEARecord nn)
	{
		// Plain reference copies, so both events share the same area and throwable objects.
		this.throwable = event.throwable;
		this.trackedDistance = event.trackedDistance;
		this.triggerSpeedIndex = event.triggerSpeedIndex;
		this.triggerSpeedRaisingEdge = event.triggerSpeedRaisingEdge;
		this.trusted = event.trusted;
		this.area = event.area;

		
		setType(event.getType());
		
		// Copying before adding nn lets nn replace a copied record of the same name. For example,
		// if event holds records named A and B and nn is named B, the new event holds event's A
		// and nn as B. The map itself is new, so later additions do not reach the source event.
		nmeaRecords.putAll(event.nmeaRecords);
		addNMEARecord(nn);
	}
	


	/**
	 * Throwable is set and type flag is set to TYPE_READER_ERROR
	 * @param th must not be <tt>null</tt>
	 */
	public GPSPositionEvent (final Throwable th)
	{
		throwable = th;
		setType(TYPE_READER_ERROR);
	}



	public void addNMEARecord (final NMEARecord nn)
	{
		 // nn must not be null, because getRecordName() is called on it. A record whose name is
		 // already present replaces the old one.
		 nmeaRecords.put(nn.getRecordName(), nn);
	}



	public boolean equals(Object obj) 
	{
		// Compares class names, so a subclass instance is never equal to a plain GPSPositionEvent.
		// Null is rejected here, before the identity test.
		if(obj == null || !(obj.getClass().getName().equals(GPSPositionEvent.class.getName())))
			return false;

		if(this == obj)															return true;

		GPSPositionEvent rhs 					= (GPSPositionEvent) 			obj;
		EqualsBuilder						eqBuilder = new EqualsBuilder();
		// The records map is compared entry by entry through Map.equals, so equality depends on
		// NMEARecord's own equals.
		eqBuilder.append(this.nmeaRecords					, rhs.nmeaRecords					);
		eqBuilder.append(this.throwable 					, rhs.throwable						);
		eqBuilder.append(this.trackedDistance 				, rhs.trackedDistance 				);
		eqBuilder.append(this.triggerSpeedIndex 			, rhs.triggerSpeedIndex 			);
		eqBuilder.append(this.triggerSpeedRaisingEdge 		, rhs.triggerSpeedRaisingEdge 		);
		eqBuilder.append(this.getType() 					, rhs.getType()						);
		eqBuilder.append(this.area 							, rhs.area 							);
		
		return eqBuilder.isEquals();
	}


	/**
	 * optional value
	 * @return <ul><li>Area</li><li>null, if no match was found</li></ul>
	 */
	public Area getArea()
	{
		return area;
	}
	
	public NMEARecord getNMEARecord (final String name)
	{
		 return (NMEARecord) nmeaRecords.get(name);
	}
	


	public Throwable getThrowable ()
	{
		return throwable;
	}
	public int getTrackedDistance ()
	{
		return trackedDistance;
	}
	public int getTriggerSpeedIndex ()
	{
		return triggerSpeedIndex;
	}
	public int getType ()
	{
		return type;
	}


	public int hashCode()
	{
		// HashCodeBuilder needs two odd numbers as seed and multiplier. The fields are appended in
		// the order equals uses, so equal events hash alike.
		HashCodeBuilder hq = new HashCodeBuilder(99,157);
		hq.append(nmeaRecords				);
		hq.append(throwable 				);
		hq.append(trackedDistance 			);
		hq.append(triggerSpeedIndex 		);
		hq.append(triggerSpeedRaisingEdge 	);
		hq.append(getType() 				);
		hq.append(area 						);
		return hq.toHashCode();
	}



	public boolean isTriggerSpeedRaisingEdge()
	{
		return triggerSpeedRaisingEdge;
	}
	


   /**
    * @return flag is set if quality checks are ok
    */
   public boolean isTrusted()
   {
      return trusted;
   }


	
	public void setArea (Area area)
	{
		this.area = area;
	}


	private void setTrackedDistance (int trackedDistance)
	{
		this.trackedDistance = trackedDistance;
	}
	

	public void setType (int type)
	{
		this.type = type;
	}
	

	
	public String toString ()
	{
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		
		// A reader error prints only the throwable, without distance or records. A speed trigger
		// puts its index and edge ahead of the default fields.
		switch (getType()) {
			case TYPE_SPEED_TRIGGER:
					toStringBuilder.append("triggerSpeedIndex", this.triggerSpeedIndex);
					toStringBuilder.append("triggerSpeedRaisingEdge", this.triggerSpeedRaisingEdge);
					toStringDefault(toStringBuilder);
					break;
					
			case TYPE_READER_ERROR:
					toStringBuilder.append("error", throwable);
					break;
					
			default:
					toStringDefault(toStringBuilder);
		}
		return toStringBuilder.toString();
	}
	
	protected static native void initNativeIDs();
	
	protected void toStringDefault (ToStringBuilder toStringBuilder)
	{
		toStringBuilder.append("trackedDistance", trackedDistance);
		toStringBuilder.append("typ", typeToString());
		
		// HashMap iteration order is unspecified, so records may print in any order.
		for (Iterator iter=nmeaRecords.entrySet().iterator(); iter.hasNext(); ) {
			 Map.Entry entry = (Map.Entry) iter.next();
			 toStringBuilder.append(entry.getKey().toString(), entry.getValue());
		}
	}
	protected String typeToString ()
	{
		// The label starts with the numeric code, so type 4 gives "4 (DISTANCE)". An area change
		// with no area set ends in "null" through string concatenation.
		StringBuffer strBuffer = new StringBuffer(Integer.toString(getType()));
		
		switch (getType()) {
			case TYPE_FORCE : strBuffer.append(" (FORCE)"); break;
			case TYPE_RMC_VALID_NOTIFICATION : strBuffer.append(" (RMC-VALID)"); break;
			case TYPE_FIRST_RECORD : strBuffer.append(" (FIRST)"); break;
			case TYPE_SPEED_TRIGGER : strBuffer.append(" (SPEED)"); break;
			case TYPE_DISTANCE_TRIGGER : strBuffer.append(" (DISTANCE)"); break;
			case TYPE_TIME_TRIGGER : strBuffer.append(" (TIME TRIGGER)"); break;
			case TYPE_ANGLE_TRIGGER : strBuffer.append(" (HEADING TRIGGER)"); break;
			case TYPE_QUALITY_SATELLITES_CAUGHT_NOTIFICATION : strBuffer.append(" (CAUGHT SATS)"); break;
			case TYPE_QUALITY_SATELLITES_LOST_NOTIFICATION : strBuffer.append(" (LOST SATS)"); break;
			case TYPE_QUALITY_HDOP_BAD_NOTIFICATION : strBuffer.append(" (BAD HDOP)"); break;
			case TYPE_QUALITY_HDOP_OK_NOTIFICATION : strBuffer.append(" (HDOP OK)"); break;
			case TYPE_READER_ERROR : strBuffer.append(" (ERROR)");break;
			case TYPE_AREA_CHANGE : strBuffer.append(" (AREA CHANGE) " + area);break;
			default: strBuffer.append(" (unkown)");
		}
		
		return strBuffer.toString();
	}

}
