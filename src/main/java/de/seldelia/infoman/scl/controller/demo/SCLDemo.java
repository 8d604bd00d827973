/*
 * Starts the SCL controller outside a real unit. It loads `scl-demo.properties` from the
 * classpath, sets up the shared event builder, and initialises the controller with an in-memory
 * blackboard, an event queue that discards events and a rule manager whose rules never fire.
 */
package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.handler.rts.RTSEndpointUtil;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.scl.controller.SCLController;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.InputStream;
import java.util.Properties;

public class SCLDemo {

    public static void main(String args[]) throws Exception {
        ObservableBlackboardDecorator blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());

        InputStream in = SCLDemo.class.getResourceAsStream("/scl-demo.properties");
        Properties properties = new Properties();
        properties.load(in);
        // the SCL events are built by the unit's event builder: the unit's configuration with the demo's settings
        Properties unitConfiguration = ConfigParserUtil.loadConfiguration(null);
        // Demo settings overwrite unit settings that share a key.
        unitConfiguration.putAll(properties);
        WwtEventBuilder.getSharedInstance().init(RTSEndpointUtil.create(unitConfiguration), unitConfiguration);

        // The unit id is set before `init`, so it is already in place while the controller
        // initialises.
        SCLController.getInstance().setUnitId(9977L);
        SCLController.getInstance().init(properties, blackboard, new DummyEventQueueImpl(), new DummyRuleManager());

        // The property gives the blackboard key, and storing a user under it is the demo's last
        // step.
        blackboard.put(properties.getProperty("auth.out.currentUser"), "dummyUser");
    }
}
