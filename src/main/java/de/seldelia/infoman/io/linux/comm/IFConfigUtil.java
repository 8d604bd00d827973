/*
 * Runs the `ifconfig` command for one named network device and turns its standard output into an
 * IConfig snapshot. getConfig checks the name, makes sure the exec service is loaded, runs the
 * command, and then either parses the output or throws IOException on a nonzero exit code. The
 * exec service is looked up once from InfomanIOUtil's service registry and kept in a static field
 * shared by all callers. Parsing runs on one shared instance because the result types are inner
 * classes that need an enclosing IFConfigUtil.
 */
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

public class IFConfigUtil {
	private static final Log log = LogFactory.getLog(IFConfigUtil.class);
	/**
	 * Set by initExecService and null until the first getConfig call.
	 */
	private static ExecService execService;
	/**
	 * IConfig, RX, TX and Traffic are non-static inner classes, so creating them needs an
	 * enclosing IFConfigUtil; this instance provides it.
	 */
	private static final IFConfigUtil sharedInstance = new IFConfigUtil();
	
	protected IFConfigUtil() { };
	
	/** 
	 * Retrieves a configuration from network device <code>device</code>.
	 * @param device Name of network device of host
	 * @throws java.io.IOException
	 */
	public static IConfig getConfig(final String device) throws IOException {
		// Null, empty and whitespace-only names are rejected before any command runs.
		if (StringUtils.trimToNull(device) == null) {
			throw new IllegalArgumentException("device cannot be null or empty");
		}
		
		initExecService();
        ExecService.Response response = execService.executeResponse(
            new String[] {"ifconfig", device});
        // Any nonzero exit code is reported as a missing device, whatever the real cause was.
        if (response.getExitCode() == 0) {
        	return sharedInstance.parseIfconfig(response.getStd());
        } else {
        	throw new IOException(new StringBuffer().append(device).append(": device not found").toString());
        }
	}
	
	/** 
	 * Initialize execService
	 * @throws IOException if ExecService can't be located
	 */
	protected static void initExecService() throws IOException {
		// The null check is not synchronized, so concurrent first calls may each look up the
		// service and each assign the field.
		if (execService == null) {
			try {
				execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
					"infoman.service.exec");
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new IOException(ex);
			}
		}
	}
	
	protected IConfig parseIfconfig(final String response) throws IOException {
		IConfig config = new IConfig();
		StringTokenizer tokenizer = new StringTokenizer(response);
		config.device = tokenizer.nextToken();
		while (tokenizer.hasMoreTokens()) {
			String element = tokenizer.nextToken();
			if ("inet".equals(element)) {
				String token = tokenizer.nextToken();
				// The token after "inet" is always consumed; the address is set only when that
				// token carries the "addr:" prefix, which is five characters long.
				if (token.startsWith("addr:")) {
					config.address = InetAddress.getByName(token.substring(5));
				}
			} else if (element.startsWith("P-t-P:")) {
				// Strips the six-character "P-t-P:" prefix to get the point-to-point peer address.
				config.ptp = InetAddress.getByName(element.substring(6));
			} else if (element.startsWith("HWaddr")) {
				config.hwAddress = tokenizer.nextToken();
			} else if (element.equals("UP")) {
				config.up = true;
			} else if (element.equals("BROADCAST")) {
				config.broadcast = true;
			} else if (element.equals("MULTICAST")) {
				config.multicast = true;
			}
		}
		return config;
	}
	
	
    /** Configuration from ifconfig command. */
    public class IConfig {
        InetAddress address;
        InetAddress broadcastAddr;
        boolean broadcast;
        int collisions;
        String device;
        String hwAddress;
        String link;
        InetAddress mask;
        boolean multicast;
        int metric;
        int mtu;
        boolean running;
        Properties properties;
        InetAddress ptp;
        RX rx;
        TX tx;
        int txqueuelen;
        boolean up;

        public InetAddress getAddress() {
            return address;
        }
        public InetAddress getBroadcastAddr() {
            return broadcastAddr;
        }
        public int getCollisions() {
            return collisions;
        }
        public String getDevice() {
            return device;
        }
        public String getHwAddress() {
            return hwAddress;
        }
        public String getLink() {
            return link;
        }
        public InetAddress getMask() {
            return mask;
        }
        public int getMetric() {
            return metric;
        }
        public int getMtu() {
            return mtu;
        }
        public Properties getProperties() {
            return properties;
        }
        public InetAddress getPtp() {
            return ptp;
        }
        public RX getRx() {
            return rx;
        }
        public TX getTx() {
            return tx;
        }
        public int getTxqueuelen() {
            return txqueuelen;
        }
        public boolean isBroadcast() {
            return broadcast;
        }
        public boolean isMulticast() {
            return multicast;
        }
        public boolean isRunning() {
            return running;
        }
        public boolean isUp() {
            return up;
        }
    }
    
    /** RX data. */
    public class RX extends Traffic {
        int frame; 

        public int getFrame() {
            return frame;
        }
    }
    
    /** TX data. */
    public class TX extends Traffic {
        int carrier;

        public int getCarrier() {
            return carrier;
        }
    }

    /**
     * Counters shared by RX and TX. parseIfconfig never creates RX or TX, so getRx and getTx
     * return null for configs built by it.
     */
    public class Traffic {
        int bytes;
        int dropped;
        int errors;
        int overruns;
        int packets;
    
        public int getBytes() {
            return bytes;
        }
        public int getDropped() {
            return dropped;
        }
        public int getErrors() {
            return errors;
        }
        public int getOverruns() {
            return overruns;
        }
        public int getPackets() {
            return packets;
        }
    }
}
