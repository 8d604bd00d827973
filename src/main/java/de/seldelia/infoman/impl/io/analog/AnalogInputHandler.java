/*
 * Measures one analog input of the IO layer and publishes its values on the blackboard under
 * alias, with the fields filled in by the factory in this package. init either starts measuring at
 * once or ties measuring to a parsed rule. ruleFired then starts or stops it. Starting sends the
 * polling interval and deltas to configAnalogInput, and stopping sends null parameters.
 * setInfomanIO must be called before init, because starting uses infomanIO.
 */
package de.seldelia.infoman.impl.io.analog;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.InfomanIOEvent;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base handler for analog input.
 */
public class AnalogInputHandler implements RuleListener {
	/**
	 * Object for logging.
	 */
	private static final Log log = LogFactory.getLog( AnalogInputHandler.class );

    /**
     * Instance of INFOMAN IO.
     */
    protected InfomanIO infomanIO;


    /**
     * Condition.
     */
    protected String condition;

    /**
     * Address number.
     */
    protected int addressNumber;

    /**
     * Alias on the blackboard.
     */
    protected String alias;

    /**
     * Threshold value for firing downwars.
     */
    protected int fireDeltaDown;

    /**
     * Threshold value for firing upwards.
     */
    protected int fireDeltaUp;

    /**
     * Poll Interval in Milliseconds.
     */
    protected long pollingInterval;

    public String getAlias() {
        return alias;
    }

	/**
	 * Callback for an analog input event.
	 * Default behavior is send it directly to the blackboard.
	 */
	public void handleAnalogInputEvent(InfomanIOEvent event) {
		// Default handling for an input event; subclasses created by the factory can replace it.
		log.trace( "handleAnalogInputEvent()" );
        // Each value replaces the previous one under the same alias.
        Main.blackboard.put( alias, new Integer( event.getAnalogValue() ) );
	}

    /**
     * Init of the rule listener.
     */
    public void init() {
        log.trace( "init()" );
        // Without a condition the measurement runs unconditionally and no rule listener is
        // registered.
        if ( condition != null ) {
            Rule r = InfomanMain.getRuleManager().parse( condition );
            // The rule is registered and this handler is attached before evaluating. The initial
            // evaluate decides whether to start now, and later results arrive through ruleFired.
            InfomanMain.getRuleManager().addListening( r );
            r.addRuleListener( this );
            boolean value = r.evaluate();
            if ( value ) {
                startMeasurement();
            }
        }
        else {
            // No preconditions. Start measurement.
            startMeasurement();
        }
        log.trace( "init() - done" );
    }

	public void ruleFired( Rule rule, boolean result, Map metaInfo ) {
		if ( log.isTraceEnabled() ) {
			log.trace( new StringBuffer().
					append( "ruleFired() " ).append( rule ).append( " -> " ).append( result ).toString() );
		}
        // A true result starts measuring and a false result stops it.
        if ( result ) {
            startMeasurement();
        }
        else {
            stopMeasurement();
        }
		log.trace( "ruleFired()" );
	}


    public void setInfomanIO( InfomanIO infomanIO ) {
        this.infomanIO = infomanIO;
    }

	public String toString() {
		ToStringBuilder sb = new ToStringBuilder( this );
		sb.append( "addressNumber", addressNumber );
		sb.append( "alias", alias );
		sb.append( "pollingInterval", pollingInterval );
		sb.append( "condition", condition );
		sb.append( "fireDeltaUp", fireDeltaUp );
		sb.append( "fireDeltaDown", fireDeltaDown );
		return sb.toString();
	}
    
    // ************************************************************************
    // protected methods
    // ************************************************************************

    /**
     * Returns the measurement from the infoman-io.
     */
    protected int getMeasurement() throws IOException {
        // Reads the current value directly; an IOException goes to the caller.
        return infomanIO.getAnalogInput( addressNumber );
    }
    
    /**
     * Starts the polling measurement.
     */
    protected void startMeasurement() {
        log.trace( "startMeasurement()" );
        Map params = new HashMap();
        // An interval of zero or below leaves the key out of the map.
        if ( pollingInterval > 0 ) {
            params.put( "pollingInterval", new Long( pollingInterval ) );
        }
        // Both deltas are always sent; unconfigured ones are 0.
        params.put( "fallDelta", new Integer( fireDeltaDown ) );
        params.put( "raiseDelta", new Integer( fireDeltaUp ) );
        try {
            // A failure is only logged, so the handler carries on as if measuring had started.
            infomanIO.configAnalogInput( addressNumber, params );
        }
        catch ( IOException ex ) {
            log.error( "runs during start measurement into", ex );
        }
        log.trace( "startMeasurement() done" );
    }

    protected void stopMeasurement() {
        try {
            // Null parameters ask the IO layer to stop this input; errors are only logged.
            infomanIO.configAnalogInput( addressNumber, null );
        }
        catch ( IOException ex ) {
            log.error( "runs during stop measurement into", ex );
        }
    }
    
}
