/*
 * Holds four cumulative CPU time counters. diff subtracts an earlier sample from a later one to
 * get the counts for that interval, and getCPULoad turns any set into a busy percentage.
 */
package de.seldelia.infoman.io.linux.info;

import org.apache.commons.lang.builder.ToStringBuilder;

class CPULoadParameters {

	long user, nice, system, idle;

	/**
	 * Creates a String representation of this object.
	 * @return a String representation of this object.
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("user", user).append("nice", nice).append("system", system).append("idle", idle);
		return builder.toString();
	}

	CPULoadParameters diff(CPULoadParameters load) {
		CPULoadParameters val = new CPULoadParameters();
		val.user = user - load.user;
		val.nice = nice - load.nice;
		val.system = system - load.system;
		val.idle = idle - load.idle;
		
		return val;
	}
	
	int getCPULoad() {
		long sum = user + nice + system + idle;
		if (sum == 0) {
			return 0;
		}
		// Example: user 30, nice 0, system 20, idle 50 gives sum 100, so idle is 50 and the load
		// is 50. Integer division truncates the idle share, so the load rounds up.
		return 100 - (int) (idle * 100L / sum);
	}
	
	static int getCPULoad(CPULoadParameters load1, CPULoadParameters load2) {
		return load2.diff(load1).getCPULoad();
	}

}
