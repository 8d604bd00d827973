package de.seldelia.infoman.io.linux.comm.impl;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.HealthReportUtil;
import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.linux.comm.ChannelWorkaround;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerSender;
import de.seldelia.infoman.io.linux.comm.channel.ChannelUtil;
import de.seldelia.infoman.io.linux.comm.channel.EthernetChannel;
import de.seldelia.infoman.io.linux.comm.channel.IPsecChannel;
import de.seldelia.infoman.io.linux.comm.channel.NoneChannel;
import de.seldelia.infoman.io.linux.comm.channel.OpenVPNChannel;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPRSChannel;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPSEnableException;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GPSException;
import de.seldelia.infoman.io.linux.comm.channel.wifi.WifiChannel;
import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;
import de.seldelia.util.MapUtil;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.lang.OneTimeChangeableMutableBoolean;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Linux network communication management.
 */
public class CommunicationManagerImpl implements CommunicationManagerSender, CommunicationManagerControl, Runnable, InfomanCommunicationListener {

  // ======================================= constants =========================================

  /** Logging. */
  private static final Log log          = LogFactory.getLog(CommunicationManagerImpl.commManagerImplClass == null ? (CommunicationManagerImpl.commManagerImplClass = classForName("de.seldelia.infoman.io.linux.comm.impl.CommunicationManagerImpl")) : CommunicationManagerImpl.commManagerImplClass);

  /**
   * Default communication wait timeout in milliseconds.
   */
  static final int    DEFAULT_COMM_WAIT_TIMEOUT                  = 60000;

  // ======================================= globals ===========================================

  /**
   * instance counter.<br>
   * to create an individual thread name.<br>
   */
  private static int  instanceCount                              = 0;

  /**
   * retry interval after a problem.<br>
   * Milliseconds.<br>
   */
  private static final int   DEFAULT_RETRY_INTERVAL_IF_PROBLEM      = 30000;

  /**
   * retry interval after all operations successful.<br>
   * Milliseconds.<br>
   */
  private static final int   DEFAULT_RETRY_INTERVAL_IF_EVERTHING_OK = 300000;

  /**
   * Default wait timeout for the stopping of the communication thread.
   */
  private static final int   DEFAULT_STOP_JOIN_TIMEOUT              = 60000;

  /** Synchronization object for object synchronization. */
  final Object              communicationIsAllowedSync    = new Object();

  /**
   * the active communication channel.<br>
   * Can be null.
   */
  CommunicationChannel               activeChannel;

  /**
   * the default communication channel.<br>
   */
  CommunicationChannel               defaultChannel;

  /**
   * the fallback channel.<br>
   */
  CommunicationChannel               fallbackChannel;

  /**
   * The fallback channel is properly avaible.<br>
   */
  volatile boolean                  fallbackChannelAvailable;

  /** communication thread. */
  Thread                    thread;

  /**
   * Flag signalize that the communication is allowed.<br>
   * If is true hen the <tt>connect</tt> can be called.<br>
   */
  volatile boolean                  communicationIsAllowed                  = false;

  /**
   * Execute GPS reset workaround.<br>
   */
  volatile boolean                  executeGPSreset;

  /** Stop communication thread. */
  volatile boolean                  stop;

  /** Switch on GPS module. */
  volatile boolean                  switchOnGPSModule;

  /** Timeout for wait, when communication is not allowed in milliseconds. */
  int                       communicationWaitTimeout             = DEFAULT_COMM_WAIT_TIMEOUT;

  /** current communication error counter. */
  int                       errorCounter;

  /** Milliseconds. */
  int                       retryIntervalIfEverthingOk           = DEFAULT_RETRY_INTERVAL_IF_EVERTHING_OK;

  /** Milliseconds. */
  int                       retryIntervalIfProblem               = DEFAULT_RETRY_INTERVAL_IF_PROBLEM;

  // ========================================= members =========================================

  /**
   * The communication channels.<br>
   * Mapping key -> {@link CommunicationChannel} object
   */
  private final Map         channels                      = new HashMap();

  /**
   * pending workaround.<br>
   * Somebody call executeWorkaround, to execute in the communication thread loop
   * (to synchronize workarounds with other connect/disconnect calls).<br>
   */
  private ChannelWorkaround            pendingWorkaorund;

  /** current standby option map. */
  private volatile Map      options;

  /**
   * registered listener to signalize communication process.<br>
   * Type: {@link InfomanCommunicationListener}
   */
  private final Set         listeners                     = new HashSet();

  /** gps configured?. */
  private boolean           gpsConfigured;

  /** debug mode configured? */
  private boolean           ignoreSpecialCommunicationExceptionHandling;

  /** current retry timeout. */
  private int               retryTimeout                  = DEFAULT_RETRY_INTERVAL_IF_PROBLEM;

  /** cache current link quality. */
  private int               currentLinkQuality;

  /**
   * retry loop thresold.<br>
   */
  private static final int  RETRY_COUNTER_THRESHOLD               = 2;

  /** time of the last test loop iteration. */
  private volatile long     lastTestLoopTime;

  /** retry channel availablitity checks. */
  private final OneTimeChangeableMutableBoolean retry                           = new OneTimeChangeableMutableBoolean();

  /** retry counter. */
  private int               retryCounter;

  /**
   * This is the number of switchToBestChannel calls between forced default-route updates.
   */
  private static final int  DEFAULT_FORCE_DEFAULT_ROUTE_UPDATE = 20;

  /**
   * force the setup of the defalt routes.<br>
   * This counter is counted down from the default value with each test loop call.<br>
   * If the counter reaches 0, the defalt route setup will be forced.<br>
   */
  private volatile int      forceDefaultRouteUpdateCounter = DEFAULT_FORCE_DEFAULT_ROUTE_UPDATE;

  /** cached class reference used for the logger. */
  static Class commManagerImplClass;

  // =========================================== code ==========================================

  /**
   * {@inheritDoc}.<br>
   */
  public void addInfomanCommunicationListener(final InfomanCommunicationListener listener) {
    // Only the channels registered now receive the listener.
    for(Iterator it = channels.values().iterator(); it.hasNext(); ) {
      CommunicationChannel channel = (CommunicationChannel) it.next();
      channel.addInfomanCommunicationListener(listener);
    }
    
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void beforeDisconnect(final String channelName) {
    // nothing to do
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void communicationError(final Throwable ex) {
    // nothing to do
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void communicationInformation(final String channelName, final String msg) {
    // nothing to do
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void configure(final Properties configuration) throws IOException {
    log.trace("configure()");

    // All three intervals are in milliseconds.
    communicationWaitTimeout = ConfigParserUtil.getInteger(configuration, "network.comm.waitForCommunication", DEFAULT_COMM_WAIT_TIMEOUT);
    retryIntervalIfEverthingOk = ConfigParserUtil.getInteger(configuration, "network.comm.retryTimeoutIfOk", DEFAULT_RETRY_INTERVAL_IF_EVERTHING_OK);
    retryIntervalIfProblem = ConfigParserUtil.getInteger(configuration, "network.comm.retryTimeoutIfProblem", DEFAULT_RETRY_INTERVAL_IF_PROBLEM);
    ignoreSpecialCommunicationExceptionHandling = ConfigParserUtil.parseBoolean(configuration.getProperty("network.gsm.debug"));
    DNSResolverUtil.init(configuration);

    // This runs last, because it throws on an unknown network.dev after the intervals are already
    // set.
    configureChannels(configuration);

    log.trace("configure() - done");
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void connected(final String channelName, final InetAddress inetAddress) {
    // new connection -> new test loop -> notify test loop
    synchronized (this) {
      // This wakes the test loop from its timed wait so a new pass starts at once.
      notifyAll();
    }
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void connectionError(final String channelName, final IOException ex) {
    // nothing to do
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void disconnected(final String channelName) {
    // connection lost -> new test loop -> notify test loop
    synchronized (this) {
      notifyAll();
    }
  }

  /**
   * {@inheritDoc}.<br>
   */
  public synchronized void executeWorkaround(final ChannelWorkaround workaround) {
    // Only one workaround is held. A second call before the loop runs the first one replaces it.
    this.pendingWorkaorund = workaround;
    // new test loop step -> notify test loop
    notifyAll();
  }  

  /**
   * {@inheritDoc}.<br>
   */
  public void executeWorkaroundBlocking(final ChannelWorkaround workaround) {
    // The caller takes this monitor before handing the workaround to the loop. The loop's
    // notifyAll in executePendingWorkaround needs the same monitor, so it cannot fire before
    // wait() below has released it. An interrupt ends the wait before the workaround has run.
    synchronized (workaround) {
      executeWorkaround(workaround);
      try {
        workaround.wait();
      } catch (final InterruptedException ex) {
        // ignore
      }
    }
  }

  /**
   * {@inheritDoc}.<br>
   */
  public CommunicationChannel getActiveChannel() {
    return this.activeChannel;
  }

  /**
   * {@inheritDoc}.<br>
   */
  public CommunicationChannel getChannel(final String channelName) {
    CommunicationChannel channel = (CommunicationChannel) this.channels.get(channelName);
    // "wlan" is accepted as an alias for the "wifi" entry.
    if (channel == null && channelName.equals("wlan")) {
      channel = (CommunicationChannel) this.channels.get("wifi");
    }
    return channel;
  }

  /**
   * {@inheritDoc}.<br>
   */
  public CommunicationManagerSender getSender() {
    return this;
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void initStandby() {
    initStandby(null);
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void initStandby(final Map options) {
    // put all communication channels into standby
    for(Iterator it = this.channels.values().iterator(); it.hasNext(); ) {
      CommunicationChannel channel = (CommunicationChannel) it.next();

      // Options are keyed by channel name. Null options give each channel null.
      Map channelOptions = getChannelOptions(channel, options);

      // A failure on one channel is logged so the remaining channels still enter standby.
      try {
        channel.initStandby(channelOptions);
      } catch (final Exception ex) {
        log.error("initStandby()", ex);
      }
    }    
  }

  /**
   * {@inheritDoc}.<br>
   */
  public boolean isCommunicationAllowed() {
    return this.communicationIsAllowed;
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void removeInfomanCommunicationListener(final InfomanCommunicationListener listener) {
    for(Iterator it = this.channels.values().iterator(); it.hasNext(); ) {
      CommunicationChannel channel = (CommunicationChannel) it.next();
      channel.removeInfomanCommunicationListener(listener);
    }
    
    synchronized (listeners) {
      listeners.remove(listener);
    }    
  }

  /**
   * report communication problem<br>
   */
  public synchronized void reportCommunicationProblem(final Throwable ex) {
    // Only reportCommunicationSuccesful resets this counter. The workaround thresholds are
    // measured against it.
    this.errorCounter++;

    // in case of communication problems do not block during fallback channel active
    if (isNecessaryToForbidCommunicaiton()) {
      forbidCommunication("ext");
    }

    if (log.isTraceEnabled()) {
      log.trace("reportCommunicationProblem() errorCounter: " + this.errorCounter);
    }

    specialCommunicationExceptionHandling(ex);

    // new test loop step -> notify test loop
    notifyAll();

    // Listeners are called while this object's monitor is held.
    fireCommunicationProblem(ex);
  }

  protected boolean isNecessaryToForbidCommunicaiton() {
    if (this.fallbackChannel == null) {
      return true;
    }
    else if (this.activeChannel == this.fallbackChannel && this.fallbackChannelAvailable && this.errorCounter == 1) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * {@inheritDoc}.<br>
   */
  public synchronized void reportCommunicationSuccesful(final int size) {
    this.errorCounter = 0;
    fireSuccessfulTransmission(size);
  }

  /**
   * communication thread.
   */
  public void run() {
    log.debug("started");

    do {
      log.trace("test loop");

      this.lastTestLoopTime = System.currentTimeMillis();

      try {
        // reset communication problem, if it is necessary for the next communication attempt
        log.trace("check channels (fast)");
        // This first pass settles allow or forbid before the workarounds and reconnects run. The
        // second pass below re-evaluates after those steps may have changed which channel is
        // usable.
        if (switchToBestChannel()) {
          allowCommunication();
        }
        else {
          forbidCommunication("test(fast)");
        }
        this.resetDisconnectWorkaround();
        this.connectAllChannels();

        log.trace("check channels");
        if (switchToBestChannel()) {
          allowCommunication();
        }
        else {
          forbidCommunication("test");
        }

        // A pending workaround skips the wait so the next pass runs it at once. continue still
        // tests the stop flag.
        if (this.getPendingWorkaround() != null) {
          continue;
        }

        // Retry is set when any connect attempt failed. The first two failing passes in a row run
        // again without waiting; from the third on, the problem interval applies. With the
        // defaults, counter 0 gives 0, counter 1 gives 0, and counter 2 gives 30000 ms. One pass
        // with no failed connect resets the counter.
        if (this.retry.booleanValue()) {
          if (this.retryCounter < RETRY_COUNTER_THRESHOLD) {
            this.retryTimeout = 0;
          }
          else {
            this.retryTimeout = this.retryIntervalIfProblem;
          }
          this.retryCounter++;
        }
        else {
          this.retryCounter = 0;
        }
        
        // if the retry timeout is not greater than 0, ignore wait.
        if (this.retryTimeout <= 0) {
          // A zero timeout skips the wait. The loop still ends on stop through the while
          // condition.
          continue;
        }

        try {
          // The stop check and the wait share this monitor. stop() sets the flag and then notifies
          // under the same monitor, so a stop arriving after the check still wakes this wait.
          synchronized (this) {
            if (this.stop == false) {
              if (log.isTraceEnabled()) {
                log.trace("wait " + this.retryTimeout);
              }
              wait(this.retryTimeout);
            }
            else {
              shutdownAllChannels(this.options);
              return;
            }
          }
        } catch (final InterruptedException ex) {
          log.error("runs into", ex);
        }
      } catch (final Throwable ex) {
        // Any Throwable is logged so that one failing pass does not end the communication thread.
        log.error("test loop runs into", ex);
      }
      
    } while (this.stop == false);

    shutdownAllChannels(this.options);
    
    log.trace("leave");    
  }

  /**
   * force the re-check of all communication channels.<br>
   * The best route will be set and further workarounds could be started.<br>
   * This method do not parse the connectivity. This method should be called,
   * when the connectivity state changes and therefore other COM channel could be selected.<br>
   */
  public synchronized void check() {
    // A counter of 0 makes the next switchToBestChannel force a route update.
    this.forceDefaultRouteUpdateCounter = 0;

    // new test loop step -> notify test loop
    notifyAll();
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void start() {
    log.trace("start()");

    this.stop = false;

    // This clears options left over from an earlier stop(Map).
    this.options = null;

    this.thread = new Thread(DefaultThreadGroup.getSharedInstance(), this, "CommunicationManager-" + getInstanceCount());
    // A daemon thread does not keep the JVM alive. Names run "CommunicationManager-0", "-1" and so
    // on.
    this.thread.setDaemon(true);
    this.thread.start();

    log.trace("start() done");
  }

  /**
   * {@inheritDoc}.<br>
   */
  public long getLastTestLoopTime() {
    // An IllegalStateException is thrown once the loop thread has ended.
    if (this.thread.isAlive()) {
      return this.lastTestLoopTime;
    }
    else {
      throw new IllegalStateException("test loop therad not active!");
    }
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void stop() {
    stop(null);
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void stop(final Map options) {
    log.trace("stop()");

    // Options are stored before the stop flag is set, so the loop sees them when it shuts the
    // channels down.
    this.options = options;

    // stop communication thread
    this.stop = true;

    // new test loop step -> notify test loop
    synchronized (this) {
      this.notifyAll();
    }

    try {
      // The join is bounded to 60 s, so stop() can return while the loop is still inside a
      // connect.
      this.thread.join(DEFAULT_STOP_JOIN_TIMEOUT);
    } catch (final InterruptedException ex) {
      // ignore
      log.error("runs into", ex);
    }

    log.trace("stop() done");
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void successfulTransmission(final int size) {
    // nothing to do
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void waitUntilCommunicationIsAllowed() {
    log.trace("waitUntilCommunicationIsAllowed()");

    long startWait = 0L;
    try {
      synchronized (this.communicationIsAllowedSync) {
        // The wait happens at most once and for at most communicationWaitTimeout ms. The method
        // may return while communication is still forbidden.
        if (this.communicationIsAllowed == false) {
          log.trace("waitUntilCommunicationIsAllowed() - wait");

          if (log.isTraceEnabled()) {
            startWait = System.currentTimeMillis();
          }
          this.communicationIsAllowedSync.wait(this.communicationWaitTimeout);
        }
      }
    } catch (final InterruptedException ex) {
      // ignore
      log.error("waitUntilCommunicationIsAllowed()", ex);
    }

    if (log.isTraceEnabled()) {
      long duration = 0L;
      // startWait stays 0 when no wait happened or trace is off, and the logged duration is then
      // 0.
      if (startWait > 0) {
        duration = (System.currentTimeMillis() - startWait);
      }
      log.trace("waitUntilCommunicationIsAllowed() - done; duration: " + duration);
    }
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void wakeupAfterStandby() {
    this.wakeupAfterStandby(null);
  }

  /**
   * {@inheritDoc}.<br>
   */
  public void wakeupAfterStandby(final Map options) {
    for(Iterator it = this.channels.values().iterator(); it.hasNext(); ) {
      CommunicationChannel channel = (CommunicationChannel) it.next();

      Map channelOptions = getChannelOptions(channel, options);

      try {
        channel.wakeupAfterStandby(channelOptions);
      } catch (final Exception ex) {
        log.error("wakeupAfterStandby()", ex);
      }
    }
  }

  /**
   * register a new communication channel.<br>
   * @param name key for register
   * @param channel the channel to register
   */
  protected void addChannel(final String name, final CommunicationChannel channel) {
    if (log.isTraceEnabled()) {
      log.trace("addChannel() '" + name + "' " + channel);
    }
    // A repeated name replaces the earlier channel.
    this.channels.put(name, channel);
  }

  /**
   * allow access and set retry timeout to value for normal operation.<br>
   */
  protected void allowCommunication() {
    synchronized (communicationIsAllowedSync) {
      log.trace("communication is allowed");

      this.communicationIsAllowed = true;
      // This wakes callers blocked in waitUntilCommunicationIsAllowed. The retry logic in run may
      // still override the timeout for this pass.
      this.communicationIsAllowedSync.notifyAll();
      this.retryTimeout = this.retryIntervalIfEverthingOk;
    }    
  }

  /**
   * configure all available communication channels.<br>
   * @param configuration configuration parameter
   */
  protected void configureChannels(final Properties configuration) {
    log.trace("configureChannels");

    // init channels
    this.channels.clear();
    
    // network.dev must be set, otherwise equals throws. "none" and "store" register a NoneChannel
    // under that name.
    final String dev = configuration.getProperty("network.dev");    
    if (dev.equals("none") || dev.equals("store")) {
      addChannel(dev, new NoneChannel(this));
    }

    // add wifi channel
    if (WifiChannel.isWifiConfigured(configuration)) {
      addChannel("wifi", new WifiChannel(this));
    }
    else {
      try {
        // This channel is configured but never registered, so it takes no part in connect, routing
        // or shutdown.
        new WifiChannel(this).configure(configuration);
      } catch (final IOException ex) {
        if (log.isErrorEnabled()) {
          log.error("configure() runs during init wifi into", ex);
        }
      }
    }

    // add ethernet channel
    addChannel("eth", new EthernetChannel(this));

    this.gpsConfigured = ConfigParserUtil.parseBoolean(configuration.getProperty("infoman.geo"));
    if (GPRSChannel.isGPRSConfigured(configuration)) {
      final GPRSChannel channel = new GPRSChannel(this);
      // GPRS is on demand only when it is neither default nor fallback and geo is enabled. For
      // example, dev=wifi, no fallback and infoman.geo=true gives an on-demand channel.
      // connectChannel skips on-demand channels.
      channel.setOnDemand(dev.equals("gprs") == false && isFallbackConfigured(configuration) == false && this.gpsConfigured);
      addChannel("gprs", channel);
    }
    else {
      try {
        new GPRSChannel(this).configure(configuration);
      } catch (final IOException ex) {
        if (log.isErrorEnabled()) {
          log.error("configure() runs during remove gprs into", ex);
        }
      }
    }

    addChannel("ipsec", new IPsecChannel(this));
    
    addChannel("openvpn", new OpenVPNChannel(this));

    if (log.isTraceEnabled()) {
      log.trace("configureChannels() channels: " + this.channels.size());
    }
    
    // configure channels
    for(Iterator it = this.channels.values().iterator(); it.hasNext(); ) {
      CommunicationChannel channel = (CommunicationChannel) it.next();
      
      if (log.isTraceEnabled()) {
        log.trace("try to configure " + channel);
      }
      
      try {
        // If configure throws, the channel stays registered but this manager is not added as its
        // listener.
        channel.configure(configuration);
        channel.addInfomanCommunicationListener(this);
        
        if (log.isTraceEnabled()) {
          log.trace("configured " + channel);
        }
      } catch (final Exception ex) {
        if (log.isErrorEnabled()) {
          log.error("configure() runs during init " + channel + " into", ex);
        }
      }
    }

    // activate default channel
    this.defaultChannel = getChannel(dev);
    if (this.defaultChannel == null) {
      throw new IllegalArgumentException("unkown default communication channel '" + dev + "'");
    }

    // activate fallback channel
    if (isFallbackConfigured(configuration)) {
      // The fallback stays null when no gprs channel was registered, even if the fallback flag is
      // set.
      this.fallbackChannel = (CommunicationChannel) this.channels.get("gprs");
    }
    else {
      this.fallbackChannel = null;  
    }

    log.trace("configureChannels() - done");
  }

  /**
   * make new connections to established networks.<br>
   * This method call the <tt>connect</tt> method of each channel in the <tt>channels</tt> table.<br>
   */
  protected void connectAllChannels() {
    log.trace("connectAllChannels()");

    // The default is connected first, then the fallback, then the rest. Each failed connect feeds
    // into retry.
    this.retry.reset();
    this.retry.setValue(connectChannel(this.defaultChannel) == false);
    this.retry.setValue(connectChannel(this.fallbackChannel) == false);

    for(Iterator it = this.channels.values().iterator(); it.hasNext(); ) {
      CommunicationChannel channel = (CommunicationChannel) it.next();

      if (channel != this.defaultChannel && channel != this.fallbackChannel) {
        this.retry.setValue(connectChannel(channel) == false);
      }
    }

    log.trace("connectAllChannels() - done");
  }

  protected boolean connectChannel(final CommunicationChannel channel) {
    if (log.isTraceEnabled()) {
      log.trace("connectChannel() " + channel);
    }
    
    if (channel == null) {
      // An absent channel counts as success, so a missing fallback never causes a retry.
      return true;
    }

    try {
      // On-demand and already connected channels count as success without a connect call.
      if (channel.isOnDemand() == false && channel.isConnected() == false) {
        channel.connect();
      }
      return true;
    } catch (final IOException ex) {
      log.error("connectChannel()", ex);
      fireConnectionError(channel.getName(), ex);
      return false;
    }
  }

  /**
   * execute pending workaround.<br>
   */
  protected void executePendingWorkaround() {
    final ChannelWorkaround workaround = getPendingWorkaround();
    if (workaround != null) {

      // if the active channel is the workaround channel, forbid communication
      if (this.activeChannel != null && this.activeChannel == workaround.getChannel()) {
        forbidCommunication("testPW");
      }

      // Runs under the workaround's monitor, so a blocking caller is woken only by the notifyAll
      // in the finally block.
      synchronized (workaround) {
        try {
          workaround.run();
        } catch (final Exception ex) {
          log.error("resetDisconnectWorkaround() peding workaorund runs into", ex);
        }
        finally {
          synchronized (this) {
            // Cleared only if no newer workaround has replaced this one meanwhile, so a later
            // request is not dropped.
            if (this.pendingWorkaorund == workaround) {
              this.pendingWorkaorund = null;
            }
          }
          workaround.notifyAll();
        }
      }
    }
  }

  /**
   * forbid access to data transfer channel.<br>
   * @param callerId caller identification
   */
  protected void forbidCommunication(final String callerId) {
    synchronized (communicationIsAllowedSync) {
      if (log.isTraceEnabled()) {
        log.trace("communication is not allowed (" + callerId + ")");
      }
      this.communicationIsAllowed = false;
      // While communication is forbidden, the loop waits the problem interval, 30000 ms by
      // default.
      this.retryTimeout = this.retryIntervalIfProblem;
    }    
  }

  /**
   * parse channel options for <tt>channel</tt> out of all options <tt>options</tt>.<br>
   * @param channel the channel
   * @param options all communication channel options.<br>
   * If an value object {@link Map} are set for channel name, then this object are returned.<br>
   * This paramter can be <tt>null</tt>. In this case, <tt>null</tt> returned.<br>
   * @return null if no channel options values available for this channel.<br>
   */
  protected Map getChannelOptions(final CommunicationChannel channel, final Map options) {
    if (options == null) {
      return null;
    }

    return (Map) options.get(channel.getName());
  }

  protected synchronized ChannelWorkaround getPendingWorkaround() {
    return this.pendingWorkaorund;
  }

  /**
   * parse channel availability.<br>
   * @param channel the channel
   * @return true if avaialble
   */
  protected boolean isChannelAvailable(final CommunicationChannel channel) {
    if (channel == null) {
      return false;
    }

    try {
      // first connected?
      if (channel.isConnected() == false) {
        return false;
      }

      // signal quality?
      final int linkQuality = channel.getLinkQuality();
      // Only wifi quality is cached. It is used by reportActiveCommunicationChannel.
      if ("wifi".equalsIgnoreCase(channel.getName())) {
        // cache link quality for reporting
        this.currentLinkQuality = linkQuality;
      }

      // The test is strict: a link quality equal to the minimum counts as unavailable.
      return (linkQuality > channel.getMinimalLinkQuality());
    } catch (final IOException ex) {
      log.error("runs into", ex);
      return false;
    }
  }

  /**
   * Parse configuration and init with <tt>Fallback</tt> mode if we have WiFi and a fallback to GPRS.<br>
   * @param configuration configuration
   * @return true if <tt>Fallback</tt> is configured
   */ 
  protected boolean isFallbackConfigured(final Properties configuration) {
    // Fallback requires a configured wifi channel as well as the gprs fallback flag.
    return WifiChannel.isWifiConfigured(configuration) && ConfigParserUtil.parseBoolean(configuration.getProperty("infoman.network.gprsFallback"));
  }

  protected void removeActiveChannel() {
    this.activeChannel = null;
  }

  /**
   * report active communication channel to the WiFi COM channel.<br>
   */
  protected void reportActiveCommunicationChannel() {
    final CommunicationChannel channel = getChannel("wifi");

    if (channel != null) {
      // The report is "WifiChannelUsed:<true|false>:<quality>", for example
      // "WifiChannelUsed:true:42".
      if (this.activeChannel == channel) {
        // wifi is used for communication
        ((WifiChannel) channel).fireCommunicationInformation("WifiChannelUsed:true:" + this.currentLinkQuality);
      }
      else {
        ((WifiChannel) channel).fireCommunicationInformation("WifiChannelUsed:false:" + this.currentLinkQuality);
      }
    }
  }

  /**
   * "reset" or "disconnect" connections.<br>
   * The goal of this action is to ensure that a further connection attempt be successful. Therfore, it may be necessary to reset the
   * ressources on OS level for one or all communication channels.
   */
  protected void resetDisconnectWorkaround() {
    log.trace("resetDisconnectWorkaround()");

    // In debug mode only pending workarounds run. There is no reset, disconnect or GPS handling.
    if (this.ignoreSpecialCommunicationExceptionHandling) {
      executePendingWorkaround();
      return;
    }

    // 0. wait until workarounds are executed, if available
    executePendingWorkaround();

    // 1. current channel
    // 1a. stop open connections on OS level
    if (this.activeChannel != null) {
      try {
        // At most one workaround runs per pass. Reset is checked first, then disconnect, then the
        // channel's own workaround, all against the current error count.
        if (ChannelUtil.isWorkaroundNecessary(this.errorCounter, this.activeChannel.getErrorCountBeforeReset())) {
          HealthReportUtil.increaseCounter("healthreport." + this.activeChannel.getName() + ".resetWorkaround", 1);
          this.activeChannel.resetWorkaround();
        }
        else if (ChannelUtil.isWorkaroundNecessary(this.errorCounter, this.activeChannel.getErrorCountBeforeReconnect())) {
          HealthReportUtil.increaseCounter("healthreport." + this.activeChannel.getName() + ".disconnectWorkaround", 1);
          // force disconnect of the underlying network connecivity on system level
          this.activeChannel.disconnectWorkaround();
        }
        else {
          final boolean executed = this.activeChannel.executeWorkaround(this.errorCounter);
          if (executed) {
            HealthReportUtil.increaseCounter("healthreport." + this.activeChannel.getName() + ".executeWorkaround", 1);
          }
        }
      } catch (final IOException ex) {
        // ignore
        log.error("runs during disconnect/reset workaround into", ex);
      }
    }

    // 2. enable GPS module and switch on GPS feature, to ensure that the geo functions are available
    if (this.switchOnGPSModule || this.gpsConfigured) {
      log.trace("switchOnGPSModule");
      HealthReportUtil.increaseCounter("healthreport.gps.switchOnGPSModule", 1);
      try {
        final CommunicationChannel gprsChannel = getChannel("gprs");
        if (gprsChannel.isConnected() == false) {
          HealthReportUtil.increaseCounter("healthreport.gps.setEnableHardware", 1);
          gprsChannel.setEnableHardware(true);
        }
        HealthReportUtil.increaseCounter("healthreport.gps.switchOnGPSModule.successful", 1);
      } catch (final Exception ex) {
        HealthReportUtil.increaseCounter("healthreport.gps.switchOnGPSModule.failed", 1);
        log.error("runs during enable GPS module into", ex);
      }
      finally {
        // The flag is cleared even on failure, so one report triggers one attempt.
        this.switchOnGPSModule = false;
      }
    }

    // 3. disconnect and disable GPRS channel if switch is activated (GPS problems)
    if (this.executeGPSreset) {
      log.trace("execute GPS module reset workaround");
      HealthReportUtil.increaseCounter("healthreport.gps.executeGPSreset", 1);

      final CommunicationChannel gprsChannel = getChannel("gprs");
      try {
        gprsChannel.disconnect();
        HealthReportUtil.increaseCounter("healthreport.gps.gprsDisconnect", 1);
      } catch (final IOException ex) {
        HealthReportUtil.increaseCounter("healthreport.gps.gprsDisconnect.failed", 1);
        log.error("resetDisconnectWorkaround() runs during gps problem handling into", ex);
      }

      finally {
        // The flag is cleared first, and the hardware is disabled even when the disconnect failed.
        this.executeGPSreset = false;

        try {
          HealthReportUtil.increaseCounter("healthreport.gps.reset.HWfalse", 1);
          gprsChannel.setEnableHardware(false);
        } catch (final IOException ex) {
          HealthReportUtil.increaseCounter("healthreport.gps.reset.HWfalse.failed", 1);
          log.error("resetDisconnectWorkaround() runs during switch of gps into", ex);
        }

        log.trace("execute GPS module reset workaround - done");
      }
    }
  }

  /**
   * switch communication to best available channel.<br>
   * @return true if one available channel has set as active.
   */
  protected boolean switchToBestChannel() {
    final boolean defaultAvailable = isChannelAvailable(this.defaultChannel);
    boolean fallbackAvailable = false;
    boolean channelChanged = false;
    boolean forceDefaultRouteUpdate = false;

    // should the default route be force?
    this.forceDefaultRouteUpdateCounter--;
    if (this.forceDefaultRouteUpdateCounter <= 0) {
      forceDefaultRouteUpdate = true;
      this.forceDefaultRouteUpdateCounter = DEFAULT_FORCE_DEFAULT_ROUTE_UPDATE;
    }

    // The fallback is probed only when the default is unavailable. Otherwise
    // fallbackChannelAvailable keeps its previous value.
    if (defaultAvailable == false) {
      fallbackAvailable = isChannelAvailable(this.fallbackChannel);
      this.fallbackChannelAvailable = fallbackAvailable;

      if (fallbackAvailable) {
        channelChanged = setActiveChannel(this.fallbackChannel, true, forceDefaultRouteUpdate);
      }
    }
    else {
      channelChanged = setActiveChannel(this.defaultChannel, true, forceDefaultRouteUpdate);
    }

    if (channelChanged) {
      log.debug("channel/routing changed");
    }

    // The result is true when a channel is usable, even if setting its default route failed.
    return defaultAvailable || fallbackAvailable;
  }

  /**
   * set active channel.<br>
   * It is possible to update the default routing table multiple times.<br>
   * The setup of the default route table is made only, if necessary,
   * but there could be cases in which the default routing tabe must be updated
   * periodically.<br>
   * <tt>forceDefaultRouteUpdate</tt> will ensure that the routing table update
   * will happen immediately.<br>
   * @param channel the new active channel
   * @param disconnectOnError disconnect <tt>fallbackChannel</tt> after an routing problem?
   * @param forceDefaultRouteUpdate update the setDefaultRoute call, if this channel ist already set as activ on
   * @return result of the setDefaultRoute call
   */
  protected boolean setActiveChannel(final CommunicationChannel channel, final boolean disconnectOnError, final boolean forceDefaultRouteUpdate) {
    if (log.isTraceEnabled()) {
      log.trace("setActiveChannel() " + channel);
    }

    // Route setup is skipped for an unchanged active channel unless forced.
    if (forceDefaultRouteUpdate == false && this.activeChannel != null && this.activeChannel == channel) {
      return false;
    }

    boolean result = false;
    try {
      // set active channel name after the setDefaultRoute 
      // -> activeChannel cannot be used to detect, if a default route must be set or not.
      result = channel.setDefaultRoute();
      // Reached even when setDefaultRoute returns false. An exception leaves the previous active
      // channel in place.
      this.activeChannel = channel;
      if (result) {
        reportActiveCommunicationChannel();
      }
    } catch (final IOException ex) {
      log.error("runs during channel switch into", ex);
      // A routing failure disconnects the fallback channel, whichever channel failed.
      if (disconnectOnError && this.fallbackChannel != null) {
        try {
          this.fallbackChannel.disconnect();
        } catch (final IOException ex2) {
          log.error("runs during disconnect after routing problem into", ex2);
        }
      }
    }

    return result;
  }

  /**
   * shutdown all communication channels.<br>
   * @param options optional options.
   */
  protected void shutdownAllChannels(final Map options) {
    log.trace("shutdownAllChannels()");

    // disable all communication channels
    shutdownChannel(this.defaultChannel, options);
    shutdownChannel(this.fallbackChannel, options);

    for(Iterator it = this.channels.values().iterator(); it.hasNext(); ) {
      CommunicationChannel channel = (CommunicationChannel) it.next();

      if (channel != this.defaultChannel && channel != this.fallbackChannel) {
        shutdownChannel(channel, options);
      }
    }

    log.trace("shutdownAllChannels() - done");
  }

  /**
   * shutdown <tt>channel</tt>.<br>
   * @param channel channel
   * @param options communication options options.<br>
   * May be null.<br>
   * If set and the value <tt>ignoreDisconnect</tt> or <tt>ignoreHardwareDisable</tt> is set to <tt>true</tt>, then the
   * disconnect and/or {@link CommunicationChannel#setEnableHardware(boolean)} call is ignored.<br>
   */
  protected void shutdownChannel(final CommunicationChannel channel, final Map options) {
    if (channel == null) {
      return;
    }

    final Map channelOptions = getChannelOptions(channel, options);

    try {
      if (MapUtil.isValueSet(channelOptions, "ignoreDisconnect", Boolean.TRUE)) {
        log.trace("ignore disconnect " + channel.toString());
      }
      else {
        channel.disconnect();
      }
    } catch (final IOException ex) {
      log.error("shutdownChannel()", ex);
    }
    finally {
      // Hardware is disabled in finally, so it happens even when the disconnect throws.
      try {
        if (MapUtil.isValueSet(channelOptions, "ignoreHardwareDisable", Boolean.TRUE)) {
          log.trace("ignore disable " + channel.toString());
        }
        else {
          channel.setEnableHardware(false);
        }
      } catch (final Exception ex) {
        log.error("shutdownChannel()", ex);
      }
    }
  }

  /**
   * Handle COM errors.<br>
   * This method is intended to take special actions to achieve a reconnect.<br> 
   * @param ex report exception
   */
  protected void specialCommunicationExceptionHandling(final Throwable ex) {
    if (this.ignoreSpecialCommunicationExceptionHandling) {
      return;
    }

    log.trace("specialCommunicationExceptionHandling()");

    // This is tested before GPSException, so an exception matching both only sets
    // switchOnGPSModule.
    if (ex instanceof GPSEnableException) {
      this.switchOnGPSModule = true;
    }
    else if (ex instanceof GPSException) {
      this.executeGPSreset = true;
    }
  }

  private static synchronized int getInstanceCount() {
    // Post-increment, so the first instance gets 0.
    return instanceCount++;
  }

  private Set copyListeners() {
    synchronized (this.listeners) {
      // Listeners are copied under the lock so they can be added or removed while a notification
      // is running.
      if (this.listeners.isEmpty() == false) {
        return new HashSet(this.listeners);
      }
    }

    // This is a shared immutable set and must not be modified.
    return Collections.EMPTY_SET;
  }

  private void fireCommunicationProblem(final Throwable ex) {
    final Set listenersToNotify = copyListeners();
    for(Iterator it = listenersToNotify.iterator(); it.hasNext(); ) {
      InfomanCommunicationListener listener = (InfomanCommunicationListener) it.next();
      try {
        listener.communicationError(ex);
      }
      catch (final Throwable ex2) {
        log.error("runs into", ex2);
      }
    }
  }

  private void fireConnectionError(final String channelName, final IOException ex) {
    final Set listenersToNotify = copyListeners();
    for(Iterator it = listenersToNotify.iterator(); it.hasNext(); ) {
      InfomanCommunicationListener listener = (InfomanCommunicationListener) it.next();
      try {
        listener.connectionError(channelName, ex);
      }
      catch (final Throwable ex2) {
        log.error("runs into", ex2);
      }
    }
  }

  private void fireSuccessfulTransmission(final int size) {
    final Set listenersToNotify = copyListeners();
    for(Iterator it = listenersToNotify.iterator(); it.hasNext(); ) {
      InfomanCommunicationListener listener = (InfomanCommunicationListener) it.next();
      try {
        listener.successfulTransmission(size);
      }
      catch (final Throwable ex2) {
        log.error("runs into", ex2);
      }
    }
  }

  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (final ClassNotFoundException ex) {
      // The checked exception is turned into an Error so the static logger initializer can call
      // this.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
