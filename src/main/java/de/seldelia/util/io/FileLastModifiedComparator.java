/*
 * Orders File objects by their modification time, newest first by default, or oldest first when
 * oldestFirst is set.
 */
package de.seldelia.util.io;

import java.io.File;
import java.util.Comparator;

public class FileLastModifiedComparator implements Comparator {
    private boolean oldestFirst;

    public FileLastModifiedComparator() {
    }

    public FileLastModifiedComparator(boolean oldestFirst) {
        this.oldestFirst = oldestFirst;
    }

    /**
     * Both arguments are cast to File, so any other type throws ClassCastException. When o1 is
     * newer, the result is -1 by default, which sorts it ahead of o2.
     */
    public int compare(Object o1, Object o2) {
        if (((File) o1).lastModified() > ((File) o2).lastModified()) {
            return oldestFirst ? 1 : -1;
        } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
            return oldestFirst ? -1 : 1;
        }

        return 0;
    }

    public boolean isOldestFirst() {
        return oldestFirst;
    }

    public void setOldestFirst(boolean oldestFirst) {
        this.oldestFirst = oldestFirst;
    }
}
