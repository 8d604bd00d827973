/*
 * Builds the communication status page from four channels looked up by name in the communication
 * manager, plus the DNS servers and the event queue. init installs this page's own template util,
 * loads the page and loop-item templates from classpath resources and registers the two keys that
 * hold rendered loop fragments with addNotEncodedKey. fillMap runs the common, GPRS, Wi-Fi,
 * Ethernet and event sections in that order on one shared map. Each loop section reuses the
 * loopItem.name and loopItem.element keys to render one fragment per item. An IOException from any
 * section is logged, and the page is rendered from what was filled so far.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.linux.comm.CommunicationChannel;
import de.seldelia.infoman.io.linux.comm.channel.gprs.GSMUtil;
import de.seldelia.infoman.io.linux.comm.dns.DNSResolverUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Page holding all the informations about the communication, so stats,
 * network condition, saved packages...
 * 
 */
public class CommunicationPage extends AbstractStatusPage implements
        StatusPageFactory
{
    private static final Log log = LogFactory.getLog(CommunicationPage.class);

    /**
     * Bounds the events both requested from the queue and rendered.
     */
    private static final int MAX_EVENTS = 10;

    /**
     * Any channel is null when the manager has no channel of that name; each section checks for
     * null and then skips that channel.
     */
    private CommunicationChannel ethConnection;

    private CommunicationChannel pppConnection;

    private CommunicationChannel vpnConnection;
    
    private CommunicationChannel wlanConnection;

    /**
     * Rendered once per DNS server and once per queued event, with loopItem.name and
     * loopItem.element set to the current item.
     */
    private String loopItemTemplate;

    public void init(Properties configuration) throws Exception
    {        
        super.init(configuration);
        // Installed after super.init and before the addNotEncodedKey calls, so those keys are
        // registered on this page's own util instead of the shared one.
        setStatusTemplateUtil(new CommunicationPageTemplateUtil(this));

        pppConnection = InfomanMain.getCommunicationManager().getChannel("gprs");
        vpnConnection = InfomanMain.getCommunicationManager().getChannel("vpn");
        wlanConnection = InfomanMain.getCommunicationManager().getChannel("wifi");
        ethConnection = InfomanMain.getCommunicationManager().getChannel("eth");

        setTemplate(IOUtils.toString(UnitStatusPage.class
                .getResourceAsStream("/statusPage/xmlTemplates/communication/communicationStatusPageTemplate.xml")));

        loopItemTemplate = IOUtils.toString(UnitStatusPage.class
                .getResourceAsStream("/statusPage/xmlTemplates/communication/loopItemTemplate.xml"));
        
        getStatusPageTemplateUtil().addNotEncodedKey("net.eventQueue.content");
        getStatusPageTemplateUtil().addNotEncodedKey("net.dns.servers");
    }

    protected void fillMap(Properties replacementMap)
    {
        try
        {
            // Date and blackboard items go in first, so the section values below override
            // blackboard entries with the same keys.
            super.fillMap(replacementMap);

            fillMapCommon(replacementMap);
            fillMapGPRS(replacementMap);
            fillMapWifi(replacementMap);
            fillMapEthernet(replacementMap);
            // Events run last, so their loopItem values are the ones left in the map after the DNS
            // loop.
            fillMapEvents(replacementMap);
        }
        catch (IOException ex)
        {
            log.error("runs into", ex);
        }
    }

    /**
     * Builds a cell-lookup URL from the MNC and MCC parsed from the IMSI and from the hex LAC and
     * cell id on the blackboard, converted to decimal; if any of the three is missing or the IMSI
     * fails to parse, a URL without a query is returned.
     */
    private String createOpenCellUrl()
    {
        Object imsiObj = Main.blackboard.get("gsm.IMSI");
        GSMUtil.IMSI imsi = null;

        try
        {
            if (imsiObj != null)
            {
                String imsiStr = (String)imsiObj;
                imsi = GSMUtil.parseIMSI(imsiStr);
            }
        }
        catch (Exception ex)
        {
            // A parse failure or a non-String IMSI value is only logged, which leaves imsi null so
            // the plain URL is used.
            log.error("createOpenCellUrl() runs into:", ex);
        }

        Object lacObj = Main.blackboard.get("gsm.LAC");
        Object cellId = Main.blackboard.get("gsm.CellId");

        if (imsi != null && lacObj != null && cellId != null)
        {
            StringBuffer buffer = new StringBuffer();
            buffer
                    .append("http://www.opencellid.org/cell/get?key=myapikey&mnc=");
            buffer.append(imsi.getMnc());
            buffer.append("&mcc=");
            buffer.append(imsi.getMcc());
            buffer.append("&lac=");
            buffer.append(hexStringToInt((String)lacObj));
            buffer.append("&cellid=");
            buffer.append(hexStringToInt((String)cellId));

            return buffer.toString();
        }

        return "http://www.opencellid.org/cell";
    }

    private void fillMapCommon(Properties replacementMap) throws IOException
    {
        Boolean lastSendSuccess = (Boolean)Main.blackboard
                .get("EventLastSendSuccessful");

        // 1 means the last send succeeded; 2 covers both a failed send and no send recorded yet.
        if (lastSendSuccess != null && lastSendSuccess.booleanValue())
        {
            replacementMap.setProperty("net.event.lastSendSuccessful", "1");
        }
        else
        {
            replacementMap.setProperty("net.event.lastSendSuccessful", "2");
        }

        CommunicationChannel activeChannel = InfomanMain.getCommunicationManager().getActiveChannel();

        // Without an active channel net.active is left unset, so its placeholder falls to the
        // template util's handling of missing keys.
        if (activeChannel != null)
        {
            replacementMap.setProperty("net.active", activeChannel.getName());
        }

        
        
        if (vpnConnection != null
                && vpnConnection.isConnected())
        {
            replacementMap.setProperty("net.ipsec.active", "1");
        }
        else
        {
            replacementMap.setProperty("net.ipsec.active", "0");
        }

        InetAddress[] nameServers = DNSResolverUtil
                .getNameservers();
        StringBuffer nameServersBuffer = new StringBuffer();

        // Each server address is rendered into the loop-item template and the fragments are
        // concatenated; if the resolver returns null, net.dns.servers stays unset.
        if (nameServers != null)
        {
            replacementMap.setProperty("loopItem.name", "server");

            for (int i = 0; i < nameServers.length; i++)
            {

                replacementMap.setProperty("loopItem.element",
                        nameServers[i].getHostAddress());

                String loopItemTemplatePart = getStatusPageTemplateUtil()
                        .fill(loopItemTemplate, replacementMap);
                nameServersBuffer.append(loopItemTemplatePart);
            }

            replacementMap.setProperty("net.dns.servers", nameServersBuffer
                    .toString());
        }
    }

    /**
     * Unlike the GPRS and Wi-Fi sections, this does not copy the raw status map and takes only the
     * address and hardware address.
     */
    private void fillMapEthernet(Properties replacementMap) throws IOException
    {
        if (ethConnection != null)
        {
            Map eth = ethConnection.getStatusInformation();

            replacementMap.setProperty("net.eth.active", ethConnection
                    .isConnected() ? "true" : "false");
            replacementMap.setProperty("net.eth.address", (String)eth
                    .get("address"));
            replacementMap.setProperty("net.eth.macaddress", (String)eth
                    .get("hwAddress"));
        }
    }

    private void fillMapEvents(Properties replacementMap) throws IOException
    {
        replacementMap.setProperty("net.eventQueue.size", Integer
                .toString(Main.eventQueue.size()));

        // mode 1 is the transient mode of the event queue
        if (Main.eventQueue.getMode() == 1)
        {
            replacementMap.setProperty("net.eventQueue.state", "Transient Mode");
        }
        else
        {
            replacementMap.setProperty("net.eventQueue.state",
                    "Persistant Mode");
        }

        Object[] events = Main.eventQueue.getEvents(MAX_EVENTS)
                .toArray();
        // The bound is applied again here, so at most MAX_EVENTS entries render even if the queue
        // returns more; null entries render as the text null.
        int endIndex = (events.length < MAX_EVENTS) ? events.length : MAX_EVENTS;

        replacementMap.setProperty("loopItem.name", "event");
        StringBuffer eventStrBuffer = new StringBuffer();

        for (int i = 0; i < endIndex; i++)
        {
            if (events[i] != null)
            {
                replacementMap.setProperty("loopItem.element", events[i]
                        .toString());
            }
            else
            {
                replacementMap.setProperty("loopItem.element", "null");
            }

            String eventTemplatePart = getStatusPageTemplateUtil().fill(
                    loopItemTemplate, replacementMap);
            eventStrBuffer.append(eventTemplatePart);
        }

        replacementMap.setProperty("net.eventQueue.content", eventStrBuffer
                .toString());
    }

    private void fillMapGPRS(Properties replacementMap) throws IOException
    {
        if (pppConnection != null)
        {
            Map infos = pppConnection.getStatusInformation();
            // Raw channel keys are copied first, so the net.gprs keys set below override any with
            // the same names.
            replacementMap.putAll(infos);

            replacementMap.setProperty("net.gprs.active", pppConnection
                    .isConnected() ? "true" : "false");
            // itemToString turns a missing address into the text null, since Properties rejects
            // null values.
            replacementMap.setProperty("net.gprs.address", itemToString(infos
                    .get("address")));
            replacementMap.setProperty("net.gprs.quality", Integer
                    .toString(pppConnection.getLinkQuality()));
            replacementMap.setProperty("net.gprs.openCellIDUrl",
                    createOpenCellUrl());
        }
    }

    private void fillMapWifi(Properties replacementMap) throws IOException
    {
        if (wlanConnection != null)
        {
            Map wlan = wlanConnection.getStatusInformation();

            // As with GPRS, the raw Wi-Fi keys go in before the net.wifi keys so the latter win on
            // a name clash.
            replacementMap.putAll(wlan);

            replacementMap.setProperty("net.wifi.address", itemToString(wlan
                    .get("address")));
            replacementMap.setProperty("net.wifi.hwAddress", itemToString(wlan
                    .get("hwAddress")));
            replacementMap.setProperty("net.wifi.active", wlanConnection
                    .isConnected() ? "true" : "false");
            replacementMap.setProperty("net.wifi.quality", Integer
                    .toString(wlanConnection.getLinkQuality()));
        }
    }

    /**
     * Parses base 16, so "1A2B" gives 4096 + 2560 + 32 + 11 = 6699; an unparsable string is logged
     * and yields 0.
     */
    private int hexStringToInt(String str)
    {
        int x = 0;

        try
        {
            x = Integer.parseInt(str, 16);
        }
        catch (NumberFormatException ex)
        {
            log.error(new StringBuffer().append(
                    "hexStringToInt runs parsing: ").append(str).append(
                    " into:").toString(), ex);
        }

        return x;
    }

    /**
     * Supplies 99 for the keys SingalInd and gsm.signalInd when they are missing from the map, and
     * passes every other missing key to the parent.
     */
    static class CommunicationPageTemplateUtil extends StatusPageTemplateUtil
    {

        private final CommunicationPage page;

        CommunicationPageTemplateUtil(CommunicationPage page)
        {
            this.page = page;
        }

        protected String replaceNotFoundKey(String key)
        {
            if ("SingalInd".equals(key) || "gsm.signalInd".equals(key))
            {
                return "99";
            }

            return super.replaceNotFoundKey(key);
        }
    }

}
