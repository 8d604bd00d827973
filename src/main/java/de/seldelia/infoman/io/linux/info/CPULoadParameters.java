package de.seldelia.infoman.io.linux.info;

import org.apache.commons.lang.builder.ToStringBuilder;

class CPULoadParameters {
   long user, nice, system, idle;
   
   public String toString() {
      ToStringBuilder sb = new ToStringBuilder(this);
      sb.append("user", user);
      sb.append("nice", nice);
      sb.append("system", system);
      sb.append("idle", idle);
      return( sb.toString());
   }
   
   /**
    * calculates the difference between two CPU load parameter sets.
    *
    * @param load previous CPU load set
    * @return set of load parameter differerences
    */
   CPULoadParameters diff(final CPULoadParameters load) {
      final CPULoadParameters val = new CPULoadParameters();
      val.user = this.user - load.user;
      val.nice = this.nice - load.nice;
      val.system = this.system - load.system;
      val.idle = this.idle - load.idle;
      return val;
   }
   
   /**
    * calculates the CPU load from this parameter set.
    *
    * @return CPU load in %
    */
   int getCPULoad() {
      return (int) (100 - idle * 100L / ((long) user + nice + system + idle));
   }
   
   /**
    * calculates the CPU load from two parameter sets.
    *
    * @param load1 first CPU loadset 
    * @param load2 second CPU loadset 
    * @return CPU load in %
    */
   static int getCPULoad(final CPULoadParameters load1, final CPULoadParameters load2) {
      return (load2.diff(load1).getCPULoad());
   }
}
