/*
 * Unboxes a collection of Integer into a primitive int array, keeping the order returned by
 * toArray.
 */
package de.seldelia.util.lang;

import java.util.Collection;

/**
 *  Helper class that emulates autoboxing functions.
 */
public final class AutoBoxingHelper {

  private AutoBoxingHelper() {
    // utility class
  }

  public static int[] toIntArray(Collection integerCollection) {
    Object[] intObjArr = integerCollection.toArray();
    int[] intArr = new int[intObjArr.length];
    for (int index = 0; index < intObjArr.length; index++) {
      // A non-Integer element throws ClassCastException, and a null element throws
      // NullPointerException.
      intArr[index] = ( (Integer) intObjArr[index]).intValue();
    }
    return intArr;
  }

}
