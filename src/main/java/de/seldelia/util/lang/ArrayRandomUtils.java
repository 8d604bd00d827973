/*
 * Shuffles an object array in place by pairing each element with a random int from one shared
 * generator, sorting the pairs by that int, and copying the elements back in the sorted order.
 */
package de.seldelia.util.lang;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

public class ArrayRandomUtils {
    /**
     * Seeded once from the clock when the class loads and shared by every call.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    
    /**
     * sort array random
     * @param array
     */
    public static void sortRandom(Object[] array) {
        class RandomWrapper {
            int randomNumber;
            Object obj;
        }
        
        //create wrapper objects for sorting
        RandomWrapper[] wrappedArr = new RandomWrapper[array.length];
        for (int index = 0; index < array.length; index++) {
            RandomWrapper wrapper = new RandomWrapper();
            wrapper.obj = array[index];
            // Equal random numbers can occur, and those elements keep their original relative
            // order because Arrays.sort on objects is stable.
            wrapper.randomNumber = random.nextInt();
            wrappedArr[index] = wrapper;
        }
        
        //sort it random
        class WrapperComparator implements Comparator {
            public int compare(Object arg0, Object arg1) {
               RandomWrapper obj0 = (RandomWrapper) arg0;
               RandomWrapper obj1 = (RandomWrapper) arg1;
               // Compares explicitly rather than subtracting, since the difference of two
               // arbitrary ints can overflow and flip the sign.
               if (obj0.randomNumber > obj1.randomNumber) {
                   return 1;
               } else if (obj0.randomNumber == obj1.randomNumber) {
                   return 0;
               } else {
                   return -1;
               }
            }
        }
        Arrays.sort(wrappedArr, new WrapperComparator());
        
        //store it random into result array
        for (int index = 0; index < wrappedArr.length; index++) {
            // Writes back into the caller's array, so an empty array stays unchanged and a null
            // array throws at array.length.
            array[index] = wrappedArr[index].obj;
        }
    }
}
