package com.dalsemi.onewire;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.dalsemi.onewire.adapter.DSPortAdapter;

/**
 * Stand-in for {@code com.dalsemi.onewire.OneWireAccessProvider} of the 1-Wire API,
 * written for Infoman's build (no Maven registry serves the 1-Wire API).
 * Every adapter it gives is a stand-in bus whose present devices are listed in the file
 * named by the system property {@code onewire.devices} (default
 * {@code /tmp/onewire-devices}); see {@link DSPortAdapter}.
 */
public class OneWireAccessProvider {

    private static final Log log = LogFactory.getLog(OneWireAccessProvider.class);

    /** system property naming the file that lists the present device ids */
    private static final String DEVICES_PROPERTY = "onewire.devices";

    private static final String DEVICES_DEFAULT = "/tmp/onewire-devices";

    private OneWireAccessProvider() {
    }

    /**
     * Gives the adapter of the stand-in bus.
     *
     * @param adapterName name of the adapter type (e.g. DS9097U), recorded only
     * @param portName name of the port the adapter sits on, recorded only
     * @return the adapter
     * @throws OneWireException if no adapter name is given
     */
    public static DSPortAdapter getAdapter(String adapterName, String portName) throws OneWireException {
        if (adapterName == null)
            throw new OneWireException("no adapter name given");
        File devices = new File(System.getProperty(DEVICES_PROPERTY, DEVICES_DEFAULT));
        log.info("1-Wire adapter " + adapterName + " on " + portName + ": devices listed in " + devices);
        return new DSPortAdapter(devices);
    }
}
