/*
 * Chooses the serial setup by the running VM: the Mika VM gets the `javax.comm` setup, and every
 * other VM gets the RXTX one.
 */
package de.seldelia.infoman.scl.controller.demo;

public final class SerialSetupFactory {

    public static SerialSetup createSerialSetup() {

        if (System.getProperty("java.vm.name").equals("Mika")) {
            return new MikaSerialSetup();
        }
        return new RXTXSerialSetup();
    }
}
