/*
 * Checks whether the running VM is one of two named target VMs, and loads the native library named
 * by the nativeLibName property of the version resource, found relative to CANBus.
 */
package de.seldelia.infoman.io.can;

import java.io.IOException;

final class NativeInitUtil {

	private NativeInitUtil() {
	}

	public static boolean isTargetPlatform() {
		String vmName = System.getProperty("java.vm.name");
		return (vmName.equals("Wonka") || vmName.equals("Mika"));
	}

	public static void loadLibraries() {
		VersionUtil versionUtil = new VersionUtil();
		try {
			versionUtil.load(CANBus.class);
		} catch (IOException ex) {
			throw new IllegalStateException("cannot load version ressource file");
		}

		// Surrounding whitespace is trimmed before System.loadLibrary maps the name to a platform
		// file.
		String libName = versionUtil.getProperty("nativeLibName").trim();
		System.loadLibrary(libName);
	}
}
