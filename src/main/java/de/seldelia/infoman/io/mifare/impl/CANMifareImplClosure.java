/*
 * Timer task that sends one eight-byte CAN message to identifier baseMessageId + 11, encoding the
 * outer reader's convertASCII flag in its first three bytes.
 */
package de.seldelia.infoman.io.mifare.impl;

import de.seldelia.infoman.io.can.CANMessage;

import java.io.IOException;
import java.util.TimerTask;

class CANMifareImplClosure extends TimerTask {

    private final CANMifareImpl outer;

    CANMifareImplClosure(CANMifareImpl outer) {
        this.outer = outer;
    }

    public void run() {
        // With convertASCII true the data is 1,0,1,0,0,0,0,0; with false it is 0,1,0,0,0,0,0,0.
        CANMessage msg = new CANMessage(this.outer.baseMessageId + 11, new int[]{this.outer.convertASCII?1:0, this.outer.convertASCII?0:1, this.outer.convertASCII?1:0, 0, 0, 0, 0, 0});
        try {
            this.outer.can.write(msg);
        } catch (IOException ex) {
            CANMifareImpl.log.error("runs during fixCardReaderConfiguration into", ex);
        }

    }
}
