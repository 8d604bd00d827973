/*
 * Orders "events"-prefixed names by the integer after the prefix, so events2 sorts before events10
 * rather than alphabetically.
 */
package de.seldelia.infoman.impl.io.event;

import java.util.Comparator;

public class EventFilenameComparator implements Comparator {
    private static final int PREFIX_LENGTH = "events".length();

    public int compare( Object o1, Object o2 )
    {
        String name1 = (String)o1;
        String name2 = (String)o2;

        int no1 = 0;
        int no2 = 0;


            // An empty or non-digit suffix throws NumberFormatException; names accepted by
            // EventFilenameFilter have digit-only suffixes.
            no1 = Integer.parseInt( name1.substring( PREFIX_LENGTH ) );
            no2 = Integer.parseInt( name2.substring( PREFIX_LENGTH ) );

        if ( no1 < no2 )
        {
            return -1;
        }
        else if ( no1 == no2 )
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }
}
