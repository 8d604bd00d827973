package de.seldelia.infoman.impl.io.analog;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanIOEvent;
import de.seldelia.infoman.util.blackboard.rule.Rule;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MeasureOnConditionChangeAnalogInputHandler
 * 
 * A class which registrates as listener to a rule of the blackboard.
 * When the rule turns to true (raising edge) or to false (falling edge)
 * a new measurement is triggered via the measurement interface,
 * depending on which edges are configured.
 *
 */
public class MeasureOnConditionChangeAnalogInputHandler extends AnalogInputHandler  {
    private static final Log log = LogFactory.getLog(MeasureOnConditionChangeAnalogInputHandler.class);
   
	/*
	 * should we fire a measurement while rule turns to false
	 */
	private boolean measureFallingEdge;
	
	/*
	 * should we fire a measurement while rule turns to true
	 */
	private boolean measureRaisingEdge;

	public void handleAnalogInputEvent(InfomanIOEvent event) {
	}
	
	public boolean isMeasureFallingEdge() {
		return measureFallingEdge;
	}
	

	public boolean isMeasureRaisingEdge() {
		return measureRaisingEdge;
	}
	
	public void ruleFired(Rule rule, boolean value, Map metainfo) {
		try {
			if (value && measureRaisingEdge || !value && measureFallingEdge) {
				fireMeasurment(getMeasurement());
			}
		}
		catch (IOException ex) {
			log.error("runs during measurement into", ex);
		}
	}
	
	public void setMeasureFallingEdge(boolean measureFallingEdge) {
		this.measureFallingEdge = measureFallingEdge;
	}

	public void setMeasureRaisingEdge(boolean measureRaisingEdge) {
		this.measureRaisingEdge = measureRaisingEdge;
	}
	
	protected void fireMeasurment(int measurement) {
		Main.blackboard.put(alias, new Integer(measurement));
	}	
}
