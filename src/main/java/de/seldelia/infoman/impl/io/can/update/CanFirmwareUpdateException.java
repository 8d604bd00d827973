/*
 * Checked exception with a no-argument form and a message form, both passed straight to Exception.
 */
package de.seldelia.infoman.impl.io.can.update;

public class CanFirmwareUpdateException extends Exception {

    public CanFirmwareUpdateException(){
        super();
    }

    public CanFirmwareUpdateException (String msg){
        super(msg);
    }

}
