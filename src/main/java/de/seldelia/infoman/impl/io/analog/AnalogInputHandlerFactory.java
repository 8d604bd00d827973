/*
 * Builds one analog input handler from a sub-configuration. "mode" chooses the handler class and
 * its mode-specific settings, and the fields shared by all modes are set afterwards. A missing
 * mode, a blank one or "interval" gives the base handler, and an unknown mode throws
 * IllegalArgumentException. The class has only static use.
 */
package de.seldelia.infoman.impl.io.analog;

import de.seldelia.util.config.ConfigParserUtil;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory implemenation for analog input handler.
 */
public final class AnalogInputHandlerFactory {
    /**
     * Object for logging.
     */
    private static final Log log = LogFactory.getLog( AnalogInputHandlerFactory.class );

	/**
	 * Constructor.
	 */
	private AnalogInputHandlerFactory() {
		super();
	}

    public static AnalogInputHandler create( Properties subConfiguration ) {
        AnalogInputHandler handler;

        // trimToNull makes a blank mode count as missing.
        String modeString = StringUtils.trimToNull( subConfiguration.getProperty( "mode" ) );

        if ( (modeString == null) || modeString.equals( "interval" ) ) {
            handler = new AnalogInputHandler();
        }
        else if ( modeString.equals( "avgOverCondition" ) ) {
            handler = new AvgOverConditionAnalogInputHandler();
        }
        else if ( modeString.equals( "avgTimeInterval" ) ) {
            AvgAnalogInputHandler aHandler = new AvgAnalogInputHandler();
            handler = aHandler;
            aHandler.setMeasurementCount( ConfigParserUtil.
                    getInteger( subConfiguration, "mode.avgTimeInterval.measurementCount" ) );
            aHandler.setMeasurementInterval( ConfigParserUtil.
                    getInteger( subConfiguration, "mode.avgTimeInterval.measurementInterval" ) );
            // expectedMin and expectedMax are optional; an error reading them is only logged and
            // the handler is still returned.
            try {
                if ( ConfigParserUtil.isConfigurationAvailable(
                        subConfiguration, "mode.avgTimeInterval.expectedMin" ) ) {
                    aHandler.setExpectedMin( ConfigParserUtil.
                            getInteger( subConfiguration, "mode.avgTimeInterval.expectedMin" ) );
                }
                if ( ConfigParserUtil.isConfigurationAvailable(
                        subConfiguration, "mode.avgTimeInterval.expectedMax" ) ) {
                    aHandler.setExpectedMax( ConfigParserUtil.
                            getInteger( subConfiguration, "mode.avgTimeInterval.expectedMax" ) );
                }
            }
            catch ( Exception ex ) {
                log.error( "create() avgTimeInterval", ex );
            }
        }
        else if ( modeString.equals( "deltaEndMinusBegin" ) ) {
            handler = new DeltaAnalogInputHandler();
        }
        else if ( modeString.equals( "deltaBeginMinusEnd" ) ) {
            handler = new DeltaAnalogInputHandler( true );
        }
        else if ( modeString.equals( "measureWhenConditionChange" ) ||
                modeString.equals( "measureOnConditionRaisingEdge" ) ||
                modeString.equals( "measureOnConditionFallingEdge" ) ) {
            MeasureOnConditionChangeAnalogInputHandler scHandler = new MeasureOnConditionChangeAnalogInputHandler();
            handler = scHandler;
            // "measureWhenConditionChange" enables both edges, while the other two modes each
            // enable only the edge in their name.
            scHandler.setMeasureRaisingEdge( modeString.equals( "measureWhenConditionChange" ) ||
                    modeString.equals( "measureOnConditionRaisingEdge" ));
            scHandler.setMeasureFallingEdge( modeString.equals( "measureWhenConditionChange" ) ||
                    modeString.equals( "measureOnConditionFallingEdge" ));
        }
        else {
            // Nothing is built for unknown modes, so a misspelt mode fails here.
            throw new IllegalArgumentException( new StringBuffer().
                    append( "unkown input handler type: '" ).append( modeString ).append( "'" ).toString() );
        }

        handler.alias = subConfiguration.getProperty( "alias" );
        // Integer.parseInt throws NumberFormatException when addressNumber or pollingInterval is
        // missing or not a number, so both keys are required.
        handler.addressNumber = Integer.parseInt( subConfiguration.getProperty( "addressNumber" ) );
        // Parsed as int and widened to the long field.
        handler.pollingInterval = Integer.parseInt( subConfiguration.getProperty( "pollingInterval" ) );

        // Optional deltas keep their default of 0 when absent.
        if ( ConfigParserUtil.isConfigurationAvailable( subConfiguration, "fireDeltaUp" ) ) {
            handler.fireDeltaUp = Integer.parseInt( subConfiguration.getProperty( "fireDeltaUp" ) );
        }

        if ( ConfigParserUtil.isConfigurationAvailable( subConfiguration, "fireDeltaDown" ) ) {
            handler.fireDeltaDown = Integer.parseInt( subConfiguration.getProperty( "fireDeltaDown" ) );
        }

        // A missing condition stays null, so the handler later starts measuring without a rule.
        handler.condition = subConfiguration.getProperty( "condition" );

        return handler;
    }

}
