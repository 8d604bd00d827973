/*
 * Builds by hand only as much of the unit's start as IO and state models need. Reflection puts the
 * configuration and a rule manager into InfomanMain's private static fields and makes the event
 * queue keep its events in memory. The input level is a file in the folder named by
 * INFOMAN_IO_DIR, read through the board IO implementation, which is registered as the IO service.
 * InfomanIOAdapter then maps in4 to io.power. The state model "machine" switches between off and
 * on on io.power, and the test flips the file from 0 to 1.
 */
package de.seldelia.infoman.impl.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.phytec.InfomanIOPhytecImpl;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.rule.impl.DefaultRuleManager;
import de.seldelia.infoman.util.state.StateModel;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * A digital input of the coproc stand-in (a file in $INFOMAN_IO_DIR, read by the JNI stand-in library) reaches the
 * blackboard through InfomanIOPhytecImpl and InfomanIOAdapter, and drives a configured state model, which queues its
 * state change event.
 */
public class InfomanIOStateModelTest {

    @Test(timeout = 20000)
    public void inputReachesBlackboardAndChangesState() throws Exception {
        // getenv returns null when the variable is unset, and new File(null) then throws
        // NullPointerException, so the variable is required.
        File ioDir = new File(System.getenv("INFOMAN_IO_DIR"));
        Properties config = new Properties();
        config.setProperty("wwt.unitIds", "main");
        config.setProperty("wwt.unitId.main", "7");
        config.setProperty("io.in4", "io.power");
        config.setProperty("statemodels", "machine");
        config.setProperty("statemodel.machine.stateModelId", "3");
        config.setProperty("statemodel.machine.state.0", "off 1");
        config.setProperty("statemodel.machine.state.1", "on 2");
        config.setProperty("statemodel.machine.change.0", "off on io.power");
        config.setProperty("statemodel.machine.change.1", "on off !io.power");
        config.setProperty("statemodel.machine.defaultState", "off");

        // the unit's start as far as IO and state models need it
        setField(InfomanMain.class, null, "properties", config);
        Main.blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());
        setField(InfomanMain.class, null, "ruleManager", new DefaultRuleManager(Main.blackboard));
        setField(Main.eventQueue.getClass(), Main.eventQueue, "state", Integer.valueOf(1)); // TRANSIENT: kept in memory
        // The level is reset to 0 only when the folder exists; the later write asserts its rename
        // and fails otherwise.
        if (ioDir.isDirectory()) {
            write(new File(ioDir, "in4"), "0");
        }
        InfomanIOUtil.getSharedInstance().setSericeImpl("infoman.service.io", boardIO());
        new InfomanIOAdapter().init();
        Main.setupStateModels(config);
        StateModel machine = (StateModel) ((Map) Main.blackboard.get("stateModels")).get("machine");
        // defaultState puts the model in off before any input change.
        assertEquals("off", machine.getCurrentState().getName());

        write(new File(ioDir, "in4"), "1");
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s until the input has reached the blackboard.
        while (!Boolean.TRUE.equals(Main.blackboard.get("io.power")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(Boolean.TRUE, Main.blackboard.get("io.power"));
        assertEquals("on", machine.getCurrentState().getName());

        List events = Main.eventQueue.getEvents(10);
        String states = "";
        for (Iterator it = events.iterator(); it.hasNext();) {
            Properties e = (Properties) it.next();
            states += e.getProperty("u") + "/" + e.getProperty("m") + "/" + e.getProperty("s") + " ";
        }
        // Each event reads u/m/s: u from wwt.unitId.main = 7, m from stateModelId = 3, s from the
        // state numbers, off 1 then on 2, giving "7/3/1 7/3/2".
        assertEquals("7/3/1 7/3/2", states.trim());
    }

    /** The board's IO implementation with its native library, as on the board (VM name Mika) for its creation only. */
    private static InfomanIOPhytecImpl boardIO() {
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Mika");
        try {
            return new InfomanIOPhytecImpl();
        } finally {
            // Restored in finally so the rest of the run sees the real VM name even if the
            // constructor throws.
            System.setProperty("java.vm.name", vmName);
        }
    }

    /**
     * Writes a .tmp file and renames it over the target, so the file's content changes in one
     * step; renameTo returns false on failure, which the assertion catches.
     */
    private static void write(File file, String level) throws Exception {
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), (level + "\n").getBytes(StandardCharsets.US_ASCII));
        assertTrue(tmp.renameTo(file));
    }

    /**
     * target is null for static fields, as with InfomanMain's.
     */
    private static void setField(Class type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
