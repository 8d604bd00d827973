/*
 * Converts between WiFi channel numbers and their frequency strings in both directions, using one
 * bidirectional map read from a properties resource beside the class. The map is built once, while
 * the shared instance is created during class initialization, and is read-only afterwards.
 */
package de.seldelia.infoman.io.linux.comm.channel.wifi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.collections.bidimap.UnmodifiableBidiMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ChannelMapping {
    private static final Log log = LogFactory.getLog(ChannelMapping.class);
    /**
     * Must stay below the log field: static fields initialize in textual order, and building this
     * instance already runs the loader, which logs.
     */
    private static final ChannelMapping sharedInstance = new ChannelMapping();

    private final BidiMap mapping = loadChannelMapping();

    protected ChannelMapping() {
        // hidden constructor
    }

    public static ChannelMapping getSharedInstnace() {
        return sharedInstance;
    }

    public Integer getChannel(String frequency) {
        Integer channel = (Integer) mapping.getKey(frequency);
        // A frequency written with a comma as decimal separator finds no key, so it is retried
        // with a dot instead.
        if (channel == null) {
            channel = (Integer) mapping.getKey(frequency.replace(',', '.'));
        }
        return channel;
    }

    public String getFrequency(int channel) {
        return (String) mapping.get(new Integer(channel));
    }

    /**
     * Loads the mapping of channel number to frequency the channel represents.
     */
    protected static BidiMap loadChannelMapping() {
        BidiMap channelMapping = new DualHashBidiMap();
        Properties properties = new Properties();
        InputStream in = ChannelMapping.class
                .getResourceAsStream("channel-frequency-mapping.properties");
        try {
            // On an IOException the error is logged and whatever entries were read are still used.
            properties.load(in);
        } catch (IOException ex) {
            log.error("runs during load channel mapping into", ex);
        } finally {
            IOUtils.closeQuietly(in);
        }
        Iterator it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            try {
                Integer channel = Integer.valueOf((String) entry.getKey());
                // A bidirectional map keeps values unique, so a frequency listed under two
                // channels stays only with the later one put.
                channelMapping.put(channel, entry.getValue());
            } catch (NumberFormatException ex) {
                if (log.isErrorEnabled()) {
                    log.error(new StringBuffer().append(
                            "runs during load channel mapping '")
                            .append(entry).append("' into").toString(), ex);
                }
            }
        }
        return UnmodifiableBidiMap.decorate(channelMapping);
    }
}
