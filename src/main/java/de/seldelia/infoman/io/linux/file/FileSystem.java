package de.seldelia.infoman.io.linux.file;

import java.io.File;
import java.io.IOException;

/**
 * Access to the file system functions that the Java 1.4 runtime of the unit does not offer,
 * like the permission bits of a file (modelled after <code>java.io.FileSystem</code> of later
 * runtimes). The implementation for the unit is {@link InfomanFileSystemImpl}, which works through
 * native code on the target platform.
 */
public abstract class FileSystem {

    /** the shared file system of the unit */
    private static FileSystem fileSystem;

    /**
     * Returns the file system of the unit.
     *
     * @return the shared file system instance
     */
    public static synchronized FileSystem getFileSystem() {
        if (fileSystem == null) {
            fileSystem = new InfomanFileSystemImpl();
        }
        return fileSystem;
    }

    /**
     * Checks whether the given access to the file is allowed for the running process.
     *
     * @param f file to check
     * @param access access bits: 4 = read, 2 = write, 1 = execute
     * @return <code>true</code> if the access is allowed; otherwise <code>false</code>
     */
    public abstract boolean checkAccess(File f, int access);

    /**
     * Sets or clears an access permission of the file.
     *
     * @param f file to change
     * @param access access bits: 4 = read, 2 = write, 1 = execute
     * @param enable <code>true</code> to grant the access, <code>false</code> to revoke it
     * @param owneronly <code>true</code> to change the permission of the owner only,
     *                  otherwise for everybody
     * @return <code>true</code> if the permission was changed; otherwise <code>false</code>
     */
    public abstract boolean setPermission(File f, int access, boolean enable, boolean owneronly);

    /**
     * Converts the path into its canonical form.
     *
     * @param path path to convert
     * @return canonical path
     * @throws IOException if the path cannot be resolved
     */
    public abstract String canonicalize(String path) throws IOException;
}
