/*
 * Checks that SCLDecisionFactory picks a decision class from the stored checklist's completion
 * time, and that each decision answers isFillNecessary from the inspection times in the
 * controller's SCLOperatorStorage. Each test writes a checklist into a fresh temporary folder,
 * builds a controller over that folder with SCLControllers.create, and asks the factory for a
 * decision. It then stores inspections through the same controller's operator storage before
 * querying. The decision is created before any inspection is stored, and later stores still change
 * its answer.
 */
package de.seldelia.infoman.scl.action.scldecision;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.infoman.scl.action.SCLDecision;
import de.seldelia.infoman.scl.controller.SCLController;
import de.seldelia.infoman.scl.controller.SCLControllers;
import de.seldelia.infoman.scl.model.SCLChecklist;
import de.seldelia.infoman.scl.model.SCLPersistenceUtil;
import de.seldelia.infoman.scl.model.SCLOperatorStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

/**
 * Whether a driver who logs on has to fill in the checklist: the decision SCLDecisionFactory makes from the
 * checklist's completion time, and the rules of the decisions.
 */
public class SCLDecisionTest {

    /**
     * Eight hours in milliseconds: 8 * 3600 * 1000 = 28,800,000, which fits in an int. It is both
     * the checklist's operating period and the step used to push an inspection just past that
     * period.
     */
    private static final int PERIOD = 8 * 3600 * 1000;

    @Test
    public void completionTimeChoosesTheDecision() throws Exception {
        // Completion time 2 selects the decision that asks at every logon, and 1 selects the
        // once-per-period decision.
        assertTrue(SCLDecisionFactory.create(controller(checklist(2, false)), new Properties())
                instanceof SCLDecisionEveryTimeDriverLogsOn);
        assertTrue(SCLDecisionFactory.create(controller(checklist(1, false)), new Properties())
                instanceof SCLDecisionOncePerOperatingPeriod);
        // Any other completion time, here 3, makes the factory throw IllegalArgumentException
        // instead of falling back to a default.
        try {
            SCLDecisionFactory.create(controller(checklist(3, false)), new Properties());
            fail("completion time 3 is unknown");
        } catch (IllegalArgumentException expected) {
            // the login reports it (SCLLoginAction.performLogin)
        }
        try {
            // A fresh empty folder has no safetyChecklist file, so loading the checklist fails
            // with an IOException.
            SCLDecisionFactory.create(SCLControllers.create(Files.createTempDirectory("scl").toFile()), new Properties());
            fail("no checklist stored");
        } catch (java.io.IOException expected) {
            // no checklist downloaded yet
        }
    }

    @Test
    public void everyTimeDriverLogsOn() throws Exception {
        SCLController controller = controller(checklist(2, false));
        SCLDecision decision = SCLDecisionFactory.create(controller, new Properties());
        // An inspection stored this very moment does not exempt the driver under completion time
        // 2.
        controller.getSclOperatorStorage().setLastSCLinspection(user("a"), System.currentTimeMillis());
        assertTrue(decision.isFillNecessary(user("a")));
    }

    @Test
    public void oncePerOperatingPeriod() throws Exception {
        SCLController controller = controller(checklist(1, false));
        SCLDecision decision = SCLDecisionFactory.create(controller, new Properties());
        SCLOperatorStorage operators = controller.getSclOperatorStorage();
        long now = System.currentTimeMillis();

        // Driver a has no stored inspection at all, so the fill is required.
        assertTrue("no inspection yet", decision.isFillNecessary(user("a")));
        operators.setLastSCLinspection(user("a"), now - 1000);
        assertFalse("within the period", decision.isFillNecessary(user("a")));
        operators.setLastSCLinspection(user("b"), now - 2000);
        // Because forceDriverInspection is false, a later inspection by b does not invalidate a's
        // own inspection from one second ago.
        assertFalse("another driver, no inspection forced for a change of drivers", decision.isFillNecessary(user("a")));
        // now - PERIOD - 1000 puts a's last inspection one second beyond the 8-hour period, so the
        // fill is due again.
        operators.setLastSCLinspection(user("a"), now - PERIOD - 1000);
        assertTrue("period over", decision.isFillNecessary(user("a")));
    }

    @Test
    public void changeOfDriversForcesTheInspection() throws Exception {
        SCLController controller = controller(checklist(1, true));
        SCLDecision decision = SCLDecisionFactory.create(controller, new Properties());
        long now = System.currentTimeMillis();
        // b inspected last (1000 ms ago, against a's 2000 ms). With forceDriverInspection true, a
        // must inspect again even though a is within the period, while b need not.
        controller.getSclOperatorStorage().setLastSCLinspection(user("a"), now - 2000);
        controller.getSclOperatorStorage().setLastSCLinspection(user("b"), now - 1000);
        assertTrue("b was the last driver", decision.isFillNecessary(user("a")));
        assertFalse("b again, within the period", decision.isFillNecessary(user("b")));
    }

    /**
     * Completion time and forceDriverInspection are the two inputs the decisions depend on. The
     * id, name and period are fixed, so every checklist uses the 8-hour PERIOD.
     */
    private static SCLChecklist checklist(int completionTime, boolean forceDriverInspection) {
        SCLChecklist checklist = new SCLChecklist();
        checklist.setId(7);
        checklist.setName("check");
        checklist.setCompletionTime(completionTime);
        checklist.setOperatingPeriodDuration(PERIOD);
        checklist.setForceDriverInspection(forceDriverInspection);
        return checklist;
    }

    /** @return a controller whose stored checklist is the given one */
    private static SCLController controller(SCLChecklist checklist) throws Exception {
        // Each call gets its own folder, so the tests share no stored inspections. The checklist
        // goes under the file name that SCLControllers.create reads.
        File dir = Files.createTempDirectory("scl").toFile();
        OutputStream out = new FileOutputStream(new File(dir, "safetyChecklist"));
        try {
            // The stream is closed in the finally block, so the file is complete before the
            // controller reads it, even if saving throws.
            SCLPersistenceUtil.save(checklist).store(out, "");
        } finally {
            out.close();
        }
        return SCLControllers.create(dir);
    }

    /**
     * A user with only an id and no permissions. The decisions here tell drivers apart by that id.
     */
    private static InfomanUser user(final String id) {
        return new InfomanUser() {
            public String getId() {
                return id;
            }

            public Set getPermissions() {
                return Collections.EMPTY_SET;
            }

            public boolean hasPermission(String permission) {
                return false;
            }
        };
    }
}
