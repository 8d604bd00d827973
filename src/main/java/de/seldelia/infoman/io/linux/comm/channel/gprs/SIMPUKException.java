/*
 * Signals, as an IOException, that the SIM card is asking for its PUK.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.io.IOException;

public class SIMPUKException extends IOException {

    public SIMPUKException()  {
        super("SIM PUK requested");
    }

    public SIMPUKException(String msg) {
        super(msg);
    }

}
