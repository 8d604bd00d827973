/*
 * Switches the ethernet module on or off when a watched blackboard item changes to a Boolean. The
 * constructor fetches the power management service, but only on the target platform; otherwise the
 * field is left unset.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ethernet Handler. React on ethernet switch change.
 */
public class EthernetHandler implements BlackboardItemObserver {
    /**
     * The Logger (commons logging)
     */
    private static final Log log = LogFactory.getLog ( EthernetHandler.class );
    /**
     * power management
     */
    private PowerManagement powerManagement;

    public EthernetHandler ( ) throws Exception {
        if ( PlatformUtil.isTargetPlatform ( ) ) {
            powerManagement = ( PowerManagement ) InfomanIOUtil.getSharedInstance ( ).getServiceImpl ( "infoman.service.power" );
        }
        log.trace ( "EthernetHandler() created" );
    }

    /**
     * blackboardItemChanged
     * @param key the key
     * @param item the item
     */
    public void blackboardItemChanged ( final String key, final Object item ) {
        // A null item fails this instanceof test, so it is logged as an unexpected type, like any
        // other non-Boolean.
        if ( item instanceof Boolean ) {
            final Boolean value = ( Boolean ) item;
            if ( value != null ) {
                log.debug("switch ethernet");
                try {
                    // The received Boolean is passed on unchanged as the new state of the module
                    // named "ETH".
                    powerManagement.setModuleState ( "ETH", value );
                } catch ( final IOException ex ) {
                    // The IOException is logged and not rethrown, so the caller that reported the
                    // change is not interrupted.
                    log.error ( "runs during shutdown into", ex );
                }
            }
        } else {
            log.error ( "unexpected item type" );
        }
    }
}
