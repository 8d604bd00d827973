package de.seldelia.infoman.impl.io.analog;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanIOEvent;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeltaAnalogInputHandler extends AnalogInputHandler {
    private static final Log log = LogFactory.getLog(DeltaAnalogInputHandler.class);
   
    protected static final int NOT_INITIALIZED = -1;
 
	//analog value from first event of a measurment cycle
	protected int firstMeasurement = -1;
	
	//analog value from second event of a measurment cycle
	protected int secondMeasurement = -1;

	//true: firstMeasurement is the minuend
	private boolean reverse;


	/**
	 * Creates a non reversed DeltaAnalogInputHandler
	 */
	public DeltaAnalogInputHandler() {
		this(false);
	}

	/**
	 * Create a DeltaAnalogInputHandler 
	 * 
	 * @param reverse - false: secondMeasurement is the minuend, firstMeasurement is the subtrahend 
	 */
	public DeltaAnalogInputHandler(boolean reverse)	{
		this.reverse = reverse;
	}

	/**
	 * Analog input events are ignored, the values are
	 * read at start and stop of a measurement
	 * 
	 */	
	public void handleAnalogInputEvent(InfomanIOEvent event) {
		/*
		 * We always fire our own measurements
		 */
	}
	
	/**
	 * just checks whether both measurement values
	 * was took in the current cycle else logs the error
	 */
	protected void fireMeasurment() {
		if ((firstMeasurement!=NOT_INITIALIZED) && (secondMeasurement!=NOT_INITIALIZED)) {
			int measurement;

			if (!reverse) measurement = secondMeasurement - firstMeasurement;
			else          measurement = firstMeasurement - secondMeasurement;

			Main.blackboard.put(alias, new Integer(measurement));
		}
		else {
			log.error("measurement problem");
		}
	}
	
	/**
	 * At first measuring point the first value is read
	 */
	protected synchronized void startMeasurement(){
		super.startMeasurement();
		try {
			firstMeasurement = getMeasurement();
		} catch (IOException ex) {
			log.error("startMeasurement() runs into", ex);
		}
	}

	/**
	 * At second measuring point the second value is read
	 */
	protected synchronized void stopMeasurement(){
		super.stopMeasurement();
		try {
			secondMeasurement = getMeasurement();
		} catch (IOException ex) {
			log.error("startMeasurement() runs into", ex);
		}
	}
}
