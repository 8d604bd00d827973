/*
 * Runs iwconfig for one wireless device through the shared exec service and parses its standard
 * output into a map of WLAN properties. Each property is found by searching the raw text for a
 * fixed key and taking the token that follows it, and keys that are absent are left out of the
 * map. A channel is added by looking up the frequency in the shared channel mapping. Link quality
 * in the form x/100 also yields a coarse indicator under "SingalInd", which is set to "99" when
 * the value lacks a slash or its numerator is not an integer from 0 to 100.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class IWConfigUtil {
    private static final Log log = LogFactory.getLog(IWConfigUtil.class);

    public static Map getWLANParameters(String device) throws Exception {
        log.trace("getWLANParameters(String)");
        // The exec service is looked up by name on every call rather than held in a field.
        ExecService execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
                "infoman.service.exec");
        ExecService.Response response = execService.executeResponse(new String[] { "iwconfig", device });
        return parseWLANParameters(response.getStd());
    }

    /**
     * Rounds up into steps of 20, so 1 to 20 give 1 and 100 gives 5. For example, 40 gives exactly
     * 2, and 45 gives (int)(2.25 + 1) = 3; zero or negative gives 0.
     */
    protected static int convertLinkQuality2SignalInd(int linkQuality) {
        if (linkQuality <= 0) {
            return 0;
        } else if (linkQuality % 20 == 0) {
            return linkQuality / 20;
        } else {
            return (int) (linkQuality / 20f + 1);
        }
    }

    protected static String getValue(String text, String key) {
        // Only the first occurrence of the key counts, wherever it appears in the text.
        int start = text.indexOf(key);
        if (start < 0) {
            return null;
        }

        // skip the key and the separator following it
        start += key.length();
        // Skips a single separator character, such as '=' or ':'.
        start++;

        int end = text.indexOf(" ", start);
        if (end < 0) {
            end = text.length();
        }
        String value = StringUtils.trimToNull(text.substring(start, end));
        // Handles a space right after the separator: for "Access Point: 00:11:22", the first slice
        // is empty, so the value runs to the next space after it.
        if (value == null) {
            end = text.indexOf(" ", start + 1);
            if (end < 0) {
                end = text.length();
            }
            value = StringUtils.trimToNull(text.substring(start, end));
        }
        return value;
    }

    protected static Map parseWLANParameters(String response) {
        log.trace("parseWLANParameters() start");
        Map properties = new HashMap();

        String pattern = "Signal level";
        putIfNotNull(properties, pattern, getValue(response, pattern));

        pattern = "Noise level";
        putIfNotNull(properties, pattern, getValue(response, pattern));

        pattern = "Frequency";
        String frequency = getValue(response, pattern);
        putIfNotNull(properties, pattern, frequency);
        if (frequency != null) {
            // The channel is only looked up when a frequency was found.
            putIfNotNull(properties, "Channel", ChannelMapping
                    .getSharedInstnace().getChannel(frequency));
        }

        pattern = "Access Point";
        putIfNotNull(properties, pattern, getValue(response, pattern));

        pattern = "Bit Rate";
        putIfNotNull(properties, pattern, getValue(response, pattern));

        pattern = "ESSID";
        String value = getValue(response, pattern);
        if (value != null) {
            // A quoted ESSID may contain spaces, so it is cut again from the raw response between
            // the first two quotes after the key, keeping the opening quote.
            if (value.startsWith("\"")) {
                int open = response.indexOf('"', response.indexOf(pattern));
                int close = response.indexOf('"', open + 1);
                if (close > open) {
                    value = response.substring(open, close);
                }
            }
            // Each quote becomes '\0', and trim strips those at either end because it removes
            // characters up to the space character.
            value = value.replace('"', '\0').trim();
            putIfNotNull(properties, pattern, value);
        }

        pattern = "Link Quality";
        value = getValue(response, pattern);
        if (value != null) {
            if (value.indexOf("/") != -1) {
                StringTokenizer st = new StringTokenizer(value, "/");
                String beforeSlash = st.nextToken();
                String afterSlash = st.nextToken().trim();
                // Other scales keep the raw value and set no indicator.
                if ("100".equals(afterSlash)) {
                    try {
                        int x = Integer.parseInt(beforeSlash);
                        if (0 <= x && x <= 100) {
                            // On the 0..100 scale only the numerator is kept, so "70/100" is
                            // stored as "70".
                            value = String.valueOf(x);
                            properties.put("SingalInd", Integer
                                .toString(convertLinkQuality2SignalInd(x)));
                        } else {
                            // An out-of-range number takes the same path as a parse failure and
                            // gets "99".
                            throw new Exception("invalid int value");
                        }
                    } catch (Exception ex) {
                        log.error("cannot convert to int:  "
                            + beforeSlash);
                        properties.put("SingalInd", "99");
                    }
                }
            } else {
                log.warn("link quality value doesn't have pattern 'x/100' ");
                properties.put("SingalInd", "99");
            }
            properties.put(pattern, value);
        }
        return properties;
    }

    protected static void putIfNotNull(Map map, Object key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
