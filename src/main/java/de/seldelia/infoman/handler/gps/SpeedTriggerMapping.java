/*
 * Plain holder pairing an item name with a negation flag.
 */
package de.seldelia.infoman.handler.gps;

class SpeedTriggerMapping
{
    String item;
    boolean negated;
}
