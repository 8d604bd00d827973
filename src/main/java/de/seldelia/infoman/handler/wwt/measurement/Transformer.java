package de.seldelia.infoman.handler.wwt.measurement;

/**
 * This is the base class for a normaliser of measuremend data. This is the base
 * version it has got no functionality.
 */

public class Transformer {
  /**
   * No transformation base case transformation.
   * 
   * @param number
   *          the number to transform
   * @return a number
   */

  public Number transform(Number number) {

    return number;
  }
}
