package de.seldelia.infoman.io.linux.info;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.RuntimeInformation;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.Uptime;
import de.seldelia.infoman.io.linux.NativeInitUtil;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.kernel.KernelData;
import de.seldelia.infoman.io.linux.kernel.KernelUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * acquire information about the environment, operation system, processes, etc. of the linux system.
 * <p>
 * implemented functions:<br>
 *    - get installed Java VM<br>
 *    - get CPUinfo as key (property) value (entry) pairs<br>
 *    - get Operation System version<br>
 *    - get environment parameters and variables<br>
 *    - get actual CPU load of the system 
 */
public class EnvInfoImpl implements InfomanEnvInformation, Singleton {
   
   private static final Log log = LogFactory.getLog(EnvInfoImpl.class);
   
   /** file with CPU informations */
   private static final String CPU_INFO = "/proc/cpuinfo";
   
   private static final String STAT_FILE = "/proc/stat";
   
   /** execute external commands on the system */
   private ExecService execService;
   
   /** if executed in target target environment load and initialize native libraries. */
   static {
      if (NativeInitUtil.isTargetPlatform()) {
         NativeInitUtil.loadLibraries();
      }
      else {
         log.warn("native libraries not loaded");
      }
   }
   
   /**
    * environment informations from the system.
    * 
    * @throws Exception if exec service instance cannot be acquired
    */
   public EnvInfoImpl() throws Exception {
      if (PlatformUtil.isTargetPlatform()) {
         execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
      }
   }
   
   //---[ S E L F C H E C K   I F A C E ]------------------------------------------------------------------------------
   
   /**
    * get the actual averaged CPU parameters of the system.
    *
    * @param interval tick in ms
    * @return actual CPU load of the system in %
    */
   public int getCPULoad(final int interval) {
      if (log.isTraceEnabled()) {
         log.trace("getCPULoad(interval)");
      }
      try {
         final CPULoadParameters parameters = this.getCPULoadParameters();
         
         try {
            Thread.sleep(interval);
         }
         catch (InterruptedException e) {
         }
         
         return (this.getCPULoadParameters().diff(parameters).getCPULoad());
      }
      catch (Exception ex) {
         log.error("getCPULoadAverage() runs into exception", ex);
         return (0);
      }
   }
   
   /**
    * get actual CPU load and sums it up for expired period.
    * 
    * @return current CPU load in %
    */
   public int getCPULoad() {
      if (log.isTraceEnabled()) {
         log.trace("getCPULoad()");
      }
      int cpuLoad = 0;
      try {
         final CPULoadParameters parameters = this.getCPULoadParameters();
         cpuLoad = parameters.getCPULoad();
      
      } catch (IOException ex) {
         log.error("can't get CPU load", ex);
      }
      if (log.isTraceEnabled()) {
         log.trace("getCPULoad() done");
      }
      return cpuLoad;
   }
   
   //---[ R E M O T E   I N F O R M A T I O N   S E R V I C E   I F A C E ]--------------------------------------------
   
   /**
    * get properties with CPU informations from /proc/cpuinfo.
    * 
    * @return properties with CPU informations.
    * @throws IOException if CPUinfo doesn't exists in Linux system
    */
   public Properties getCPUinfo() throws IOException {
      final String cpuInfo = FileUtils.readFileToString(new File(CPU_INFO));
      return (parseCPUinfo(cpuInfo));
   }
   
   public Properties getEnv() throws IOException {
      final Properties properties = new Properties();
      
      try {
         final File file = new File("/etc/release-notes.txt");
         if (file.exists()) {
            final BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
               properties.put("rootfs.version", reader.readLine());
            } finally {
               reader.close();
            }
            properties.put("rootfs", FileUtils.readFileToString(file));
         }
      } catch (IOException ex) {
         log.error("can't get rootfs version", ex);
      }
      
      properties.put("javavm.version", System.getProperty("java.vm.name") + " " + System.getProperty("mika.build.time"));
      StringBuffer buffer = new StringBuffer();
      
      for (final Enumeration en = System.getProperties().propertyNames(); en.hasMoreElements();) {
         final String key = (String)en.nextElement();
         
         buffer.append(key);
         buffer.append('=');
         buffer.append(System.getProperty(key));
         buffer.append('\n');
      }
      properties.put("javavm", buffer.toString());
      
      return (properties);
   }
   
   public Properties getHardware() throws IOException {
      final Properties properties = new Properties();
      
      properties.setProperty("MAC", getNICParameters("eth0").getProperty("HWaddr"));
      
      return (properties);
   }
   
   public String getOSVersion() throws IOException {
      return new KernelUtil().getKernelDataInfo().getVersion();
   }
   
   public String getParentProcessId() {
      return Integer.toString(getPPid());
   }
   
   public String getProcessId() {
      return Integer.toString(getPid());
   }
   
   public RuntimeInformation getRuntimeInformation() throws IOException {
      final CPULoadRunner runner = new CPULoadRunner();
      runner.interval = 1000;

      Thread thread = new Thread(DefaultThreadGroup.getSharedInstance(), runner);
      thread.start();
      
      RuntimeInformation runtimeInfo = new RuntimeInformation();

      final Uptime uptime = this.getUptime();
      runtimeInfo.setUptime(uptime.getUptimeStr());
      
      if( log.isTraceEnabled()) {
         log.trace("LoadAvag 1:" + uptime.getLoadAVGLastMinute());
         log.trace("LoadAvag 2:" + uptime.getLoadAVGFiveMinutes());
         log.trace("LoadAvag 3:" + uptime.getLoadAVGFifteenMinutes());
      }
      
      runtimeInfo.setLoadAverage(new int[] { 
         uptime.getLoadAVGLastMinute(), uptime.getLoadAVGFiveMinutes(), uptime.getLoadAVGFifteenMinutes()
      });
      
      try {
         thread.join();
    
         runtimeInfo.setCpuLoad(runner.load1.getCPULoad());
         runtimeInfo.setCpuLoadLastSecond(runner.load2.diff(runner.load1).getCPULoad());
      } catch (InterruptedException ex) {
         log.error("runs into", ex);
      }
      return (runtimeInfo);
   }
   
   public Uptime getUptime() throws IOException {
      final KernelUtil kernelUtil = new KernelUtil();
      final KernelData kernelData = kernelUtil.getKernelDataInfo();
      
      final Uptime result = new Uptime();

		// uptimestr
		int sec = 0, min =0, hour = 0;
      final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
      
      final Double uptime = new Double(kernelData.getUpTime());
      sec = (uptime.intValue()) % 60;
      min = (uptime.intValue() / 60) % 60;
      hour = (uptime.intValue() / 3600) % 60;

      result.setUptimeStr(formatter.format(new Date()) + " up " +
			 hour + ":" + min+ ":" + sec +
			 " , load average: " + kernelData.getCpuLoadOneMinute() + ", " + kernelData.getCpuLoadFiveMinute() + ", " + kernelData.getCpuLoadTenMinute());
      
      // uptime milli seconds
		result.setUptimeMS((int)(kernelData.getUpTime() * 1000));
		
      // loadAverag
		result.setLoadAVGLastMinute( (int)(kernelData.getCpuLoadOneMinute() * 100));
		result.setLoadAVGFiveMinutes( (int)(kernelData.getCpuLoadFiveMinute() * 100));
		result.setLoadAVGFifteenMinutes( (int)(kernelData.getCpuLoadTenMinute() * 100));
      
      return( result);
   }

   //---[ I N F O M A N   S E R V I C E   I F A C E ]------------------------------------------------------------------
   
   /**
    * no configuration is needed.
    * 
    * @param cfg alle configuration settings
    */
   public void initService(final Properties cfg) {
   }
   
   //---[ A C T I O N S ]----------------------------------------------------------------------------------------------
   
   /**
    * gets the configuration parameters for a given network interface device.
    * 
    * @param device network interface.
    * @return network interface configuration
    * @throws IOException if configuration of network device cannot be acquired
    */
   protected Properties getNICParameters(final String device) throws IOException {
      if (log.isTraceEnabled()) {
         log.trace("getNICParameters()");
      }
      ExecService.Response response = execService.executeResponse(new String[] {"ifconfig", device});
      return parseNICParameters(response.getStd());
   }
   
   protected native int getPPid() ;
   
   protected native int getPid() ;

   /**
    * parse CPUInfo string<br>
    * delimiter between property and value must be {@literal ": "}.
    * @param cpuInfoStr CPUInfo string
    * @return parsed CPUInfo Properties
    */
   protected Properties parseCPUinfo(final String cpuInfoStr) {
      final StringTokenizer cpuInfo = new StringTokenizer(cpuInfoStr, "\n");
      final Properties properties = new Properties();
      
      while (cpuInfo.hasMoreTokens()) {
         final String pair = cpuInfo.nextToken();
         final int index = pair.indexOf(":");
         if (index < 0) {
            continue;
         }
         final String key = pair.substring(0, index).trim();
         final String value = pair.substring(Math.min(index + 2, pair.length()));
         properties.put(key, value);
      }
      return (properties);
   }
   
   protected Properties parseNICParameters(final String response) {
      final Properties properties = new Properties();
      final StringTokenizer tokenizer = new StringTokenizer(response);
      properties.setProperty("device", tokenizer.nextToken());
      while (tokenizer.hasMoreTokens()) {
         final String key = tokenizer.nextToken();
         if (key.equals("HWaddr")) {
            properties.setProperty("HWaddr", tokenizer.nextToken());
         }
      }
      return (properties);
   }
   
   private CPULoadParameters getCPULoadParameters() throws IOException {
      final CPULoadParameters parameters = new CPULoadParameters();
      try {
         final String fileAsString = FileUtils.readFileToString(new File(EnvInfoImpl.STAT_FILE));
         final StringTokenizer loadSt = new StringTokenizer(fileAsString);
         int tokenNumber = 0, index = 0;
         
         while (loadSt.hasMoreTokens()) {
            final String loadParameter = loadSt.nextToken();
            if (tokenNumber > 0 && tokenNumber < 5) {
               final long value = Long.parseLong(loadParameter);
               switch (index) {
               case 0:
                  parameters.user = value;
                  break;
               case 1:
                  parameters.nice = value;
                  break;
               case 2:
                  parameters.system = value;
                  break;
               case 3:
                  parameters.idle = value;
                  break;
               default:
                  log.error("getParsedLoadParameters() unkown");
                  break;
               }
               ++index;
            }
            ++tokenNumber;
         }
      } catch (IOException ex) {
         if( log.isErrorEnabled()) {
             log.error("File '" + EnvInfoImpl.STAT_FILE + "' doesn't exists! ", ex);
         }
      }
      return (parameters);
   }

   /**
    * parallel running tread for get CPU load
    */
   class CPULoadRunner implements Runnable {
      
      CPULoadParameters load1, load2;
      int interval;
      
      public void run() {
         try {
            load1 = getCPULoadParameters();
            Thread.sleep(interval);
            load2 = getCPULoadParameters();
         } catch (Exception ex) {
            log.error("runs into", ex);
         }
      }
   };
}
