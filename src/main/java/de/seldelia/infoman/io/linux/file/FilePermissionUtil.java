/*
 * Wraps an existing file to test and change its execute permission through the shared FileSystem
 * instance. The work is done only when PlatformUtil reports the target platform; on any other
 * platform both operations return true without touching the file. The constructor rejects a null
 * or missing file. Any installed security manager is consulted before the file system is called,
 * and it may throw SecurityException.
 */
package de.seldelia.infoman.io.linux.file;

import de.seldelia.infoman.io.linux.PlatformUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class FilePermissionUtil {
	/**
	 * One FileSystem instance is shared by all wrappers.
	 */
	private static final FileSystem fs = FileSystem.getFileSystem();
	private java.io.File file;

	public FilePermissionUtil(java.io.File file)
			throws IllegalArgumentException, java.io.FileNotFoundException {
		if (file == null) {
			throw new IllegalArgumentException(
					"parameter file can't be null");
		}
		if (!file.exists()) {
			throw new java.io.FileNotFoundException(file.getAbsolutePath());
		}
		this.file = file;
	}

	/**
	 * @throws java.lang.SecurityException if the security manager checkExec method denies execute access to the file
	 * @return <code>true</code> if the test succeeds, <code>false</code>
	 *         otherwise.
	 */
	public boolean canExecute() {
		if (PlatformUtil.isTargetPlatform()) {
			SecurityManager security = System.getSecurityManager();
			if (security != null) {
				security.checkExec(file.getAbsolutePath());
			}
			// Mode 1 is the same permission value that setExecutable passes to setPermission.
			return fs.checkAccess(file, 1);
		}
		return true;
	}

	public java.io.File getFile() {
		return file;
	}
	
	public boolean setExecutable(boolean executable, boolean ownerOnly) {
		if (PlatformUtil.isTargetPlatform()) {
			SecurityManager security = System.getSecurityManager();
			// needs write access
			if (security != null) {
				security.checkWrite(file.getAbsolutePath());
			}
			// With ownerOnly set, the change applies to the owner alone.
			return fs.setPermission(file, 1, executable, ownerOnly);
		}
		return true;
	}
	
	public boolean setExecutable(boolean executable) {
		// Defaults to changing the owner's permission only.
		return setExecutable(executable, true);
	}

	public void setOwnerReadWriteAccess() {
	}
}
