/*
 * Reads the kernel's per-device network statistics through NetUtil and makes them cumulative
 * across counter restarts. It publishes each device's statistic into Main.blackboard under the
 * prefix plus the device name. Updates come from the Main.timer schedule and from the connected
 * and beforeDisconnect callbacks. oldStatistics, carriedStatistics and lastTransmitBytes hold
 * state between updates, and update is synchronized so the timer thread and callbacks do not
 * interleave. The most recently constructed task is reachable through getInstance.
 */
package de.seldelia.infoman.impl.io.comm;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanCommunicationListener;
import de.seldelia.infoman.io.linux.comm.CommunicationManagerControl;
import de.seldelia.infoman.io.linux.kernel.NetUtil;
import de.seldelia.infoman.io.linux.kernel.NetworkDeviceStatistic;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helps to measure the data volume, received via all NetworkInterfaces of this system.
 */
public class DatavolumeMeasurementTask extends TimerTask implements InfomanCommunicationListener {
	
	private static final Log log = LogFactory.getLog(DatavolumeMeasurementTask.class);
	private static final String HEALTH_REPORT_MEASURERATE_KEY = "network.healthreport.measurerate";
	private static final String HEALTH_REPORT_PREFIX_KEY = "network.healthreport.prefix";

	/**
	 * Assigned at the end of every constructor call, so getInstance returns the latest task, or
	 * null before any exists; TrafficQuotaHandler.init depends on it.
	 */
	private static DatavolumeMeasurementTask INSTANCE;
	
	protected NetUtil netUtil;
	/**
	 * Device name to NetworkDeviceStatistic from the last update, already including any carried
	 * totals; null before the first update and after resetStatistics().
	 */
	private Map oldStatistics;
	private String blackboardPrefix;
	/**
	 * Per device, the accumulated statistic captured just before the most recent counter restart;
	 * it is added onto every later reading until another restart replaces it.
	 */
	private Map carriedStatistics = new HashMap();
	/**
	 * Per device, the raw kernel transmit byte counter of the last reading, stored before any
	 * carry is added.
	 */
	private Map lastTransmitBytes = new HashMap();
	
	public DatavolumeMeasurementTask(CommunicationManagerControl commManager, Properties properties) {
		log.trace("Create DatavolumeMeasurementTask");
		netUtil = new NetUtil();
		if(commManager != null){
			commManager.addInfomanCommunicationListener(this);
		}
		// The prefix always ends in a dot, e.g. the default gives "healthreport.eth0". A missing
		// rate means 60000 ms, a non-numeric one throws NumberFormatException, and the first run
		// is immediate. Without properties nothing is scheduled and keys are bare device names.
		if(properties != null){
			blackboardPrefix = new StringBuffer().append(properties.getProperty(HEALTH_REPORT_PREFIX_KEY, "healthreport")).append(".").toString();
			int period = Integer.parseInt(properties.getProperty(HEALTH_REPORT_MEASURERATE_KEY, "60000"));
			Main.timer.schedule(this, 0, period);
		}else{
			blackboardPrefix = "";
		}
		INSTANCE = this;
	}
	
	public static DatavolumeMeasurementTask getInstance(){
		return INSTANCE;
	}
	
	/**
	 * Update the data volume before the device gets disconnected.
	 */
	public void beforeDisconnect(String channelName) {
		update();
	}

	public void communicationError(Throwable ex) {
		//nothing to do
	}

	public void communicationInformation(String channelName, String msg) {
		//nothing to do
	}

	public void connected(String channelName, InetAddress inetAddress) {
		update();
	}

	public void connectionError(String channelName, IOException ex) {
		//nothing to do
	}

	public void disconnected(String channelName) {
		//nothing to do
	}

	/**
	 * With the default prefix, "wlan" gives "healthreport.eth1" and "gprs" gives "ppp0" after the
	 * prefix. The key is built whether or not the device was ever measured.
	 */
	public String GetBlackboardItem(String deviceName){
		String devName;
		if(deviceName.equals("wlan")){
			devName = "eth1";
		}else if(deviceName.equals("gprs")){
			devName = "ppp0";
		}else{
			devName = deviceName;
		}
		return new StringBuffer().append(blackboardPrefix).append(devName).toString();
	}
	
	/**
	 * Needs an earlier update that saw the device, otherwise a NullPointerException follows;
	 * lastTransmitBytes keeps its entry.
	 */
	public void resetStatistics(String device){
		NetworkDeviceStatistic deviceStatistic = (NetworkDeviceStatistic) oldStatistics.get(device);
		deviceStatistic.reset();
		carriedStatistics.remove(device);
	}
	
	/**
	 * The next update only stores fresh kernel values, with no restart detection or carry.
	 */
	public void resetStatistics(){
		oldStatistics = null;
		carriedStatistics.clear();
		lastTransmitBytes.clear();
	}
	
	/**
	 * This method gets called automatically in a defined interval. 
	 * It gets the network statistics from the kernel and writes the data to 
	 * the blackboard. 
	 */
	public void run() {
		// An exception escaping a TimerTask's run cancels the shared Main.timer and every task on
		// it.
		try {
			update();
		} catch (Exception ex) {
			log.error("runs into",ex);
		}
	}

	public void successfulTransmission(int size) {
		/*
		 * We do not need to update the blackboard after every transmission.
		 * It will be done by the scheduled task.
		 */
	}
	
	/**
	 * Reads the network statistics from the linux kernel and writes the data to the blackboard.
	 */
	public synchronized void update(){
		log.trace("Update Data");
		try {
			// Non-IO runtime exceptions propagate to the caller, e.g. connected.
			// summarizeStatistics already mutates and stores the fresh map.
			Map statistics = netUtil.getDeviceStatistics();
			summarizeStatistics(statistics);
			this.oldStatistics = statistics;
			Map blackboardItems = buildSummarizedBlackboardItems();
			// Without a blackboard nothing is published, but oldStatistics still advances.
			if(Main.blackboard != null){
				Main.blackboard.putAll(blackboardItems);
			}
		} catch (IOException ex) {
			log.error("runs into",ex);			
		}
	}

	protected Map buildSummarizedBlackboardItems() {
		Map blackboardItems = new HashMap();
		Iterator iterator = oldStatistics.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry device = (Map.Entry) iterator.next();
			// Values are the same objects held in oldStatistics, so later in-place changes such as
			// resetStatistics(device) show through.
			blackboardItems.put(new StringBuffer().append(blackboardPrefix).append((String)device.getKey()).toString(),device.getValue());
		}
		return blackboardItems;
	}

	protected void summarizeStatistics(Map statistics) {
		// The first reading, or the first after a full reset, only sets the baseline.
		if(oldStatistics != null){
			Iterator iterator = statistics.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry device = (Map.Entry) iterator.next();
				NetworkDeviceStatistic newDeviceStatistic = (NetworkDeviceStatistic) device.getValue();
				NetworkDeviceStatistic oldDeviceStatistic = ((NetworkDeviceStatistic)oldStatistics.get(device.getKey()));
				if(log.isTraceEnabled()){
					log.trace(new StringBuffer().append("device: ").append((String)device.getKey()).toString());
					
				}
				if(oldDeviceStatistic == null){
					log.trace("oldDeviceStatistic is NULL");
				}
				// a smaller transmit counter means the device counters started over; carry the previous totals over
				Long lastTransmit = (Long) lastTransmitBytes.get(device.getKey());
				// Only the transmit byte counter detects a restart: a raw value below the previous
				// raw value makes the previous accumulated statistic the carry. Example: raw 1500
				// then 200 carries the 1500 statistic and publishes 1700; a following raw 400 is
				// no restart and publishes 1900.
				if(oldDeviceStatistic != null && newDeviceStatistic.getTransmitBytes() < (lastTransmit != null ? lastTransmit.longValue() : oldDeviceStatistic.getTransmitBytes())){
					carriedStatistics.put(device.getKey(), oldDeviceStatistic);
				}
				// Stored before the carry is added; comparing against an accumulated value would
				// flag a restart almost every update and count the carry twice.
				lastTransmitBytes.put(device.getKey(), new Long(newDeviceStatistic.getTransmitBytes()));
				// A second restart carries the already-accumulated statistic, so earlier totals
				// are kept: raw 100 after 400 carries 1900 and publishes 2000.
				oldDeviceStatistic = (NetworkDeviceStatistic) carriedStatistics.get(device.getKey());
				if(oldDeviceStatistic != null){
					newDeviceStatistic.addReceivedBytes(oldDeviceStatistic.getReceivedBytes());
					newDeviceStatistic.addReceivedCompressed(oldDeviceStatistic.getReceivedCompressed());
					newDeviceStatistic.addReceivedDrop(oldDeviceStatistic.getReceivedDrop());
					newDeviceStatistic.addReceivedErros(oldDeviceStatistic.getReceivedErrors());
					newDeviceStatistic.addReceivedFifo(oldDeviceStatistic.getReceivedFifo());
					newDeviceStatistic.addReceivedFrames(oldDeviceStatistic.getReceivedFrames());
					newDeviceStatistic.addReceivedMulticast(oldDeviceStatistic.getReceivedMulticast());
					newDeviceStatistic.addReceivedPackets(oldDeviceStatistic.getReceivedPackets());
					newDeviceStatistic.addTransmitBytes(oldDeviceStatistic.getTransmitBytes());
					newDeviceStatistic.addTransmitCarrier(oldDeviceStatistic.getTransmitCarrier());
					newDeviceStatistic.addTransmitColls(oldDeviceStatistic.getTransmitColls());
					newDeviceStatistic.addTransmitCompressed(oldDeviceStatistic.getTransmitCompressed());
					newDeviceStatistic.addTransmitDrop(oldDeviceStatistic.getTransmitDrop());
					newDeviceStatistic.addTransmitErros(oldDeviceStatistic.getTransmitErrors());
					newDeviceStatistic.addTransmitFifo(oldDeviceStatistic.getTransmitFifo());
					newDeviceStatistic.addTransmitPackets(oldDeviceStatistic.getTransmitPackets());
				}
			}
			this.oldStatistics = statistics;
		}else{
			oldStatistics = statistics;
		}
	}
}
