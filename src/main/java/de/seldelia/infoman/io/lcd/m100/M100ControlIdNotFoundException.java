package de.seldelia.infoman.io.lcd.m100;

/**
 * NAK mit Fehlercode 0x15: die Control-Id wurde auf dem Display nicht gefunden
 */
public class M100ControlIdNotFoundException extends M100Exception{

    public M100ControlIdNotFoundException(byte[] command, byte[] answer) {
        super(command, answer, 0x15);
    }
}
