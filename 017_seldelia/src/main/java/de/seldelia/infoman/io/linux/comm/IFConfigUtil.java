package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class provides access to the <code>ifconfig</code> side utility.
 */
public class IFConfigUtil {

    private static final Log log =
            LogFactory.getLog(
                    IFConfigUtil.ifConfigUtilClass == null ?
                    (IFConfigUtil.ifConfigUtilClass = loadClass("de.seldelia.infoman.io.linux.comm.IFConfigUtil")) :
                        IFConfigUtil.ifConfigUtilClass);

    static ExecService execService = null;

    static final IFConfigUtil sharedInstance = new IFConfigUtil();

    /**
     * Reads out the ifconfig details.
     * @param device device name to get the configuration, eg. <code>eth0</code>
     * @return IConfig struct provided by the device
     * @throws IOException if anything goes wrong reading out the ifconfig, e.g. device not exists
     */
    public static IConfig getConfig(String device) throws IOException {
        if (StringUtils.trimToNull(device) == null) {
            throw new IllegalArgumentException("device cannot be null or empty");
        }
        // get exec service
        initExecService();
        // read out response
        final ExecService.Response response = execService.executeResponse(new String[]{"ifconfig", device});
        if (response.getExitCode() != 0) {
            throw new IOException(device+": device not found");
        }
        return sharedInstance.parseIfconfig(response.getStd());
    }

    /**
     * Initialize the exec service that has to be used.
     * @throws IOException if it initialization fails
     */
    protected static void initExecService() throws IOException {
        if (execService == null) {
            try {
                execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }
    }


    /**
     * Parse the ifconfig response.
     * @param response response to parse
     * @return IConfig struct
     * @throws IOException if parsing fails
     */
    protected IConfig parseIfconfig(String response) throws IOException {
        IConfig config = new IConfig();

        String element;
        StringTokenizer tokenizer = new StringTokenizer(response);
        // device
        config.device = tokenizer.nextToken();
        while (tokenizer.hasMoreTokens()) {
            element = tokenizer.nextToken();
            if ("inet".equals(element)) {
                String token = tokenizer.nextToken();
                if (token.startsWith("addr:")) {
                    config.address = InetAddress.getByName(token.substring("addr:".length()));
                }
            }
            else if (element.startsWith("P-t-P:")) {
                config.ptp = InetAddress.getByName(element.substring("P-t-P:".length()));
            }
            else if (element.startsWith("HWaddr")) {
                config.hwAddress = tokenizer.nextToken();
            }
        }
        return config;
    }


    static Class ifConfigUtilClass;

    /**
     * Loads a class.
     * @param className classname to load
     * @return loaded class
     * @throws NoClassDefFoundError if classes are not exists in the system
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Struct that contains the <code>ifconfig</code> report.
     */
    public class IConfig {
        /**
         * Device name the configuration applies for.
         */
        String device;
        /**
         * MAC address of the device
         */
        String hwAddress;
        /**
         * Address of the device if available
         */
        InetAddress address;
        /**
         * Broadcast address of the device
         */
        InetAddress broadcastAddr;
        /**
         * Mask of the device
         */
        InetAddress mask;
        /**
         * P-t-P address
         */
        InetAddress ptp;
        /**
         * Link attribute. Attribute between the down and the HWAddr values.
         */
        String link;
        /**
         * all other properties not handled
         */
        Properties properties;
        /**
         * MTU
         */
        int mtu;
        /**
         * Metric
         */
        int metric;
        /**
         * Tx queue length
         */
        int txqueuelen;
        /**
         * Collisions
         */
        int collisions;
        /**
         * receive
         */
        RX rx;
        /**
         * transmit
         */
        TX tx;
        /**
         * @return address
         */
        public InetAddress getAddress() {
            return address;
        }
        /**
         * @return broadcast address
         */
        public InetAddress getBroadcastAddr() {
            return broadcastAddr;
        }
        /**
         * @return collisions
         */
        public int getCollisions() {
            return collisions;
        }
        /**
         * @return device
         */
        public String getDevice() {
            return device;
        }
        /**
         * @return hardware address
         */
        public String getHwAddress() {
            return hwAddress;
        }
        /**
         * @return link
         */
        public String getLink() {
            return link;
        }
        /**
         * @return mask
         */
        public InetAddress getMask() {
            return mask;
        }
        /**
         * @return metric
         */
        public int getMetric() {
            return metric;
        }
        /**
         * @return mtu
         */
        public int getMtu() {
            return mtu;
        }
        /**
         * @return properties
         */
        public Properties getProperties() {
            return properties;
        }
        /**
         * @return ptp
         */
        public InetAddress getPtp() {
            return ptp;
        }
        /**
         * @return rx
         */
        public RX getRx() {
            return rx;
        }
        /**
         * @return tx
         */
        public TX getTx() {
            return tx;
        }
        /**
         * @return txqueuelen
         */
        public int getTxqueuelen() {
            return txqueuelen;
        }

    }

    /**
     * Struct holding the <code>ifconfig</code> rx values.
     */
    public class RX extends Traffic {
        /**
         * eg.RX packets:0 errors:0 dropped:0 overruns:0 frame:0
         */
        int frame;

        /**
         * @return frame
         */
        public int getFrame() {
            return frame;
        }
    }

    /**
     * Super struct for different traffic views.
     */
    public class Traffic {
        /**
         * eg. RX bytes:0 (0.0 B) TX bytes:2244 (2.1 KiB)
         */
        int bytes;
        /**
         * eg. RX packets:0 errors:0 dropped:0 overruns:0 frame:0 |
         *     TX packets:25 errors:0 dropped:0 overruns:0 carrier:0
         */
        int dropped;
        /**
         * eg. RX packets:0 errors:0 dropped:0 overruns:0 frame:0 |
         *     TX packets:25 errors:0 dropped:0 overruns:0 carrier:0
         */
        int errors;
        /**
         * eg. RX packets:0 errors:0 dropped:0 overruns:0 frame:0 |
         *     TX packets:25 errors:0 dropped:0 overruns:0 carrier:0
         */
        int overruns;
        /**
         * eg. RX packets:0 errors:0 dropped:0 overruns:0 frame:0 |
         *     TX packets:25 errors:0 dropped:0 overruns:0 carrier:0
         */
        int packets;
        /**
         * @return bytes
         */
        public int getBytes() {
            return bytes;
        }
        /**
         * @return dropped
         */
        public int getDropped() {
            return dropped;
        }
        /**
         * @return errors
         */
        public int getErrors() {
            return errors;
        }
        /**
         * @return overruns
         */
        public int getOverruns() {
            return overruns;
        }
        /**
         * @return packets
         */
        public int getPackets() {
            return packets;
        }
    }

    /**
     * Struct holding the <code>ifconfig</code> tx values.
     */
    public class TX extends Traffic {
        /**
         * eg. RX packets:0 errors:0 dropped:0 overruns:0 frame:0 |
         *     TX packets:25 errors:0 dropped:0 overruns:0 carrier:0
         */
        int carrier;
        /**
         * @return carrier
         */
        public int getCarrier() {
            return carrier;
        }
    }

}
