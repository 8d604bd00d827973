package com.dalsemi.onewire.adapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.dalsemi.onewire.OneWireException;

/**
 * Stand-in for {@code com.dalsemi.onewire.adapter.DSPortAdapter} of the 1-Wire API,
 * written for Infoman's build (no Maven registry serves the 1-Wire API).
 * A 1-Wire bus whose present devices are the ids listed in a file, one per line, as the
 * real API prints them: up to 16 hex digits, family code in the last two digits
 * (e.g. {@code 5E00000012345601} is a device of family 01). Blank lines and lines
 * starting with '#' are ignored; a missing file is an empty bus. Each search reads the file.
 */
public class DSPortAdapter {

    private static final Log log = LogFactory.getLog(DSPortAdapter.class);

    /** regular bus speed */
    public static final int SPEED_REGULAR = 0;

    private final File devicesFile;

    /** ids found by the last search, as Long */
    private final List found = new ArrayList();

    private int next;

    private long address;

    private int speed = SPEED_REGULAR;

    /**
     * @param devicesFile file listing the ids of the present devices
     */
    public DSPortAdapter(File devicesFile) {
        this.devicesFile = devicesFile;
    }

    /**
     * Makes searches find all devices, not only alarming ones. The stand-in bus has no
     * alarming devices, so its searches always find all.
     */
    public void setSearchAllDevices() {
        log.debug("searching all devices");
    }

    /**
     * Makes searches find devices of all families. The stand-in bus has no family
     * filter, so its searches always find all families.
     */
    public void targetAllFamilies() {
        log.debug("targeting all families");
    }

    /**
     * Sets the bus speed.
     *
     * @param speed the speed, e.g. {@link #SPEED_REGULAR}
     * @throws OneWireException if the speed is unknown
     */
    public void setSpeed(int speed) throws OneWireException {
        if (speed < 0 || speed > 3)
            throw new OneWireException("unknown speed: " + speed);
        this.speed = speed;
    }

    /**
     * Searches the bus and moves to the first device found.
     *
     * @return whether a device was found
     * @throws OneWireException if the device list cannot be read
     */
    public synchronized boolean findFirstDevice() throws OneWireException {
        found.clear();
        next = 0;
        if (devicesFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(devicesFile));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        line = line.trim();
                        if (line.length() == 0 || line.startsWith("#"))
                            continue;
                        if (line.length() > 16 || !line.matches("[0-9A-Fa-f]+")) {
                            log.warn("ignoring invalid 1-Wire id '" + line + "' in " + devicesFile);
                            continue;
                        }
                        Long id = new Long(new BigInteger(line, 16).longValue());
                        if (!found.contains(id))
                            found.add(id);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException ex) {
                throw new OneWireException("cannot read 1-Wire devices from " + devicesFile + ": " + ex.getMessage());
            }
        }
        return findNextDevice();
    }

    /**
     * Moves to the next device found by the last search.
     *
     * @return whether there is one
     */
    public synchronized boolean findNextDevice() {
        if (next >= found.size())
            return false;
        address = ((Long) found.get(next++)).longValue();
        return true;
    }

    /**
     * @return the id of the current device; its lowest byte is the family code
     */
    public synchronized long getAddressAsLong() {
        return address;
    }
}
