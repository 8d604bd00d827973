/*
 * Accepts a file name only if it matches at least one include pattern and matches no exclude
 * pattern. A pattern may hold one '*', placed at the start, at the end or in the middle. Any
 * pattern without '*' must equal the whole name.
 */
package de.seldelia.util.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PatternFilenameFilter implements FilenameFilter {
    /**
     * The patterns are kept in hash sets, so a duplicate pattern is stored once and the order in
     * which patterns are checked is unspecified.
     */
    private final Set excludes = new HashSet();
    private final Set includes = new HashSet();

    public PatternFilenameFilter() {
    }

    public PatternFilenameFilter(String include, String exclude) {
        if (include != null) {
            addInclude(include);
        }

        if (exclude != null) {
            addExclude(exclude);
        }
    }

    public boolean accept(File dir, String name) {
        // A name listed word for word among the excludes is rejected before any wildcard check is
        // run.
        if (excludes.contains(name)) {
            return false;
        }

        boolean includeMatch = false;

        // The loop body is empty. The update step stores each match result, and the condition
        // stops the loop at the first match. With no includes, every name is rejected.
        for (Iterator it = includes.iterator(); it.hasNext() && !includeMatch; includeMatch = isPatternMatching((String) it.next(),
                name)) {
            ;// checking includes
        }

        if (!includeMatch) {
            return false;
        }

        for (Iterator it = excludes.iterator(); it.hasNext();) {
            if (isPatternMatching((String) it.next(), name)) {
                // checking excludes
                return false;
            }
        }

        return true;
    }

    public void addExclude(String pattern) {
        excludes.add(pattern);
    }

    public void addExclude(Set patterns) {
        excludes.addAll(patterns);
    }

    public void addInclude(String pattern) {
        includes.add(pattern);
    }

    public void addInclude(Set patterns) {
        includes.addAll(patterns);
    }

    /**
     * "*" alone matches any name, because every name ends with the empty suffix.
     */
    public boolean isPatternMatching(String pattern, String name) {
        if (name == null) {
            return false;
        }

        if (pattern.charAt(0) == '*') {
            return name.endsWith(pattern.substring(1));
        } else if (pattern.charAt(pattern.length() - 1) == '*') {
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        } else if (pattern.indexOf("*") > -1) {
            int patternIndex = pattern.indexOf("*");
            String patternBefore = pattern.substring(0, patternIndex);
            String patternAfter = pattern.substring(patternIndex + 1);

            return name.startsWith(patternBefore) && name.endsWith(patternAfter);
        } else {
            return name.equals(pattern);
        }
    }
}
