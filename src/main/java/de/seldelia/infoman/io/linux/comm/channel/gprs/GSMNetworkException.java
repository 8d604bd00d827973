/*
 * Represents a GSM network failure as an IOException whose message ends with the raw modem reply,
 * either a signal-quality reading (+CSQ with intensity and bit error rate) or a registration
 * status (+CREG). getType tells the two constructors' cases apart, and getRegistrationStatus stays
 * -1 when the +CSQ constructor was used.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import java.io.IOException;

public class GSMNetworkException extends IOException {

    public static final int TYPE_CSQ = 0;
    public static final int TYPE_CREG = 1;

    public static final int TYPE_CREG_ROAMING = 1;

    private final int type;

    public int getType() {
        return type;
    }

    private int registrationStatus = -1;

    public GSMNetworkException(String msg, int itensity, int bitErrorRate) {
        super(msg + " +CSQ: " + itensity + "," + bitErrorRate );
        this.type = TYPE_CSQ;
    }
    public GSMNetworkException(int registrationStatus) {
        this("", registrationStatus);
    }
    public GSMNetworkException(String msg, int registrationStatus) {
        super(msg + " +CREG: " + registrationStatus );
        // Registration status 5 selects TYPE_CREG_ROAMING; every other status, including negative
        // or unknown values, selects TYPE_CREG.
        switch (registrationStatus) {
        case 5:
            this.type =  TYPE_CREG_ROAMING;
            break;
        default:
            this.type =  TYPE_CREG;
            break;
        }
        this.registrationStatus = registrationStatus;
    }

    public int getRegistrationStatus() {
        return registrationStatus;
    }


}
