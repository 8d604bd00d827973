/*
 * Timer task that lists processes with ps on each tick and SIGKILLs any whose executable token is
 * exactly mika but whose PID differs from this process's own, queueing a message event before each
 * kill. run passes ps output through parseProcessList and parseProcess, then lets
 * killNotAllowedProcesses act on the isProcessAllowed decision. The exec service is set only by
 * init, so run relies on init having enabled the watchdog.
 */
package de.seldelia.infoman.impl;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessWatchdog extends TimerTask {
	private static final Log log = LogFactory.getLog(ProcessWatchdog.class);

	/**
	 * Return codes of isProcessAllowed; the base rule only returns ALLOWED or KILL_IT, so
	 * WARN_ONLY is reached only through an override.
	 */
	protected static final int PROCESS_ALLOWED = 1; 
	protected static final int PROCESS_NOT_ALLOWED_WARN_ONLY = 0;
	protected static final int PROCESS_NOT_ALLOWED_KILL_IT = -1;
	
	protected class ProcessDescription {
		String pid;
		String user;
		String state;
		String executable;
		String command;
		int vmSize; 
		
		public String toString() {
			ToStringBuilder builder = new ToStringBuilder(this);
			
			builder.append("pid", pid);
			builder.append("user", user);
			builder.append("vmSize", vmSize);
			builder.append("state", state);
			builder.append("executable", executable);
			builder.append("command", command);
			
			return builder.toString();
		}
	}

	private ExecService execService;
	private final String pid;
	
	public ProcessWatchdog() throws Exception {
		InfomanEnvInformation envInfo = 
			(InfomanEnvInformation)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.envinfo");
	
		pid = envInfo.getProcessId();
	}
	/**
	 * Takes the PID to spare directly instead of asking the environment service for it.
	 */
	protected ProcessWatchdog(String pid) {
		this.pid = pid;
	}

	public void init(Properties configuration) throws Exception {
		if(ConfigParserUtil.parseBoolean(configuration.getProperty("processwatchdog"))) {
			
			this.execService = 
					(ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");

			// A missing or non-numeric interval makes parseLong throw out of init; the first run
			// happens immediately, then once every interval milliseconds.
			long interval = Long.parseLong(configuration.getProperty("processwatchdog.interval"));
			Main.timer.schedule(this, 0, interval);
		} else {
			log.debug("disabled");
		}
	}

	public void run() {
		try {
			ExecService.Response response = execService.executeResponse(new String[] {"ps"});
			List processList = parseProcessList(response.getStd());
			killNotAllowedProcesses(processList);
			
		} catch (Throwable ex) {
			// Any failure during a tick is only logged, so later ticks still run.
			log.error("runs into", ex);
		} 
	}

	protected int isProcessAllowed(ProcessDescription processDesc) {
		int ret;
		
		if (log.isTraceEnabled()) log.trace("isProcessAllowed() " + processDesc);

		ret = PROCESS_ALLOWED;
		// The match is on the whole executable token, so a path such as /usr/bin/mika does not
		// match.
		if(
    			processDesc.executable.equals("mika")
    				&&
    			!processDesc.pid.equals(pid) ) {
    			if(log.isTraceEnabled()) log.trace("isProcessAllowed() not allowed: " + processDesc + " ownPID: " + pid);
    			ret = PROCESS_NOT_ALLOWED_KILL_IT;
		}
		
		return ret;
	}

	protected void killNotAllowedProcesses(Collection processList) {
		Iterator iter = processList.iterator();
		
		while(iter.hasNext()) {
			ProcessDescription processDesc = (ProcessDescription)iter.next();
			Properties event;
			int allowed = isProcessAllowed(processDesc);
			switch (allowed) {
			case PROCESS_NOT_ALLOWED_KILL_IT:
				// The event is queued before the kill, so it is sent even if the kill then fails.
				event = WwtEventBuilder.getSharedInstance().
					createScanmanMsgEvent(5, new String[]{"kill", processDesc.command});
	    		Main.eventQueue.add(event);
				try {
					// A failed kill is logged for that process and the loop continues with the
					// rest.
					execService.executeBlocking(new String[]{"kill", "-KILL", processDesc.pid});
					if(log.isDebugEnabled()) log.debug("killed: " + processDesc.command);
				} catch (Throwable ex) {
					log.error("runs during kill into", ex);
				}
				break;
			case PROCESS_NOT_ALLOWED_WARN_ONLY:
				event = WwtEventBuilder.getSharedInstance().
					createScanmanMsgEvent(5, new String[]{"WARN", processDesc.command});
	    		Main.eventQueue.add(event);
			if(log.isDebugEnabled()) log.debug(processDesc.command);
			break;

			default:
				break;
			}
		}
	}
	
	/*
	 * Parses one line of ps output: PID, user, optional VSZ, state, command.
	 */
	protected ProcessDescription parseProcess(final String proccessStr) {
		// Splits on whitespace, so runs of spaces collapse and the command is rebuilt below with
		// single spaces.
		StringTokenizer scanner = new StringTokenizer(proccessStr);
		
		ProcessDescription ret = new ProcessDescription();
		
		if(scanner.hasMoreTokens()) {
			ret.pid = scanner.nextToken();
		}
		if(scanner.hasMoreTokens()) {
			ret.user = scanner.nextToken();
		}
		if(scanner.hasMoreTokens()) {
			String current = scanner.nextToken();
			// The third column counts as VSZ only if it is numeric; otherwise it is the state, and
			// the next check skips reading another state. For example, '45 root 980 S < mika -x'
			// gives vmSize 980, state 'S <', executable mika and command 'mika -x'.
			try {
				ret.vmSize = Integer.parseInt(current);
			} catch (NumberFormatException ex) {
				ret.state = current;
			}
		}

		if(scanner.hasMoreTokens() && ret.state == null) {
			ret.state = scanner.nextToken();
		}
		
		if(scanner.hasMoreTokens()) {
			String current = scanner.nextToken();
			
			// A lone '<' column is folded into the state; if it is the last token, executable and
			// command both end up empty.
			if(current.equals("<")) {
				ret.state = ret.state+" <";
				if(scanner.hasMoreTokens()) {
					current = scanner.nextToken();
				} else {
					current = "";
				}
			}
			// Names in square brackets get an empty executable, so they never match the mika rule,
			// while the command still keeps the name.
			if(current.startsWith("[")) {
				ret.executable ="";
			} else {
				ret.executable = current ;
			} 
			StringBuffer command = new StringBuffer(current);
			while(scanner.hasMoreTokens()) {
				command.append(" ");
				command.append(scanner.nextToken());
			}
			ret.command =  command.toString();
		}

		return ret;
	}

	protected List parseProcessList(final String psOutput) 
	throws IOException {
		List ret;
		
		if (log.isTraceEnabled()) log.trace("parseProcessList() " + psOutput);

		List lines = IOUtils.readLines((new StringReader(psOutput)));
		ret = new ArrayList(lines.size());
		
		Iterator iter = lines.iterator();
		
		if(iter.hasNext()) { // skip header line
			iter.next();
		}

		while(iter.hasNext()) {
			// A line that fails to parse is logged and dropped, and the other lines are still
			// returned.
			try {
				String current = (String) iter.next();
				ret.add(parseProcess(current));
			} catch (Throwable ex) {
				log.error("runs during parse into", ex);
			}
		}
		
		return ret;
	}
}
