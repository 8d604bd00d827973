package de.seldelia.infoman.impl.io;

import java.io.IOException;

/**
 * Check whether an external device is plugged into connector 3 of the unit.
 * Each mode of the {@link Connector3Watchguard} (analog or digital input) has its own check.
 */
public interface CheckRunner {

    /**
     * Checks the connector 3.
     *
     * @return <code>true</code> if an external device is connected to connector 3;
     *         otherwise <code>false</code>
     * @throws IOException if the input cannot be read
     */
    public boolean connector3Connected() throws IOException;
}
