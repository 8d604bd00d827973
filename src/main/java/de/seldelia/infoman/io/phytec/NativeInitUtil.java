/*
 * Checks by the java.vm.name system property whether the JVM is one of two named VMs, and loads a
 * native library whose name comes from the nativeLibName property of a version resource read
 * relative to InfomanIOPhytecImpl.
 */
package de.seldelia.infoman.io.phytec;

import de.seldelia.util.system.NativeLoadLibraryUtil;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class NativeInitUtil {
  private static final Log log =  LogFactory.getLog(NativeInitUtil.class);

  private NativeInitUtil() {
    // no instance needed
  }

  public static boolean isTargetPlatform() {
    String vmName = System.getProperty("java.vm.name");
    return vmName.equals("Wonka") || vmName.equals("Mika");
  }

  public static void loadLibraries() {
    // get native library name
    VersionUtil versionUtil = new VersionUtil();
    try {
      versionUtil.load(InfomanIOPhytecImpl.class);
    } catch (IOException ex) {
      log.error("cannot load version ressource file", ex);
      // An unreadable resource becomes an unchecked failure, so callers of loadLibraries need no
      // catch.
      throw new IllegalStateException("cannot load version ressource file");
    }
    // trim the library name before loading
    String libName = versionUtil.getProperty("nativeLibName").trim();
    // load library
    NativeLoadLibraryUtil.loadLibrary(libName);
  }
}
