/*
 * Dispatches console commands to the power management, which must be the Phytec implementation or
 * every command fails with an exception. Named words (test, status, version, reset,
 * setModuleState) are matched first, case-sensitively. Anything else is treated as a raw frame of
 * up to four single-character parts, which is sent with sendCommand before its reply is printed.
 * The test word runs a start-gun load test: worker threads report ready and park on a shared lock,
 * are released together, and each runs ping and module-toggle pairs. Their reports are printed
 * once every thread has joined.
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

/**
 * the infoman command plugin for the phytec powermanagement
 */
public class PhytecPowerManagementCommand implements CommandHandler {
	static final Log log = LogFactory.getLog(PhytecPowerManagementCommand.class);


	/**
	 * @see de.seldelia.util.control.CommandHandler#execute(java.lang.String[],
	 *      java.io.PrintWriter)
	 */
	public void execute(String[] cmd, PrintWriter out) throws Exception {
		PowerManagement powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
		
		if (!(powerManagement instanceof PhytecPowerManagement)) {
			throw new Exception("it's not an compatible PowerManagement implementation");
		}
		
		PhytecPowerManagement pm = (PhytecPowerManagement) powerManagement;
		
		
		if (cmd[0].equals("test"))
		{
			int operations = 1000;
			int threads = 1;

			// Optional counts, so "test 500 4" gives 500 operations on each of 4 threads; a
			// non-numeric value throws NumberFormatException out of execute.
			if (cmd.length >= 2) operations = Integer.parseInt( cmd[1] );
			if (cmd.length >= 3) threads = Integer.parseInt( cmd[2] );
			
			test(cmd, out, pm, operations, threads);
			return;
		}

		
		if (cmd[0].equals("status"))
		{
			PowerManagementEvent status = (PowerManagementEvent) pm.getStatus(); 
			out.println(status);
			return;
		}
		
		
		if (cmd[0].equals("version"))
		{
			version(cmd, out, pm);
			return;
		}
		
		if (cmd[0].equals("reset") )
		{
			GPIOUtil.getSharedInstance().resetPowermanagement();
			return;
		}
		
		// setModuleState name state
		if( cmd[0].equals("setModuleState") )
		{
			// Boolean.valueOf yields true only for "true" in any case, so any other third word,
			// such as "on", switches the module off; both cmd[1] and cmd[2] must be present.
			boolean moduleState = Boolean.valueOf(cmd[2]).booleanValue();
			pm.setModuleState( cmd[1], moduleState );
			return;
		}
		
		// Raw frame path: one to four parts, each exactly one character, for example "s 1 0".
		if (cmd == null || cmd.length == 0 || cmd.length > 4)
			throw new Exception("command wrong length. only [1..4] is ok");
		
		for (int i=0; i<cmd.length; i++)
		{
			if (cmd[i].length() != 1)
				throw new Exception("parameter"+i+" wrong length. only length=1 is ok");
		}
		
		
		char command = cmd[0].charAt(0);
		char[] parameter = new char[3];
		
		if (cmd.length > 1)
			parameter[0] = cmd[1].charAt(0);
		if( cmd.length > 2 )
			parameter[1] = cmd[2].charAt(0);
		if( cmd.length > 3 )
			parameter[2] = cmd[3].charAt(0);		
		
		out.print("Command: ");
		out.print(command);
		out.print(' ');
		out.println(parameter);

		String response = pm.sendCommand( command, parameter[0], parameter[1], parameter[2] );
		
		out.print("Response: ");
		out.println(response);

	}

	
	/**
	 * start a test with the phytec power managment
	 * 
	 * @param cmd the command parts
	 * @param out the output writter
	 * @param pm the power management which should be tested
	 * @param operations the number of operation which should be tested
	 * @param threads the number of parrallel thread
	 */
	public void test(final String[] cmd, final PrintWriter out, final PhytecPowerManagement pm, final int operations, final int threads) throws Exception
	{
		// Each runner first reports ready, then waits on startSync for the shared go signal before
		// running its share of the test.
		log.trace("start test");
		
		class TestRunner extends Thread
		{
			String name;
			String report;
			PhytecPowerManagementCommand cmdImpl;
			boolean ready;
			private final Object startSync;
			private final PhytecPowerManagement pm;
			private final int operations;
			private final PhytecPowerManagementCommand command;
			Exception ex;
			
			TestRunner( PhytecPowerManagementCommand command, Object startSync, final PhytecPowerManagement pm, int operations )
			{
				this.command = command;
				this.startSync = startSync;
				this.pm = pm;
				this.operations = operations;
			}
			
			@Override
			public void run()
			{
				log.trace("started");
				try
				{
					log.trace("ready");
					// ready is set and signalled while startSync is held, and wait releases it, so
					// the main thread cannot enter its startSync block and call notifyAll until
					// this thread is already waiting.
					synchronized (startSync) {
						ready = true;
						synchronized( this )
						{
							notifyAll();
						}
						startSync.wait();
					}

					log.trace("........");
					// cmdImpl is set before start(); any exception is kept in ex so the report
					// loop can print it instead of losing it with the thread.
					report = cmdImpl.test( pm, operations, name);

				} catch( Exception e)
				{
					ex = e;
				}
			}
		};
		final Object startSync = new Object();
		TestRunner[] runner = new TestRunner[threads];		
		
		for( int i=0; i<threads; i++ )
		{
			log.trace("on your marks: "+i);
			TestRunner r = new TestRunner( this, startSync, pm, operations );
			r.name = Integer.toString(i);
			
			r.cmdImpl = this;
			r.start();
			runner[i] = r;
		}
		
		// Polls each runner's ready flag with 100 ms waits, so a missed notify only delays the
		// start rather than blocking it for good.
		for( int i=0; i<threads; i++ )
		{
			log.trace("set: "+i);
			synchronized (runner[i]) {
				while (!runner[i].ready) runner[i].wait(100);
			}
		}

		synchronized (startSync) {
			log.trace("go!");
			startSync.notifyAll();
		}
		
		// Joining every runner before reading report and ex makes their values visible; output
		// follows thread index, not finishing order.
		for( int i=0; i<threads; i++ )
		{
			log.trace("join: "+i);
			runner[i].join();
		}

		for( int i=0; i<threads; i++ )
		{
			log.trace("report: "+i);
			if (runner[i].ex == null)
				out.println( runner[i].report );
			else
			{
				runner[i].ex.printStackTrace(out);
			}
		}

		log.trace("end test");
	}
	
	
	
	/**
	 * print the versions of the power management on the target
	 */
	public void version(String[] cmd, PrintWriter out, PhytecPowerManagement pm) throws PowerManagementException {
		out.print("PM: ");
		out.print(pm.getPMVersion());
		out.print(" IAP: ");
		// A failure reading the IAP version is logged and printed as [error] so the line is still
		// completed; a failure in getPMVersion propagates to the caller.
		try {
			out.print(pm.getIAPVersion());
		} catch (IOException ex) {
			log.error("getVersion() runs during get IAP Version into", ex);
			out.print("[error]");
		}
		out.println();
	}
	
	
	/**
	 * do the real test with the power management implementation
	 * 
	 * @param pm the power management which should be tested
	 * @param operations the number of operation which should be tested
	 * @param name the name of the test
	 */
	protected String test(PhytecPowerManagement pm, int operations, String name)
	{
		log.trace("test");
		
		boolean on=false;
		
		
		// Each loop performs two operations, a ping and a module toggle, so the count is halved;
		// 1001 gives 500 loops.
		int loopCount = operations / 2;
		log.trace("loopCounter: "+loopCount);


		
		long dauer = System.currentTimeMillis();
		int opreationCounter=0;
		int operationErrorCounter=0;


		
		// Failures are logged and counted, not rethrown, so one bad call does not end the run.
		for (int i=0; i<loopCount; i++)
		{
			try
			{
				pm.ping();
				opreationCounter++;
			} catch (PowerManagementException ex)
			{
				log.error("ping",ex);
				operationErrorCounter++;
			}

			try
			{
				pm.setModuleState("PWR_5V_ON_nOFF", on);
				opreationCounter++;
			} catch (PowerManagementException ex)
			{
				log.error("setModuleState",ex);
				operationErrorCounter++;
			}
			
			// Alternates the 5V module each loop, starting with off.
			on = !on;
		}

		
		dauer = System.currentTimeMillis() - dauer;		
		
		
		StringBuffer report = new StringBuffer();
		report.append("PM Test Report: "+name+"\n");
		report.append("duration: "+dauer+" ms\n");
		report.append("operations: "+opreationCounter+"\n");
		report.append("operationErrors: "+operationErrorCounter+"\n");
		// Counts only successful operations per second; 1000 operations in 2000 ms gives 500.0
		// op/s.
		report.append("troughput (opertions:) "+((double)opreationCounter / (double)dauer * 1000.) + " op/s\n");
		
		log.trace("done");

		return report.toString();
	}
	
}
