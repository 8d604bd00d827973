package de.seldelia.infoman.scl.controller.demo;

import de.seldelia.infoman.scl.controller.SCLController;

import java.io.InputStream;
import java.util.Properties;

public class SCLDemo {

    public static void main(String args[]) throws Exception {
        ObservableBlackboardDecorator blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());

        InputStream in = SCLDemo.class.getResourceAsStream("/scl-demo.properties");
        Properties properties = new Properties();
        properties.load(in);

        SCLController.getInstance().setUnitId(9977L);
        SCLController.getInstance().init(properties, blackboard, new DummyEventQueueImpl(), new DummyRuleManager());

        blackboard.put(properties.getProperty("auth.out.currentUser"), "dummyUser");
    }
}
