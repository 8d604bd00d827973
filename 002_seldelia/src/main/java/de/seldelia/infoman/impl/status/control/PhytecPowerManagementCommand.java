/*
 * Handles control commands for the power management service: execute looks up the shared power
 * service, requires it to be a PhytecPowerManagement, and dispatches on the first word to a stress
 * test, a status print, a version print, a GPIO reset, or a raw one-character command with up to
 * three one-character arguments. The stress test starts the requested number of TestRunner threads
 * and releases them together through a shared lock object. Each runner calls the protected test
 * method, which alternates pings and module state toggles and returns a timing report. All output
 * goes to the caller's PrintWriter.
 */
package de.seldelia.infoman.impl.status.control;

import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.PowerManagementException;
import de.seldelia.infoman.io.phytec.PhytecPowerManagement;
import de.seldelia.infoman.io.phytec.PowerManagementEvent;
import de.seldelia.infoman.io.phytec.pm.GPIOUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.control.CommandHandler;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhytecPowerManagementCommand implements CommandHandler {
    /** Logging access. */
    final static Log log = LogFactory.getLog(PhytecPowerManagementCommand.class);

    /** Creates a new instance of PhytecPowerManagementCommand. */
    public PhytecPowerManagementCommand() {
        super();
    }

    /* (non-Javadoc)
     * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[], java.io.PrintWriter)
     */
    public void execute(String[] cmd, PrintWriter out) throws Exception {
        // access the PhytecPowerManagement via the service lookup
        PowerManagement pIo = (PowerManagement)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");

        // is compatible?
        if(!(pIo instanceof PhytecPowerManagement)) {
            // Every branch below relies on Phytec-specific calls, so any other implementation is
            // rejected before dispatch.
            throw new Exception("it's not an compatible PowerManagement implementation");
        }

        // cast to PhytecPowerManagement
        final PhytecPowerManagement pm = (PhytecPowerManagement)pIo;

        // Only cmd[0] is compared for the named words, so these branches ignore any further
        // arguments and skip the length checks of the raw command branch.
        if(cmd[0].equals("test")) {
            // overide defaults
            int operations = 1000;
            int threads = 1;
            // Example: "test 2000 4" runs 4 threads of 2000 requested operations each; a
            // non-numeric value throws NumberFormatException out of execute.
            if(cmd.length >= 2) {
                operations = Integer.parseInt(cmd[1]);
            }
            if(cmd.length >= 3) {
                threads  =  Integer.parseInt(cmd[2]);
            }

            test(cmd, out, pm, operations, threads);

            // status
        } else if(cmd[0].equals("status")) {
            PowerManagementEvent status = (PowerManagementEvent)pm.getStatus();
            out.println(status);

        } else if(cmd[0].equals("version")) {
            version(cmd, out, pm);

        } else if(cmd[0].equals("reset")) {
            // reset power management
            GPIOUtil.getSharedInstance().resetPowermanagement();

            // a plain command
        } else if(cmd == null || cmd.length == 0 || cmd.length > 4) {
            throw new Exception("command wrong length. only [1..4] is ok");
        } else {
            // A raw command is the command character plus at most three argument characters, each
            // given as a one-character word.
            for(int i=0; i<cmd.length; i++) {
                // String parameters must have a length of 1
                if(cmd[i].length() != 1) {
                    throw new Exception("parameter"+ i +" wrong length. only length=1 is ok");
                }
            }
            // get the command
            final char c = cmd[0].charAt(0);
            // fill the arguments
            char p[] = new char[3];

            // Slots without an argument keep the default char value zero, so {"a","b"} sends 'a'
            // with 'b', '\0', '\0'.
            if(cmd.length>1) {
                p[0] = cmd[1].charAt(0);
            }
            if(cmd.length>2) {
                p[1] = cmd[2].charAt(0);
            }
            if(cmd.length>3) {
                p[2] = cmd[3].charAt(0);
            }

            out.print("Command: ");
            out.print(c); out.print(' '); out.println(p);
            // The command is echoed before sending, so the output shows what went out even if
            // sendCommand throws.
            String answer = pm.sendCommand(c, p[0], p[1], p[2]);

            out.print("Response: ");
            out.println(answer);
        }
    }

    public void test(String[] cmd, PrintWriter out, final PhytecPowerManagement pm, int operations, int threads)
        throws Exception {
        log.trace("start test");

        /** Runs the power management test in its own thread after the common start signal. */
        class TestRunner extends Thread {
            /**
             * Shared monitor that every runner waits on until the caller thread issues notifyAll.
             */
            final Object startSync;
            final PhytecPowerManagement pm;
            final int operations;
            String name;
            PhytecPowerManagementCommand cmdImpl;
            /**
             * Set while holding both startSync and this runner's monitor; the caller polls it to
             * know the runner has reached its wait.
             */
            boolean ready = false;
            /**
             * run fills report on success or ex on failure; both are read only after join.
             */
            String report;
            Exception ex;

            TestRunner(Object startSync, PhytecPowerManagement pm, int operations) {
                this.startSync = startSync;
                this.pm = pm;
                this.operations = operations;
            }

            public void run() {
                try {
                    // ready is set while holding startSync, and startSync is only released inside
                    // wait, so once the caller can lock startSync every ready runner is already
                    // waiting and cannot miss the notifyAll.
                    synchronized(startSync) {
                        synchronized(this) {
                            ready = true;
                        }
                        // wait for the start signal
                        startSync.wait();
                    }
                    // Calls back into the outer instance's protected test with this runner's name.
                    report = cmdImpl.test(pm, operations, name);
                } catch (Exception e) {
                    ex = e;
                }
            }
        }

        // a syncronisation for all runners
        final Object o = new Object();
        // container for our runners
        final TestRunner r[] = new TestRunner[threads];

        for(int i=0; i<threads; i++) {
            log.trace("on your marks: "+ i);
            r[i] = new TestRunner(o, pm, operations);

            // add the thread according id with name
            r[i].name = Integer.toString(i);
            // give access of this instance for outsiders
            r[i].cmdImpl = this;
            // start the thread
            r[i].start();
        }

        // Waits until all threads are ready.
        for(int i=0; i<threads; i++) {
            log.trace("set: "+ i);
            synchronized(r[i]) {
                while(! r[i].ready) {
                    // Nothing in this class notifies the runner's monitor for this flag, so the
                    // timed wait makes the loop poll every 100 ms.
                    r[i].wait(100);
                }
            }
        }

        // start the thread
        synchronized(o) {
            log.trace("go!");
            o.notifyAll();
        }

        for(int i=0; i<threads; i++) {
            log.trace("join: "+ i);
            // Joining each runner before reading report and ex makes their values visible to this
            // thread.
            r[i].join();
        }

        for(int i=0; i<threads; i++) {
            log.trace("report: "+ i);
            if(r[i].ex == null) {
                out.println(r[i].report);
            } else {
                // A failed runner prints its stack trace in place of a report; the other runners'
                // reports are still printed.
                r[i].ex.printStackTrace(out);
            }
        }

        log.trace("end test");
    }

    public void version(String[] cmd, PrintWriter out, PhytecPowerManagement pm)
        throws PowerManagementException {

        out.print("PM: ");
        out.print(pm.getPMVersion());

        out.print(" IAP: ");
        // An IOException while reading the IAP version is logged and shown as [error], so the line
        // is still completed; failures of getPMVersion propagate to the caller.
        try {
            out.print(pm.getIAPVersion());
        } catch (IOException ex) {
            log.error("getVersion() runs during get IAP Version into", ex);
            out.print("[error]");
        }
        out.println();
    }

    protected String test(PhytecPowerManagement pm, int _operations, String threadName) {
        log.trace("test");
        boolean state = false;

        // Each loop does two operations, so the request is halved: 1000 gives 500 loops, and an
        // odd value such as 7 gives 3 loops and at most 6 operations.
        int loopCounter = _operations / 2;
        log.trace("loopCounter: "+ loopCounter);
        long start = System.currentTimeMillis();

        int operations = 0;
        int operationErrors = 0;

        // A failed call counts as an error and the loop goes on, so operations plus
        // operationErrors equals 2 * loopCounter.
        for(int i=0; i<loopCounter; i++) {
            // PING
            try {
                pm.ping();
                operations++;
            } catch (PowerManagementException ex) {
                log.error("ping", ex);
                operationErrors++;
            }

            // MODULE STATE: PWR_5V_ON_nOFF
            try {
                pm.setModuleState("PWR_5V_ON_nOFF", state);
                operations++;
            } catch (PowerManagementException ex) {
                log.error("setModuleState", ex);
                operationErrors++;
            }

            // The module state alternates each loop, starting with false.
            state =  !state;
        }

        // get duration
        long duration = System.currentTimeMillis() - start;
        StringBuffer sb = new StringBuffer();
        sb.append("PM Test Report: ");  sb.append(threadName + "\n");
        sb.append("duration: "); sb.append(duration); sb.append(" ms\n");
        sb.append("operations: "); sb.append(operations); sb.append("\n");
        sb.append("operationErrors: "); sb.append(operationErrors);  sb.append("\n");

        sb.append("troughput (opertions:) ");
        // Throughput counts only successful operations per second: 1000 operations in 2000 ms
        // gives 500.0 op/s.
        sb.append((double)operations / (double)duration * 1000);
        sb.append(" op/s\n");

        log.trace("done");
        return sb.toString();
    }

}
