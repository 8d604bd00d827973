package de.seldelia.infoman.gps.impl;

/**
 * listener Interface to recognize SiRF response messages
 * 
 */
public interface SiRFResponseListener {

    public void sirfOutputMessage(byte[] message);
}
