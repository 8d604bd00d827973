package de.seldelia.infoman.io.linux.comm.ipsec;

import de.seldelia.util.io.LazyIOUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes the configuration file of the <code>vpnc</code> daemon (Cisco compatible IPsec VPN client)
 * from the infoman configuration.
 * <p>
 * The VPN client is configured when the key <code>infoman.vpnc</code> is present. The file
 * (<code>infoman.vpnc.conf</code>, default <code>/etc/vpnc/default.conf</code>) gets one line for
 * each of these keys that is set:
 * </p>
 * <pre>
 * infoman.vpnc.gateway   -&gt; IPSec gateway &lt;value&gt;
 * infoman.vpnc.id        -&gt; IPSec ID &lt;value&gt;
 * infoman.vpnc.secret    -&gt; IPSec secret &lt;value&gt;
 * infoman.vpnc.username  -&gt; Xauth username &lt;value&gt;
 * infoman.vpnc.password  -&gt; Xauth password &lt;value&gt;
 * </pre>
 * The file is only written when its content changes, so the caller restarts the daemon only then.
 */
public final class VPNCUtil {

    /** logger of the class */
    private static final Log log = LogFactory.getLog(VPNCUtil.class);

    /** key of the path of the vpnc configuration file */
    private static final String CONF_FILE_KEY = "infoman.vpnc.conf";

    /** default path of the vpnc configuration file */
    private static final String DEFAULT_CONF_FILE = "/etc/vpnc/default.conf";

    /** configuration keys, in the order they are written */
    private static final String[] KEYS = {
        "infoman.vpnc.gateway",
        "infoman.vpnc.id",
        "infoman.vpnc.secret",
        "infoman.vpnc.username",
        "infoman.vpnc.password"
    };

    /** vpnc keywords belonging to <code>KEYS</code> */
    private static final String[] VPNC_KEYWORDS = {
        "IPSec gateway",
        "IPSec ID",
        "IPSec secret",
        "Xauth username",
        "Xauth password"
    };

    /**
     * Prevent instantiation.
     */
    private VPNCUtil() {
    }

    /**
     * Updates the vpnc configuration file from the given configuration.
     *
     * @param configuration infoman configuration
     * @return <code>true</code> if the file was changed and vpnc has to be restarted;
     *         <code>false</code> if the file already had this content
     * @throws IOException if the file cannot be read or written
     */
    public static boolean update(final Properties configuration) throws IOException {
        final File confFile = new File(configuration.getProperty(CONF_FILE_KEY, DEFAULT_CONF_FILE).trim());
        final byte[] content = createConfiguration(configuration).getBytes();
        final boolean changed = LazyIOUtil.writeIfNecessary(confFile, content);
        if (log.isDebugEnabled()) {
            log.debug("update() " + confFile + " changed: " + changed);
        }
        return changed;
    }

    /**
     * Builds the content of the vpnc configuration file.
     *
     * @param configuration infoman configuration
     * @return content of the vpnc configuration file
     */
    static String createConfiguration(final Properties configuration) {
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < KEYS.length; i++) {
            final String value = StringUtils.trimToNull(configuration.getProperty(KEYS[i]));
            if (value != null) {
                buffer.append(VPNC_KEYWORDS[i]).append(' ').append(value).append('\n');
            }
        }
        return buffer.toString();
    }
}
