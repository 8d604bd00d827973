/*
 * Builds an XML status page about the unit's communication state: the active channel, whether the
 * last event send succeeded, VPN state, GPRS, WLAN and Ethernet details, the event queue and the
 * DNS servers. The constructor looks up the four channels from the communication manager and reads
 * every XML template once. Each getPage call gathers current values, fills the small templates
 * first, passes the filled strings as parameters of the communication template, and embeds that
 * result in the page template. WLAN readings are held in fields between calls, and the link
 * template reads one of them.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommunicationImpl extends BaseStatusPageImpl implements StatusPageFactory {

	private static final Log log = LogFactory.getLog(CommunicationImpl.class);
	
	private String communicationTemplate;
	private String wlanTemplate;
	private String wlanLinkTemplate;
	private String pageTemplate;
	private final String serverTemplate;
	private final String ethernetTemplate;
	private final String gprsTemplate;
	private final String eventsTemplate;
	private String eventTemplate;
	private String unitName;
	private String customerUnitName;
	private Object[] pageParams;

	/**
	 * WLAN readings are stored here by getWifiStatusParameters rather than in locals, so they keep
	 * their last values until the next successful read or failure overwrites them.
	 */
	private String signalLevel;
	private String noiseLevel;
	private String linkQuality;
	private String singalInd;
	private String channel;
	private String frequency;
	private String ssid;
	private String bitRate;
	private String accessPoint;
	
	private CommunicationChannel pppConnection;
	private final CommunicationChannel ethConnection;
	private CommunicationChannel vpnConnection;
	private CommunicationChannel wlanConnection;
	/**
	 * Upper bound on how many event entries getEvents renders.
	 */
	private final static int MAX_EVENTS = 20;
	
	
	/**
	 * Any failure while looking up a channel is logged with its stack trace and rethrown as an
	 * IOException that carries only the message. Templates are read only after all four lookups
	 * succeed.
	 */
	public CommunicationImpl(Properties properties) throws IOException{
		super(properties);
		
		try {
			this.pppConnection = InfomanMain.getCommunicationManager().getChannel("gprs");
			this.vpnConnection = InfomanMain.getCommunicationManager().getChannel("vpn");
			this.wlanConnection = InfomanMain.getCommunicationManager().getChannel("wifi");
			this.ethConnection = InfomanMain.getCommunicationManager().getChannel("eth");
		} catch (Exception ex){
			log.error("runs during create components into", ex);
			throw new IOException(ex.getMessage());
		}


		eventTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/communication/event.xml"));
		eventsTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/communication/events.xml"));
		communicationTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/communication/communication.xml"));
		pageTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/communication/page.xml"));
		serverTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/communication/server.xml"));
		gprsTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/communication/gprs.xml"));
		ethernetTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/communication/ethernet.xml"));
		wlanTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/communication/wlan.xml"));
		wlanLinkTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/communication/wlanLink.xml"));
		unitName = getPropertyLazy("wwt.unitName");
		customerUnitName = getPropertyLazy("wwt.customerUnitName");
		// Slots are 0 local status server, 1 customer unit name, 2 unit name, 3 units, 4
		// timestamp, 5 page content. Slots 4 and 5 start null and are overwritten by every
		// createPage call on this shared array.
		pageParams =  new Object[] {getPropertyLazy("statusserver.local"), customerUnitName, unitName, getUnits(), null, null}; 
	}

	public String getPage() throws IOException{
		return createPage(getCommunicationData());
	}
	
	protected String createPage(String content) throws IOException {
		log.trace("createPage() start ...");
		// With six slots, length - 1 is index 5, the content slot.
		pageParams[pageParams.length - 1] = content;
		pageParams[4] = new Date();
		// The trace message fills the template separately from the returned value, so the page
		// template is filled twice per call.
		log.trace(new StringBuffer().append("result string BaseStatusPageImpl.fillTemplate(...): ").append(TemplateUtil.fillTemplate(pageTemplate, pageParams)).toString());
		return TemplateUtil.fillTemplate(pageTemplate, pageParams);
	}

	/**
	 * Status must be filled before link, because getWifiLinkParameters reads singalInd, which
	 * getWifiStatusParameters sets.
	 */
	protected void fillWifiTemplates(StringBuffer buffer) {
		Object[] params = getWifiStatusParameters();
		buffer.append(TemplateUtil.fillTemplate(wlanTemplate, params));

		params = getWifiLinkParameters();
		buffer.append(TemplateUtil.fillTemplate(wlanLinkTemplate, params));
	}
	
	protected String getCommunicationData() throws IOException {

		// Only slots 0 to 7 are set below; slots 8 and 9 stay null when the communication template
		// is filled.
		Object[] stateParams = new Object[10];

		Boolean lastSendSuccess = (Boolean)Main.blackboard.get("EventLastSendSuccessful");
		// A missing blackboard entry and false both give 2; only an explicit true gives 1.
		if (lastSendSuccess != null && lastSendSuccess.booleanValue()) {
			stateParams[0] = new Integer(1);
		} else {
			stateParams[0] = new Integer(2);
		}

		CommunicationChannel activeChannel = InfomanMain.getCommunicationManager().getActiveChannel();
		if (activeChannel != null){
			stateParams[1] = StringEscapeUtils.escapeXml(activeChannel.getName());
		} else {
			// activeChannel is null here, so the slot is null.
			stateParams[1] = activeChannel;
		}

		// If isConnected throws, the error is logged and slot 2 stays null.
		try {
			stateParams[2] = ((vpnConnection != null) && vpnConnection.isConnected()) ? new Integer(1) : new Integer(0);
		} catch (IOException ex) {
			log.error("runs during test network dev connect status into", ex);
		}


		// fill gprs parameter
		Object[] params = getGprsParameters();
		stateParams[3] = TemplateUtil.fillTemplate(gprsTemplate, params);

		StringBuffer buffer = new StringBuffer();
		fillWifiTemplates(buffer);
		stateParams[4] = buffer.toString();
		
		params = getEthernetParameters();
		stateParams[5] = TemplateUtil.fillTemplate(ethernetTemplate, params);

		params = getEventQueueParameters();
		stateParams[6] = TemplateUtil.fillTemplate(eventsTemplate, params);
		
		stateParams[7] = getDnsServer();
		
		return TemplateUtil.fillTemplate(communicationTemplate, stateParams);
	}

	
	/**
	 * Returns the server template filled once per nameserver, each followed by a newline. For two
	 * nameservers that is two filled entries and two newlines. If the lookup throws, the escaped
	 * exception message is rendered as a single entry with no trailing newline, and the loop is
	 * skipped because nameServers stays null.
	 */
	protected String getDnsServer() {
		InetAddress[] nameServers = null; 
		StringBuffer serverStrBuffer = new StringBuffer();
		
		Object[] serverParams = new Object[1];
	
		try {
			nameServers = DNSResolverUtil.getNameservers();
			
		} catch (Exception ex){
			serverParams[0] = StringEscapeUtils.escapeXml(ex.getMessage());
			serverStrBuffer.append(TemplateUtil.fillTemplate(serverTemplate, serverParams));
		}
		
		if ((nameServers != null)){				
			for (int i=0; i<nameServers.length; i++){
				serverParams[0] = nameServers[i].getHostAddress();
				serverStrBuffer.append(TemplateUtil.fillTemplate(serverTemplate, serverParams));
				serverStrBuffer.append('\n');
			}
		}
		return serverStrBuffer.toString();
	}

	/**
	 * Returns {active, address, macAddr}, all null when there is no Ethernet channel. The status
	 * map is read before isConnected, so if either call throws, active stays null and the
	 * exception message takes the address slot.
	 */
	protected Object[] getEthernetParameters(){
		Boolean active = null;
		String address = null;
		String macAddr = null;
		
		if (ethConnection != null){
			try {
				Map eth = ethConnection.getStatusInformation();
				
				active = ethConnection.isConnected() ? Boolean.TRUE : Boolean.FALSE;
				address = (String) eth.get("address");
				macAddr = (String) eth.get("hwAddress");
				
			} catch (Exception ex){
				address = ex.getMessage();
			}
		}
		return new Object[] {active, address, macAddr};
	}
	
	protected Object[] getEventQueueParameters() {
		
		String eqMode = null;
		String eqEvents = null;
		// optional
		String LastSentEventReturnCodes = null;
		
		String LastCommunicationErrorMessage = null;
		
		// Both blackboard entries are optional and stay null in the template when absent.
		if (Main.blackboard.contains("LastSentEventReturnCodes")){
			LastSentEventReturnCodes = (String) Main.blackboard.get("LastSentEventReturnCodes");
		}
		
		if (Main.blackboard.contains("LastCommunicationErrorMessage")){
			LastCommunicationErrorMessage = (String) Main.blackboard.get("LastCommunicationErrorMessage");
		}
		
		int eqSize = Main.eventQueue.size();
		// mode 1 is the transient mode
		if (Main.eventQueue.getMode() == 1) {
			eqMode = "Transient Mode";
		} else {
			eqMode = "Persistant Mode";
		}
	
		eqEvents = getEvents();
	
		// Order is queue size, mode text, return codes, error message, rendered events, matching
		// the events template.
		return new Object[] {new Integer(eqSize), eqMode, LastSentEventReturnCodes, LastCommunicationErrorMessage, eqEvents};
	}
	
	protected String getEvents(){
		StringBuffer eventStrBuffer = new StringBuffer();
		Object[] eventParams = new Object[1];
		// The queue is asked for 10 events and the result is still capped at MAX_EVENTS. For
		// example, 7 returned events give endIndex 7, and 25 would give 20.
		Object[] events = Main.eventQueue.getEvents(10).toArray();
		
		int endIndex = (events.length < MAX_EVENTS) ? events.length : MAX_EVENTS;
		
		for (int i=0; i < endIndex; i++){

			// Non-null events are XML-escaped from their toString; a null entry is passed to the
			// template as null.
			if (events[i] != null){
				eventParams[0] = StringEscapeUtils.escapeXml(events[i].toString());
			} else {
				eventParams[0] = events[i];
			}
			eventStrBuffer.append(TemplateUtil.fillTemplate(eventTemplate, eventParams));
			eventStrBuffer.append('\n');
		}
		return eventStrBuffer.toString();
	}


	/**
	 * Returns {active, quality, address, signaldBm, signalInd}. Values are assigned in sequence
	 * inside one try, so an exception partway keeps the values already set and leaves the rest
	 * null; it is only logged.
	 */
	protected Object[] getGprsParameters() {
		Boolean active = null;
		String address = null;
		String quality = null;
		Integer signaldBm = null;
		Integer signalInd = null;
		
		if (pppConnection != null) {
			try {
				Map infos = pppConnection.getStatusInformation();
				active = pppConnection.isConnected() ? Boolean.TRUE : Boolean.FALSE;
				address = (String) infos.get("address");
				signaldBm = (Integer) infos.get("gsm.signaldBm");
				signalInd = (Integer) infos.get("gsm.signalInd");
				quality = Integer.toString(pppConnection.getLinkQuality());
				
			} catch (Exception ex){
				log.error("getGprsParameters runs into", ex);
			}
		} 
		return new Object[] {active, quality, address, signaldBm, signalInd};
	}
	
	/**
	 * Returns {active, quality, singalInd}. The third value comes from the field set by the most
	 * recent getWifiStatusParameters call, not from this method.
	 */
	protected Object[] getWifiLinkParameters() {
		Boolean active = null;
		Integer quality= null;
		
		if (wlanConnection != null){
			try {
				active = wlanConnection.isConnected() ? Boolean.TRUE : Boolean.FALSE;
				quality = new Integer(wlanConnection.getLinkQuality());
			
			} catch (Exception ex){
				log.error("getWifiLinkParameters() runs into ", ex);
			}
		}
		// If isConnected throws, active and quality both stay null; if only getLinkQuality throws,
		// active keeps its value.
		return new Object[] {active, quality, singalInd};
	}
	
	/**
	 * On success all WLAN fields are refreshed from the status map; ESSID and Access Point are
	 * XML-escaped, and other values are cast to String.
	 */
	protected Object[] getWifiStatusParameters() {

		// optional
		String address = null;
		String hwAddress = null; 
		
		if (wlanConnection != null) {
			try {
				Map wlan = wlanConnection.getStatusInformation();
				
				signalLevel = (String) wlan.get("Signal level");
				noiseLevel = (String) wlan.get("Noise level");
				linkQuality = (String) wlan.get("Link Quality");
				singalInd = (String) wlan.get("SingalInd");
				frequency = (String) wlan.get("Frequency");
				// Channel is converted with toString instead of a cast, and becomes null when the
				// key is absent.
				if (wlan.containsKey("Channel")) {
					channel = wlan.get("Channel").toString();
				} else {
					channel = null;
				}
				ssid = StringEscapeUtils.escapeXml((String)wlan.get("ESSID"));
				bitRate = (String) wlan.get("Bit Rate");
				accessPoint = StringEscapeUtils.escapeXml((String) wlan.get("Access Point"));
				
				address = (String) wlan.get("address");
				hwAddress = (String) wlan.get("hwAddress");
				

			} catch (Exception ex) {
				// On failure, seven display fields show the exception message; channel and
				// singalInd keep their earlier values, and address and hwAddress stay null.
				log.error("getWifiParameters() runs into ", ex);
				signalLevel = ex.getMessage();
				noiseLevel = ex.getMessage();
				linkQuality = ex.getMessage();
				frequency = ex.getMessage();
				ssid = ex.getMessage();
				bitRate = ex.getMessage();
				accessPoint = ex.getMessage();
			}
		}
		
		// put together in right order for the template
		return new Object[] { signalLevel, noiseLevel, linkQuality, ssid, accessPoint, frequency, channel, bitRate, address, hwAddress }; 
	}
}
