package de.seldelia.util.system;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lädt native Libraries jeweils nur einmal.
 * Über isTargetPlatform() kann geprüft werden, ob die JVM als VM-Namen "Wonka" oder "Mika" angibt.
 */
public class NativeLoadLibraryUtil {

  private final static Log log = LogFactory.getLog(NativeLoadLibraryUtil.class);

  /**
   * Statische Helper-Class
   */
  private NativeLoadLibraryUtil() {
  }

  private static final Set loadedLibraries = new HashSet();

  /**
   * True if the running VM is "Wonka" or "Mika".
   *
   * @return     isTargetPlatform
   */
  public static boolean isTargetPlatform() {
    String vmName = System.getProperty("java.vm.name");

    return (vmName.equals("Wonka") || vmName.equals("Mika"));
  }

  /**
   * Lädt die übergebene Library.
   * Es wird geprüft, ob die übergebene Library bereits vorher geladen wurde.
   * Ist dies der Fall, so wird nicht erneut geladen; dies wird auf Trace-Level geloggt.
   *
   * @param libName Name der Library
   */
  public static synchronized void loadLibrary(String libName) {
    if (!loadedLibraries.contains(libName)) {
      System.loadLibrary(libName);
      loadedLibraries.add(libName);
      if (log.isTraceEnabled()) log.trace("native Library " + libName + " loaded");
    } else {
      if (log.isTraceEnabled()) log.trace("native Library " + libName + " already loaded");
    }
  }
}
