/*
 * A File fixed to the path "/" that always reports itself as an existing directory with absolute
 * path "/".
 */
package de.seldelia.util.io;

import java.io.File;

public class RootDirectory extends File {
    private static final String ROOT_DIRECTORY = "/";

    public RootDirectory() {
        super(ROOT_DIRECTORY);
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public String getAbsolutePath() {
        return ROOT_DIRECTORY;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    /**
     * Swaps in a RootDirectory for a File whose absolute path and name are empty while its path is
     * "/". Any other File, or one that is already a RootDirectory, is returned unchanged.
     */
    public static File workaroundDecorator(File file) {
        if ((!(file instanceof RootDirectory)) &&
                file.getAbsolutePath().equals("") &&
                file.getPath().equals(ROOT_DIRECTORY) &&
                file.getName().equals("")) {
            return new RootDirectory();
        }

        return file;
    }
}
